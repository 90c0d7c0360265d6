package app.tiles;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The status bar and the usable screen of the activity the user saw, kept while a screenshot is
 * parsed and the overlay placed.
 */
public class StatusBarInfo {
    public enum Edge { TOP, NONE }

    /**
     * Null until setInstance is called; the last call replaces it.
     */
    private static StatusBarInfo instance;

    private final int right;
    private final int bottom;
    private final Edge edge;
    private final int height;

    private StatusBarInfo(int right, int bottom, Edge edge, int height) {
        this.right = right;
        this.bottom = bottom;
        this.edge = edge;
        this.height = height;
    }

    /**
     * Measures the activity: its usable width and height (right and bottom edges) and the status
     * bar's height, at the TOP edge unless the window is full screen.
     */
    public static StatusBarInfo fromActivity(Activity activity) {
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The platform's own status_bar_height dimen; without it the id is 0 and the height counts
        // as 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? resources.getDimensionPixelSize(id) : 0;
        boolean fullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        // A zero height also gives NONE; the measured height is kept even when the window is full
        // screen.
        return new StatusBarInfo(metrics.widthPixels, metrics.heightPixels, fullScreen || height == 0 ? Edge.NONE : Edge.TOP, height);
    }

    public static StatusBarInfo getInstance() {
        return instance;
    }

    public static void setInstance(StatusBarInfo statusBarInfo) {
        instance = statusBarInfo;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public Edge getEdge() {
        return edge;
    }

    public int getHeight() {
        return height;
    }
}
