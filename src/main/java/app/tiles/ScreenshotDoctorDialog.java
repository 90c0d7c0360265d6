/*
 * Walks the user through a fixed chain of questions about a screenshot that failed to parse, each
 * showing a sample image beside a preview of the user's screenshot. newInstance stores the
 * screenshot URI and unknown tile count as fragment arguments, which onCreate reads back;
 * onCreateView decodes a downscaled preview and opens the chain at the wrong-game question.
 * configureView fills in one question and wires its buttons: the left button moves to the next
 * question, and the right button calls showIssue. showIssue either turns the view into advice with
 * a single closing button or, at the email step, launches a support email with device details and
 * the screenshot attached, then dismisses. The exit button logs and closes from any question.
 */
package app.tiles;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.R;

public class ScreenshotDoctorDialog extends DialogFragment {
    /**
     * Declaration order is not the question order; configureView's nextIssue links set it as
     * WrongGame, Theme, Zoomed, Obstructed, Dimmed, then EmailSupport.
     */
    private enum ScreenshotIssue {
        WrongGameScreenshot,
        ThemeScreenshot,
        ZoomedScreenshot,
        ObstructedScreenshot,
        DimmedScreenshot,
        EmailSupport
    }

    /**
     * Read from the arguments in onCreate, then used both for the preview image and as the email
     * attachment.
     */
    private Uri screenshotUri;
    /**
     * Only reaches the support email text.
     */
    private int unknownTileCount;

    /**
     * The bundle keys must match the ones onCreate reads; screenshotUri must not be null because
     * toString is called on it here.
     */
    public static ScreenshotDoctorDialog newInstance(Uri screenshotUri, int unknownTileCount) {
        ScreenshotDoctorDialog screenshotDoctorDialog = new ScreenshotDoctorDialog();

        Bundle args = new Bundle();
        args.putString("screenshot_uri", screenshotUri.toString());
        args.putInt("unknown_tile_count", unknownTileCount);
        screenshotDoctorDialog.setArguments(args);
        return screenshotDoctorDialog;
    }

