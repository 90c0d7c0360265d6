/*
 * Shows a frameless informational dialog whose close button dismisses it; the dialog is also
 * cancelable by default.
 */
package app.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.sytetor.snapcheats.wordchums.R;

public class InfoDialogFragment extends DialogFragment {
    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same frameless style as the other dialogs in this package.
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_info, container, false);

        Button closeButton = (Button)rootView.findViewById(R.id.close_button);
        // The close button needs no state; its click goes to onDismissClick, which ignores the
        // view argument.
        closeButton.setOnClickListener(this::onDismissClick);

        return rootView;
    }

    private void onDismissClick(View view) {
        dismiss();
    }
}
