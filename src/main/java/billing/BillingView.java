package billing;

/**
 * Told how a purchase ended.
 */
public interface BillingView {
    /**
     * Gets the product the purchase was for and how it ended.
     */
    void onPurchaseResult(ProductType productType, PurchaseResult result);
}
