package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * The notification's "take screenshot" button: with the screen capture consent held (or asked for
 * now), OverlayService takes the screenshot of what is under the closing notification shade. Given
 * EXTRA_SHOULD_FINISH (the taken screenshot's uri), it only closes.
 */
public class TakeScreenshotActivity extends Activity {
    public static final String EXTRA_SHOULD_FINISH = "should_finish";
    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screenshot has been taken, so this launch only has to go away.
        if (getIntent().hasExtra(EXTRA_SHOULD_FINISH)) {
            finish();
        } else if (OverlayService.isProjectionGranted()) {
            takeScreenshot();
        } else if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK) {
            OverlayService.grantProjection(resultCode, data);
            takeScreenshot();
        } else {
            finish();
        }
    }

    private void takeScreenshot() {
        // force_take_screenshot is sent on both paths: with consent already held and with consent
        // just given.
        ContextCompat.startForegroundService(this, new Intent(this, OverlayService.class).putExtra("force_take_screenshot", true));
        finish();
    }
}
