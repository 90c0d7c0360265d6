package analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The app's analytics calls. The analytics service behind them is outside and not rebuilt: each
 * call is written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String category, String action, String label) {
        // A null category, action or label prints as "null"; string concatenation never throws on
        // it.
        Log.d(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void logScreen(Activity activity, String screenName) {
        Log.d(TAG, "screen " + screenName);
    }

    /**
     * millis goes into the log as given, with no unit conversion.
     */
    public static void logTiming(Context context, String category, String variable, String label, long millis) {
        Log.d(TAG, "timing " + category + "/" + variable + "/" + label + " " + millis + " ms");
    }
}
