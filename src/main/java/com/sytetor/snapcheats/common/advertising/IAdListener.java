package com.sytetor.snapcheats.common.advertising;

/**
 * Told when an interstitial closes, or could not be shown.
 */
public interface IAdListener {
    /**
     * Called when the interstitial could not be shown.
     */
    void onAdClosed();

    void onAdFailedToShow();
}
