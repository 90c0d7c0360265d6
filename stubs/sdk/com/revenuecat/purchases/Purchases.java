package com.revenuecat.purchases;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for RevenueCat's Purchases (com.revenuecat.purchases), with no store and no server
 * behind it: the offering holds the app's products at fixed prices, the customer info lists
 * nothing bought, and a purchase always ends unpaid, with an error. Only a test's own call to
 * recordPurchase adds a bought product. Callbacks are called at once.
 */
public class Purchases {
    private static Purchases sharedInstance;

    private final Offering offering = new Offering(
            new Package(new StoreProduct("vip_yearly", new Price(19990000L, "$19.99"))),
            new Package(new StoreProduct("vip_monthly", new Price(2990000L, "$2.99"))),
            new Package(new StoreProduct("ad_free", new Price(39990000L, "$39.99"))));
    private final Set<String> purchasedProductIds = new HashSet<>();
    private final Set<String> activeSubscriptions = new HashSet<>();

    public static void setDebugLogsEnabled(boolean enabled) {
    }

    /**
     * Starts a new instance, with nothing bought; the key is not checked.
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured");
        }
        return sharedInstance;
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(new Offerings(offering));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(purchasedProductIds, activeSubscriptions));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        callback.onError(new PurchasesError(), false);
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        getCustomerInfo(callback);
    }

    /**
     * For tests only: records productId as bought, and as a running subscription when active.
     */
    public void recordPurchase(String productId, boolean active) {
        purchasedProductIds.add(productId);
        if (active) {
            activeSubscriptions.add(productId);
        }
    }
}
