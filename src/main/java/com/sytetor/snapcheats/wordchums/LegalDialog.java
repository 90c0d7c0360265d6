/*
 * Shows a framed-less, non-cancelable dialog with three parts: the license text read from a raw
 * resource, a link-styled view that opens the privacy page, and a button that dismisses the
 * dialog. The text is read each time the view is built, and each creation logs the screen name to
 * analytics.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import analytics.Analytics;

public class LegalDialog extends DialogFragment {

    /**
     * The name passed to analytics when the dialog is created.
     */
    private static String screenName = "Legal Dialog";

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public LegalDialog() {
        // Required empty public constructor
    }

    /**
     * Reads the resource line by line and appends a newline after each line, so the result ends
     * with one. If a read fails, the lines already read are kept and the error text is added after
     * them.
     */
    private static String readEulaText(Activity activity) {
        InputStream inputStream = activity.getResources().openRawResource(R.raw.eula_license);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();

        String line;
        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            text.append("Error reading EULA File");
        }
        // Closing the buffered reader also closes the wrapped resource stream. A close failure is
        // ignored, since the text is already built.
        try {
            buffreader.close();
        } catch (IOException ignored) {
        }

        return text.toString();
    }

    public static LegalDialog newInstance() {
        return new LegalDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Snapcheats_LightTheme);
        // Back presses and outside taps do not close the dialog, so the button below is the only
        // way out.
        setCancelable(false);
        Analytics.logScreen(getActivity(), LegalDialog.screenName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal,
                container, false);

        TextView privacyLink = (TextView) view.findViewById(R.id.privacy_text);
        // Uses the default color of the view's link color list, so the plain text looks like a
        // link.
        privacyLink.setTextColor(privacyLink.getLinkTextColors().getDefaultColor());
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW lets the system pick the app that opens the page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.appmaker.example/privacy/apps"));
                getActivity().startActivity(browserIntent);
            }
        });

        TextView eulaTextView = (TextView) view.findViewById(R.id.legal_content);
        // The whole text is read on the main thread whenever the view is created.
        eulaTextView.setText(readEulaText(getActivity()));

        Button gotItBtn = (Button) view.findViewById(R.id.got_it_btn);
        gotItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

}
