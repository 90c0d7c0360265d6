package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import permissions.OverlayLauncher;

/**
 * Asks for the screen capture consent and hands it to OverlayService. Then, as the extras say:
 * "switch_to_game_and_take_screenshot" has the service take the screenshot over the game;
 * "switch_to_game" (true unless given) brings the game forward; else it just closes.
 */
public class ScreenshotPermissionActivity extends Activity {
    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks only on a fresh start. After a recreation the pending consent result still arrives,
        // and asking again would open a second prompt.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK) {
            // The consent goes to the service before any screenshot is asked for.
            OverlayService.grantProjection(resultCode, data);
            boolean takeScreenshot = getIntent().getBooleanExtra("switch_to_game_and_take_screenshot", false);
            if (takeScreenshot) {
                ContextCompat.startForegroundService(this, new Intent(this, OverlayService.class).putExtra("take_screenshot", true));
            }
            // Taking a screenshot always brings the game forward, whatever switch_to_game says.
            if (takeScreenshot || getIntent().getBooleanExtra("switch_to_game", true)) {
                OverlayLauncher.openGame(this);
            }
        }
        // Closes after a refusal or cancel too; the game is then not opened.
        finish();
    }
}
