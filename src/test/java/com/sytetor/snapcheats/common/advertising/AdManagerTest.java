/*
 * Drives the app's AdManager under Robolectric. Each test has the application build the manager
 * for a bare activity and attaches a listener that appends to events. It then runs the ads and
 * idles the main looper so the posted callbacks land before the recorded order is checked. The
 * rewarded test expects a daily cap of three shows, and the interstitial test expects only the
 * third of a run of calls to show.
 */
package com.sytetor.snapcheats.common.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sytetor.snapcheats.wordchums.SnapAssistWordChumsApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and an empty
     * events list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private AdManager createAdManager() {
        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) RuntimeEnvironment.getApplication();
        // The manager is built against this activity and read back from the application, so the
        // test uses the same instance the app would hold.
        app.createAdManager(activity);
        return app.getAdManager();
    }

    @Test
    public void rewardedAdsRewardUntilTheDailyCap() {
        AdManager ads = createAdManager();
        ads.setRewardedAdListener(new RewardedAdListener() {
            public void onRewardedAdFailedToShow() { events.add("failed to show"); }
            public void onRewardedAdFailedToLoad() { events.add("failed to load"); }
            public void onRewardedAdLoaded() { }
            public void onRewardedAdClosed() { events.add("closed"); }
            public void onRewardedAdCompleted() { events.add("completed"); }
        });

        int shown = 0;
        // The shown < 10 guard ends the loop if the cap is never reached, so the count assertion
        // fails instead of the test hanging.
        while (ads.hasNotSeenMaxNumberOfDailyRewardedAds(activity) && shown < 10) {
            assertTrue(ads.hasRewardedAd());
            assertTrue(ads.showRewardedAd());
            // The listener callbacks are posted to the main looper; without idling, events would
            // still be empty when checked.
            shadowOf(Looper.getMainLooper()).idle();
            shown++;
        }

        assertEquals(3, shown);
        assertEquals(Arrays.asList("completed", "closed", "completed", "closed", "completed", "closed"), events);
        assertFalse(ads.hasNotSeenMaxNumberOfDailyRewardedAds(activity));
    }

    @Test
    public void interstitialShowsEveryThirdSolveAndReportsItsClose() {
        AdManager ads = createAdManager();
        ads.setInterstitialAdListener(new IAdListener() {
            public void onAdClosed() { events.add("closed"); }
            public void onAdFailedToShow() { events.add("failed to show"); }
        });

        // Calls one and two return false, the third shows, and the fourth call again returns
        // false.
        assertFalse(ads.showFullScreenAdAndRotateBanner(activity));
        assertFalse(ads.showFullScreenAdAndRotateBanner(activity));
        assertTrue(ads.showFullScreenAdAndRotateBanner(activity));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("closed"), events);
        assertFalse(ads.interstitialAdFailedToShow());
        assertTrue(ads.hasInterstitialAd());
        assertFalse(ads.showFullScreenAdAndRotateBanner(activity));
    }
}
