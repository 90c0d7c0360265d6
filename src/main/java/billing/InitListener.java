package billing;

/**
 * Told once the billing has loaded the products and the purchases, or has failed to.
 */
public interface InitListener {
    /**
     * false means the products or the purchases could not be loaded.
     */
    void onSetupFinished(boolean success);
}
