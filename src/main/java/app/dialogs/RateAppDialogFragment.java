package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.SnapAssistWordChumsApplication;

import store.AppTheme;

/**
 * Asks the user to rate another app. A checked box stops this dialog from being shown again.
 */
public class RateAppDialogFragment extends DialogFragment {
    /**
     * Create a new instance of this dialog.
     * @return    a new instance of this dialog
     */
    public static RateAppDialogFragment newInstance() {
        return new RateAppDialogFragment();
    }

    /**
     * {@inheritDoc}
     * @param savedInstanceState    previously saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
        // Cancelable, so a back press closes the dialog without recording the checkbox choice.
        setCancelable(true);
    }

    /**
     * {@inheritDoc}
     * @param inflater              LayoutInflater for making this layout
     * @param container             ViewGroup that will contain this layout
     * @param savedInstanceState    previously saved instance state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.form_rate_app, container, false);

        final CheckBox cb = rootView.findViewById(R.id.checkBox);

        // Make sure that the button's do the right thing.
        Button rateButton = (Button)rootView.findViewById(R.id.button_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either button honours the checkbox, so the opt-out holds however the dialog is
                // closed.
                if (cb.isChecked())
                    AppPreferences.setShowJpegDialog(getActivity(), false);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                SnapAssistWordChumsApplication application = (SnapAssistWordChumsApplication)getActivity().getApplicationContext();
                AppTheme theme = application.getAppTheme();
                // GOOGLE and GOOGLE_OVERLAY share the Play store link. setPackage limits the web
                // link to the Play store app rather than offering a browser.
                if (theme == AppTheme.GOOGLE || theme == AppTheme.GOOGLE_OVERLAY) {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.ocrscreenshot"));
                    intent.setPackage("com.android.vending");
                }
                else if (theme == AppTheme.AMAZON)
                    intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.example.ocrscreenshot"));
                startActivity(intent);
                dismiss();
            }
        });

        // Make sure that the button's do the right thing.
        Button noThanksButton = (Button)rootView.findViewById(R.id.close_button);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb.isChecked())
                    AppPreferences.setShowJpegDialog(getActivity(), false);
                dismiss();
            }
        });

        return rootView;
    }
}
