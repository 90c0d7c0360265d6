/*
 * Shows a given rack-letter string in a MessageDialog with a title and an OK button.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.sytetor.snapcheats.wordchums.R;

import app.dialog.MessageDialog;

/**
 * Debug dialog: shows the rack letters as the parser read them.
 */
public class RackLettersDialog extends DialogFragment {
    public static RackLettersDialog newInstance(String rackLetters) {
        RackLettersDialog dialog = new RackLettersDialog();
        Bundle args = new Bundle();
        args.putString("rack_letters", rackLetters);
        // Stored as fragment arguments rather than in a field, because Android keeps the arguments
        // when it recreates the fragment, so the text survives a rotation.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MessageDialog.Builder(getActivity())
                .setTitleRes(R.string.rack_letters_title)
                .setMessage(getArguments().getString("rack_letters"))
                .setNeutralButton(getString(R.string.ok), null)
                .create();
    }
}
