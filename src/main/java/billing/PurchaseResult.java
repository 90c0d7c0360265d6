package billing;

/**
 * How a purchase ended.
 */
public enum PurchaseResult {
    SUCCESS,
    ALREADY_OWNED,
    /**
     * Keeps a user's back-out apart from FAILURE.
     */
    USER_CANCELLED,
    FAILURE
}
