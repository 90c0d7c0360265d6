/*
 * Runs a foreground service that draws the app's overlays over other apps and captures the screen
 * with MediaProjection. Each start intent picks a path: a plain start shows the screenshot button
 * panel, or the word hint when an "overlay_bundle" is given; "take_screenshot" either asks for
 * capture consent or captures; the two force flags capture directly. A capture mirrors the screen
 * into an ImageReader, encodes the first frame as PNG and writes it to MediaStore on a worker
 * thread. onScreenshotObserved then hands the observed image URI to TitleActivity and stops the
 * service. Capture consent from grantProjection lives in static fields shared by every instance,
 * and a shake can also trigger a capture.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.sytetor.snapcheats.common.solver.Word;

import j0.ScreenshotListener;
import j0.ScreenshotObserver;

import l0.ShakeDetector;

import analytics.Analytics;

import billing.PermissionChecker;

import app.tiles.ImageTools;

import permissions.OverlayLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class OverlayService extends Service implements
        ScreenshotListener,
        ShakeDetector.ShakeListener,
        ImageReader.OnImageAvailableListener {

    /**
     * Capture consent from the system's screen-capture request, kept in static fields so any
     * instance can build a MediaProjection from it; grantProjection fills them and, from Android
     * 14, onDestroy clears them.
     */
    private static boolean projectionGranted;
    private static int resultCode;
    private static Intent projectionData;

    /**
     * Must be called before a capture can work, since startVirtualDisplay passes resultCode and
     * data straight to getMediaProjection.
     */
    public static void grantProjection(int resultCode, Intent data) {
        projectionGranted = true;
        OverlayService.resultCode = resultCode;
        projectionData = data;
    }

    /**
     * Used and then incremented by each startForeground call, giving each start its own id; being
     * static, it keeps counting across instances.
     */
    private static int notificationId = 1;

    /**
     * Set while an instance is alive.
     */
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Set by takeScreenshotNow and onShake and never cleared, so each instance starts at most one
     * capture and later requests return early.
     */
    private boolean screenshotTaken = false;
    /**
     * Marks that a frame has been read, so later onImageAvailable calls return at once;
     * takeScreenshotNow resets it before capturing.
     */
    private boolean imageCaptured = false;
    /**
     * When true, onScreenshotObserved opens TakeScreenshotActivity and TitleActivity directly,
     * even on Android 10 and later, instead of posting a full-screen notification.
     */
    private boolean inAppCapture = false;

    private OverlayPanel screenshotButton;
    private WordHintOverlay wordOverlay;
    private WindowManager windowManager;
    /**
     * The button panel's view while it is attached, else null; onConfigurationChanged and
     * onDestroy use it to detach the panel.
     */
    private View buttonView;

    private ScreenshotObserver screenshotObserver;

    private MediaPlayer shutterPlayer;

    /**
     * These three are set up together in startVirtualDisplay and released by stopCapture;
     * startVirtualDisplay also fills windowManager, which onImageAvailable reuses to read the
     * screen size.
     */
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    /**
     * Returned from onBind; OverlayBinder declares no members, so a bound client gets no handle to
     * the service.
     */
    private final IBinder binder = new OverlayBinder();

    /**
     * Remembered by showOverlay, so onConfigurationChanged can rebuild the same overlay.
     */
    private boolean wordMode;

    private Bundle overlayBundle;

    public class OverlayBinder extends Binder {

    }

    public static boolean isProjectionGranted() {
        return projectionGranted;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // buttonView is non-null only while the panel from the last showOverlay call is attached,
        // so this branch rebuilds that panel for the new configuration; a word overlay is not
        // rebuilt here.
        if (buttonView != null) {
            windowManager.removeView(buttonView);

            // Reload the same thing we were.
            this.showOverlay(wordMode, overlayBundle);
        }
    }

    @Override
    public void onCreate() {
        // The theme is set before super.onCreate so that views built with this service as their
        // context use it.
        setTheme(R.style.AppTheme_Review);
        super.onCreate();
        running = true;

        shutterPlayer = MediaPlayer.create(this, R.raw.mobile_phone_shutter);
        // The service receives shake events through onShake until onDestroy stops and unregisters
        // the detector.
        ShakeDetector.register(this, this);
        ShakeDetector.start();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        running = false;
        // From Android 14 a capture consent serves only one MediaProjection, so it is dropped with
        // the instance and must be requested again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            projectionGranted = false;
            resultCode = 0;
            projectionData = null;
        }
        shutterPlayer.release();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (screenshotButton != null) {
            // The panel is told it is hidden before its view is removed below.
            screenshotButton.onPanelHidden();
            screenshotButton = null;
        }
        if (buttonView != null) {
            windowManager.removeView(buttonView);
        }
        if (wordOverlay != null) {
            // refreshPreview runs before both word overlay windows are removed.
            wordOverlay.refreshPreview();
            windowManager.removeView(wordOverlay.getView());
            windowManager.removeView(wordOverlay.getPreviewView());
        }

        ShakeDetector.stop();
        ShakeDetector.unregister();
        if (screenshotObserver != null) {
            screenshotObserver.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SnapAssistWordChumsApplication application = (SnapAssistWordChumsApplication) getApplicationContext();
        application.getAppTheme();
        boolean isInitializing = true;
        Bundle overlayBundle = null;
        if (intent != null && intent.getExtras() != null) {
            overlayBundle = intent.getExtras().getBundle("overlay_bundle");
            // Only a start that carries an overlay bundle leaves the prompt layout, whatever
            // action extra it also has.
            isInitializing = overlayBundle == null;

            if (intent.hasExtra("force_take_screenshot") && intent.getBooleanExtra("force_take_screenshot", false)) {
                if (screenshotObserver == null) screenshotObserver = new ScreenshotObserver(this, this);
                screenshotObserver.start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    inAppCapture = true;
                }
                // new Handler() binds to the calling thread's looper, the main thread here; with
                // the 500 ms inside takeScreenshotNow, the virtual display is created about one
                // second after this start.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenshotNow();
                    }
                }, 500);
            } else if (intent.hasExtra("take_screenshot")) {
                // Without stored consent nothing can be captured, so the service asks through
                // ScreenshotPermissionActivity, passing a flag for that activity, and then stops
                // itself.
                if (!isProjectionGranted()) {
                    closeSystemDialogs();
                    if (screenshotObserver != null) {
                        screenshotObserver.pause();
                    }
                    Intent screenshotAskIntent = new Intent(this, ScreenshotPermissionActivity.class);
                    screenshotAskIntent.putExtra("switch_to_game_and_take_screenshot", true);
                    screenshotAskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        // Create pending intent for full screen
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                this, 0, screenshotAskIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        // Create a full screen notification that asks for the screenshot permission
                        String channelId =  getString(R.string.app_name) + " Permissions";
                        // Request code 0 with FLAG_UPDATE_CURRENT makes a later request reuse the
                        // same PendingIntent and replace its extras.
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);

                        notificationChannel.setDescription(channelId);
                        notificationChannel.setSound(null, null);
                        notificationChannel.enableLights(false);
                        notificationChannel.enableVibration(false);
                        notificationManager.createNotificationChannel(notificationChannel);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                                .setContentTitle(getString(R.string.screenshot_ask_notification_title))
                                .setStyle( new NotificationCompat.BigTextStyle().bigText(getString(R.string.screenshot_ask_notification_body)) )
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setFullScreenIntent(pendingIntent, true);

                        Notification notification = notificationBuilder.build();
                        // Two requests in the same second get the same id, so the later
                        // notification replaces the earlier one.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        // Notifications must be unique, so we will make one up from the current time in seconds.
                        notificationManager.notify((int) (System.currentTimeMillis() / 1000), notification);
                    } else {
                        startActivity(screenshotAskIntent);
                    }

                    // stopSelf only schedules the stop, so onStartCommand still goes on to the
                    // startForeground call below for this start.
                    stopSelf();
                } else {
                    // A start from ScreenshotPermissionActivity finds no observer yet; the
                    // screenshot about to be taken is watched for like any other.
                    if (screenshotObserver == null) screenshotObserver = new ScreenshotObserver(this, this);
                    screenshotObserver.start();
                    // A no-op from Android 10; the 1 s delay below plus the 500 ms in
                    // takeScreenshotNow give about 1.5 s before the virtual display is created.
                    closeSystemDialogs();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            takeScreenshotNow();
                        }
                    }, 1000);
                }
            } else if (intent.hasExtra("force_take_screenshot_in_our_app")
                    && intent.getBooleanExtra("force_take_screenshot_in_our_app", false)) {
                // Only takeScreenshotNow's own 500 ms delay applies before this capture.
                inAppCapture = true;
                takeScreenshotNow();
            } else {
                if (screenshotObserver == null) screenshotObserver = new ScreenshotObserver(this, this);
                screenshotObserver.start();
                showLaunchOverlay(overlayBundle);
            }
        } else {
            if (screenshotObserver == null) screenshotObserver = new ScreenshotObserver(this, this);
            screenshotObserver.start();
            showLaunchOverlay(overlayBundle);
        }

        // From Android 14 on, a service holding a media projection must be started with the
        // MEDIA_PROJECTION foreground type, and may only be once the capture consent is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId++, buildNotification(isInitializing, overlayBundle));
        } else {

            // Android requires a service type here
            startForeground(notificationId++, buildNotification(isInitializing, overlayBundle),
                    isProjectionGranted() ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        // A START_STICKY restart arrives with a null intent, which takes the last else branch: it
        // starts the observer and shows the button panel.
        return Service.START_STICKY;
    }

    /**
     * A start from the launcher shows the word hint when it brings a word, else the screenshot
     * button; both draw over the game, so only when that is allowed.
     */
    private void showLaunchOverlay(Bundle overlayBundle) {
        // Without overlay permission nothing is drawn, but the service still runs and posts its
        // notification.
        if (Settings.canDrawOverlays(this)) {
            showOverlay(overlayBundle != null, overlayBundle);
        }
    }

    /**
     * Builds a MediaProjection from the stored consent and mirrors the whole screen into an
     * ImageReader, whose frames then arrive in onImageAvailable.
     */
    private void startVirtualDisplay() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, projectionData);
        MediaProjection.Callback callback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Runs whenever the projection stops, including when stopCapture stops it.
                if (virtualDisplay != null) virtualDisplay.release();
            }
        };
        Point size = new Point();
        // getRealSize includes the system bars, so the capture covers the full physical screen in
        // its current orientation.
        windowManager.getDefaultDisplay().getRealSize(size);
        int screenDensity = getResources().getDisplayMetrics().densityDpi;

        // Two buffers let the reader hold one frame while the next arrives; onImageAvailable takes
        // the latest.
        imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);
        // A null handler delivers callbacks on the calling thread's looper.
        imageReader.setOnImageAvailableListener(this, null);

        try {
            // The callback is registered before createVirtualDisplay, which from Android 14
            // refuses to run without one.
            mediaProjection.registerCallback(callback, null);
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "snapassist",
                    size.x, size.y, screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    imageReader.getSurface(),
                    null /*Callbacks*/,
                    null /*Handler*/);
        } catch (SecurityException e) {
            // The capture was refused, so release what was set up
            Analytics.logEvent(this, "user_interaction",
                    "screenshot_taken", "security_exception");
            // stopCapture releases whichever parts were created before the exception.
            stopCapture();
        }
    }

    /**
     * Each part is checked for null, so this also works after a partial setup.
     */
    private void stopCapture() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (imageCaptured) {
            return; // Only the first image is used
        }
        // Wait a little bit before reading the image
        try { Thread.sleep(100); } catch (Exception e) {}
        // A null image means no frame is ready yet; imageCaptured stays false, so a later callback
        // can try again.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            imageCaptured = true;
            Point size = new Point();
            windowManager.getDefaultDisplay().getRealSize(size);
            int width = size.x;
            int height = size.y;

            final Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image. For example, width 1080, pixelStride 4 and
            // rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes, so bufferWidth is 1080 + 32 /
            // 4 = 1088 pixels.
            int rowPadding = rowStride - pixelStride * width;

            // create bitmap
            int bufferWidth = width + rowPadding / pixelStride;
            // With the numbers above and 2400 full rows, the limit 4352 * 2400 = 10444800 gives
            // 10444800 / 1088 / 4 = 2400. If the last row lacks its padding, the integer division
            // yields 2399, which the Math.min below absorbs.
            int bufferHeight = buffer.limit() / bufferWidth/ 4;
            Bitmap bufferBitmap = Bitmap.createBitmap(
                    bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
            bufferBitmap.copyPixelsFromBuffer(buffer);
            // The image is closed as soon as its pixels are copied, freeing the reader's buffer.
            image.close();
            int viewHeight = Math.min(height, bufferBitmap.getHeight());
            // Keeps columns 0 to width, dropping the padding pixels at the right of each row.
            Bitmap bitmap = Bitmap.createBitmap(bufferBitmap, 0, 0, width, viewHeight);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            saveScreenshot(bytes);
        }
    }

    /**
     * Starts at most one capture per instance: it plays the shutter sound, then waits 500 ms on
     * the main looper before creating the virtual display.
     */
    private void takeScreenshotNow() {
        if (screenshotTaken) {
            return;
        }

        Analytics.logEvent(this, "user_interaction", "screenshot_taken", "notification");

        screenshotTaken = true;
        imageCaptured = false;
        try {
            // MediaPlayer.start throws IllegalStateException in an invalid state; ignoring it lets
            // the capture go on without the sound.
            shutterPlayer.start();
        } catch (IllegalStateException ise) {
            // do nothing
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startVirtualDisplay();
            }
        }, 500);
    }

    private void saveScreenshot(final byte[] bytes) {
        // Capture is stopped here, before the background save starts, so the reader delivers no
        // further frames.
        stopCapture();
        Thread saveThread = new Thread() {
            @Override
            public void run() {
                // The first of these folders that already exists is used. If none exists, the
                // first is created. From Android 10 on, MediaStore keeps images only under
                // Pictures/ or DCIM/, so the top-level Screenshots/ is passed over there.
                String[] fileLocationOptions = { "Pictures/Screenshots/", "Screenshots/", "DCIM/Screenshots/" };
                String extRoot = Environment.getExternalStorageDirectory().toString() + "/";
                String screenshotDirectory = fileLocationOptions[0]; // default
                // For example, on Android 10 with only DCIM/Screenshots/ present,
                // Pictures/Screenshots/ is not a directory and Screenshots/ is not allowed, so
                // DCIM/Screenshots/ is chosen.
                for (int i=0; i<fileLocationOptions.length; ++i) {
                    String fileLocationOption = fileLocationOptions[i];
                    File dir = new File(extRoot + fileLocationOption);
                    boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !fileLocationOption.equals("Screenshots/");
                    if (allowed && dir.isDirectory()) {
                        screenshotDirectory = fileLocationOption;
                        break;
                    }
                }
                File dir = new File(extRoot + screenshotDirectory);
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }
                // The name uses seconds since the epoch.
                String newFileName = "snap_assist_screenshot_" + System.currentTimeMillis() / 1000 + ".png";
                try {
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // RELATIVE_PATH exists from Android 10; older versions give the absolute
                        // file path in DATA instead.
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, screenshotDirectory);
                    } else {
                        contentValues.put(MediaStore.MediaColumns.DATA, extRoot + screenshotDirectory + newFileName);
                    }
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                        outputStream.write(bytes);
                        outputStream.flush();
                    }
                } catch (Exception e) {
                    // Any failure, including a null imageUri from insert, is only logged, and the
                    // service keeps running.
                    Log.e(getClass().getSimpleName(), "Exception writing out screenshot", e);
                }
            }
        };
        saveThread.start();
    }

    /**
     * A shake captures only with the preference on, consent stored and no earlier capture; unlike
     * takeScreenshotNow, it creates the virtual display at once, without the 500 ms delay.
     */
    @Override
    public void onShake() {
        // Check preference for shake
        if (!AppPreferences.isShakeForScreenshot(getApplicationContext()) ||
                !projectionGranted ||
                screenshotTaken) {
            return;
        }

        Analytics.logEvent(this, "user_interaction", "screenshot_taken", "shake");

        screenshotTaken = true;
        try {
            shutterPlayer.start();
        } catch (IllegalStateException ise) {
            Log.e("ShutterMediaPlayer", ise.getMessage());
        }

        startVirtualDisplay();
    }

    @Override
    public void onScreenshotObserved(Uri uri) {
        // Paused first, so no further image is reported while this one is handed on.
        screenshotObserver.pause();

        Intent intent = new Intent(this, TitleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle screenshotBundle = new Bundle();
        screenshotBundle.putString("screenshot_key", uri.toString());
        intent.putExtras(screenshotBundle);


        // A full-screen notification is used only on Android 10 and later when the capture was not
        // started in-app.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !inAppCapture) {

            // Create pending intent for full screen
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create a full screen notification that opens the title activity with the screenshot
            String channelName =  getString(R.string.app_name) + " Screenshot";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(channelName);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelName)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(getString(R.string.notification_screenshot_observed_title))
                    .setContentText(getString(R.string.notification_screenshot_observed_description))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setFullScreenIntent(pendingIntent, true);

            // The picture is optional: if loading returns null, the notification shows only its
            // title and text.
            Bitmap bitmap = ImageTools.loadBitmapFromUri(uri, this);
            if (bitmap != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }

            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Notifications must be unique, so we will make one up from the current time in seconds.
            notificationManager.notify((int) (System.currentTimeMillis() / 1000), notification);
        } else {
            if (inAppCapture) {
                Intent takeScreenshotIntent = new Intent(this, TakeScreenshotActivity.class);
                takeScreenshotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle takeScreenshotBundle = new Bundle();
                // TakeScreenshotActivity gets the URI under its EXTRA_SHOULD_FINISH key and is
                // started before TitleActivity, so TitleActivity is launched last.
                takeScreenshotBundle.putString(TakeScreenshotActivity.EXTRA_SHOULD_FINISH, uri.toString());
                takeScreenshotIntent.putExtras(takeScreenshotBundle);
                startActivity(takeScreenshotIntent);
            }

            startActivity(intent);
        }

        // After any observed screenshot the service ends, and onDestroy removes the overlays and
        // stops the observer.
        stopSelf();

    }

    /**
     * The ACTION_CLOSE_SYSTEM_DIALOGS broadcast is sent only below Android 10; on newer versions
     * this does nothing.
     */
    public void closeSystemDialogs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    /**
     * Shows the word hint or the button panel and removes the other. In word mode overlayBundle
     * must be non-null, since its entries are read without a check. Both arguments are stored
     * first so onConfigurationChanged can repeat the call.
     */
    public void showOverlay(boolean wordMode, Bundle overlayBundle) {

        this.wordMode = wordMode;
        this.overlayBundle = overlayBundle;

        // Create overlay for screenshot
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY exists from Android 8; earlier versions use TYPE_PHONE.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        int yOffset = OverlayLauncher.getYOffset(this);

        // Word mode shows the word hint, otherwise the screenshot button
        if (wordMode) {
            Word word = overlayBundle.getParcelable("overlay_word");
            int left = overlayBundle.getInt("overlay_x_position");
            int top = overlayBundle.getInt("overlay_y_position");
            int width = overlayBundle.getInt("overlay_width");
            int height = overlayBundle.getInt("overlay_height");
            boolean isFastPlay = overlayBundle.getBoolean("overlay_is_fast_play");
            // The previous word windows are removed before replacing them, so a repeat call does
            // not leave two sets attached.
            if (wordOverlay != null) {
                windowManager.removeView(wordOverlay.getView());
                windowManager.removeView(wordOverlay.getPreviewView());
            }
            wordOverlay = new WordHintOverlay(this, word, left, top, width, height, isFastPlay);

            // Placed at x 0 and y yOffset under TOP gravity. NOT_FOCUSABLE leaves key input to the
            // app below, and NOT_TOUCH_MODAL passes touches outside this window to it.
            WindowManager.LayoutParams closeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    0, yOffset, windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            closeParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
            closeParams.setTitle(getResources().getString(R.string.overlay_title));

            windowManager.addView(wordOverlay.getView(), closeParams);

            // Full screen preview of the word results that lets touches pass through
            WindowManager.LayoutParams resultsParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            // FLAG_NOT_TOUCHABLE passes every touch through to the app below.
            resultsParams.gravity = Gravity.FILL;
            windowManager.addView(wordOverlay.getPreviewView(), resultsParams);

            if (screenshotButton != null) {
                screenshotButton.onPanelHidden();
                windowManager.removeView(screenshotButton.getView());
                screenshotButton = null;
                // Clearing buttonView keeps onConfigurationChanged and onDestroy from removing the
                // panel a second time.
                buttonView = null;
            }
            // The use is counted once, by the notification that goes with this overlay.
        } else {

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    0, yOffset, windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
            params.setTitle(getResources().getString(R.string.overlay_title));

            screenshotButton = new OverlayPanel(this);
            buttonView = screenshotButton.getView();
            // buttonView now marks the panel as attached, which onConfigurationChanged relies on.
            windowManager.addView(buttonView, params);

            if (wordOverlay != null) {
                windowManager.removeView(wordOverlay.getView());
                windowManager.removeView(wordOverlay.getPreviewView());
                wordOverlay = null;
            }
        }

    }




    /**
     * Builds the foreground notification; when firstTime is false, overlayBundle must be non-null,
     * because its entries are read without a check.
     */
    private Notification buildNotification(boolean firstTime, Bundle overlayBundle) {

        // This makes for a relatively unique request code. This will ensure that our notification content intents do not collide.
        int requestCode = (int) (Math.random() * (Integer.MAX_VALUE - 1));

        // Generate a channel name
        String notificationChannelString = getString(R.string.app_name);

        // Android Oreo requires an assigned channel for the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    notificationChannelString, notificationChannelString, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            channel.setDescription(notificationChannelString);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a builder to support pre and post version Oreo notifications
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelString)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX);

        Intent screenshotIntent;
        // From Android 10 the button opens TakeScreenshotActivity; below that it sends
        // "take_screenshot" back to this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Create an intent which will take a screenshot
            screenshotIntent = new Intent(this, TakeScreenshotActivity.class);
            screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else {
            screenshotIntent = new Intent(this, OverlayService.class);
            screenshotIntent.putExtra("take_screenshot", true);
        }

        // Create a pending intent for the button to take a screenshot
        PendingIntent takeScreenshotPendingIntent;

        int piFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takeScreenshotPendingIntent = PendingIntent.getActivity(this, requestCode, screenshotIntent, piFlags);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a background service start must be a foreground-service start;
            // onStartCommand meets that by calling startForeground.
            takeScreenshotPendingIntent = PendingIntent.getForegroundService(this, requestCode + 1, screenshotIntent, piFlags);
        }
        else {
            takeScreenshotPendingIntent = PendingIntent.getService(this, requestCode + 1, screenshotIntent, piFlags);
        }

        Intent activityIntent = new Intent(this, TitleActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // On Android 10 and later this shares requestCode with the screenshot intent, but the two
        // remain separate PendingIntents because their target activities differ.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, piFlags);

        builder.setContentIntent(activityPendingIntent);


        // Without an overlay bundle, display a simple take screenshot option
        if (firstTime) {

            builder
                    .addAction(R.drawable.ic_stat_ic_notification,
                            getString(R.string.notification_screenshot_button_text), takeScreenshotPendingIntent);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
            remoteViews.setTextViewText(R.id.take_screenshot_button, getString(R.string.notification_screenshot_button_text));
            remoteViews.setOnClickPendingIntent(R.id.take_screenshot_button, takeScreenshotPendingIntent);
            builder.setCustomContentView(remoteViews);

            builder.setContentTitle(getResources().getString(R.string.notification_first_time_content_title));
        } else {

            // Otherwise show a custom notification with the board and word
            builder.setContentTitle(getResources().getString(R.string.notification_managing_content_title));

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_big);

            Bitmap bitmap = overlayBundle.getParcelable("overlay_board_bitmap");
            Word word = overlayBundle.getParcelable("overlay_word");

            if (bitmap != null && word != null) {
                // The counter is read before the decrement below: with 1 pro use left, the real
                // board is shown and the counter drops to 0, so the next such notification for a
                // non-VIP user shows the sample image.
                if (!PermissionChecker.isVip(this) && AppPreferences.getProCounter(this) == 0) {
                    remoteViews.setImageViewResource(R.id.word_picture_image, R.drawable.sample_screenshot);
                } else {
                    remoteViews.setImageViewBitmap(R.id.word_picture_image, bitmap);
                }
                remoteViews.setTextViewText(R.id.word_text, word.text);
                remoteViews.setTextViewText(R.id.word_points, word.priority + " " + getString(R.string.points_popup_text));
            }

            remoteViews.setTextViewText(R.id.take_screenshot_button, getString(R.string.notification_screenshot_button_text));
            remoteViews.setOnClickPendingIntent(R.id.take_screenshot_button, takeScreenshotPendingIntent);
            builder.setCustomBigContentView(remoteViews);

            // Building a managing notification consumes one pro use; the word overlay shown with
            // it counts none.
            int counter = AppPreferences.getProCounter(this);

            if (counter > 0) {
                counter--;
                AppPreferences.setProCounter(this, counter);
            }
        }

        return builder.build();
    }


}
