/*
 * Turns MediaStore change callbacks into screenshot reports. start() records the newest image id
 * as a mark. Each later onChange queries only images above that mark, picks one whose display name
 * plus folder contains "screenshot", and moves the mark past every row it read. The mark, the
 * paused flag and the registration flag are shared by the three control methods and the callback,
 * which runs on the main thread through its Handler.
 */
package j0;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches MediaStore images and reports the newest image added after start() whose name or
 * folder says "screenshot". Each image is reported once. pause() mutes the reports and keeps the
 * registration; start() resumes from the images present then; stop() unregisters.
 */
public class ScreenshotObserver extends ContentObserver {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Android 10 (Q) and later give the folder as RELATIVE_PATH; older releases give the full file
     * path in DATA, which also contains the folder name.
     */
    private static final String PATH_COLUMN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaStore.Images.Media.RELATIVE_PATH : MediaStore.Images.Media.DATA;

    private final Context context;
    private final ScreenshotListener listener;
    private boolean registered;
    private boolean paused = true;
    // Images with this id or a lower one were there before start() or are already handled.
    private long lastSeenId;

    public ScreenshotObserver(Context context, ScreenshotListener listener) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        // Read before unpausing, so images already present, screenshots included, are never
        // reported; start() after pause() also skips anything added while paused.
        lastSeenId = newestId();
        paused = false;
        if (!registered) {
            context.getContentResolver().registerContentObserver(IMAGES, true, this);
            registered = true;
        }
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        paused = true;
        if (registered) {
            context.getContentResolver().unregisterContentObserver(this);
            registered = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        if (paused) {
            return;
        }
        Uri found = null;
        // Starts at the old mark, so a null cursor or an empty result leaves the mark unchanged.
        long newest = lastSeenId;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, PATH_COLUMN};
        try (Cursor cursor = context.getContentResolver().query(IMAGES, projection,
                MediaStore.Images.Media._ID + " > ?", new String[]{String.valueOf(lastSeenId)},
                MediaStore.Images.Media._ID + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                newest = Math.max(newest, id);
                String place = (cursor.getString(1) + " " + cursor.getString(2)).toLowerCase(Locale.ROOT);
                // Rows come newest first, so found gets the highest matching id; older screenshots
                // in the same batch are passed over but still count as seen.
                if (found == null && place.contains("screenshot")) {
                    found = ContentUris.withAppendedId(IMAGES, id);
                }
            }
        }
        // Advanced even when nothing matched, so non-screenshot images are not queried again.
        lastSeenId = newest;
        if (found != null) {
            listener.onScreenshotObserved(found);
        }
    }

    private long newestId() {
        try (Cursor cursor = context.getContentResolver().query(IMAGES, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media._ID + " DESC")) {
            // 0 when the store has no images or the query returns no cursor, so any later image
            // counts as new.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
