/*
 * Static getters and setters over the app's default SharedPreferences file, with one key per
 * setting and a default returned for any key that has never been written. Each getter reads one
 * key. Each setter opens an editor, puts one value, and either applies it in the background or
 * commits it synchronously, discarding the commit result. Some methods pass the given context and
 * others its application context; both reach the same default file, because that file is named
 * after the package. The gallery width is stored as an enum ordinal and is turned back into a
 * BlankCount or a column count on read.
 */
package com.sytetor.snapcheats.wordchums;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fenravik.BlankCount;

public class AppPreferences {

    /**
     * Returns false when the key has never been written.
     */
    public static boolean isAppRated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("app_rated", false);
    }

    public static void setAppRated(Context context, boolean appRated) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("app_rated", appRated);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following isAppRated call already sees the new value.
        prefs.apply();
    }

    public static boolean isDebugMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // SettingsFragment reads this to decide whether the hidden debug checkbox starts out
        // visible.
        return prefs.getBoolean("debug_mode", false);
    }

    public static void setDebugMode(Context context, boolean debugMode) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("debug_mode", debugMode);
        // commit() writes to disk on the calling thread before returning and reports success as a
        // boolean, which is dropped here.
        prefs.commit();
    }

    public static boolean isDeleteScreenshots(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getBoolean("delete_screenshots", false);
    }

    public static void setDeleteScreenshots(Context context, boolean delete) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("delete_screenshots", delete);
        prefs.commit();
    }

    public static boolean isFadeOutOverlay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Returns true when nothing has been stored, and this class offers no setter for the key.
        return prefs.getBoolean("fade_out_overlay", true);
    }

    public static boolean isForceServerOcr(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // SettingsFragment sets this back to false when server OCR is switched off, through the
        // listener on its force checkbox.
        return prefs.getBoolean("force_server_OCR", false);
    }

    public static void setForceServerOcr(Context context, boolean forceServerOcr) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("force_server_OCR", forceServerOcr);
        prefs.apply();
    }

    public static boolean isUseServerOcrDialogShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // SettingsFragment sets this to true the first time its server OCR switch is toggled.
        return prefs.getBoolean("use_server_ocr_dialog_shown", false);
    }

    public static void setUseServerOcrDialogShown(Context context, boolean shown) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("use_server_ocr_dialog_shown", shown);
        prefs.apply();
    }

    public static boolean hasShownNotificationExplanation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The getter and the setter must keep this exact key string; a change in only one of them
        // would make the stored flag read as its default false.
        return prefs.getBoolean("has_shown_notificatoin_explanation", false);
    }

    public static void setNotificationExplanationShown(Context context, boolean shown) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("has_shown_notificatoin_explanation", shown);
        prefs.apply();
    }

    public static boolean isFirstStart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the app counts as on its first start until false is stored.
        return prefs.getBoolean("first_start", true);
    }

    public static void setFirstStart(Context context, boolean firstStart) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("first_start", firstStart);
        prefs.commit();
    }

    public static int getLastVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no version has been stored.
        return prefs.getInt("last_version", 0);
    }

    public static void setLastVersion(Context context, int version) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt("last_version", version);
        prefs.apply();
    }

    public static int getNumberOfSolves(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt("number_of_solves", 0);
    }

    public static void incrementNumberOfSolves(Context context) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        // Reads the current count through getNumberOfSolves and stores it plus one. With 5 stored,
        // 6 is written; with nothing stored, the default 0 gives 1.
        prefs.putInt("number_of_solves", getNumberOfSolves(context) + 1);
        prefs.apply();
    }

    public static int getProCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts at 10 when the key is absent. setProCounter stores whatever value the caller
        // passes, with no range check.
        return prefs.getInt("pro_counter", 10);
    }

    public static void setProCounter(Context context, int counter) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt("pro_counter", counter);
        prefs.commit();
    }

    public static int getRateCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Also starts at 10 when absent. Its setter uses apply, unlike setProCounter, which
        // commits.
        return prefs.getInt("rate_counter", 10);
    }

    public static void setRateCounter(Context context, int counter) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt("rate_counter", counter);
        prefs.apply();
    }

    public static BlankCount getGalleryWidth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The width is kept as a constant's ordinal and mapped back through values(); with nothing
        // stored, THREE's ordinal is used. Reordering the enum's constants would change which
        // width a stored number means, and an index outside the constant range throws
        // ArrayIndexOutOfBoundsException.
        int idx = prefs.getInt("gallery_width_selected", BlankCount.THREE.ordinal());
        return BlankCount.values()[idx];
    }

    public static int getGalleryColumns(Context context) {
        // Starts at 2, and only THREE and FOUR replace it, so any other constant yields 2. With no
        // stored width this returns 3, because getGalleryWidth falls back to THREE.
        int galleryColumns = 2;
        switch(AppPreferences.getGalleryWidth(context)) {
            case THREE:
                galleryColumns = 3;
                break;
            case FOUR:
                galleryColumns = 4;
                break;
        }

        return galleryColumns;
    }

    public static void setGalleryWidth(Context context, BlankCount width) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        // Stores the ordinal, which is the form getGalleryWidth reads back; a null width throws
        // here before anything is put.
        prefs.putInt("gallery_width_selected", width.ordinal());
        prefs.apply();
    }

    public static boolean isShakeForScreenshot(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // shouldShowNotice checks this, and the settings screen re-reads it on every resume.
        return prefs.getBoolean("shake_for_screenshot", false);
    }

    public static void setShakeForScreenshot(Context context, boolean shakeForScreenshot) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("shake_for_screenshot", shakeForScreenshot);
        prefs.apply();
    }

    /**
     * Whether the switch to the game must first ask for the screen capture: a shake takes the
     * screenshot through the overlay service, which needs the capture consent.
     */
    public static boolean shouldShowNotice(Context context) {
        return isShakeForScreenshot(context) && !OverlayService.isProjectionGranted();
    }

    public static boolean isUseServerOcr(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to true. The settings screen shows its force option only while this reads true.
        return prefs.getBoolean("use_server_OCR", true);
    }

    public static void setUseServerOcr(Context context, boolean useServerOcr) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("use_server_OCR", useServerOcr);
        prefs.apply();
    }

    public static boolean shouldShowEditTileTutorialDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to true until false is stored.
        return prefs.getBoolean("should_show_edit_tile_tutorial_dialog", true);
    }

    public static void setShowEditTileTutorialDialog(Context context, boolean show) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("should_show_edit_tile_tutorial_dialog", show);
        prefs.apply();
    }

    public static void setShowFeedback(Context context, boolean showFeedback) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Committed synchronously, as is setFeedbackCounter below.
        prefs.putBoolean("show_feedback", showFeedback);
        prefs.commit();
    }
    public static void setFeedbackCounter(Context context, int counter) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt("feedback_counter", counter);
        prefs.commit();
    }

    public static boolean shouldShowJpegDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, as do the trace and what's-new flags below.
        return prefs.getBoolean("show_jpeg_dialog", true);
    }

    public static void setShowJpegDialog(Context context, boolean showDialog) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("show_jpeg_dialog", showDialog);
        prefs.apply();
    }

    public static boolean shouldShowTraceExpired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_trace_expired", true);
    }

    public static void setShowTraceExpired(Context context, boolean showTraceExpired) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("show_trace_expired", showTraceExpired);
        prefs.commit();
    }

    public static boolean shouldShowTraceIntro(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_trace_intro", true);
    }

    public static void setShowTraceIntro(Context context, boolean showTraceIntro) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("show_trace_intro", showTraceIntro);
        prefs.commit();
    }

    public static boolean shouldShowWhatsNew(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads and writes must keep using this same key, or the flag falls back to its default
        // true.
        return prefs.getBoolean("whats_new_q", true);
    }

    public static void setShowWhatsNew(Context context, boolean showWhatsNew) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("whats_new_q", showWhatsNew);
        prefs.apply();
    }

    public static boolean isSwitchTrainingShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to false, and its setter commits synchronously.
        return prefs.getBoolean("switch_training_shown", false);
    }

    public static void setSwitchTrainingShown(Context context, boolean switchTrainingShown) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        prefs.putBoolean("switch_training_shown", switchTrainingShown);
        prefs.commit();
    }

    public static String getIabTcString(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Returns the string stored under the IAB Transparency and Consent Framework key, or an
        // empty string when none is stored.
        return prefs.getString("IABTCF_TCString", "");
    }
}
