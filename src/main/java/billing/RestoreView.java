package billing;

/**
 * Told whether restoring the purchases reached the store.
 */
public interface RestoreView {
    /**
     * success says only that the store answered, not that any purchase was found.
     */
    void onRestoreFinished(boolean success);
}
