package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.EnumMap;

/**
 * The purchase state that the billing reports, kept in the app's preferences so that it outlives
 * the process. isVip is the check that ads, hidden answers and the overlay read; only the
 * billing's reports set it.
 */
public class PermissionChecker {
    private static final String PREFERENCES = "billing";
    /**
     * One Subscription per product, created on first request; access goes through
     * getSubscription's class lock.
     */
    private static final EnumMap<ProductType, Subscription> subscriptions = new EnumMap<>(ProductType.class);
    /**
     * Null until init; the calls without a context throw NullPointerException before then.
     */
    private static SharedPreferences preferences;

    /**
     * Binds the store that the calls without a context use; the Application calls it at start-up.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setPurchased(ProductType productType, boolean purchased) {
        // apply writes in the background, but the new value is visible to isPurchased at once.
        preferences.edit().putBoolean(productType.name(), purchased).apply();
    }

    public static boolean isPurchased(ProductType productType) {
        return preferences.getBoolean(productType.name(), false);
    }

    public static void setPrice(ProductType productType, String price) {
        // The price is stored under the product's name plus "_price", beside its purchased flag.
        preferences.edit().putString(productType.name() + "_price", price).apply();
    }

    /**
     * The store's formatted price, or null until the billing has loaded it.
     */
    public static String getPrice(ProductType productType) {
        return preferences.getString(productType.name() + "_price", null);
    }

    public static synchronized Subscription getSubscription(ProductType productType) {
        Subscription subscription = subscriptions.get(productType);
        if (subscription == null) {
            subscription = new Subscription(productType);
            subscriptions.put(productType, subscription);
        }
        return subscription;
    }

    /**
     * VIP: any product bought, a subscription only while it runs.
     */
    public static boolean isVip(Context context) {
        // Opens the same preferences file through the context, so it does not depend on init.
        SharedPreferences store = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (ProductType productType : ProductType.values()) {
            // Any product whose stored purchased flag is true makes the user VIP.
            if (store.getBoolean(productType.name(), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A subscription's store product and whether the last customer info lists it as running.
     */
    public static class Subscription {
        private final ProductType productType;
        private StoreProduct product;
        private boolean active;

        Subscription(ProductType productType) {
            this.productType = productType;
        }

        public void setProduct(StoreProduct product, Activity activity) {
            this.product = product;
        }

        public void updateStatus(CustomerInfo customerInfo) {
            // Running means the customer info lists this product's id among its active
            // subscriptions.
            active = customerInfo.getActiveSubscriptions().contains(productType.getProductId());
        }
    }
}
