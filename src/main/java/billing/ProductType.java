package billing;

import android.content.Context;

/**
 * The products the upgrade sells: VIP by the year or by the month, and VIP for good (no ads).
 */
public enum ProductType {
    VIP_YEARLY("vip_yearly", true),
    VIP_MONTHLY("vip_monthly", true),
    AD_FREE("ad_free", false);

    private final String productId;
    private final boolean subscription;

    /**
     * productId is the store's id for the product; subscription marks a recurring product.
     */
    ProductType(String productId, boolean subscription) {
        this.productId = productId;
        this.subscription = subscription;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isSubscription() {
        return subscription;
    }

    /**
     * The product meant when none is named: the yearly subscription, or the one-time product
     * when no subscription is wanted.
     */
    public static ProductType fromContext(Context context, boolean subscription) {
        // Only the flag decides: true gives VIP_YEARLY, false gives AD_FREE.
        return subscription ? VIP_YEARLY : AD_FREE;
    }
}
