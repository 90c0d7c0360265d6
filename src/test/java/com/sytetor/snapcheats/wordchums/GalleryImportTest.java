/*
 * Walks the gallery import path under Robolectric. addScreenshot puts PNG screenshots into the
 * shadow MediaStore and serves their bytes through the shadow content resolver. The tests then
 * move through the permission prompt, GalleryActivity and AssistActivity, reading each started
 * intent back from the shadow application to build the next screen. The two images carry different
 * racks, so the moves solved show which image was used.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.sytetor.snapcheats.common.solver.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.board2.DrawnScreenshot;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImage;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImageStore;
import us.feras.ecogallery.EcoGallery;

/**
 * J7, gallery import: the gallery screen from the title, and the quick import dialog that the
 * result screen opens when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryImportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Saves a game screenshot to the device's photos, as the screenshot tool does; its uri.
     * GalleryImageStore keys images by uri and date, and keeps its exclusions for the process:
     * each test uses dates of its own.
     */
    private Uri addScreenshot(String rack, long date) {
        // Same board as the other screenshot tests: blank 15 by 15 rows with QUIZ in the middle
        // row; only the rack varies.
        String[] rows = new String[15];
        Arrays.fill(rows, "               ");
        rows[7] = "     QUIZ      ";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DrawnScreenshot.draw(rows, rack).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + date + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Both date columns get the given value, and the display name embeds it too, so each
        // screenshot is a distinct entry.
        values.put(MediaStore.Images.Media.DATE_ADDED, date);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, date);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A MediaStore row has no content of its own; the supplier gives a new stream over the PNG
        // bytes each time the uri is opened, so the image can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private Intent nextStarted() {
        // Each call removes the oldest recorded start, so calls must follow the order in which the
        // app started screens.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void importScreenshotOpensTheGalleryAndATapSolvesThatImage() throws Exception {
        addScreenshot("RETAINS", 1001);
        addScreenshot("HOLDUPY", 1002);
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.findViewById(R.id.txtImportScreenshot).performClick();
        // The click brings up the permission explanation dialog through the main looper, and
        // idling lets it show before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        TitleScreenTest.answer(title, "storage_permissions_gallery_dialog", com.sytetor.snapcheats.common.R.id.c);
        // Answering the dialog leads to a runtime permission request, which Robolectric records as
        // a started intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        // With the permission granted, the same button now opens the gallery instead of asking.
        title.findViewById(R.id.txtImportScreenshot).performClick();
        Intent open = nextStarted();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        assertEquals(AppPreferences.getGalleryColumns(app), grid.getNumColumns());
        // Two, because this test added two screenshots with dates of its own.
        assertEquals(2, grid.getCount());

        // Position 1 is clicked, not 0, so the check proves the tapped image is the one passed on.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent solve = nextStarted();
        assertEquals(AssistActivity.class.getName(), solve.getComponent().getClassName());
        assertEquals(((GalleryImage) grid.getItemAtPosition(1)).getUri().toString(), solve.getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));
        // The gallery closes itself after handing the image to the result screen.
        assertTrue(gallery.isFinishing());
        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class, solve).setup().get();
        StartApp.settle();
        assertTrue(moves(assist).getCount() > 3);
    }

    private static Adapter moves(AssistActivity assist) {
        return ((EcoGallery) assist.findViewById(R.id.assist_result_gallery)).getAdapter();
    }

    @Test
    public void quickImportOnTheResultScreenSolvesTheNewestScreenshotAndLeavesItOutAfterwards() throws Exception {
        // Granted up front, so the result screen can read the store without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Map<String, String> racks = new HashMap<>();
        racks.put(addScreenshot("RETAINS", 2001).toString(), "RETAINS");
        racks.put(addScreenshot("HOLDUPY", 2002).toString(), "HOLDUPY");
        // The newest is taken from the store itself and other is whichever uri remains, so the
        // test does not depend on how the store orders the two dates.
        String newest = GalleryImageStore.getFirstImage(app).getUri().toString();
        String other = racks.keySet().stream().filter(uri -> !uri.equals(newest)).findFirst().get();
        ActivityController<AssistActivity> controller = Robolectric.buildActivity(AssistActivity.class,
                new Intent(app, AssistActivity.class).putExtra(AssistActivity.SCREENSHOT_URI_KEY, other)).setup();
        StartApp.settle();
        // Pausing and resuming stands for the user coming back to the result screen, which is when
        // the quick import dialog appears.
        controller.pause().resume();
        AssistActivity assist = controller.get();
        DialogFragment quick = (DialogFragment) assist.getFragmentManager().findFragmentByTag(AssistActivity.IMPORT_SCREENSHOT_DIALOG_KEY);
        // A drawable in recent_item shows the preview image was loaded.
        assertNotNull(((ImageView) quick.getDialog().findViewById(R.id.recent_item)).getDrawable());

        // Delete on use: stored at once; turning it on warns (Android Q and later ask per file).
        CheckBox deleteOnUse = quick.getDialog().findViewById(R.id.delete_on_use_checkbox);
        deleteOnUse.performClick();
        // The first click stores the setting at once and posts a warning; idling brings the
        // warning up so it can be answered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.isDeleteScreenshots(app));
        TitleScreenTest.answer(assist, "warn_users_about_delete_dialog_key", com.sytetor.snapcheats.common.R.id.b);
        deleteOnUse.performClick();
        assertFalse(AppPreferences.isDeleteScreenshots(app));

        quick.getDialog().findViewById(R.id.open_gallery_button).performClick();
        assertEquals(GalleryActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Tapping the preview solves that screenshot in this same result screen and removes the
        // dialog.
        quick.getDialog().findViewById(R.id.recent_item).performClick();
        StartApp.settle();
        assertFalse(quick.isAdded());
        // Every letter of every move must come from the newest rack or the QUIZ on the board. Only
        // presence is checked, not how often a letter is used: with the RETAINS image, a word
        // holding H, O or D fails, since those letters only come from HOLDUPY.
        String letters = racks.get(newest) + "QUIZ";
        for (int i = 0; i < moves(assist).getCount(); i++) {
            for (char c : ((Word) moves(assist).getItem(i)).text.toUpperCase().toCharArray()) {
                assertTrue(letters.indexOf(c) >= 0);
            }
        }
        // The used screenshot is left out afterwards, so the store's first image is now the other
        // one.
        assertEquals(other, GalleryImageStore.getFirstImage(app).getUri().toString());

        controller.pause().resume();
        // Coming back again shows a new dialog, so it is looked up again rather than reusing
        // quick.
        quick = (DialogFragment) assist.getFragmentManager().findFragmentByTag(AssistActivity.IMPORT_SCREENSHOT_DIALOG_KEY);
        quick.getDialog().findViewById(R.id.clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After clear and an idle, no dialog is attached under the key.
        assertNull(assist.getFragmentManager().findFragmentByTag(AssistActivity.IMPORT_SCREENSHOT_DIALOG_KEY));
    }
}
