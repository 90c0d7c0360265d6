/*
 * Drives the settings panel opened over TitleActivity under Robolectric. It checks what each
 * control stores in AppPreferences, which activity it starts, and which dialog it shows and
 * dismisses. Each test builds a fresh title screen through openSettings, which also sets the title
 * field used by later dialog lookups, so openSettings must run before any tap or fragment lookup.
 * After every click the main looper is idled, so posted fragment transactions and dialogs have
 * taken effect before the assertions read them.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.sytetor.snapcheats.common.R.id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.tiles.ImageTools;

/**
 * J8, the settings panel over the title screen and what each of its controls opens or stores.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
    /**
     * Robolectric's application for the current test; preferences, the files directory and the
     * started-activity queue are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings and null until it has run; every dialog lookup goes through its fragment
     * manager.
     */
    private TitleActivity title;

    /**
     * Runs every task already posted to the main looper, such as fragment commits and dialog shows
     * that a click only schedules.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title screen with the settings panel slid over it. */
    private View openSettings() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.findViewById(R.id.titleSettingsButton).performClick();
        idle();
        // The panel's root view is returned so that later lookups search the panel's own controls
        // rather than the whole activity.
        return title.getFragmentManager().findFragmentByTag("settings_fragment").getView();
    }

    private void tap(View panel, int viewId) {
        panel.findViewById(viewId).performClick();
        idle();
    }

    /**
     * Pops the oldest started activity, so each call consumes one queue entry; with nothing
     * started, or an intent without a component, it throws a NullPointerException.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void galleryWidthPickedInSettingsIsTheGallerysColumnCount() {
        View panel = openSettings();
        tap(panel, R.id.gallery_width_spinner);
        // Picking a width must dismiss the width dialog, which the null lookup after idling
        // checks.
        DialogFragment widths = (DialogFragment) title.getFragmentManager().findFragmentByTag("gallery_width_gallery_dialog_key");
        widths.getDialog().findViewById(R.id.button_2_of_4).performClick();
        idle();
        assertNull(title.getFragmentManager().findFragmentByTag("gallery_width_gallery_dialog_key"));

        // A newly built GalleryActivity must show two grid columns, so the width chosen in the
        // dialog has to reach it.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gallery_grid)).getNumColumns());
    }

    @Test
    public void togglesStoreTheirSettingsAndOpenWhatTheyNeed() {
        View panel = openSettings();
        tap(panel, R.id.screenshots_delete_checkbox);
        assertTrue(AppPreferences.isDeleteScreenshots(app));
        // Turning on screenshot deletion shows a warning dialog under this tag, which is answered
        // before the next tap.
        TitleScreenTest.answer(title, "warn_users_about_delete_dialog_key", id.b);

        tap(panel, R.id.shake_checkbox);
        assertTrue(AppPreferences.isShakeForScreenshot(app));
        // Enabling shake must start ScreenshotPermissionActivity; the extra defaults to true here,
        // so the assertion passes only if the extra is present and false.
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotPermissionActivity.class.getName(), consent.getComponent().getClassName());
        assertFalse(consent.getBooleanExtra("switch_to_game", true));

        // Server OCR is on at first, with its force box showing; off, the force box goes too.
        CheckBox force = panel.findViewById(R.id.force_checkbox);
        // Force is switched on while server OCR is still on; turning server OCR off must then
        // clear the force setting as well as hide its box.
        tap(panel, R.id.force_checkbox);
        assertTrue(AppPreferences.isForceServerOcr(app));
        tap(panel, R.id.server_ocr_checkbox);
        assertFalse(AppPreferences.isUseServerOcr(app));
        assertFalse(AppPreferences.isForceServerOcr(app));
        assertEquals(View.GONE, force.getVisibility());

        // The debug box shows from the tenth tap on the version.
        for (int taps = 0; taps < 9; taps++) {
            tap(panel, R.id.copyright_and_version);
        }
        assertEquals(View.GONE, panel.findViewById(R.id.debug_checkbox).getVisibility());
        tap(panel, R.id.copyright_and_version);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.debug_checkbox).getVisibility());
        tap(panel, R.id.debug_checkbox);
        assertTrue(AppPreferences.isDebugMode(app));
    }

    @Test
    public void resetTrainingForgetsTheTrainedSamplesOnlyWhenConfirmed() throws Exception {
        // The trained-samples file is created before the panel opens; createNewFile returns false
        // if the file already exists, which fails the test early.
        File samples = new File(app.getFilesDir(), ImageTools.TRAINED_SAMPLES_FILE);
        assertTrue(samples.createNewFile());
        View panel = openSettings();
        tap(panel, R.id.reset_tiles_button);
        // The first answer must leave the file in place, and the second, after the dialog is
        // reopened, must delete it.
        TitleScreenTest.answer(title, "reset_training_dialog", id.a);
        assertTrue(samples.exists());
        tap(panel, R.id.reset_tiles_button);
        TitleScreenTest.answer(title, "reset_training_dialog", id.c);
        assertFalse(samples.exists());
    }

    @Test
    public void panelOpensItsScreensAndCloses() {
        View panel = openSettings();
        tap(panel, R.id.support_button);
        // Support must start a chooser wrapping an ACTION_SEND intent addressed to the support
        // email string, whose text names the app version and reports the game as not installed.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.sc_support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Support Information Snap Assist 1.0\n"));
        assertTrue(text, text.contains("Word Chums Version: Not installed\n"));

        tap(panel, R.id.legal_text);
        assertTrue(((DialogFragment) title.getFragmentManager().findFragmentByTag("legal_dialog_key")).getDialog().isShowing());
        // The legal dialog is closed through its own button, and after idling the tag lookup must
        // find nothing.
        title.getFragmentManager().findFragmentByTag("legal_dialog_key").getView().findViewById(R.id.got_it_btn).performClick();
        idle();
        assertNull(title.getFragmentManager().findFragmentByTag("legal_dialog_key"));

        // Each of these three buttons must start one screen, read back in order from the
        // started-activity queue.
        tap(panel, R.id.privacy_center_button);
        assertEquals(PrivacyCenterActivity.class.getName(), nextStarted());
        tap(panel, R.id.dictionary_management_button);
        assertEquals(DictionaryManagementActivity.class.getName(), nextStarted());
        tap(panel, R.id.upgrade_button);
        assertEquals(VipUpgradeActivity.class.getName(), nextStarted());

        // Close must remove the panel fragment itself, not just hide its view.
        tap(panel, R.id.close_button);
        assertNull(title.getFragmentManager().findFragmentByTag("settings_fragment"));
    }
}
