/*
 * Shows AlertDialogFragment instances built by DialogBuilder inside a Robolectric activity. The
 * tests check the texts shown, the cancelable flag, and which button presses reach the host. The
 * host activity is the ButtonPressListener and records every press as tag:buttonType, so a test
 * can compare the whole sequence at once.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytetor.snapcheats.common.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {
    public static class Host extends Activity implements AlertDialogFragment.ButtonPressListener {
        final List<String> presses = new ArrayList<>();

        @Override
        public void onButtonPress(String dialogTag, AlertDialogFragment.ButtonType buttonType) {
            presses.add(dialogTag + ":" + buttonType);
        }
    }

    private Dialog show(Host host, AlertDialogFragment fragment) {
        fragment.show(host.getFragmentManager(), "disable_word_confirmation_dialog");
        // show() commits a fragment transaction on the main looper; idling runs it so the dialog
        // exists before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    @Test
    public void builtDialogShowsItsTextsAndReportsThePressedButton() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(host);
        builder.setTitle("Disable word");
        builder.setMessage("Remove CAT from the results?");
        builder.setPositiveButton("Yes");
        builder.setNegativeButton("Cancel");
        builder.setCancelable(false);
        AlertDialogFragment fragment = builder.create();
        Dialog dialog = show(host, fragment);

        assertEquals("Disable word", ((TextView) dialog.findViewById(R.id.n)).getText().toString());
        assertEquals("Remove CAT from the results?", ((TextView) dialog.findViewById(R.id.m)).getText().toString());
        // No dismiss button was set, so the view under R.id.b is gone; the second test clicks that
        // view after setDismissButton.
        assertEquals(View.GONE, dialog.findViewById(R.id.b).getVisibility());
        assertFalse(fragment.isCancelable());
        // The positive press reaches the host once, tagged with the tag the fragment was shown
        // under, and the press also closes the dialog.
        dialog.findViewById(R.id.c).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("disable_word_confirmation_dialog:POSITIVE_BUTTON"), host.presses);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissButtonOnlyClosesAndALiteralTextWinsOverItsResource() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Dialog dialog = show(host, new AlertDialogFragment.DialogBuilder(host)
                .setTitleRes(R.string.b).setTitle("Literal").setMessageRes(R.string.e).setDismissButton("Close").create());
        assertEquals("Literal", ((TextView) dialog.findViewById(R.id.n)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.m)).getText().toString());
        dialog.findViewById(R.id.b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.presses.isEmpty());
        assertFalse(dialog.isShowing());
    }
}
