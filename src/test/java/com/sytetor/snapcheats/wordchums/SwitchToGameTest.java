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
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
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
import permissions.OverlayLauncher;
import us.feras.ecogallery.EcoGallery;

/**
 * J9, the switch to the game: from the title screen and from the result screen, the overlay or
 * notification service beside the game, and the screenshot it sees coming back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SwitchToGameTest {
    static final String GAME = "com.peoplefun.wordchums";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        phone();
    }

    @Test
    public void snapToGameFromTheTitleShowsTheButtonOverTheGameAndBringsTheScreenshotBack() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TitleActivity.class);
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class, launcher).setup().get();
        title.findViewById(R.id.txtSnapToGame).performClick();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.hasExtra("overlay_bundle"));
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        assertTrue(OverlayService.isRunning());
        List<View> overlays = overlays();
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0).findViewById(R.id.snapToGameButton).isShown());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_screenshot_button_text), notification.actions[0].title.toString());

        Uri shot = screenshot("Screenshot_20240101.png");
        Intent back = fullScreen();
        assertEquals(TitleActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(overlays().isEmpty());
        Robolectric.buildActivity(TitleActivity.class, back).setup();
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(shot.toString(), result.getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));
    }

    /** The result screen of a shared screenshot, its moves ranked. */
    private AssistActivity resultScreen() throws Exception {
        String empty = "               ";
        File png = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            DrawnScreenshot.draw(new String[]{empty, empty, empty, empty, empty, empty, empty, "     QUIZ      ",
                    empty, empty, empty, empty, empty, empty, empty}, "RETAINS").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent shared = new Intent(app, AssistActivity.class).putExtra(AssistActivity.SCREENSHOT_URI_KEY, Uri.fromFile(png).toString());
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class, shared).setup().get();
        StartApp.settle();
        shadowOf(app).clearNextStartedActivities();
        return assist;
    }

    /** Switch to game on the result screen, through the dialog shown first to a non-VIP user. */
    private Intent switchToGame(AssistActivity assist, String dialogTag, int goOn) throws Exception {
        assertTrue(shadowOf(assist).clickMenuItem(R.id.action_switch_to_game));
        StartApp.settle();
        assertNull(shadowOf(app).getNextStartedService());
        assist.getFragmentManager().findFragmentByTag(dialogTag).getView().findViewById(goOn).performClick();
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void switchFromTheResultScreenShowsTheMoveOverTheBoardAndSpendsOneFreeUse() throws Exception {
        AssistActivity assist = resultScreen();
        Word move = (Word) ((EcoGallery) assist.findViewById(R.id.assist_result_gallery)).getSelectedItem();
        assertFalse(move.isHidden);
        Intent start = switchToGame(assist, AssistActivity.OVERLAY_INTRO_DIALOG_KEY, R.id.skip_button);
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        Bundle board = start.getBundleExtra("overlay_bundle");
        assertEquals(move.text, ((Word) board.getParcelable("overlay_word")).text);

        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        List<View> overlays = overlays();
        assertEquals(2, overlays.size());
        View panel = overlays.get(0);
        assertEquals(move.text + " - " + move.priority, ((TextView) panel.findViewById(R.id.wordOverlayTitle)).getText().toString());
        assertEquals("10", ((TextView) panel.findViewById(R.id.freeChumsCount)).getText().toString());
        // The move, on a board placed where the game's board is.
        View preview = ((ViewGroup) overlays.get(1)).getChildAt(0);
        assertTrue(preview instanceof BoardView);
        assertEquals(board.getInt("overlay_x_position"), preview.getLeft());
        assertEquals(board.getInt("overlay_y_position"), preview.getTop());
        assertEquals(board.getInt("overlay_width"), preview.getWidth());
        assertEquals(9, AppPreferences.getProCounter(app));
        View notification = shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
        assertEquals(move.text, ((TextView) notification.findViewById(R.id.word_text)).getText().toString());

        // Hide and show again keep the windows over the game; close leaves the screenshot button.
        panel.findViewById(R.id.btnMinimizeOverlay).performClick();
        StartApp.settle();
        assertFalse(preview.isShown());
        panel.findViewById(R.id.btnMinimizeOverlay2).performClick();
        StartApp.settle();
        assertTrue(preview.isShown());
        panel.findViewById(R.id.btnCloseWordOverlay).performClick();
        StartApp.settle();
        assertEquals(1, overlays().size());
        assertNotNull(overlays().get(0).findViewById(R.id.snapToGameButton));
        overlays().get(0).findViewById(R.id.btnStopOverlay).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void withNoFreeUseLeftTheSwitchShowsTheSampleInsteadOfTheMove() throws Exception {
        AppPreferences.setShowTraceIntro(app, false);
        AppPreferences.setProCounter(app, 0);
        AssistActivity assist = resultScreen();
        Intent start = switchToGame(assist, AssistActivity.OVERLAY_EXPIRATION_DIALOG_KEY, R.id.continue_button);

        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        assertEquals(0, ((ViewGroup) overlays().get(1)).getChildCount());
        ImageView picture = shadowOf(service.get()).getLastForegroundNotification().bigContentView
                .apply(app, new FrameLayout(app)).findViewById(R.id.word_picture_image);
        assertEquals(R.drawable.sample_screenshot, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(0, AppPreferences.getProCounter(app));

        // Upgrade opens the upgrade screen; back from it, the title screen switches to the game again.
        overlays().get(0).findViewById(R.id.upgradeButton).performClick();
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertTrue(upgrade.getBooleanExtra("upgrade_intent", false));
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class, upgrade).setup();
        Intent vip = shadowOf(app).getNextStartedActivity();
        assertEquals(VipUpgradeActivity.class.getName(), vip.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        title.pause();
        shadowOf(title.get()).receiveResult(vip, Activity.RESULT_CANCELED, null);
        title.resume();
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        service.destroy();
    }

    @Test
    public void inNotificationModeTheNotificationServiceShowsTheMoveAndBringsTheScreenshotBack() {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        Word move = new Word("quiz");
        move.priority = 22;
        Bundle board = new Bundle();
        board.putParcelable("overlay_word", move);
        board.putParcelable("overlay_board_bitmap", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        OverlayLauncher.launch(title, board, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NiceOverlayService.class.getName(), start.getComponent().getClassName());
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        ServiceController<NiceOverlayService> service = Robolectric.buildService(NiceOverlayService.class, start).create().startCommand(0, 1);
        assertTrue(overlays().isEmpty());
        View notification = shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
        assertEquals("quiz", ((TextView) notification.findViewById(R.id.word_text)).getText().toString());
        assertEquals(9, AppPreferences.getProCounter(app));

        Uri shot = screenshot("Screenshot_20240102.png");
        assertEquals(shot.toString(), fullScreen().getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /**
     * A phone with the game installed, storage, notifications and drawing over apps allowed, and
     * MediaStore's images; its shutter sound plays.
     */
    static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(ScreenshotObserverTest.Media.class, MediaStore.AUTHORITY);
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = GAME;
        game.activityInfo.name = GAME + ".Main";
        game.activityInfo.applicationInfo = new ApplicationInfo();
        game.activityInfo.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), game);
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = game.activityInfo.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The windows drawn over other apps. */
    static List<View> overlays() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }

    /** The user takes a screenshot. */
    static Uri screenshot(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    /** The notification the system shows full screen, as the user meets it. */
    static Intent fullScreen() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notification.fullScreenIntent != null) {
                return shadowOf(notification.fullScreenIntent).getSavedIntent();
            }
        }
        return null;
    }
}