    /**
     * Runs when the user confirms the current question, and rewrites the existing view in place
     * rather than inflating a new layout.
     */
    private void showIssue(ScreenshotIssue issue) {
        Analytics.logEvent(getActivity(), "user_action", "accepted_answer", issue.toString());

        TextView textView = (TextView)getView().findViewById(R.id.act_screenshot_doctor_text);
        Button rightButton = (Button)getView().findViewById(R.id.act_screenshot_doctor_ok_btn);
        Button leftButton = (Button)getView().findViewById(R.id.act_screenshot_doctor_not_sure_btn);
        ImageButton exitButton = (ImageButton)getView().findViewById(R.id.act_screenshot_doctor_exit_btn);

        // The right button is rebound to dismiss, and the other two are hidden, so it becomes the
        // only way out, since onCreate makes the dialog non-cancelable.
        rightButton.setText(R.string.ok);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenshotDoctorDialog.this.dismiss();
            }
        });
        leftButton.setVisibility(View.GONE);
        exitButton.setVisibility(View.GONE);

        // EmailSupport has no case of its own, so it falls to default: the report is launched and
        // the dialog dismissed without changing the text.
        switch(issue) {
            case WrongGameScreenshot:
                textView.setText(R.string.sd_msg_wrong_game_screenshot);
                break;
            case ZoomedScreenshot:
                textView.setText(R.string.sd_msg_zoom);
                break;
            case DimmedScreenshot:
                textView.setText(R.string.sd_msg_dimmed_screen);
                break;
            case ObstructedScreenshot:
                textView.setText(R.string.sd_msg_obstructed_screenshot);
                break;
            case ThemeScreenshot:
                textView.setText(R.string.sd_msg_custom_theme);
                break;
            default:
                sendErrorReport();
                dismiss();
                break;
        }
    }

    /**
     * Gathers this app's version, device and build fields, screen size, the stored sample count,
     * density and two OCR preferences into a plain-text body, then offers it through a mail
     * chooser.
     */
    private void sendErrorReport() {
        String packageVersion;

        try {
            // Looks up this app's own package, so the lookup normally succeeds; the catch only
            // supplies a placeholder.
            PackageInfo pkg = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            packageVersion = pkg.versionName;
        } catch(PackageManager.NameNotFoundException nnfe) {
            Log.e("AboutDialog", "Package name not found!");
            packageVersion = "?.?.?";
        }

        int trainingCount = ImageTools.countSamples(getActivity());
        StatusBarInfo statusBarInfo = StatusBarInfo.fromActivity(getActivity());
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;
        // Uses the right and bottom edges from StatusBarInfo; for example, right 1080 and bottom
        // 1794 produce "1080x1794".
        String displayMetrics = String.format("%dx%d", statusBarInfo.getRight(), statusBarInfo.getBottom());
        String wordChumsVersion = getWordChumsVersion();
        String trainingSize = String.format("%d", trainingCount);
        int unknownCount = unknownTileCount;
        float density = getResources().getDisplayMetrics().density;
        boolean isServerOcrEnabled = AppPreferences.isUseServerOcr(getActivity().getApplicationContext());
        boolean isForceServerOcrEnabled = AppPreferences.isForceServerOcr(getActivity().getApplicationContext());


        // ACTION_SEND with text/plain lets any app that handles sharing text receive the
        // recipient, subject, body and attachment below.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Importing Screenshot");

        String emailText = "Please add screenshot support for my Android device.  My device is:\n" +
                "Manufacturer: " + manufacturer + "\n" +
                "Product: " + product + "\n" +
                "Model: " + model + "\n" +
                "Android Version: " + osVersion + "\n" +
                "Useable Device Width/Height: " + displayMetrics + "\n" +
                "Snap Cheats: Word Chums Version: " + packageVersion + "\n" +
                "Word Chums Version: " + wordChumsVersion + "\n" +
                "Training Size: " + trainingSize + "\n" +
                "Unknown Tile Count: " + unknownCount + "\n" +
                "Density: " + density + "\n" +
                "Server OCR Enabled: " + isServerOcrEnabled + "\n" +
                "Force Server OCR Enabled: " + isForceServerOcrEnabled + "\n";

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

        // Attach the screenshot.
        emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);


        // The chooser lets the user pick an app; if none can handle the intent, a toast replaces
        // the crash, and showIssue still dismisses the dialog afterwards.
        try {
            getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the shared view for one question and rebinds all three buttons, replacing earlier
     * listeners, so only the current issue and its successor are captured.
     */
    private void configureView(View view, final ScreenshotIssue issue) {
        // Get the view references.
        ImageView sampleImg = (ImageView)view.findViewById(R.id.act_screenshot_doctor_sample_img);
        ImageView answerImg = (ImageView)view.findViewById(R.id.act_screenshot_doctor_answer_img);
        TextView textView = (TextView)view.findViewById(R.id.act_screenshot_doctor_text);
        Button rightButton = (Button)view.findViewById(R.id.act_screenshot_doctor_ok_btn);
        Button leftButton = (Button)view.findViewById(R.id.act_screenshot_doctor_not_sure_btn);
        ImageButton exitButton = (ImageButton)view.findViewById(R.id.act_screenshot_doctor_exit_btn);

        // Declared final so the left button's listener can capture it.
        final ScreenshotIssue nextIssue;
        switch(issue) {
            case WrongGameScreenshot:
                nextIssue = ScreenshotIssue.ThemeScreenshot;
                answerImg.setImageResource(R.drawable.sample_game_right);
                textView.setText(R.string.sd_question_game_right);
                break;
            case ZoomedScreenshot:
                nextIssue = ScreenshotIssue.ObstructedScreenshot;
                answerImg.setImageResource(R.drawable.sample_zoom_right);
                textView.setText(R.string.sd_question_zoom);
                break;
            case DimmedScreenshot:
                nextIssue = ScreenshotIssue.EmailSupport;
                answerImg.setImageResource(R.drawable.sample_brightness_right);
                textView.setText(R.string.sd_question_dimmed_screen);
                break;
            // EmailSupport links to itself but hides the left button, so the chain ends here. No
            // later question follows that would need the hidden images shown again.
            case EmailSupport:
                nextIssue = ScreenshotIssue.EmailSupport;
                sampleImg.setVisibility(View.GONE);
                answerImg.setVisibility(View.GONE);
                textView.setText(R.string.sd_question_email_support);
                rightButton.setText(R.string.email);
                leftButton.setVisibility(View.GONE);
                break;
            case ObstructedScreenshot:
                nextIssue = ScreenshotIssue.DimmedScreenshot;
                answerImg.setImageResource(R.drawable.sample_opacity_right);
                textView.setText(R.string.sd_question_obstructed_screenshot);
                break;
            // ThemeScreenshot is the only constant that reaches this default.
            default:
                nextIssue = ScreenshotIssue.ZoomedScreenshot;
                answerImg.setImageResource(R.drawable.sample_theme_right);
                textView.setText(R.string.sd_question_custom_theme);
                break;
        }

        // Confirming a question hands that issue to showIssue, which shows its advice or, for
        // EmailSupport, sends the report.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIssue(issue);
            }
        });
        // Calls getView() rather than the parameter because the click arrives after onCreateView
        // has returned and the fragment holds the view.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configureView(getView(), nextIssue);
            }
        });
        // The logged label records which question was on screen when the user quit.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "user_action", "exit_button_press", issue.toString());

                dismiss();
            }
        });
    }

    /**
     * Returns the versionName of the fixed package looked up here, or "Not installed" when the
     * lookup throws, because the empty catch leaves the default in place.
     */
    public String getWordChumsVersion() {
        PackageManager pm = getActivity().getPackageManager();
        String wordChumsVersion = "Not installed";

        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.peoplefun.wordchums", 0);
            wordChumsVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return wordChumsVersion;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-cancelable means back presses and outside touches do nothing, so the dialog closes
        // only through its buttons.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog);
        setCancelable(false);

        // Requires creation through newInstance; without arguments, getArguments() returns null
        // and this line throws.
        screenshotUri = Uri.parse(getArguments().getString("screenshot_uri"));
        unknownTileCount = getArguments().getInt("unknown_tile_count");

        Analytics.logScreen(getActivity(), "ScreenshowDoctorDialogFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_screenshot_doctor, container, false);

        // Retrieve the resources.
        Resources resources = getResources();

        // Calculate maximum bitmap display size.
        int maxWidth;
        int maxHeight;
        // Masks out the screen-size bits and treats only xlarge screens as large.
        boolean large = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if(large) {
            // applyDimension multiplies dp by density. At density 2.0, 256×160 dp gives 512×320 px
            // and the other branch's 125×175 dp gives 250×350 px; the int cast drops any fraction.
            maxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, resources.getDisplayMetrics());
            maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, resources.getDisplayMetrics());
        } else {
            maxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, resources.getDisplayMetrics());
            maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, resources.getDisplayMetrics());
        }

        // Get the bitmap and set it into the bitmap image view.
        Bitmap screenshotBitmap = ImageTools.decodeSampledBitmap(getActivity(), screenshotUri, maxWidth, maxHeight);
        // The preview goes into the sample image view, which the EmailSupport step later hides.
        ImageView screenshotImg = (ImageView)view.findViewById(R.id.act_screenshot_doctor_sample_img);
        screenshotImg.setImageBitmap(screenshotBitmap);


        // Prepare the first issue.
        configureView(view, ScreenshotIssue.WrongGameScreenshot);

        return view;
    }
}
