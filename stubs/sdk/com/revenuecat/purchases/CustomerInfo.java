package com.revenuecat.purchases;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for RevenueCat's CustomerInfo: the products ever bought and the running subscriptions.
 */
public class CustomerInfo {
    private final Set<String> allPurchasedProductIds;
    private final Set<String> activeSubscriptions;

    CustomerInfo(Set<String> allPurchasedProductIds, Set<String> activeSubscriptions) {
        this.allPurchasedProductIds = new HashSet<>(allPurchasedProductIds);
        this.activeSubscriptions = new HashSet<>(activeSubscriptions);
    }

    public Set<String> getAllPurchasedProductIds() {
        return allPurchasedProductIds;
    }

    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }
}
