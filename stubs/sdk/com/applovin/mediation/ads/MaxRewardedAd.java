package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin MAX's rewarded ad, one per ad unit id, with no ad network behind it: it
 * loads at once, and showing it reports on the main thread that it was shown, rewarded, then
 * closed.
 */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final MaxAd ad = new MaxAd();
    private MaxRewardedAdListener listener;
    private boolean ready;

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd rewardedAd = instances.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = new MaxRewardedAd();
            instances.put(adUnitId, rewardedAd);
        }
        return rewardedAd;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the ad as loaded at once, on the caller's thread. MAX reports later, after loading
     * an ad over the network.
     */
    public void loadAd() {
        ready = true;
        listener.onAdLoaded(ad);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        final boolean shown = ready;
        ready = false;
        final MaxRewardedAdListener shownTo = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shown) {
                shownTo.onAdDisplayFailed(ad, new MaxError());
                return;
            }
            shownTo.onAdDisplayed(ad);
            shownTo.onUserRewarded(ad, new MaxReward());
            shownTo.onAdHidden(ad);
        });
    }
}
