package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.dialog.AlertDialogFragment;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.ScreenshotPermissionActivity;

/**
 * What the switch to the game still needs (storage, drawing over apps, screen capture,
 * notifications), the dialogs that explain each need, and the requests under way. One object per
 * process; its dialogs and requests go to the activity in front, whose onButtonPress routes the
 * dialog tags back here.
 */
public class AppState {
    /**
     * Returned with the result to the activity's onRequestPermissionsResult.
     */
    public static final int STORAGE_PERMISSION_REQUEST = 103;
    public static final int NOTIFICATION_PERMISSION_REQUEST = 104;

    private final Context context;
    /**
     * Held only while one of ours is in front. setActivity(null) drops it, so no dialog or request
     * goes to an activity that is gone.
     */
    private Activity activity;
    private boolean shouldLaunchOverlay;
    private boolean requestingOverlayPermission;
    private boolean requestingServicePermission;
    private boolean permissionDialogShowing;
    private boolean openingAppSettings;

    public AppState(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The activity in front, or null while none of ours is.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean shouldLaunchOverlay() {
        return shouldLaunchOverlay;
    }

    public void setShouldLaunchOverlay(boolean shouldLaunchOverlay) {
        this.shouldLaunchOverlay = shouldLaunchOverlay;
    }

    public boolean isRequestingOverlayPermission() {
        return requestingOverlayPermission;
    }

    public void setRequestingOverlayPermission(boolean requesting) {
        requestingOverlayPermission = requesting;
    }

    public boolean isRequestingServicePermission() {
        return requestingServicePermission;
    }

    public void setRequestingServicePermission(boolean requesting) {
        requestingServicePermission = requesting;
    }

    public boolean isPermissionDialogShowing() {
        return permissionDialogShowing;
    }

    public void setPermissionDialogShowing(boolean showing) {
        permissionDialogShowing = showing;
    }

    public void setOpeningAppSettings(boolean opening) {
        openingAppSettings = opening;
    }

    public boolean needsStoragePermission() {
        return !isGranted(storagePermission());
    }

    public boolean needsNotificationPermission() {
        // Below Android 13 notifications need no runtime permission, so this is false there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.POST_NOTIFICATIONS);
    }

    public boolean hasShownNotificationPermissionDialog() {
        return AppPreferences.hasShownNotificationExplanation(context);
    }

    public void showNotificationPermissionDialog() {
        // Marked shown before the dialog appears, so the explanation is offered once even if it is
        // never answered.
        AppPreferences.setNotificationExplanationShown(context, true);
        showPermissionDialog("notification_permissions_dialog");
    }

    /**
     * Explains a need in a dialog on the activity in front, under the given tag; its OK button
     * comes back through the activity's onButtonPress with that tag.
     */
    public void showPermissionDialog(String tag) {
        // With no activity in front nothing is shown and permissionDialogShowing keeps its value.
        if (activity == null) {
            return;
        }
        // Any tag other than the two below gets the storage message.
        int message = R.string.permission_storage_message;
        if (tag.equals("notification_permissions_dialog")) {
            message = R.string.permission_notification_message;
        } else if (tag.equals("overlay_permissions_dialog")) {
            message = R.string.permission_overlay_message;
        }
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(activity);
        builder.setTitleRes(R.string.permission_dialog_title);
        builder.setMessageRes(message);
        // Not cancelable: the dialog only closes through OK, so its tag always comes back.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.sc_dialog_btn_ok));
        builder.create().show(activity.getFragmentManager(), tag);
        // request() clears this when the system request is made.
        permissionDialogShowing = true;
    }

    /**
     * A permission refused for good can only be given in the app's system settings: the dialog
     * ("app_settings") offers to open them.
     */
    public void showAppSettingsDialog() {
        if (activity == null) {
            return;
        }
        openingAppSettings = true;
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(activity);
        builder.setTitleRes(R.string.permission_dialog_title);
        builder.setMessageRes(R.string.permission_app_settings_message);
        builder.setPositiveButton(activity.getString(R.string.settings));
        builder.setNegativeButton(activity.getString(R.string.wc_cancel));
        // No setCancelable(false) here, unlike the permission dialogs, since Cancel is offered.
        builder.create().show(activity.getFragmentManager(), "app_settings");
    }

    public void requestStoragePermission() {
        request(storagePermission(), STORAGE_PERMISSION_REQUEST);
    }

    public void requestGalleryPermission() {
        // Same permission and request code as storage, so both results come back as
        // STORAGE_PERMISSION_REQUEST.
        request(storagePermission(), STORAGE_PERMISSION_REQUEST);
    }

    public void requestNotificationPermission() {
        request(Manifest.permission.POST_NOTIFICATIONS, NOTIFICATION_PERMISSION_REQUEST);
    }

    /**
     * Explains drawing over apps; the dialog's OK opens the system's setting for it, and the
     * activity tries the switch again when it comes back.
     */
    public void requestOverlayPermission() {
        requestingOverlayPermission = true;
        showPermissionDialog("overlay_permissions_dialog");
    }

    /**
     * Asks for the screen capture that the overlay service needs; the activity tries the switch
     * again when it comes back.
     */
    public void requestServicePermission() {
        if (activity == null) {
            return;
        }
        requestingServicePermission = true;
        Intent intent = new Intent(activity, ScreenshotPermissionActivity.class);
        intent.putExtra("switch_to_game", false);
        activity.startActivity(intent);
    }

    private void request(String permission, int requestCode) {
        // The explanation is over once the system request is made. The flag drops even when there
        // is no activity.
        permissionDialogShowing = false;
        if (activity != null) {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    private boolean isGranted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String storagePermission() {
        // From Android 13 images are read with READ_MEDIA_IMAGES in place of
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
