package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;

import app.dialog.AlertDialogFragment;
import app.tiles.ImageTools;
import permissions.AppState;
import permissions.OverlayLauncher;

/**
 * The launcher screen: hosts TitleFragment and the settings panel above it. A screenshot handed to
 * it (from the share sheet, or as "screenshot_key" from the overlay services) goes on to
 * AssistActivity; "upgrade_intent" opens the upgrade screen. It answers the buttons of the dialogs
 * shown over it.
 */
public class TitleActivity extends Activity implements AlertDialogFragment.ButtonPressListener {
    private static final int UPGRADE_FROM_OVERLAY = 105;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra(AssistActivity.SCREENSHOT_URI_KEY)) {
            Intent assist = new Intent(this, AssistActivity.class);
            assist.putExtra(AssistActivity.SCREENSHOT_URI_KEY, intent.getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));
            startActivity(assist);
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null && intent.getType().startsWith("image/")) {
            Intent assist = new Intent(this, AssistActivity.class);
            assist.putExtra(AssistActivity.SHARE_INTENT_KEY, intent);
            startActivity(assist);
        } else if (intent.getBooleanExtra("upgrade_intent", false)) {
            startActivityForResult(new Intent(this, VipUpgradeActivity.class), UPGRADE_FROM_OVERLAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPGRADE_FROM_OVERLAY) {
            // Opened from the overlay: back in the title from the upgrade screen, the overlay comes
            // up again over the game.
            ((TitleFragment) getFragmentManager().findFragmentById(R.id.title_fragment)).setFromOverlay(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SnapAssistWordChumsApplication) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SnapAssistWordChumsApplication) getApplicationContext()).setCurrentActivity(null);
    }

    @Override
    public void onButtonPress(String dialogTag, AlertDialogFragment.ButtonType type) {
        AppState appState = ((SnapAssistWordChumsApplication) getApplicationContext()).getPermissionManager();
        if (dialogTag.equals("storage_permissions_dialog")) {
            appState.requestStoragePermission();
        } else if (dialogTag.equals("storage_permissions_gallery_dialog")) {
            appState.requestGalleryPermission();
        } else if (dialogTag.equals("notification_permissions_dialog")) {
            appState.requestNotificationPermission();
        } else if (dialogTag.equals("app_settings")) {
            appState.setOpeningAppSettings(false);
            if (type == AlertDialogFragment.ButtonType.POSITIVE_BUTTON) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
            }
        } else if (dialogTag.equals("overlay_permissions_dialog")) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 101);
        } else if (dialogTag.equals("reset_training_dialog") && type == AlertDialogFragment.ButtonType.POSITIVE_BUTTON) {
            // The letters the user taught the parser are forgotten; the shipped samples remain.
            new File(getFilesDir(), ImageTools.TRAINED_SAMPLES_FILE).delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppState.NOTIFICATION_PERMISSION_REQUEST) {
            OverlayLauncher.launch(this, null, false);
        }
    }
}
