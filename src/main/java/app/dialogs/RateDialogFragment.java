package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.SnapAssistWordChumsApplication;
import com.sytetor.snapcheats.wordchums.GameController;

import store.AppTheme;

/**
 * Ask users if they would like to rate our app.
 */
public class RateDialogFragment extends DialogFragment {
    /**
     * Cleared after switchToGame runs, so a second click cannot switch to the game twice.
     */
    private GameController game = null;

    /**
     * Create a new instance of this dialog.
     */
    public static RateDialogFragment newInstance() {
        return new RateDialogFragment();
    }

    /**
     * The {@link RateDialogFragment} will call switchToGame() when it closes if this is not
     * null.
     */
    public void setGame(GameController game) {
        this.game = game;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
        // Not cancelable, so only the buttons can close it. The back key cannot skip the game
        // hand-off.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rate_us, container, false);

        // Setup the text message
        TextView message = (TextView)rootView.findViewById(R.id.text_message);

        ImageButton rateButton = (ImageButton)rootView.findViewById(R.id.rate_button);

        SnapAssistWordChumsApplication application = (SnapAssistWordChumsApplication)getActivity().getApplicationContext();
        // GOOGLE and GOOGLE_OVERLAY share the Play store text and badge. Every other theme gets
        // the Amazon ones.
        AppTheme theme = application.getAppTheme();
        if (theme == AppTheme.GOOGLE
                || theme == AppTheme.GOOGLE_OVERLAY) {
            message.setText(R.string.we_appreciate_your_rating_on_google_play);
            rateButton.setImageResource(R.drawable.google_play_badge);
        }
        else {
            message.setText(R.string.we_appreciate_your_rating_on_amazon);
            rateButton.setImageResource(R.drawable.amazon_us_badge);
        }

        // Make sure that the button's do the right thing.
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();

                // The store link is built from this app's own package name, so it opens this app's
                // listing.
                switch (theme) {
                    case GOOGLE:
                    case GOOGLE_OVERLAY: {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                        break;
                    }
                    case AMAZON: {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getActivity().getPackageName()));
                        break;
                    }
                    default:
                        break;
                }
                startActivity(intent);

                // Rating turns the rate prompt off for good. This handler neither dismisses
                // the dialog nor calls switchToGame.
                AppPreferences.setAppRated(getActivity().getApplicationContext(), true);
            }
        });

        // Make sure that the button's do the right thing.
        Button remindButton = (Button)rootView.findViewById(R.id.remind_me_button);
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the rate counter to 8 and leaves the prompt enabled, unlike "no
                // thanks", which turns it off.
                AppPreferences.setRateCounter(getActivity().getApplicationContext(), 8);
                if (game != null) {
                    game.switchToGame();
                    game = null;
                }
                dismiss();
            }
        });

        Button noThanksButton = (Button)rootView.findViewById(R.id.no_thanks_button);
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the prompt off, then returns to the game once and closes.
                AppPreferences.setAppRated(getActivity().getApplicationContext(), true);
                if (game != null) {
                    game.switchToGame();
                    game = null;
                }
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
