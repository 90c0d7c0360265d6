package billing;

/**
 * Creates the billing the app uses.
 */
public class BillingFactory {
    public static BillingInterface create() {
        // The one billing implementation created here; callers see only BillingInterface.
        return new RevenueCatBilling();
    }
}
