/*
 * Registers a small ContentProvider under the MediaStore authority, so image inserts made through
 * the content resolver land in an in-memory SQLite table and notify observers. Each insert also
 * registers file-backed streams for the new row's URI with the shadow resolver. The insert helper
 * then idles the main looper, so observers have run before the test checks. The screenshot
 * observer is started, paused and stopped between inserts while its callback collects each
 * reported URI. A second test deletes a row through MediaStoreHelper.
 */
package j0;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tools.MediaStoreHelper;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {
    /** MediaStore's images table, as far as these tests need it. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives a database held only in memory, new for each provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, so every query reads the images table with only the given
            // selection applied.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // As MediaStore since Android 10: images only in DCIM/ or Pictures/.
            String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            // A null path passes; any folder outside DCIM/ and Pictures/, such as Download/, is
            // refused.
            if (path != null && !path.startsWith("DCIM/") && !path.startsWith("Pictures/")) {
                throw new IllegalArgumentException("Primary directory of " + path + " not allowed");
            }
            // Appending the new row id to the collection URI gives the item URI that the caller
            // receives.
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            // The image's bytes, in a file of their own.
            File file = new File(getContext().getCacheDir(), "media_" + row.getLastPathSegment());
            // Writes to and reads from the item URI share a cache file named after the row id, so
            // written bytes can be read back.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> output(file));
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> input(file));
            // Observers registered on this item URI, or on the collection with descendants
            // included, hear of the insert.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection is ignored and the row is chosen by the id at the end of the URI, so
            // an existing row gives 1 and a missing one gives 0.
            return db.delete("images", "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // No updates are supported; every call reports zero rows changed.
            return 0;
        }

        private static OutputStream output(File file) {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // A file that cannot be opened for writing is rethrown unchecked, while a missing
                // file on reading gives null.
                throw new IllegalStateException(e);
            }
        }

        private static InputStream input(File file) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public void shutdown() {
            db.close();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final List<Uri> seen = new ArrayList<>();
    private Media media;

    @Before
    public void setUp() {
        // A new provider is registered before each test, so each starts with an empty table, and
        // tearDown closes its database.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        media.shutdown();
    }

    private Uri insert(String name, String folder) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        // Idling after the insert lets the change notification reach any observer before the
        // caller checks.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    @Test
    public void reportsEachNewScreenshotOnceAndNothingWhilePaused() {
        // An image that exists before start() must not be reported.
        insert("old_screenshot.png", "Pictures/Screenshots/");
        ScreenshotObserver observer = new ScreenshotObserver(context, seen::add);
        observer.start();
        insert("holiday.jpg", "DCIM/Camera/");
        // A camera photo is not reported.
        assertTrue(seen.isEmpty());

        Uri shot = insert("snap_assist_screenshot_1.png", "Pictures/Screenshots/");
        insert("holiday2.jpg", "DCIM/Camera/");
        // Only the screenshot is reported, and the later photo adds nothing.
        assertEquals(List.of(shot), seen);

        // A screenshot inserted while paused is not reported, not even after start() is called
        // again.
        observer.pause();
        insert("Screenshot_2.png", "DCIM/");
        observer.start();
        insert("cat.jpg", "DCIM/Camera/");
        assertEquals(List.of(shot), seen);

        // After stop(), new screenshots are not reported.
        observer.stop();
        insert("Screenshot_3.png", "DCIM/");
        assertEquals(List.of(shot), seen);
    }

    @Test
    public void deleteImageRemovesTheMediaStoreRow() {
        Uri uri = insert("Screenshot_4.png", "Pictures/Screenshots/");
        // The first delete removes the row and returns true.
        assertTrue(MediaStoreHelper.deleteImage(context, uri));
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // A second delete of the same URI finds no row and returns false.
        assertFalse(MediaStoreHelper.deleteImage(context, uri));
    }
}
