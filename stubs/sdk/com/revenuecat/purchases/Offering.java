package com.revenuecat.purchases;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for RevenueCat's Offering: an annual, a monthly and a lifetime package.
 */
public class Offering {
    private final Package annual;
    private final Package monthly;
    private final Package lifetime;

    Offering(Package annual, Package monthly, Package lifetime) {
        this.annual = annual;
        this.monthly = monthly;
        this.lifetime = lifetime;
    }

    public Package getAnnual() {
        return annual;
    }

    public Package getMonthly() {
        return monthly;
    }

    public Package getLifetime() {
        return lifetime;
    }

    public List<Package> getAvailablePackages() {
        // Always these three, here; RevenueCat lists the offering's configured packages.
        return Arrays.asList(annual, monthly, lifetime);
    }
}
