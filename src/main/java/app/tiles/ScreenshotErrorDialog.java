/*
 * Shows a downscaled preview of a screenshot that failed to parse and offers two choices: open the
 * screenshot doctor or close. newInstance stores the screenshot URI and unknown tile count as
 * arguments, onCreate logs the screen and an error event, and onCreateView reads the arguments
 * back, decodes the preview and wires both buttons. The doctor button passes the same two values
 * on to ScreenshotDoctorDialog.
 */
package app.tiles;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import analytics.Analytics;

import com.sytetor.snapcheats.wordchums.R;

public class ScreenshotErrorDialog extends DialogFragment {
    /**
     * Uses the same argument keys as ScreenshotDoctorDialog.newInstance, and onCreateView below
     * reads them back; screenshotUri must not be null.
     */
    public static ScreenshotErrorDialog newInstance(Uri screenshotUri, int unknownTileCount) {
        ScreenshotErrorDialog screenshotErrorDialog = new ScreenshotErrorDialog();

        Bundle args = new Bundle();
        args.putString("screenshot_uri", screenshotUri.toString());
        args.putInt("unknown_tile_count", unknownTileCount);
        screenshotErrorDialog.setArguments(args);
        return screenshotErrorDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the doctor dialog, this one keeps the default cancelable setting, so a back press
        // can also close it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);

        // Logs a screen view and a screenshot_error event each time onCreate runs.
        Analytics.logScreen(getActivity(), "ScreenParserErrorDialogFragment");
        Analytics.logEvent(getActivity(), "app_flow", "screenshot_error", "word_chums");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_screenshot_error, container, false);

        // Get the screenshot URI and unknown tile count.
        final Uri screenshotUri = Uri.parse(getArguments().getString("screenshot_uri"));
        // Declared final so the doctor button's listener can capture both values and pass them on
        // unchanged.
        final int unknownTileCount = getArguments().getInt("unknown_tile_count");

        // Prepare the button references.
        Button doctorButton = (Button) view.findViewById(R.id.act_screenshot_error_dr_btn);
        Button exitButton = (Button) view.findViewById(R.id.act_screenshot_error_exit_btn);

        // Retrieve the resources.
        Resources resources = getResources();

        // Calculate maximum bitmap display size.
        int maxWidth;
        int maxHeight;
        // Uses the same sizing as the doctor dialog: at density 3.0, a non-xlarge screen gets
        // 375×525 px from 125×175 dp.
        boolean large = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if(large) {
            maxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, resources.getDisplayMetrics());
            maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, resources.getDisplayMetrics());
        } else {
            maxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, resources.getDisplayMetrics());
            maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, resources.getDisplayMetrics());
        }

        // Get the bitmap and set it into the bitmap image view.
        Bitmap screenshotBitmap = ImageTools.decodeSampledBitmap(getActivity(), screenshotUri, maxWidth, maxHeight);
        ImageView screenshotImg = (ImageView)view.findViewById(R.id.act_screenshot_error_img);
        screenshotImg.setImageBitmap(screenshotBitmap);

        // Send the user to the screenshot doctor.
        doctorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "user_action", "button_press", "diagnose");

                // The doctor dialog is shown through this fragment's manager before this dialog
                // dismisses itself, so one dialog replaces the other.
                ScreenshotDoctorDialog screenshotDoctorDialog = ScreenshotDoctorDialog.newInstance(screenshotUri, unknownTileCount);
                screenshotDoctorDialog.show(getFragmentManager(), "screenshot_doctor_dialog_key");
                ScreenshotErrorDialog.this.dismiss();
            }
        });

        // Exit button.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog with no further step or analytics event.
                ScreenshotErrorDialog.this.dismiss();
            }
        });

        return view;
    }
}
