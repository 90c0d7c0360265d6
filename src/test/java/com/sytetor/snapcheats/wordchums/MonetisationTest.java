/*
 * Covers the result screen's paid and ad-supported behaviour, starting from the app's entry point.
 * share draws a screenshot, sends it to TitleActivity and builds AssistActivity from the intent
 * TitleActivity starts. The tests then drive hidden answers, the upgrade screen, rewarded ads,
 * interstitials and the banner. A paid purchase is recorded on the shared Purchases instance
 * before a product is tapped, and VipUpgradeActivity's result is handed back to the result screen
 * by hand. Analytics events are checked by counting lines logged under the Analytics tag.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.revenuecat.purchases.Purchases;
import com.sytetor.snapcheats.common.advertising.AdManager;
import com.sytetor.snapcheats.common.solver.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.board2.DrawnScreenshot;
import billing.PermissionChecker;
import us.feras.ecogallery.EcoGallery;

/**
 * J13 upgrade and J14 ads, from the app's start: a screenshot shared to the title screen ends on the
 * result screen, whose hidden answers, banner and interstitials the user meets there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MonetisationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Shares a drawn screenshot (PNG, or JPEG for a .jpg name) to the title screen; returns the result screen. */
    static ActivityController<AssistActivity> share(Application app, String name, String middleRow) throws Exception {
        String[] rows = new String[15];
        Arrays.fill(rows, "               ");
        rows[7] = middleRow;
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.CompressFormat format = name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            DrawnScreenshot.draw(rows, "RETAINS").compress(format, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setClass(app, TitleActivity.class);
        Robolectric.buildActivity(TitleActivity.class, share).setup();
        // Building AssistActivity from the start TitleActivity recorded is what carries the shared
        // image over.
        ActivityController<AssistActivity> assist = Robolectric.buildActivity(AssistActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Settled before returning, so callers read a screen whose queued work has already run.
        StartApp.settle();
        return assist;
    }

    private ActivityController<AssistActivity> share() throws Exception {
        // The same board as the start test: QUIZ at columns 5 to 8 of row 7, with RETAINS as the
        // rack.
        return share(app, "shot.png", "     QUIZ      ");
    }

    private static Word move(AssistActivity assist, int position) {
        return (Word) ((EcoGallery) assist.findViewById(R.id.assist_result_gallery)).getAdapter().getItem(position);
    }

    /** Taps the top (hidden) answer twice: the first tap selects it, the second acts on it. */
    private static void tapTopAnswer(AssistActivity assist) throws Exception {
        EcoGallery gallery = assist.findViewById(R.id.assist_result_gallery);
        // setSelection makes position 0 the selected view, which is then passed to
        // performItemClick.
        gallery.setSelection(0);
        StartApp.settle();
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        StartApp.settle();
    }

    /** The upgrade screen the result screen opened for its result; taps a product there and returns with the result. */
    private static void buyYearly(ActivityController<AssistActivity> assist, boolean recordPurchase) throws Exception {
        // Must follow the request for the upgrade: it takes the next start-for-result and fails
        // unless that start targets VipUpgradeActivity.
        ShadowActivity.IntentForResult upgrade = shadowOf(assist.get()).getNextStartedActivityForResult();
        assertEquals(VipUpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        // The result screen is paused and stopped while the upgrade screen is in front, then
        // restarted once the result is delivered.
        assist.pause().stop();
        VipUpgradeActivity screen = Robolectric.buildActivity(VipUpgradeActivity.class, upgrade.intent).setup().get();
        if (recordPurchase) {
            // Recorded before the tap, so choosing the product completes as paid; without it the
            // same tap ends with the failure title.
            Purchases.getSharedInstance().recordPurchase("vip_yearly", true);
        }
        ((ViewGroup) screen.findViewById(R.id.vip_upgrade_products)).getChildAt(0).performClick();
        // Back closes the upgrade screen if the tap did not, so the flow goes on either way.
        if (!screen.isFinishing()) {
            screen.onBackPressed();
        }
        // The code and data the upgrade screen set are delivered as if the result screen had
        // launched it for a result.
        shadowOf(assist.get()).receiveResult(upgrade.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assist.restart().resume();
        StartApp.settle();
    }

    private static String upgradeStatus(AssistActivity assist) {
        DialogFragment dialog = (DialogFragment) assist.getFragmentManager().findFragmentByTag(AssistActivity.UPGRADE_STATUS_DIALOG_KEY);
        String title = ((TextView) dialog.getDialog().findViewById(R.id.n)).getText().toString();
        // The dialog is dismissed after its text is read, so the next call finds the dialog of the
        // next purchase, not this one.
        dialog.dismiss();
        return title;
    }

    @Test
    public void upgradeFromTheResultScreenEndsUnpaidUntilThePurchaseIsRecorded() throws Exception {
        ActivityController<AssistActivity> controller = share();
        AssistActivity assist = controller.get();
        EcoGallery gallery = assist.findViewById(R.id.assist_result_gallery);
        gallery.setSelection(0);
        StartApp.settle();
        // A hidden answer selected: the upgrade snackbar, whose tap opens the upgrade screen.
        assist.getWindow().getDecorView().findViewById(R.id.upgrade_notice_view).performClick();
        StartApp.settle();

        buyYearly(controller, false);

        assertEquals(assist.getString(R.string.purchase_failed_title), upgradeStatus(assist));
        assertFalse(PermissionChecker.isVip(assist));
        assertTrue(move(assist, 0).isHidden);
        // The ad layout follows VIP status: visible here, gone after the recorded purchase below.
        assertEquals(View.VISIBLE, assist.findViewById(R.id.assist_ad_layout).getVisibility());

        // A long press on a hidden answer opens the upgrade screen too; this time the store records the payment.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getSelectedView(), 0, 0);
        StartApp.settle();
        // The same controller is reused, so this purchase runs on the result screen already
        // showing the unpaid state.
        buyYearly(controller, true);

        assertEquals(assist.getString(R.string.purchase_complete_title), upgradeStatus(assist));
        assertTrue(PermissionChecker.isVip(assist));
        assertFalse(move(assist, 0).isHidden);
        assertEquals(View.GONE, assist.findViewById(R.id.assist_ad_layout).getVisibility());
    }

    @Test
    public void theSwitchIntroOpensTheUpgradeThroughTheTitleScreen() throws Exception {
        // The first switch to the game shows its intro; its upgrade goes through the title screen.
        AssistActivity assist = share().get();
        shadowOf(assist).clickMenuItem(R.id.action_switch_to_game);
        StartApp.settle();
        DialogFragment intro = (DialogFragment) assist.getFragmentManager().findFragmentByTag("overlay_intro_dialog_key");
        intro.getDialog().findViewById(R.id.upgrade_button).performClick();
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertTrue(upgrade.getBooleanExtra("upgrade_intent", false));
        Robolectric.buildActivity(TitleActivity.class, upgrade).setup();
        assertEquals(VipUpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardedAdsUnlockTheirScreenshotUntilTheDailyCap() throws Exception {
        // Each pass shares a fresh screenshot and unlocks its top answer through a rewarded ad;
        // three passes use up the daily cap, matching the three rewarded shows the AdManager test
        // allows.
        for (int screenshot = 0; screenshot < 3; screenshot++) {
            ActivityController<AssistActivity> controller = share();
            AssistActivity assist = controller.get();
            View banner = ((ViewGroup) assist.findViewById(R.id.assist_ad_layout)).getChildAt(0);
            assertTrue(banner.isShown());
            assertTrue(move(assist, 0).isHidden);

            tapTopAnswer(assist);

            assertFalse(move(assist, 0).isHidden);
            // No screen was started, so the answer was unlocked by the ad and not through the
            // upgrade screen.
            assertNull(shadowOf(app).getNextStartedActivity());
            controller.pause().stop().destroy();
        }

        // The daily cap is reached: the hidden answer offers the upgrade, and a tap opens it.
        AssistActivity assist = share().get();
        // On the fourth screenshot the same taps leave the answer hidden and open the upgrade
        // screen instead.
        tapTopAnswer(assist);
        assertTrue(move(assist, 0).isHidden);
        View top = ((EcoGallery) assist.findViewById(R.id.assist_result_gallery)).getSelectedView();
        // The selected item's word view shows the upgrade prompt in place of the answer.
        assertEquals(assist.getString(R.string.permanent_upgrade_prompt), ((TextView) top.findViewById(R.id.result_item_word)).getText().toString());
        assertEquals(VipUpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** How often the app logged this analytics event (category/action/label). */
    private static long logged(String event) {
        // Compares whole messages of the form "event category/action/label", so events that differ
        // only in a true or false label are counted apart.
        return ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.equals("event " + event)).count();
    }

    @Test
    public void interstitialEveryThirdSolveThenOnBackAfterOneFailedToShow() throws Exception {
        AssistActivity assist = share().get();
        // share already solved once, so the loop makes solves 2 and 3, and the close count must
        // stay zero until the third solve's interstitial.
        for (int solve = 2; solve <= 3; solve++) {
            assertEquals(0, logged("assist_activity/ad_closed/close_after: false"));
            // Edit mode on and off again solves the board again.
            assist.findViewById(R.id.assist_edit_view).performClick();
            assist.findViewById(R.id.assist_edit_view).performClick();
            StartApp.settle();
        }
        // The third solve's interstitial closed, and the result screen's after-ad steps ran: the rate countdown.
        assertEquals(1, logged("assist_activity/ad_closed/close_after: false"));
        // With RATE_COUNTER_MAX at 10, for example, this expects 7.
        assertEquals(AssistActivity.RATE_COUNTER_MAX - 3, AppPreferences.getRateCounter(assist));

        // An interstitial still showing when the next one is due fails to show; back shows it, then leaves.
        AdManager ads = ((SnapAssistWordChumsApplication) app).getAdManager();
        // Shown directly, so an interstitial is on screen; the three calls after it make the next
        // one due while this one is still up, so that one fails to show.
        ads.showFullScreenAd(assist);
        for (int solve = 0; solve < 3; solve++) {
            ads.showFullScreenAdAndRotateBanner(assist);
        }
        StartApp.settle();
        // With a failed show pending, back does not leave at once; it shows the interstitial
        // first.
        assist.onBackPressed();
        assertFalse(assist.isFinishing());
        StartApp.settle();
        // The close logged with close_after true is followed by the screen finishing and starting
        // TitleActivity.
        assertEquals(1, logged("assist_activity/ad_closed/close_after: true"));
        assertTrue(assist.isFinishing());
        assertEquals(TitleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVipBoughtFromTheSettingsShowsEveryAnswerAndNoAds() throws Exception {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.findViewById(R.id.titleSettingsButton).performClick();
        StartApp.settle();
        title.findViewById(R.id.upgrade_button).performClick();
        VipUpgradeActivity screen = Robolectric.buildActivity(VipUpgradeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Recorded before the tap on the third product, so choosing it completes and the upgrade
        // screen closes itself.
        Purchases.getSharedInstance().recordPurchase("ad_free", false);
        ((ViewGroup) screen.findViewById(R.id.vip_upgrade_products)).getChildAt(2).performClick();
        assertTrue(screen.isFinishing());

        // A new share after the purchase: this result screen starts as VIP, with no ads and no
        // hidden answer.
        AssistActivity assist = share().get();
        assertTrue(PermissionChecker.isVip(assist));
        assertEquals(View.GONE, assist.findViewById(R.id.assist_ad_layout).getVisibility());
        assertFalse(move(assist, 0).isHidden);
        assist.onBackPressed();
        // Unlike the non-VIP case above, back finishes the screen at once.
        assertTrue(assist.isFinishing());
    }
}
