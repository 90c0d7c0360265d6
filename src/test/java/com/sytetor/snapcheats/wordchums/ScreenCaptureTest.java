/*
 * Screen capture tests run against the CaptureDevice shadows for consent, projection and frames.
 * CaptureDevice.screen, a drawn board set before each test, is the picture the capture is expected
 * to save. Consent reaches OverlayService in one of three ways: TakeScreenshotActivity, a direct
 * grantProjection call, or ScreenshotPermissionActivity. capture() then polls MediaStore until a
 * saved PNG matches that picture. The service field holds whichever service controller is current,
 * and tearDown destroys it.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;

import app.board2.DrawnScreenshot;

/**
 * J10, screen capture: the capture consent handed to OverlayService, then the screenshot of the
 * game written through MediaStore and brought back, from the notification's button, a shake, or
 * the consent asked for over the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi",
        shadows = {CaptureDevice.Consent.class, CaptureDevice.Projection.class, CaptureDevice.Frames.class})
public class ScreenCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OverlayService> service;

    @Before
    public void setUp() {
        SwitchToGameTest.phone();
        String empty = "               ";
        // A 15x15 board with QUIZ in row 7 and the rack RETAINS, which every capture must
        // reproduce.
        CaptureDevice.screen = DrawnScreenshot.draw(new String[]{empty, empty, empty, empty, empty, empty, empty,
                "     QUIZ      ", empty, empty, empty, empty, empty, empty, empty}, "RETAINS");
    }

    @After
    public void tearDown() {
        // The field is null when no service was built, or when a test destroyed it and cleared the
        // field itself.
        if (service != null) {
            service.destroy();
        }
    }

    /** The system's consent screen, answered by the user. */
    private static void consent(Activity asker, int answer) {
        // The consent request is the next activity started for a result, and its component must
        // name MediaProjectionPermission.
        ShadowActivity.IntentForResult request = shadowOf(asker).getNextStartedActivityForResult();
        assertTrue(request.intent.getComponent().getClassName().contains("MediaProjectionPermission"));
        // An OK answer carries an empty Intent as its data; a refusal carries null.
        shadowOf(asker).receiveResult(request.intent, answer, answer == Activity.RESULT_OK ? new Intent() : null);
    }

    /** Lets the capture run; the screenshot it wrote through MediaStore, which shows the screen. */
    private Uri capture() throws Exception {
        // The loop runs up to 100 rounds, moving the looper 100 ms ahead and sleeping 50 ms each
        // round, until a readable capture turns up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The query finds rows whose display name fits the capture's pattern and opens the
            // first one; a row whose bytes cannot be opened yet throws FileNotFoundException,
            // which the catch below absorbs.
            try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'snap_assist_screenshot_%.png'", null, null);
                 InputStream bytes = row.moveToFirst() ? app.getContentResolver().openInputStream(
                         Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0))) : null) {
                Bitmap saved = bytes == null ? null : BitmapFactory.decodeStream(bytes);
                if (saved != null) {
                    // One pixel is checked every 97 rows, at column y mod width; at width 1080,
                    // row 1164 is checked at column 84.
                    for (int y = 0; y < saved.getHeight(); y += 97) {
                        assertEquals(CaptureDevice.screen.getPixel(y % saved.getWidth(), y), saved.getPixel(y % saved.getWidth(), y));
                    }
                    // The height is checked as well, so a shorter saved image fails.
                    assertEquals(CaptureDevice.screen.getHeight(), saved.getHeight());
                    // Idling here lets the service act on the new screenshot before the caller
                    // looks at started intents.
                    shadowOf(Looper.getMainLooper()).idle();
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
                }
            } catch (FileNotFoundException notYet) {
                // the row is there, its bytes not yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screenshot written");
    }

    @Test
    public void notificationButtonCapturesTheGameForTheResultScreen() throws Exception {
        service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        // The saved intent behind the notification's first action is used to start the activity,
        // as tapping the button would.
        Intent button = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        ActivityController<TakeScreenshotActivity> take = Robolectric.buildActivity(TakeScreenshotActivity.class, button).setup();
        consent(take.get(), Activity.RESULT_OK);
        assertTrue(OverlayService.isProjectionGranted());
        assertTrue(take.get().isFinishing());

        // The service intent the activity started is delivered as a second start command, with
        // startId 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Uri shot = capture();
        // Seen by the service, the screenshot goes to the title screen, which hands it on.
        Intent title = shadowOf(app).getNextStartedActivity();
        // The title screen receives the capture's URI under "screenshot_key".
        assertEquals(shot.toString(), title.getStringExtra("screenshot_key"));
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra(TakeScreenshotActivity.EXTRA_SHOULD_FINISH));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Robolectric.buildActivity(TitleActivity.class, title).setup();
        // TitleActivity passes the same URI on to AssistActivity under SCREENSHOT_URI_KEY.
        assertEquals(shot.toString(), shadowOf(app).getNextStartedActivity().getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));

        // Once the service is gone, a later screenshot leaves the app alone.
        service.destroy();
        service = null;
        // The queue is cleared, so the null check below sees only what the later screenshot
        // starts.
        shadowOf(app).clearNextStartedActivities();
        SwitchToGameTest.screenshot("Screenshot_later.png");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onAPhoneWithAScreenshotsFolderTheCaptureStillReachesMediaStore() throws Exception {
        // MediaStore keeps images under Pictures/ or DCIM/ only, whatever folders the storage has.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Screenshots").mkdirs());
        // Consent is granted directly, so no consent screen appears in this test.
        OverlayService.grantProjection(Activity.RESULT_OK, new Intent());
        // The "force_take_screenshot" extra asks for a capture as soon as the service starts.
        service = Robolectric.buildService(OverlayService.class, new Intent().putExtra("force_take_screenshot", true)).create().startCommand(0, 1);
        capture();
    }

    @Test
    public void withShakeOnTheSwitchAsksForTheCaptureFirstAndAShakeTakesTheScreenshot() throws Exception {
        AppPreferences.setShakeForScreenshot(app, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer is added so that the shake setting has a sensor to listen on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        title.get().findViewById(R.id.txtSnapToGame).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // Without consent, the switch asks first and starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // The title screen is paused and stopped while the consent screen is in front of it.
        title.pause().stop();
        consent(Robolectric.buildActivity(ScreenshotPermissionActivity.class, ask).setup().get(), Activity.RESULT_OK);
        assertNotNull(shadowOf(app).getNextStartedActivity()); // the consent screen; not yet the game:
        assertNull(shadowOf(app).getNextStartedActivity());
        // Back on the title screen the switch goes on.
        title.restart().resume();
        // The service is built from the intent that the resumed title screen started, and the game
        // is expected to be launched next.
        service = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(SwitchToGameTest.GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{3 * SensorManager.GRAVITY_EARTH, 0, 0}).setTimestamp(5_000_000_000L).build());
        capture();
    }

    @Test
    public void aScreenshotAskedForWithoutConsentTakesItOverTheGameOnceAllowed() throws Exception {
        // A "take_screenshot" start with no consent granted should send a full-screen ask and stop
        // the service.
        service = Robolectric.buildService(OverlayService.class, new Intent().putExtra("take_screenshot", true)).create().startCommand(0, 1);
        Intent ask = SwitchToGameTest.fullScreen();
        assertTrue(ask.getBooleanExtra("switch_to_game_and_take_screenshot", false));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // tapped

        // Refused: nothing is granted or started.
        ActivityController<ScreenshotPermissionActivity> refused = Robolectric.buildActivity(ScreenshotPermissionActivity.class, ask).setup();
        // A refusal finishes the activity, grants nothing and starts no service.
        consent(refused.get(), Activity.RESULT_CANCELED);
        assertTrue(refused.get().isFinishing());
        assertFalse(OverlayService.isProjectionGranted());
        assertNull(shadowOf(app).getNextStartedService());

        // The same ask intent is used again on a new activity, this time answered OK.
        consent(Robolectric.buildActivity(ScreenshotPermissionActivity.class, ask).setup().get(), Activity.RESULT_OK);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("take_screenshot", false));
        assertEquals(SwitchToGameTest.GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The queue is cleared, so only activities started after the capture are left.
        shadowOf(app).clearNextStartedActivities();
        service = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        Uri shot = capture();
        assertEquals(shot.toString(), SwitchToGameTest.fullScreen().getStringExtra("screenshot_key"));
    }
}
