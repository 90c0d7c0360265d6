package com.revenuecat.purchases;

import android.content.Context;
import android.content.SharedPreferences;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for RevenueCat's Purchases (com.revenuecat.purchases), with no store and no server
 * behind it: the offering holds the app's products at fixed prices, the customer info lists
 * nothing bought, and a purchase ends unpaid, with an error. Only a test's own call to
 * recordPurchase adds a bought product; a purchase of a recorded product then completes.
 * Callbacks are called at once.
 */
public class Purchases {
    private static Purchases sharedInstance;

    private final Offering offering = new Offering(
            new Package(new StoreProduct("vip_yearly", new Price(19990000L, "$19.99"))),
            new Package(new StoreProduct("vip_monthly", new Price(2990000L, "$2.99"))),
            new Package(new StoreProduct("ad_free", new Price(39990000L, "$39.99"))));
    private final SharedPreferences store;
    private final Set<String> purchasedProductIds;
    private final Set<String> activeSubscriptions;

    private Purchases(SharedPreferences store) {
        this.store = store;
        purchasedProductIds = new HashSet<>(store.getStringSet("purchased", new HashSet<>()));
        activeSubscriptions = new HashSet<>(store.getStringSet("active", new HashSet<>()));
    }

    /**
     * Ignored here; RevenueCat uses it to turn on its debug logging.
     */
    public static void setDebugLogsEnabled(boolean enabled) {
    }

    /**
     * Starts a new instance; the key is not checked. What a test recorded stays on the device, as
     * a store account's purchases do.
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration.context.getSharedPreferences("revenuecat_stand_in", Context.MODE_PRIVATE));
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
        if (purchasedProductIds.contains(params.pkg.getProduct().getId())) {
            callback.onCompleted(new StoreTransaction(), new CustomerInfo(purchasedProductIds, activeSubscriptions));
        } else {
            callback.onError(new PurchasesError(), false);
        }
    }

    /**
     * Restores nothing from a store; it only reports what recordPurchase saved on this device.
     */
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
        store.edit().putStringSet("purchased", new HashSet<>(purchasedProductIds)).putStringSet("active", new HashSet<>(activeSubscriptions)).apply();
    }
}
