/*
 * Shows a non-cancelable dialog with a score message built from the pro counter, an upgrade button
 * and a skip button, then scales their text to the system font scale. An optional GameController
 * from setGame receives switchToGame only when skip is pressed, and at most once. Upgrade launches
 * TitleActivity with upgrade_intent set and drops the controller.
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
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.TitleActivity;
import com.sytetor.snapcheats.wordchums.GameController;

/**
 * Ask users if they would like to upgrade.
 */
public class ScoreDialogFragment extends DialogFragment {
    /**
     * Held from setGame until a button clears it; while null, skip only dismisses.
     */
    private GameController game = null;

    /**
     * Create a new instance of this dialog.
     */
    public static ScoreDialogFragment newInstance() {
        return new ScoreDialogFragment();
    }

    /**
     * The {@link ScoreDialogFragment} will call switchToGame() when it closes if this is not
     * null.
     */
    public void setGame(GameController game) {
        this.game = game;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_score, container, false);

        TextView scoreText = (TextView)rootView.findViewById(R.id.score_text_view);
        // Inserts the pro counter into pick_score_dialog_template using the default locale.
        scoreText.setText(String.format(getString(R.string.pick_score_dialog_template), AppPreferences.getProCounter(getActivity())));

        // Make sure that the button's do the right thing.
        Button upgradeButton = (Button)rootView.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(getActivity(), TitleActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("upgrade_intent", true);
                intent.putExtras(bundle);

                getActivity().startActivity(intent);

                // Cleared without calling switchToGame, so only skip hands control back to the
                // game.
                game = null;
                dismiss();
            }
        });

        // Make sure that the button's do the right thing.
        final Button continueButton = (Button)rootView.findViewById(R.id.skip_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check and reset keep a second tap from calling the controller again.
                if (game != null) {
                    game.switchToGame();
                    game = null;
                }
                dismiss();
            }
        });

        // Ensure that text size limits are respected
        float fontScale = getResources().getConfiguration().fontScale;
        // Thresholds are tested from largest down, so at most one branch runs. At 2.0 or more the
        // buttons get text_size_large and the score text gets text_size_medium; from 1.8 up to 2.0
        // the buttons get medium_large; from 1.3 up to 1.8 they get medium; below 1.3 the layout
        // sizes stay. For example, fontScale 1.5 fails the first two tests and sets both buttons
        // to text_size_medium.
        if (fontScale >= 2.0f) {
            // getDimension already yields pixels, so COMPLEX_UNIT_PX keeps setTextSize from
            // converting the value again.
            upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
            scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));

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
