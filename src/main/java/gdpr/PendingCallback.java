/*
 * Pairs queued work with the permission it needs before running.
 */
package gdpr;

public class PendingCallback {
    String permission;
    Runnable callback;
    PendingCallback(Runnable callback, String permission) {
        this.callback = callback;
        this.permission = permission;
    }
}
