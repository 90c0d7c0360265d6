/*
 * Serves banner, interstitial and rewarded ads through AppLovin MAX, optionally asking Amazon's ad
 * library for a bid first and handing its response or error to the MAX ad as a local extra
 * parameter before loading. Callers get the banner view from getBannerAd, which builds or rebuilds
 * it when the screen calls for a switch between an adaptive banner and a 300x250 rectangle, and
 * loadBannerAd then fills it. Interstitials are tried once a persisted search counter reaches
 * mInterstitialFrequency, and they reload themselves after closing or failing, with exponential
 * backoff on load errors. Rewarded ads count views per day and report their lifecycle to
 * mRewardedAdListener.
 */
package com.sytetor.snapcheats.common.advertising;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;

public class MaxAdManager extends AdManager {

    // Static values shared by all instances
    protected static String mAmazonBannerId;
    /**
     * Static, yet assigned by every constructor call, so the most recently built instance's Amazon
     * IDs apply to all instances.
     */
    protected static String mAmazonInterstitialId;
    protected static String mAmazonRectangleId;

    private Activity mActivity;
    private String mBannerAdId;
    private String mRectangleAdId;
    private String mInterstitialAdId;
    /**
     * Number of counted calls to showFullScreenAdAndRotateBanner after which an interstitial is
     * attempted.
     */
    private int mInterstitialFrequency;
    private String mRewardedAdId;

    private MaxAdView bannerAd;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;

    /**
     * Consecutive interstitial load failures; sets the backoff delay and is reset on a successful
     * load or by loadInterstitialAd.
     */
    private int mInterstitialRetryAttempt = 0;
    /**
     * Set by the rewarded load-failure callback and cleared by each loadRewardedAd, so it reflects
     * only the latest load.
     */
    private boolean mRewardedAdFailedToLoad = false;
    /**
     * Only the first interstitial load waits on an Amazon bid; every later load goes straight to
     * MAX.
     */
    private boolean mInterstitialIsFirstLoad = true;


    /**
     * Records which layout the current bannerAd was built with; shouldRecreateBannerAd compares it
     * with useRectangleBannerAd, and the size getters use it to choose between fixed and adaptive
     * values.
     */
    private boolean mUsingRectangleAd = false;

    /**
     * Registered with Google Mobile Ads as test devices in the constructor.
     */
    private String mTestDevices[]={
            "DD1394C801E435C46A9A892DDA1C708C",
            "F0CC9F16E2E81C8D95234C0FB3E23970",
            "4866B4E03B923F1A5D0B287950B53CA8",
            "CFA6956A152DB298F810D50F75D10036",
            "855878E234AFD46C02A728F9B4AB4EF1",
            "281C16619A51C571114540D2EFA7CB91",
            "4A7895972CC4DD1EF4767F94D1CAD1EE",
            "FB3DC93DCAE8445AAA5CBDB716B0BE4B",
            "C0D215A9FA273943F1680F5E23C63D81",
            "3A7AB4B7D366C3024D70C2EEFDA2D81E",
            "EBA76448431E189695DAAC037D027408",
            "5DE5BC2BDC39E73D94FF9146131357A1",
            "36AD6EE4087DB7A05489195806DA1867",
            "0989C933DC60E01BFA879C46D0A5D6FF",
            "0E8AA89C46F69DA052C6DDAA5999487A",
            "1122D945F653B4C4B61CE88951536649",
            "45B8C44EAE429C05B596F611BFB02444",
            "48F895A8094D93EE29D5B281E898B4B1",
            "3FE1BD1E0E739F677C9058C75EA8A0B0",
            "410085F8A2883EF14152118AA67C92FB",
    };


    /**
     * Passes a null rectangle ID, which makes useRectangleBannerAd false, so only the adaptive
     * banner is ever built.
     */
    public MaxAdManager(Activity activity, String bannerAdId, String amazonBannerId,
                        String interstitialAdId, String amazonInterstitialId, int interstitialAdFreq,
                        String rewardedAdId, long maxRewardedAdsPerDay) {
        this(activity, bannerAdId, amazonBannerId, null, null, interstitialAdId, amazonInterstitialId,
                interstitialAdFreq, rewardedAdId, maxRewardedAdsPerDay);
    }


