/*
 * Shows RateDialogFragment twice on one activity and checks what its remind-me and no-thanks
 * buttons write to AppPreferences. It also counts how often the game callback runs. Both presses
 * act on the same activity's preferences and the same counter, so the later asserts read their
 * combined effect.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Counts calls to the callback given to setGame, summed over every dialog shown in the test.
     */
    private final int[] switches = {0};

    private RateDialogFragment show() {
        RateDialogFragment dialog = RateDialogFragment.newInstance();
        dialog.setGame(() -> switches[0]++);
        dialog.show(activity.getFragmentManager(), "rate");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void answersAreWhatTheRatePromptReads() {
        RateDialogFragment dialog = show();
        assertEquals(activity.getString(R.string.we_appreciate_your_rating_on_google_play),
                ((TextView) dialog.getView().findViewById(R.id.text_message)).getText().toString());
        dialog.getView().findViewById(R.id.remind_me_button).performClick();
        // Remind me sets the rate counter to 8 and leaves the app unrated; no thanks then marks it
        // rated.
        assertEquals(8, AppPreferences.getRateCounter(activity));
        assertFalse(AppPreferences.isAppRated(activity));

        show().getView().findViewById(R.id.no_thanks_button).performClick();
        assertTrue(AppPreferences.isAppRated(activity));
        // After one press on each of the two dialogs, the callback has run twice.
        assertEquals(2, switches[0]);
    }
}
