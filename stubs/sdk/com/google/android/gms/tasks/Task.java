package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task: one that has already completed with its result, so a
 * listener is called at once.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    /**
     * Always true here, whereas a Play services Task can also fail or be cancelled.
     */
    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
