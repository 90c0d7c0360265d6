/*
 * Exercises the trip from the app to the game and back under Robolectric on a phone-sized screen.
 * Tapping Snap to game, or switching from the result screen, starts an overlay service and
 * launches the game's launcher activity. The service then draws overlay windows or posts a
 * foreground notification, and a new image row in MediaStore is turned into an intent for the
 * result screen. Before every test, phone registers the game, grants permissions and installs a
 * MediaStore provider. Services are driven by hand through ServiceController, and each read of the
 * shadow application's started-activity or started-service queue consumes one entry.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.ui.BoardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.board2.DrawnScreenshot;
import j0.ScreenshotObserverTest;
import us.feras.ecogallery.EcoGallery;

/**
 * J9, the switch to the game: from the title screen and from the result screen, the overlay or
 * notification service beside the game, and the screenshot it sees coming back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SwitchToGameTest {
    /**
     * Package of the game; phone registers a launcher activity under it, and launches are checked
     * against it.
     */
    static final String GAME = "com.peoplefun.wordchums";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        phone();
    }

    /**
     * The flavour test sets app.theme as a JVM-wide system property, which would otherwise carry
     * into later tests, so it is cleared after each one.
     */
    @After
    public void leaveTheFlavour() {
        System.clearProperty("app.theme");
    }

    @Test
    public void snapToGameFromTheTitleShowsTheButtonOverTheGameAndBringsTheScreenshotBack() {
        // With no move chosen, the started service intent must carry no overlay_bundle, and the
        // game must be launched after it.
        Robolectric.buildActivity(TitleActivity.class).setup().get().findViewById(R.id.txtSnapToGame).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.hasExtra("overlay_bundle"));
        assertEquals(GAME, nextActivity().getPackageName());

        // Flags 0 and start id 1 are passed; create and startCommand run synchronously here, so
        // the single overlay window holding the screenshot button exists right afterwards.
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0).findViewById(R.id.snapToGameButton).isShown());

        // Inserting a screenshot row must make the service stop itself; a title screen built from
        // the full-screen notification's intent must then forward to AssistActivity with that
        // row's URI.
        Uri shot = screenshot("Screenshot_20240101.png");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        Robolectric.buildActivity(TitleActivity.class, fullScreen()).setup();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(shot.toString(), result.getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));
    }

    @Test
    public void switchFromTheResultScreenShowsTheMoveOverTheBoardAndSpendsOneFreeUse() throws Exception {
        // The gallery's selected move is the one the overlay must later name; it must not be
        // hidden.
        AssistActivity assist = resultScreen();
        Word move = (Word) ((EcoGallery) assist.findViewById(R.id.assist_result_gallery)).getSelectedItem();
        assertFalse(move.isHidden);
        // The intro dialog is skipped with its skip button; the service intent then carries the
        // board geometry in overlay_bundle.
        Intent start = switchToGame(assist, AssistActivity.OVERLAY_INTRO_DIALOG_KEY, R.id.skip_button);
        Bundle board = start.getBundleExtra("overlay_bundle");

        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        View panel = overlays().get(0);
        // The title joins text and priority with " - ", so a move QUIZ with priority 30 would have
        // to read "QUIZ - 30".
        assertEquals(move.text + " - " + move.priority, ((TextView) panel.findViewById(R.id.wordOverlayTitle)).getText().toString());
        // The panel must show 10 while the stored counter, checked below, must read 9 after this
        // switch.
        assertEquals("10", ((TextView) panel.findViewById(R.id.freeChumsCount)).getText().toString());
        // The move, on a board placed where the game's board is.
        View preview = ((ViewGroup) overlays().get(1)).getChildAt(0);
        assertTrue(preview instanceof BoardView);
        // Left, top and width are compared with overlay_x_position, overlay_y_position and
        // overlay_width from the bundle; height is not checked.
        assertEquals(board.getInt("overlay_x_position"), preview.getLeft());
        assertEquals(board.getInt("overlay_y_position"), preview.getTop());
        assertEquals(board.getInt("overlay_width"), preview.getWidth());
        assertEquals(9, AppPreferences.getProCounter(app));
        // The notification's big content view must name the same move's word.
        assertEquals(move.text, ((TextView) notification(service.get()).findViewById(R.id.word_text)).getText().toString());
        // Switching again while the move is shown replaces its windows.
        service.startCommand(0, 2);
        // Still two windows after start id 2, so the old panel and board were replaced rather than
        // stacked; both references are fetched again for the steps below.
        assertEquals(2, overlays().size());
        panel = overlays().get(0);
        preview = ((ViewGroup) overlays().get(1)).getChildAt(0);

        // Hide and show keep the windows over the game; close leaves the screenshot button.
        panel.findViewById(R.id.btnMinimizeOverlay).performClick();
        // settle lets posted work and background tasks finish before visibility is read; the first
        // minimize button must hide the board and the second must restore it.
        StartApp.settle();
        assertFalse(preview.isShown());
        panel.findViewById(R.id.btnMinimizeOverlay2).performClick();
        StartApp.settle();
        assertTrue(preview.isShown());
        panel.findViewById(R.id.btnCloseWordOverlay).performClick();
        StartApp.settle();
        // Only the screenshot button window must remain after close.
        assertEquals(1, overlays().size());
        // From the button a new switch shows the move, and turning the phone keeps it.
        service.startCommand(0, 3);
        service.get().onConfigurationChanged(new Configuration());
        assertEquals(2, overlays().size());
        overlays().get(0).findViewById(R.id.btnCloseWordOverlay).performClick();
        StartApp.settle();
        // Stop on the remaining button window must make the service stop itself, and destroy must
        // leave no content observer on MediaStore images.
        overlays().get(0).findViewById(R.id.btnStopOverlay).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void withNoFreeUseLeftTheSwitchShowsTheSampleInsteadOfTheMove() throws Exception {
        // With the intro off and the counter at zero, the expiration dialog is the one answered,
        // through its continue button.
        AppPreferences.setShowTraceIntro(app, false);
        AppPreferences.setProCounter(app, 0);
        Intent start = switchToGame(resultScreen(), AssistActivity.OVERLAY_EXPIRATION_DIALOG_KEY, R.id.continue_button);

        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        // With no free use, the board window stays empty, the notification shows the sample
        // screenshot drawable, and the counter must stay at 0.
        assertEquals(0, ((ViewGroup) overlays().get(1)).getChildCount());
        ImageView picture = notification(service.get()).findViewById(R.id.word_picture_image);
        assertEquals(R.drawable.sample_screenshot, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(0, AppPreferences.getProCounter(app));

        // Upgrade opens the upgrade screen; back from it, the title screen switches to the game again.
        overlays().get(0).findViewById(R.id.upgradeButton).performClick();
        // The upgrade button first starts TitleActivity; building it from that intent must start
        // VipUpgradeActivity and nothing else.
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(VipUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The title is paused before the canceled result arrives and resumed after it; on resume
        // it must start the overlay service and launch the game again.
        shadowOf(title.pause().get()).receiveResult(upgrade, Activity.RESULT_CANCELED, null);
        title.resume();
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GAME, nextActivity().getPackageName());
        service.destroy();
    }

    @Test
    public void inTheGoogleFlavourSnapToGameWorksFromTheNotificationAndBringsTheScreenshotBack() {
        // The application's onCreate is run again after the property is set and before any
        // activity is built.
        System.setProperty("app.theme", "GOOGLE");
        app.onCreate();
        Robolectric.buildActivity(TitleActivity.class).setup().get().findViewById(R.id.txtSnapToGame).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NiceOverlayService.class.getName(), start.getComponent().getClassName());
        assertEquals(GAME, nextActivity().getPackageName());

        // A second Snap to game finds the service running.
        ServiceController<NiceOverlayService> service = Robolectric.buildService(NiceOverlayService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        // No overlay windows are drawn in this flavour; the foreground notification's first action
        // must open TakeScreenshotActivity.
        assertTrue(overlays().isEmpty());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(TakeScreenshotActivity.class.getName(), shadowOf(shown.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // As in the title flow, the new screenshot's URI must reach the full-screen notification's
        // intent under SCREENSHOT_URI_KEY.
        Uri shot = screenshot("Screenshot_20240102.png");
        assertEquals(shot.toString(), fullScreen().getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));
        service.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    /** The result screen of a shared screenshot, its moves ranked. */
    private AssistActivity resultScreen() throws Exception {
        // Fifteen spaces per row, fifteen rows, all empty but QUIZ in the middle row;
        // DrawnScreenshot draws them with RETAINS and the result is saved as a PNG in the cache
        // directory.
        String empty = "               ";
        File png = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            DrawnScreenshot.draw(new String[]{empty, empty, empty, empty, empty, empty, empty, "     QUIZ      ",
                    empty, empty, empty, empty, empty, empty, empty}, "RETAINS").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent shared = new Intent(app, AssistActivity.class).putExtra(AssistActivity.SCREENSHOT_URI_KEY, Uri.fromFile(png).toString());
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class, shared).setup().get();
        // settle waits for the background work of the result screen, then the started-activity
        // queue is cleared so the switch's own launches are read first.
        StartApp.settle();
        shadowOf(app).clearNextStartedActivities();
        return assist;
    }

    /** Switch to game on the result screen, through the dialog a non-VIP user meets first. */
    private Intent switchToGame(AssistActivity assist, String dialogTag, int goOn) throws Exception {
        // clickMenuItem must report the item as handled, and no service may start before the
        // dialog is answered.
        assertTrue(shadowOf(assist).clickMenuItem(R.id.action_switch_to_game));
        StartApp.settle();
        assertNull(shadowOf(app).getNextStartedService());
        // Answering the dialog must launch the game; the service intent queued by it is returned
        // for the caller to start by hand.
        assist.getFragmentManager().findFragmentByTag(dialogTag).getView().findViewById(goOn).performClick();
        assertEquals(GAME, nextActivity().getPackageName());
        return shadowOf(app).getNextStartedService();
    }

    private android.content.ComponentName nextActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent();
    }

    private View notification(android.app.Service service) {
        // Inflates the last foreground notification's big content view into a spare FrameLayout
        // parent so its child views can be found.
        return shadowOf(service).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
    }

    /**
     * A phone with the game installed, storage, notifications and drawing over apps allowed, and
     * MediaStore's images; its shutter sound plays.
     */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 250 ms duration with no preparation delay, so the shutter
        // sound can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        // A test provider is registered under the MediaStore authority so that inserts and content
        // observers work.
        Robolectric.setupContentProvider(ScreenshotObserverTest.Media.class, MediaStore.AUTHORITY);
        // A launcher ResolveInfo for the game package, so a launch intent aimed at that package
        // resolves to its Main activity.
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = GAME;
        game.activityInfo.name = GAME + ".Main";
        game.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), game);
    }

    /** The windows drawn over other apps. */
    private List<View> overlays() {
        List<View> views = new ArrayList<>();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows are kept, in the shadow window manager's
            // order; the tests use index 0 as the panel or button and index 1 as the board window.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }

    /** The user takes a screenshot. */
    static Uri screenshot(String name) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The row is inserted under Pictures/Screenshots/ with the given name, and idling the main
        // looper delivers the change to observers before the URI is returned.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    /** What the notification the system shows full screen opens. */
    static Intent fullScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the saved intent of the first posted notification that has a full-screen intent,
        // or null if none does.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notification.fullScreenIntent != null) {
                return shadowOf(notification.fullScreenIntent).getSavedIntent();
            }
        }
        return null;
    }
}
