/*
 * Callbacks a caller implements to follow a rewarded ad's load, display, reward and close events.
 */
package com.sytetor.snapcheats.common.advertising;

public interface RewardedAdListener {
    void onRewardedAdFailedToShow();
    void onRewardedAdFailedToLoad();
    void onRewardedAdLoaded();
    void onRewardedAdClosed();
    void onRewardedAdCompleted();
}
