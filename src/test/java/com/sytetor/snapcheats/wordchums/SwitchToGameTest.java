package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import j0.ScreenshotObserverTest;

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
