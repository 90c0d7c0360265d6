/*
 * Shows a non-cancelable upgrade prompt with an upgrade button and a continue button that a
 * checkbox enables, and sizes the button text to the system font scale. A GameController given
 * through setGame gets switchToGame only from continue, and at most once. Upgrade starts
 * TitleActivity with the upgrade_intent extra and discards the controller. The checkbox listener
 * captures continueButton, which is why that variable is final.
 */
package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.TitleActivity;
import com.sytetor.snapcheats.wordchums.GameController;

/**
 * Ask users if they would like to upgrade.
 */
public class UpgradeDialogFragment extends DialogFragment {
    /**
     * Null until setGame; each button sets it back to null so the controller is reached at most
     * once.
     */
    private GameController game = null;

    /**
     * Create a new instance of this dialog.
     */
    public static UpgradeDialogFragment newInstance() {
        return new UpgradeDialogFragment();
    }

    /**
     * The {@link UpgradeDialogFragment} will call switchToGame() when it closes if this is not
     * null.
     */
    public void setGame(GameController game) {
        this.game = game;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
        // Back presses and outside taps are ignored, leaving the two buttons as the only way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_upgrade, container, false);

        // Make sure that the button's do the right thing.
        Button upgradeButton = (Button)rootView.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // setFlags replaces all flags, so NEW_TASK is the only one set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(getActivity(), TitleActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("upgrade_intent", true);
                intent.putExtras(bundle);

                getActivity().startActivity(intent);

                // Cleared without calling switchToGame; only continue hands control back to the
                // controller.
                game = null;
                dismiss();
            }
        });

        // Make sure that the button's do the right thing.
        final Button continueButton = (Button)rootView.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (game != null) {
                    game.switchToGame();
                    game = null;
                }
                dismiss();
            }
        });

        CheckBox checkBox = (CheckBox)rootView.findViewById(R.id.check_box);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Continue is clickable only while the box is checked; before the first toggle its
                // enabled state comes from the layout.
                continueButton.setEnabled(checked);
            }
        });

        // Ensure that text size limits are respected
        float fontScale = getResources().getConfiguration().fontScale;
        // At most one branch runs, tested from the largest scale down: 2.0 or more gives
        // text_size_large, 1.8 to below 2.0 gives text_size_medium_large, 1.3 to below 1.8 gives
        // text_size_medium, and anything smaller keeps the layout sizes. A scale of 1.9 fails the
        // first test and lands on medium_large. Only the two buttons are resized here.
        if (fontScale >= 2.0f) {
            // getDimension returns pixels, so COMPLEX_UNIT_PX stops setTextSize from converting
            // the value again.
            upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        }
        else if (fontScale >= 1.8f) {
            upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium_large));
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium_large));
        }
        else if (fontScale >= 1.3f) {
            upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        }

        return rootView;
    }
}