    /**
     * Only stores the configuration; ad objects are created lazily by getBannerAd and the load
     * methods.
     */
    public MaxAdManager(Activity activity, String bannerAdId, String amazonBannerId,
                        String rectangleAdId, String amazonRectangleId,
                        String interstitialAdId, String amazonInterstitialId, int interstitialAdFreq,
                        String rewardedAdId, long maxRewardedAdsPerDay) {

        mActivity = activity;
        mBannerAdId = bannerAdId;
        mAmazonBannerId = amazonBannerId;
        mRectangleAdId = rectangleAdId;
        mAmazonRectangleId = amazonRectangleId;
        mInterstitialAdId = interstitialAdId;
        mAmazonInterstitialId = amazonInterstitialId;
        mInterstitialFrequency = interstitialAdFreq;
        mRewardedAdId = rewardedAdId;
        mMaxRewardedAdsPerDay = maxRewardedAdsPerDay;

        // Set test device list
        //---------------------
        RequestConfiguration requestConfiguration =
                new RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList(mTestDevices)).build();
        // This request configuration is set on the MobileAds class as a whole, not on one ad.
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    private void createBannerAd() {
        // Stored first so that getBannerAdHeight and later recreation checks describe the view
        // being built here.
        mUsingRectangleAd = useRectangleBannerAd();

        String adId = mUsingRectangleAd ? mRectangleAdId : mBannerAdId;
        bannerAd = new MaxAdView(adId, mActivity);
        bannerAd.setBackgroundColor(Color.WHITE);

        if (mUsingRectangleAd) {
            DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
            // Rectangle width in pixels, for example 300 × density 2.0 = 600 px.
            int adWidth = useRectangleBannerAd() ? (int) (getBannerAdWidth() * displayMetrics.density) : ViewGroup.LayoutParams.MATCH_PARENT;
            // getBannerAdHeight returns 250 in rectangle mode, so at density 2.0 this is 500 px.
            int adHeight = (int) (getBannerAdHeight() * displayMetrics.density);

            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(adWidth, adHeight));
        }
        else {

            // MAX gives the adaptive height in dp; it is converted to pixels for the layout
            // params.
            int height = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();

            int heightPx = AppLovinSdkUtils.dpToPx(mActivity, height);

            // Stretch to the width of the screen
            bannerAd.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));

            // Asks MAX for an adaptive banner and passes 400 as its local width parameter.
            bannerAd.setExtraParameter("adaptive_banner", "true");
            bannerAd.setLocalExtraParameter("adaptive_banner_width", 400);
        }
    }



    /**
     * Width used for the Amazon size: 300 in rectangle mode, otherwise the adaptive banner width
     * from MAX.
     */
    private int getBannerAdWidth() {
        getShortestWidth(mActivity);
        if (mUsingRectangleAd) {
            return 300;
        }
        else {
            return MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getWidth();
        }
    }

    /**
     * Decides whether getBannerAd and loadBannerAd must build a new view: when none exists, or
     * when the wanted layout differs from the built one. For example, a device with shortest width
     * 800 rotating from landscape to portrait gets a rectangle-to-banner switch because 800 ≥ 720.
     */
    private boolean shouldRecreateBannerAd() {

        // Create the ad if initialization hasn't happened yet.
        boolean needToRecreate = false;
        int shortestWidth = getShortestWidth(mActivity);

        if (bannerAd == null) {
            needToRecreate = true;
        }
        else if (useRectangleBannerAd() && !mUsingRectangleAd) {
            // Change to rectangle...simple
            needToRecreate = true;
        }
        else if (!useRectangleBannerAd() && mUsingRectangleAd) {
            // Change from rectangle to full-size banner only if the screen supports it
            if (shortestWidth >= 720) {
                needToRecreate = true;
            }
        }

        return needToRecreate;
    }

    /**
     * A rectangle is chosen only in landscape, with a shortest width of at least 720 and a
     * rectangle ad ID configured.
     */
    private boolean useRectangleBannerAd() {
        int orientation = mActivity.getResources().getConfiguration().orientation;
        int shortestWidth = getShortestWidth(mActivity);

        return shortestWidth >= 720
                && orientation == Configuration.ORIENTATION_LANDSCAPE
                && mRectangleAdId != null;
    }


    /**
     * Releases only the banner; clearing the field makes the next getBannerAd or loadBannerAd
     * build a fresh view. Interstitial and rewarded objects are left as they are.
     */
    @Override
    public void destroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * True after the latest rewarded load failed, until the next loadRewardedAd.
     */
    @Override
    public boolean didRewardedAdFailToLoad() {
        return mRewardedAdFailedToLoad;
    }


    /**
     * May return a different view than before after a rotation, so callers need to re-add what it
     * returns; it does not start a load.
     */
    @Override
    public View getBannerAd() {

        // Create the ad if initialization hasn't happened yet.
        if (shouldRecreateBannerAd()) {
            createBannerAd();
        }

        return bannerAd;
    }

    /**
     * In banner mode it reads the format of bannerAd, so a banner must already exist; rectangle
     * mode returns 250 without touching it.
     */
    @Override
    public int getBannerAdHeight() {
        int height;
        if (mUsingRectangleAd) {
            height = 250;
        }
        else {
            height = bannerAd.getAdFormat().getAdaptiveSize(mActivity).getHeight();
        }
        return height;
    }

    @Override
    public boolean hasInterstitialAd() {
        return (interstitialAd != null && interstitialAd.isReady());
    }

    @Override
    public boolean hasRewardedAd() {
        return (rewardedAd != null && rewardedAd.isReady());
    }


    /**
     * Makes sure a view of the right shape exists, then loads it either directly or after an
     * Amazon bid for the same size.
     */
    @Override
    public void loadBannerAd() {
        // Create the ad if it hasn't been created yet.
        if (shouldRecreateBannerAd()) {
            createBannerAd();
        }

        // An Amazon bid is requested only when an Amazon ID exists for the shape currently in use.
        boolean amazonActive = (mUsingRectangleAd ? mAmazonRectangleId != null : mAmazonBannerId != null);

        if (amazonActive) {
            DTBAdRequest loader = new DTBAdRequest();
            // Sizes are the dp values from the getters, e.g. 300 x 250 with the rectangle ID in
            // rectangle mode.
            loader.setSizes(new DTBAdSize(getBannerAdWidth(), getBannerAdHeight(), mUsingRectangleAd ? mAmazonRectangleId : mAmazonBannerId));

            // Both callbacks end with a MAX load, so the banner loads whether or not the bid
            // succeeds; the null checks cover destroy having run before the callback arrives.
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    if (bannerAd != null) {
                        bannerAd.setLocalExtraParameter("amazon_ad_error", adError);
                        bannerAd.loadAd();
                    }
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    if (bannerAd != null) {
                        bannerAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        bannerAd.loadAd();
                    }
                }
            });
        } else {
            // Assumes shouldRecreateBannerAd() has ensured bannerAd is non-null before this point.
            bannerAd.loadAd();
        }
    }


    /**
     * Each call builds a new MaxInterstitialAd and resets the retry count, so backoff restarts for
     * the new object.
     */
    @Override
    public void loadInterstitialAd() {
        mInterstitialRetryAttempt = 0;
        interstitialAd = new MaxInterstitialAd(mInterstitialAdId , mActivity);
        interstitialAd.setListener(interstitialMaxAdListener);

        if (mInterstitialIsFirstLoad) {
            mInterstitialIsFirstLoad = false;

            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(mAmazonInterstitialId));

            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    interstitialAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    interstitialAd.loadAd();
                }
            });
        } else {
            interstitialAd.loadAd();
        }
    }

    @Override
    public void loadRewardedAd() {
        mRewardedAdFailedToLoad = false;
        // Obtained through MaxRewardedAd.getInstance rather than constructed, and the listener is
        // set again on every load.
        rewardedAd = MaxRewardedAd.getInstance(mRewardedAdId, mActivity);
        rewardedAd.setListener(rewardedMaxAdListener);
        rewardedAd.loadAd();
    }


    /**
     * Does nothing unless an interstitial is ready; when it shows one, the search counter is reset
     * to 0 so the count starts over.
     */
    @Override
    public void showFullScreenAd(Activity activity) {
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAdFailedToShow = false;
            interstitialAd.showAd();
            setSearchCounter(activity, 0);
        }

    }

    /**
     * Returns true only when an interstitial was shown. With a frequency of 3, the first two calls
     * just raise the counter to 1 and 2, and the third reaches 3 and tries to show. If no ad is
     * ready, the counter stays at or above the frequency, so every following call tries again
     * until one is shown.
     */
    @Override
    public boolean showFullScreenAdAndRotateBanner(Activity activity) {

        boolean adAlreadyShowing = false;

        // Check if we need to show the full screen ad
        int searchCounter = getSearchCounter(activity);
        searchCounter++;
        setSearchCounter(activity, searchCounter);
        if (searchCounter >= mInterstitialFrequency) {
            if (interstitialAd != null && interstitialAd.isReady()) {
                adAlreadyShowing = true;

                // Get ready for the next banner ad
                if (bannerAd != null) {
                    // The banner is reloaded before the interstitial covers the screen, so a new
                    // one is in place when it closes.
                    loadBannerAd();
                }

                showFullScreenAd(activity);
            }
            else {
                // Either ad is still loading, or it failed to load previously
                interstitialAdFailedToShow = true;
                if (mAdListener != null) {
                    // The listener hears of the miss before a fresh interstitial load starts.
                    mAdListener.onAdFailedToShow();
                }

                // Try to load new ad
                loadInterstitialAd();
            }
        }

        return adAlreadyShowing;
    }

    /**
     * The daily count goes up when the ad is shown, not when the reward is earned.
     */
    @Override
    public boolean showRewardedAd() {
        boolean success = false;

        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd();
            success = true;

            setNumberOfRewardedAdsSeenToday(mActivity, getNumberOfRewardedAdsSeenToday(mActivity) + 1);
        }

        return success;
    }

    /**
     * Later ad objects use the new activity; ones already built keep the activity they were
     * created with.
     */
    @Override
    public void updateActivity(Activity activity) {
        mActivity = activity;
    }


    private MaxAdListener interstitialMaxAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
            mInterstitialRetryAttempt = 0;
            Analytics.logEvent(mActivity, "ads", "max_interstitial_ad_fetched", "");
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            // Interstitial ad failed to load.
            // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds).
            Analytics.logEvent(mActivity, "ads", "max_fetching_interstitial_ad_failed", "");
            mInterstitialRetryAttempt++;
            // Delay is 2^min(6, attempt) seconds: attempt 1 gives 2 s, attempt 3 gives 8 s,
            // attempt 6 or more gives 64 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mInterstitialRetryAttempt)));

            // The Handler is bound to the calling thread's looper; the retry reloads the same
            // object, so mInterstitialRetryAttempt keeps rising until a load succeeds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd();
                }
            }, delayMillis);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            // Interstitial ad failed to display. Load the next ad.
            Analytics.logEvent(mActivity, "ads", "max_interstitial_ad_failed_to_display", "");
            if (mAdListener != null) {
                mAdListener.onAdFailedToShow();
            }
            // Goes through loadInterstitialAd, which builds a new ad object and resets the retry
            // count.
            loadInterstitialAd();
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {}

        @Override
        public void onAdClicked(final MaxAd ad) {}

        @Override
        public void onAdHidden(final MaxAd ad) {
            // Interstitial ad is hidden. Pre-load the next ad.
            Analytics.logEvent(mActivity, "ads", "max_interstitial_ad_closed", "");
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
            // Preloading here means an ad can be ready before the next time the counter reaches
            // the frequency.
            loadInterstitialAd();
        }
    };

    /**
     * Forwards MAX rewarded events to mRewardedAdListener and reloads after the ad is hidden or
     * fails to display.
     */
    private MaxRewardedAdListener rewardedMaxAdListener = new MaxRewardedAdListener() {
        @Override
        public void onRewardedVideoStarted(MaxAd maxAd) {
            // Rewarded video started
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd maxAd) {
            // Rewarded video completed.
        }

        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            // User earned the reward
            if (mRewardedAdListener != null) {
                // Fires on the reward event from MAX, separate from the video completion callback,
                // which is ignored.
                mRewardedAdListener.onRewardedAdCompleted();
            }
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            // Rewarded video is ready to be displayed. Can call rewardedAd.isReady() now.
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            // Rewarded video failed to load
            mRewardedAdFailedToLoad = true;
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedAdFailedToLoad();
            }
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            // Rewarded video displayed.  Ignore.
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedAdFailedToShow();
            }

            // Rewarded ad failed to display. Load the next ad.
            loadRewardedAd();
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            // Rewarded video clicked.  Ignore.
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            // Cleared so hasRewardedAd reports false until loadRewardedAd assigns the field again.
            rewardedAd = null;
            if (mRewardedAdListener != null) {
                mRewardedAdListener.onRewardedAdClosed();
            }

            // Rewarded Ad is hidden. Pre-load the next ad.
            loadRewardedAd();
        }
    };
}
