/*
 * Robolectric tests that check the rate counter, the rate bar under the AMAZON theme, the JPEG
 * notice and warning dialog, and the consent country lookup. The first three share a screenshot
 * through MonetisationTest.share; the consent test builds the title screen directly. A
 * StandInServer is started once for the whole class, and its URL is put into the system property
 * the app's country lookup reads. That property is cleared, and the server closed, after all the
 * tests. The app.theme property is cleared after every test, so a theme set by one test never
 * carries into the next.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import gdpr.AdManager2;
import server.StandInServer;

/**
 * J15 rate prompts, in-app review and the JPEG warning, and J16 the consent state, from the app's
 * start. The app starts with its country lookup pointed at the stand-in server, answering Germany.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PromptsTest {
    /**
     * Fifteen characters, the same width as each row of the 15-wide boards in ResultScreenTest,
     * with QUIZ starting at the sixth column.
     */
    private static final String QUIZ = "     QUIZ      ";
    private static StandInServer geoServer;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startCountryServer() throws Exception {
        // The -D arguments set the server's own locale country and language, so the lookup should
        // answer with "DE", which the consent test asserts.
        geoServer = new StandInServer("GeoCountryServer", "-Duser.country=DE", "-Duser.language=de");
        // This is set before any activity is built, so every test in the class resolves the
        // country lookup to this server.
        System.setProperty("server.api.geo-lookup.example", geoServer.url);
    }

    @After
    public void leaveTheFlavour() {
        // Only the AMAZON test sets this property; without this cleanup the theme would stay set
        // for whichever test runs next.
        System.clearProperty("app.theme");
    }

    @AfterClass
    public static void stopCountryServer() {
        // The property is cleared before the server closes, so nothing afterwards is pointed at a
        // closed server.
        System.clearProperty("server.api.geo-lookup.example");
        geoServer.close();
    }

    /**
     * Two clicks on the edit toggle enter edit mode and then leave it, and leaving solves the
     * board again; each call is one more counted solve.
     */
    private static void leaveAndReenterEditMode(AssistActivity assist) throws Exception {
        assist.findViewById(R.id.assist_edit_view).performClick();
        assist.findViewById(R.id.assist_edit_view).performClick();
        // settle() lets that solve and whatever follows it finish before the caller reads the
        // counter.
        StartApp.settle();
    }

    @Test
    public void solvesCountTheRatePromptDownToThePlayReviewUntilRated() throws Exception {
        // Nearly run down, as the rate dialog's "remind me" leaves it after some solves.
        AppPreferences.setRateCounter(app, 1);
        // With the counter at 1, the solve done by this share brings it to 0.
        AssistActivity assist = MonetisationTest.share(app, "shot.png", QUIZ).get();
        assertEquals(0, AppPreferences.getRateCounter(app));

        // At 0 the Play in-app review runs; the counter starts again from the long wait.
        leaveAndReenterEditMode(assist);
        // The next solve meets a counter of 0, so the review runs and the counter is reset; with a
        // GOOGLE_RATE_COUNTER_RESET_MAX of 10 the assert would expect 9.
        assertEquals(AssistActivity.GOOGLE_RATE_COUNTER_RESET_MAX - 1, AppPreferences.getRateCounter(app));

        // Rated ("no thanks" in the rate dialog): no more counting.
        AppPreferences.setAppRated(app, true);
        leaveAndReenterEditMode(assist);
        // The same value is asserted again, so this solve must leave the counter untouched once
        // the app is rated.
        assertEquals(AssistActivity.GOOGLE_RATE_COUNTER_RESET_MAX - 1, AppPreferences.getRateCounter(app));
    }

    @Test
    public void onAmazonTheRatePromptIsABarThatOpensTheAmazonStore() throws Exception {
        System.setProperty("app.theme", "AMAZON");
        // Application start-up is run again now that the property is set, so the app's start sees
        // the AMAZON theme.
        app.onCreate();
        // A counter of 0 makes the share's solve reach the rate prompt at once, which in this
        // theme is the bar.
        AppPreferences.setRateCounter(app, 0);
        AssistActivity assist = MonetisationTest.share(app, "shot.png", QUIZ).get();
        View bar = assist.findViewById(R.id.rate_snackbar_view);
        assertTrue(bar.isShown());
        bar.performClick();
        assertTrue(AppPreferences.isAppRated(app));
        // One click both marks the app as rated and starts a view of a store URI built from the
        // package name.
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aJpegShareWarnsOfItsSizeBySnackbarAndAnUnreadOneByDialog() throws Exception {
        AssistActivity assist = MonetisationTest.share(app, "shot.jpg", QUIZ).get();
        // The search starts at the window's decor view, so it covers the whole view tree of the
        // window.
        View notice = assist.getWindow().getDecorView().findViewById(R.id.jpeg_notice_view);
        assertTrue(notice.isShown());
        notice.performClick();
        assertEquals(assist.getString(R.string.reduce_file_size_url), shadowOf(app).getNextStartedActivity().getDataString());

        // Too many tiles it can't read: the JPEG warning dialog; ticked, it is not shown again.
        AssistActivity unread = MonetisationTest.share(app, "unread.jpg", "     ####      ").get();
        // If no fragment carries this tag, the result is null and the next getView() call fails
        // the test.
        DialogFragment warning = (DialogFragment) unread.getFragmentManager().findFragmentByTag(AssistActivity.JPEG_WARNING_DIALOG_KEY);
        ArrayList<View> said = new ArrayList<>();
        // findViewsWithText matches on the text shown, so exactly one view in the dialog must show
        // the warning string.
        warning.getView().findViewsWithText(said, app.getString(R.string.jpeg_warning_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, said.size());
        ((CheckBox) warning.getView().findViewById(R.id.checkBox)).setChecked(true);
        warning.getView().findViewById(R.id.close_button).performClick();
        // With the box ticked before the close button is pressed, the preference now says the
        // dialog should not be shown again.
        assertFalse(AppPreferences.shouldShowJpegDialog(app));
    }

    @Test
    public void theStartLooksUpTheConsentCountryAndThePrivacyCentreSavesASwitch() throws Exception {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        // The loop settles up to 20 times and stops as soon as AdManager2 reports that it is
        // initialised; the asserts after it read the country that was looked up.
        for (int i = 0; i < 20 && !AdManager2.isInitialized(); i++) {
            StartApp.settle();
        }
        assertEquals("DE", AdManager2.getUserCountry());
        assertTrue(AdManager2.shouldShowDialog());

        title.findViewById(R.id.titleSettingsButton).performClick();
        StartApp.settle();
        title.findViewById(R.id.privacy_center_button).performClick();
        // The privacy centre is built from the intent that the button clicks actually started, so
        // the test follows the app's own navigation.
        PrivacyCenterActivity privacy = Robolectric.buildActivity(PrivacyCenterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Switch first = (Switch) ((ViewGroup) privacy.findViewById(R.id.privacy_center_permissions)).getChildAt(0);
        assertFalse(first.isChecked());
        first.performClick();
        // The first switch's label text is the key in the "gdpr" shared preferences; clicking the
        // unchecked switch stores true under that key.
        assertTrue(app.getSharedPreferences("gdpr", Context.MODE_PRIVATE).getBoolean(first.getText().toString(), false));
    }
}
