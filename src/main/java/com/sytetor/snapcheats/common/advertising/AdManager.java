/*
 * Subclasses load and show the banner, interstitial and rewarded ads, while this base holds their
 * listeners, the interstitial failure flag and the daily rewarded-ad cap. It also keeps a search
 * counter and the rewarded-ad count in the "ad_manager" preferences. The count is written with the
 * day it belongs to, so it starts again at 0 on each new day.
 */
package com.sytetor.snapcheats.common.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's ads: a banner, an interstitial every few solves and rewarded ads up to a daily cap.
 * This base keeps the listeners and the counters, which are kept in the app's preferences.
 */
public abstract class AdManager {
    private static final String PREFERENCES = "ad_manager";
    private static final String SEARCH_COUNTER = "search_counter";
    private static final String REWARDED_DAY = "rewarded_ads_day";
    private static final String REWARDED_SEEN = "rewarded_ads_seen";

    /**
     * Set by subclasses; with 0 the daily check below is never true, since the count is never
     * below 0.
     */
    protected long mMaxRewardedAdsPerDay;
    /**
     * Only read here, through interstitialAdFailedToShow(); subclasses set it.
     */
    protected boolean interstitialAdFailedToShow;
    protected IAdListener mAdListener;
    protected RewardedAdListener mRewardedAdListener;

    public abstract void destroy();

    public abstract boolean didRewardedAdFailToLoad();

    public abstract View getBannerAd();

    /**
     * The banner's height in dp.
     */
    public abstract int getBannerAdHeight();

    public abstract boolean hasInterstitialAd();

    public abstract boolean hasRewardedAd();

    public abstract void loadBannerAd();

    public abstract void loadInterstitialAd();

    public abstract void loadRewardedAd();

    public abstract void showFullScreenAd(Activity activity);

    public abstract boolean showFullScreenAdAndRotateBanner(Activity activity);

    public abstract boolean showRewardedAd();

    public abstract void updateActivity(Activity activity);

    public void setInterstitialAdListener(IAdListener listener) {
        mAdListener = listener;
    }

    public void setRewardedAdListener(RewardedAdListener listener) {
        mRewardedAdListener = listener;
    }

    public boolean interstitialAdFailedToShow() {
        return interstitialAdFailedToShow;
    }

    /**
     * With a cap of 3, a count of 3 stored today gives false, while the same count stored
     * yesterday reads as 0 and gives true.
     */
    public boolean hasNotSeenMaxNumberOfDailyRewardedAds(Context context) {
        return getNumberOfRewardedAdsSeenToday(context) < mMaxRewardedAdsPerDay;
    }

    /**
     * The screen's smallest width in dp.
     */
    protected int getShortestWidth(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp;
    }

    protected int getSearchCounter(Context context) {
        return preferences(context).getInt(SEARCH_COUNTER, 0);
    }

    protected void setSearchCounter(Context context, int counter) {
        preferences(context).edit().putInt(SEARCH_COUNTER, counter).apply();
    }

    /**
     * A count stored on an earlier day reads as 0.
     */
    protected int getNumberOfRewardedAdsSeenToday(Context context) {
        SharedPreferences preferences = preferences(context);
        // A missing or older day string reads as no ads seen.
        return today().equals(preferences.getString(REWARDED_DAY, "")) ? preferences.getInt(REWARDED_SEEN, 0) : 0;
    }

    protected void setNumberOfRewardedAdsSeenToday(Context context, int count) {
        // Day and count go in one edit, so the stored count always pairs with the day it counts.
        preferences(context).edit().putString(REWARDED_DAY, today()).putInt(REWARDED_SEEN, count).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Locale.US keeps the stored day string the same under any device locale; the default time
        // zone puts the day change at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
