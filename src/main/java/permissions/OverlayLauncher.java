package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.tiles.StatusBarInfo;

import com.sytetor.snapcheats.wordchums.NiceOverlayService;
import com.sytetor.snapcheats.wordchums.OverlayService;
import com.sytetor.snapcheats.wordchums.SnapAssistWordChumsApplication;

import store.AppTheme;

/**
 * Switches to the game: starts the service that works beside it, then brings the game forward.
 */
public class OverlayLauncher {
    private static final String GAME_PACKAGE = "com.peoplefun.wordchums";

    /**
     * Starts OverlayService, which draws over the game, when drawing over apps is allowed and
     * wanted; else NiceOverlayService, which works from its notification alone (notification mode,
     * or the GOOGLE flavour). The board bundle, if any, goes along as "overlay_bundle".
     */
    public static void launch(Activity activity, Bundle boardBundle, boolean notificationMode) {
        AppTheme theme = ((SnapAssistWordChumsApplication) activity.getApplicationContext()).getAppTheme();
        // GOOGLE never draws over, even with the permission granted. Without SYSTEM_ALERT_WINDOW
        // the notification service is used.
        boolean drawOver = !notificationMode && theme != AppTheme.GOOGLE && Settings.canDrawOverlays(activity);
        Intent service = new Intent(activity, drawOver ? OverlayService.class : NiceOverlayService.class);
        if (boardBundle != null) {
            service.putExtra("overlay_bundle", boardBundle);
        }
        // ContextCompat calls startForegroundService from Android 8 on and startService before.
        ContextCompat.startForegroundService(activity, service);
        // The service is started first, so it is already running when the game comes forward.
        openGame(activity);
    }

    /**
     * Brings the game forward when it is installed.
     */
    public static void openGame(Context context) {
        Intent game = context.getPackageManager().getLaunchIntentForPackage(getOverlayPackageName(context));
        // null when the game is not installed or has no launcher activity; then nothing happens.
        if (game != null) {
            // NEW_TASK is needed because the context need not be an activity.
            game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(game);
        }
    }

    public static String getOverlayPackageName(Context context) {
        return GAME_PACKAGE;
    }

    /**
     * How far down the overlay panels sit: the status bar's height when it runs along the top.
     */
    public static int getYOffset(Context context) {
        StatusBarInfo info = StatusBarInfo.getInstance();
        // 0 when no status bar info was set or the bar sits on another edge.
        return info != null && info.getEdge() == StatusBarInfo.Edge.TOP ? info.getHeight() : 0;
    }
}
