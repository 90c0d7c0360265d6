/*
 * Builds the settings panel. Every checkbox is filled from AppPreferences before its listener is
 * attached, and every checkbox listener writes the new value back. Some controls depend on others:
 * the force-server-OCR box is shown only while server OCR is on, and turning server OCR off
 * unchecks it. The debug box appears once debug mode is stored as on, or after ten taps on the
 * version line. The gallery width is picked in a dialog found by a fixed tag, which lets a new
 * result listener be attached after recreation. The panel slides and fades in on resume and out on
 * pause.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import analytics.Analytics;

import app.dialog.AlertDialogFragment.DialogBuilder;

import app.tiles.StatusBarInfo;

import app.dialogs.GalleryWidthDialog;

import permissions.OverlayLauncher;

import fenravik.BlankCount;

public class SettingsFragment extends Fragment {

    /**
     * Counts taps on the version line. It starts at zero for each new fragment instance and is
     * never reset, so from the tenth tap on the debug checkbox is shown.
     */
    private int tapCount = 0;

    public SettingsFragment() {
        // Required empty public constructor
    }

    private void showGalleryWidthDialog(ResultListener listener, View view) {
        String eventType = "button_press";
        String action = "gallery_size";
        Analytics.logEvent(getActivity(), "user_action", eventType, action);
        GalleryWidthDialog galleryWidthDialog = GalleryWidthDialog.newInstance();
        // The listener is set before showing. The tag below is the same one that applyGalleryWidth
        // and the restore step in onCreateView look up.
        galleryWidthDialog.setResultListener(listener);
        galleryWidthDialog.show(getFragmentManager(), "gallery_width_gallery_dialog_key");
    }

    private void onDeleteScreenshotsToggled(CompoundButton btn, boolean isChecked) {
        AppPreferences.setDeleteScreenshots(getActivity(), isChecked);
        // The flag is stored first. The warning appears only when the box is turned on and the
        // device runs API 29 (Q) or later; turning the box off shows nothing.
        if(isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
            dialogBuilder.setMessageRes(R.string.wc_warn_about_removable_screenshots);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setNeutralButton(getString(R.string.sc_dialog_btn_ok));
            DialogFragment dialog = dialogBuilder.create();
            dialog.show(getFragmentManager(), "warn_users_about_delete_dialog_key");
        }
    }

    private void onShakeForScreenshotToggled(CompoundButton btn, boolean isChecked) {
        AppPreferences.setShakeForScreenshot(getActivity(), isChecked);
        // When the flag is turned on, ScreenshotPermissionActivity opens with switch_to_game
        // false. onResume reads the flag again, so on return the box shows whatever is stored.
        if(isChecked){
            Intent screenshotPermissionIntent = new Intent(getActivity(), ScreenshotPermissionActivity.class);
            screenshotPermissionIntent.putExtra("switch_to_game", false);
            startActivity(screenshotPermissionIntent);
        }
    }

    private void onForceServerOcrToggled(CompoundButton btn, boolean isChecked) {
        // Logs an on or off event, then stores the flag. This also runs when onUseServerOcrToggled
        // unchecks the box, and that is how turning server OCR off clears the stored force flag.
        if(isChecked){
            Analytics.logEvent(getActivity(), "user_action", "button_press", "force_server_ocr_on");
        } else {
            Analytics.logEvent(getActivity(), "user_action", "button_press", "force_server_ocr_off");
        }

        AppPreferences.setForceServerOcr(getActivity(), isChecked);
    }

    private void onUseServerOcrToggled(CheckBox forceServerOcrCheckBox, CompoundButton btn, boolean isChecked) {
        // Marks the server OCR dialog as shown the first time this switch is toggled, although no
        // dialog is shown here.
        if(AppPreferences.isUseServerOcrDialogShown(getActivity()) == false) {
            AppPreferences.setUseServerOcrDialogShown(getActivity(), true);
        }
        AppPreferences.setUseServerOcr(getActivity(), isChecked);
        if (isChecked == false) {
            Analytics.logEvent(getActivity(), "user_action", "button_press", "use_server_ocr_off");
            // The box is hidden and then unchecked. If it was checked, setChecked(false) fires its
            // listener, which logs force_server_ocr_off and stores false; if it was already
            // unchecked, no listener runs.
            forceServerOcrCheckBox.setVisibility(View.GONE);
            forceServerOcrCheckBox.setChecked(false);
        } else {
            Analytics.logEvent(getActivity(), "user_action", "button_press", "use_server_ocr_on");
            forceServerOcrCheckBox.setVisibility(View.VISIBLE);
        }
    }

    private void onDebugModeToggled(CompoundButton btn, boolean isChecked) {
        AppPreferences.setDebugMode(getActivity(), isChecked);
    }

    private void openDictionaryManagement(View view) {
        Analytics.logEvent(getActivity(), "user_action", "button_press", "dictionary_management");
        Intent intent = new Intent(getActivity(), DictionaryManagementActivity.class);
        startActivity(intent);
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private void showResetTileTrainingDialog() {
        // Logs the press and shows a yes/cancel warning dialog under the tag
        // reset_training_dialog.
        Analytics.logEvent(getActivity(), "user_action", "button_press", "reset_tile_training");
        DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
        dialogBuilder.setTitleRes(R.string.wc_settings_reset_tile_training);
        dialogBuilder.setImage(R.drawable.ic_warning_white);
        dialogBuilder.setMessageRes(R.string.wc_reset_tile_training_message);
        dialogBuilder.setPositiveButton(getString(R.string.wc_yes));
        dialogBuilder.setNegativeButton(getString(R.string.wc_cancel));
        DialogFragment dialogFragment = dialogBuilder.create();
        dialogFragment.show(getFragmentManager(), "reset_training_dialog");
    }

    /**
     * Collects app, device and settings details into the body of a plain-text send intent
     * addressed to the support address, and offers that intent through a chooser.
     */
    private void sendSupportEmail() {
        Analytics.logEvent(getActivity(), "user_action", "button_press", "support");
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AboutDialog", "Package name not found!");
            // When the package cannot be found, the version falls back to this placeholder.
            version = "?.?.?";
        }
        StatusBarInfo statusBarInfo = StatusBarInfo.fromActivity(getActivity());
        String appVersionInfo = getString(R.string.support_app_version, getString(R.string.app_name), version);

        // Device info
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        // Formats StatusBarInfo's right and bottom values as width x height, for example
        // 1080x2160, using the default locale.
        String usableSize = String.format(Locale.getDefault(), "%dx%d", statusBarInfo.getRight(), statusBarInfo.getBottom());
        // This is the version name of the package named by OverlayLauncher, or Not installed.
        String wordChumsVersion = getWordChumsVersion();
        float displayDensity = getResources().getDisplayMetrics().density;
        boolean useServerOcr = AppPreferences.isUseServerOcr(getActivity().getApplicationContext());
        boolean forceServerOcr = AppPreferences.isForceServerOcr(getActivity().getApplicationContext());

        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.sc_support_email)});
        mIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.wc_support_email_subject));

        String text = "\n\nSupport Information " + appVersionInfo + "\n" +
                "Manufacturer: " + manufacturer + "\n" +
                "Product: " + product + "\n" +
                "Model: " + model + "\n" +
                "Android Version: " + androidVersion + "\n" +
                "Useable Device Width/Height: " + usableSize + "\n" +
                "Snap Assist: Word Chums Version: " + version + "\n" +
                "Word Chums Version: " + wordChumsVersion + "\n" +
                "Density: " + displayDensity + "\n" +
                "Server OCR Enabled: " +  useServerOcr + "\n" +
                "Force Server OCR Enabled: " +  forceServerOcr + "\n" +
                "Support Identifier: " + "sc_android_word_chums\n\n" +
                "Any other notes?: ";

        mIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(Intent.createChooser(mIntent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.sc_no_email_application), Toast.LENGTH_SHORT).show();
        }
    }

    private void closeSettings(View view) {
        FragmentManager fm = getFragmentManager();
        // Background taps and the close button both end up here. popBackStack is asynchronous, so
        // the fragment leaves after this method returns.
        fm.popBackStack();
    }

    private void dismissSettings(View view) {
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
    }

    private void openUpgrade(View view) {
        Analytics.logEvent(getActivity(), "user_action", "button_press", "upgrade");
        Intent intent = new Intent(getActivity(), VipUpgradeActivity.class);
        startActivity(intent);
    }

    /**
     * Runs only through the result listener built in onCreateView. It picks the same icon as the
     * start-up code, stores the width, and then dismisses the dialog found by its tag.
     * findFragmentByTag returns null when no fragment holds the tag, so this relies on the dialog
     * still being attached.
     */
    private void applyGalleryWidth(Button galleryWidthButton, BlankCount width) {

        Drawable icon;
        switch (width) {
            case THREE:
                icon = getActivity().getResources().getDrawable(R.drawable.ic_three_sq);
                break;
            case FOUR:
                icon = getActivity().getResources().getDrawable(R.drawable.ic_four_sq);
                break;
            default:
                icon = getActivity().getResources().getDrawable(R.drawable.ic_two_sq);
                break;
        }
        galleryWidthButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        AppPreferences.setGalleryWidth(getActivity(), width);
        GalleryWidthDialog galleryWidthDialog = (GalleryWidthDialog)getFragmentManager().findFragmentByTag("gallery_width_gallery_dialog_key");
        galleryWidthDialog.dismiss();
    }

    private void onResetTilesClicked(View view) {
        showResetTileTrainingDialog();
    }

    private void openPrivacyCenter(View view) {
        Intent intent = new Intent(getActivity(), PrivacyCenterActivity.class);
        startActivity(intent);
    }

    private void onSupportClicked(View view) {
        sendSupportEmail();
    }

    private void showLegalDialog(View view) {
        DialogFragment legalDialog = LegalDialog.newInstance();
        legalDialog.show(getActivity().getFragmentManager(), "legal_dialog_key");
    }

    private void onVersionTapped(CheckBox debugModeCheckBox, View view) {
        tapCount++;
        // tapCount is not capped, so taps past the tenth only keep the box visible.
        if (tapCount >= 10) {
            debugModeCheckBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        FrameLayout background = (FrameLayout) view.findViewById(R.id.background);
        // A tap on the background view closes the panel, just as the close button does.
        background.setOnClickListener(this::closeSettings);

        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(this::dismissSettings);

        Button galleryWidthBtn = (Button) view.findViewById(R.id.gallery_width_spinner);
        Drawable icon;
        // Uses the same icon choice as applyGalleryWidth: THREE and FOUR have their own icons, and
        // any other width gets the two-square icon.
        switch (AppPreferences.getGalleryWidth(getActivity())) {
            case THREE:
                icon = getActivity().getResources().getDrawable(R.drawable.ic_three_sq);
                break;
            case FOUR:
                icon = getActivity().getResources().getDrawable(R.drawable.ic_four_sq);
                break;
            default:
                icon = getActivity().getResources().getDrawable(R.drawable.ic_two_sq);
                break;
        }
        galleryWidthBtn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The lambda captures this button so a chosen width updates its icon. The same listener
        // object is handed to a restored dialog below.
        ResultListener resultListener = width -> applyGalleryWidth(galleryWidthBtn, width);
        galleryWidthBtn.setOnClickListener(view1 -> showGalleryWidthDialog(resultListener, view1));

        CheckBox deleteScreenshotsCheckBox = (CheckBox) view.findViewById(R.id.screenshots_delete_checkbox);
        // The stored value is set before the listener is attached, so filling in the box does not
        // run the toggle handler; the other boxes follow the same order.
        deleteScreenshotsCheckBox.setChecked(AppPreferences.isDeleteScreenshots(getActivity()));
        deleteScreenshotsCheckBox.setOnCheckedChangeListener(this::onDeleteScreenshotsToggled);

        CheckBox shakeScreenshotCheckBox = (CheckBox) view.findViewById(R.id.shake_checkbox);
        shakeScreenshotCheckBox.setChecked(AppPreferences.isShakeForScreenshot(getActivity()));
        shakeScreenshotCheckBox.setOnCheckedChangeListener(this::onShakeForScreenshotToggled);

        // Read once, then used for both the force box's visibility and the server switch's initial
        // state.
        boolean serverOcrEnabled = AppPreferences.isUseServerOcr(getActivity());
        CheckBox forceServerOcrCheckBox = (CheckBox) view.findViewById(R.id.force_checkbox);
        forceServerOcrCheckBox.setChecked(AppPreferences.isForceServerOcr(getActivity()));
        forceServerOcrCheckBox.setOnCheckedChangeListener(this::onForceServerOcrToggled);
        // Visibility is only ever set to visible here. When server OCR is off, the layout's own
        // visibility is left as it is.
        if (serverOcrEnabled) {
            forceServerOcrCheckBox.setVisibility(View.VISIBLE);
        }

        CheckBox serverOcrSwitch = (CheckBox)view.findViewById(R.id.server_ocr_checkbox);
        serverOcrSwitch.setChecked(serverOcrEnabled);
        // The handler receives the force box so it can show, hide and uncheck it.
        serverOcrSwitch.setOnCheckedChangeListener((btn, isChecked) -> onUseServerOcrToggled(forceServerOcrCheckBox, btn, isChecked));

        CheckBox debugModeCheckBox = (CheckBox) view.findViewById(R.id.debug_checkbox);
        debugModeCheckBox.setChecked(AppPreferences.isDebugMode(getActivity()));
        debugModeCheckBox.setOnCheckedChangeListener(this::onDebugModeToggled);
        // Stored debug mode reveals the box at once; otherwise only ten taps on the version line
        // reveal it.
        if (AppPreferences.isDebugMode(getActivity())) {
            debugModeCheckBox.setVisibility(View.VISIBLE);
        }

        Button dictionaryManagementButton = (Button) view.findViewById(R.id.dictionary_management_button);
        dictionaryManagementButton.setOnClickListener(this::openDictionaryManagement);

        Button upgradeButton = (Button) view.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(this::openUpgrade);

        Button resetTilesButton = (Button) view.findViewById(R.id.reset_tiles_button);
        resetTilesButton.setOnClickListener(this::onResetTilesClicked);

        Button privacyCenterButton = (Button) view.findViewById(R.id.privacy_center_button);
        privacyCenterButton.setText(R.string.privacy_center);
        privacyCenterButton.setOnClickListener(this::openPrivacyCenter);

        Button supportBtn = (Button) view.findViewById(R.id.support_button);
        supportBtn.setOnClickListener(this::onSupportClicked);

        TextView legalLink = (TextView) view.findViewById(R.id.legal_text);
        // Takes the default link color, so the legal text reads as a link.
        legalLink.setTextColor(legalLink.getLinkTextColors().getDefaultColor());
        legalLink.setOnClickListener(this::showLegalDialog);

        TextView copyrightAndVersion = (TextView) view.findViewById(R.id.copyright_and_version);
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Uses the same fallback as the support email when the package is not found.
            version = "?.?.?";
        }
        // The year comes from the device clock at the time the view is built.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        copyrightAndVersion.setText(getString(R.string.x_copyright_year_version, year, version));
        copyrightAndVersion.setOnClickListener(view1 -> onVersionTapped(debugModeCheckBox, view1));

        // After recreation, a gallery dialog that is still attached under the shared tag gets the
        // listener built for this new view, so a pick updates the new button.
        if (savedInstanceState != null) {
            // If dialog is showing, set listener
            GalleryWidthDialog galleryWidthDialog = (GalleryWidthDialog)getFragmentManager().findFragmentByTag("gallery_width_gallery_dialog_key");
            if (galleryWidthDialog != null) {
                galleryWidthDialog.setResultListener(resultListener);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Starts the slide-down and fade-out animations as the fragment pauses. getView() is used
        // without a null check, so this relies on the view still existing.
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.settings_container);
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        container.startAnimation(slideAnimation);

        FrameLayout background = (FrameLayout)getView().findViewById(R.id.background);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        background.startAnimation(fadeOutAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen(getActivity(), "SettingsFragment");
        CheckBox shakeScreenshotCheckBox = (CheckBox) getView().findViewById(R.id.shake_checkbox);
        // Re-syncs the shake box with the stored flag. setChecked fires the change listener only
        // when the value differs, and a change to checked stores the flag again and reopens the
        // permission activity.
        shakeScreenshotCheckBox.setChecked(AppPreferences.isShakeForScreenshot(getActivity()));

        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.settings_container);
        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        container.startAnimation(slideAnimation);

        FrameLayout background = (FrameLayout) getView().findViewById(R.id.background);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        background.startAnimation(fadeInAnimation);
    }

    /**
     * Looks up the version name of the package that OverlayLauncher names. If that package is not
     * installed, the NameNotFoundException is swallowed and Not installed is returned.
     */
    public String getWordChumsVersion() {
        String wordChumsVerion = "Not installed";

        String packageName = OverlayLauncher.getOverlayPackageName(getActivity().getApplicationContext());
        PackageManager manager = getActivity().getPackageManager();
        try {
            wordChumsVerion = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return wordChumsVerion;
    }

}
