/*
 * Runs a sticky foreground service that watches for new screenshots and hands the first one it
 * sees to TitleActivity. onStartCommand creates the ScreenshotObserver once and starts it. It then
 * posts a foreground notification whose layout depends on the start intent: with no
 * "overlay_bundle" it is a plain take-screenshot prompt, and with one it shows the board picture,
 * the word and its points. When the observer reports an image, onScreenshotObserved pauses the
 * observer, opens TitleActivity with the image URI (through a full-screen notification on Android
 * 10 and later) and stops the service, and onDestroy then stops the observer.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.sytetor.snapcheats.common.solver.Word;

import j0.ScreenshotListener;
import j0.ScreenshotObserver;

import billing.PermissionChecker;

import app.tiles.ImageTools;

public class NiceOverlayService extends Service implements ScreenshotListener {

    /**
     * True from onCreate until onDestroy; being public and static, it can be read without a
     * reference to the service.
     */
    public static boolean running = false;

    /**
     * Used and then incremented by each startForeground call, so successive starts post under ids
     * 1, 2, 3 and so on; being static, the count carries over to later instances in the same
     * process.
     */
    private static int notificationId = 1;

    private ScreenshotObserver screenshotObserver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        running = false;
        if (screenshotObserver != null) {
            // The observer is created only in onStartCommand, so a service destroyed before any
            // start has none.
            screenshotObserver.stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SnapAssistWordChumsApplication application = (SnapAssistWordChumsApplication) getApplicationContext();
        application.getAppTheme();
        Bundle overlayBundle = null;
        // Stays true unless the intent carries an overlay bundle; buildNotification reads it as
        // firstTime to pick the prompt layout, so the bundle is only dereferenced when it is
        // non-null.
        boolean isInitializing = true;
        if (intent != null && intent.getExtras() != null) {
            overlayBundle = intent.getExtras().getBundle("overlay_bundle");
            // A repeated start goes on with the observer already running.
            if (screenshotObserver == null) screenshotObserver = new ScreenshotObserver(this, this);
            screenshotObserver.start();
            if (overlayBundle != null) {
                isInitializing = false;
            }
        } else {
            if (screenshotObserver == null) screenshotObserver = new ScreenshotObserver(this, this);
            screenshotObserver.start();
        }

        // Before Android 14 the two-argument form is enough; from 14 on the call must name a
        // foreground service type, here SPECIAL_USE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId++, buildNotification(isInitializing, overlayBundle));
        } else {

            // Android requires a service type here
            startForeground(notificationId++, buildNotification(isInitializing, overlayBundle), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        // START_STICKY makes the system recreate the service after it is killed, and that restart
        // calls onStartCommand with a null intent, which takes the else branch above and shows the
        // prompt notification.
        return Service.START_STICKY;
    }

    @Override
    public void onScreenshotObserved(Uri uri) {
        // Paused before anything else, so further images are not reported while this one is handed
        // on and the service stops.
        screenshotObserver.pause();

        Intent intent = new Intent(this, TitleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle screenshotBundle = new Bundle();
        // TitleActivity receives the screenshot as a URI string under "screenshot_key".
        screenshotBundle.putString("screenshot_key", uri.toString());
        intent.putExtras(screenshotBundle);


        // From Android 10 on, the activity is opened through a full-screen-intent notification.
        // Older versions open it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Create pending intent for full screen
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create a full screen notification that opens the title activity with the screenshot
            String channelName =  getString(R.string.app_name) + " Screenshot";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // An existing channel id is not duplicated; creating it again only updates its name
            // and description, so this can run on every screenshot.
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
            // Auto-cancel dismisses the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Notifications must be unique, so we will make one up from the current time in seconds.
            notificationManager.notify((int) (System.currentTimeMillis() / 1000), notification);
            Log.d("TESTING", "onScreenshotObserved: Creating notification");
        } else {
            startActivity(intent);
        }

        // The service ends after each handled screenshot, and onDestroy then stops the observer
        // and drops the foreground notification.
        stopSelf();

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

            // The channel id and name are both the app name, and sound, lights and vibration are
            // switched off, so the persistent notification stays silent.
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

        // Create an intent which will take a screenshot
        Intent screenshotIntent = new Intent(this, TakeScreenshotActivity.class);
        screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Create a pending intent for the button to take a screenshot
        PendingIntent takeScreenshotPendingIntent;

        // FLAG_IMMUTABLE exists from Android 6, so older versions pass no flags.
        int piFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }


        // The intent opens an activity, so every version wraps it with getActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            takeScreenshotPendingIntent = PendingIntent.getActivity(this, requestCode, screenshotIntent, piFlags);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // requestCode is at most Integer.MAX_VALUE - 2 because Math.random() stays below 1, so
            // adding 1 cannot overflow.
            takeScreenshotPendingIntent = PendingIntent.getActivity(this, requestCode + 1, screenshotIntent, piFlags);
        }
        else {
            takeScreenshotPendingIntent = PendingIntent.getActivity(this, requestCode + 1, screenshotIntent, piFlags);
        }

        Intent activityIntent = new Intent(this, TitleActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing TitleActivity to the front and delivers the
        // intent to it, instead of stacking a new copy.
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

            // The compact prompt uses the small custom layout and repeats the screenshot action on
            // its own button.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
            remoteViews.setTextViewText(R.id.take_screenshot_button, getString(R.string.notification_screenshot_button_text));
            remoteViews.setOnClickPendingIntent(R.id.take_screenshot_button, takeScreenshotPendingIntent);
            builder.setCustomContentView(remoteViews);

            builder.setContentTitle(getResources().getString(R.string.notification_first_time_content_title));
        } else {

            // Otherwise show a custom notification with the board and word
            builder.setContentTitle(getResources().getString(R.string.notification_managing_content_title));

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_big);

            // Either entry may be absent; the picture, word and points views are then left as the
            // layout defines them.
            Bitmap bitmap = overlayBundle.getParcelable("overlay_board_bitmap");
            Word word = overlayBundle.getParcelable("overlay_word");

            if (bitmap != null && word != null) {
                // The counter is read here before the decrement below. With 1 pro use left, the
                // real board is shown and the counter drops to 0, so the next managing
                // notification for a non-VIP user shows the sample image.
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

            int counter = AppPreferences.getProCounter(this);

            // The counter never goes below 0; a build with 0 left leaves it unchanged.
            if (counter > 0) {
                counter--;
                AppPreferences.setProCounter(this, counter);
            }
        }

        return builder.build();
    }


}
