/*
 * Callback invoked when AdManager2 finishes resolving the user's country.
 */
package gdpr;

public interface InitializationListener {
    void onInitializationComplete();
}
