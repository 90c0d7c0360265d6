/*
 * Walks the screenshot error flow. An error dialog shows a saved screenshot, and its doctor button
 * replaces it with the dialog tagged screenshot_doctor_dialog_key. Answering that dialog's
 * questions ends in a support mail with the screenshot attached. Every lookup goes through
 * shown(), which idles the main looper first so that pending fragment changes are visible.
 */
package app.tiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotErrorDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null result means no fragment with that tag is currently added.
     */
    private DialogFragment shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void errorDialogShowsTheScreenshotAndTheDoctorEndsInASupportMail() {
        // The PNG is written into the files directory, so the Uri built below points at a real
        // file for the preview and the mail.
        ImageTools.savePng(activity, "shot.png", Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888));
        Uri screenshot = Uri.fromFile(new File(activity.getFilesDir(), "shot.png"));
        ScreenshotErrorDialog.newInstance(screenshot, 3).show(activity.getFragmentManager(), "error");
        DialogFragment error = shown("error");
        ImageView preview = error.getView().findViewById(R.id.act_screenshot_error_img);
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

        error.getView().findViewById(R.id.act_screenshot_error_dr_btn).performClick();
        DialogFragment doctor = shown("screenshot_doctor_dialog_key");
        // Opening the doctor dialog removes the error dialog.
        assertNull(shown("error"));
        TextView question = doctor.getView().findViewById(R.id.act_screenshot_doctor_text);
        assertEquals(activity.getString(R.string.sd_question_game_right), question.getText().toString());
        // Five not-sure answers lead from the first question to the email-support question.
        for (int step = 0; step < 5; step++) {
            doctor.getView().findViewById(R.id.act_screenshot_doctor_not_sure_btn).performClick();
        }
        assertEquals(activity.getString(R.string.sd_question_email_support), question.getText().toString());
        doctor.getView().findViewById(R.id.act_screenshot_doctor_ok_btn).performClick();

        // The started activity is a chooser whose EXTRA_INTENT is the mail. That mail carries the
        // screenshot as EXTRA_STREAM and the unknown tile count of 3 given to newInstance.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screenshot, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Unknown Tile Count: 3"));
        // Sending the mail also closes the doctor dialog.
        assertNull(shown("screenshot_doctor_dialog_key"));
    }
}
