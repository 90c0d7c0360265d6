package app.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.ResultListener;

import analytics.Analytics;
import fenravik.BlankCount;

/**
 * Ask the user to pick the gallery size.
 *
 */
public class GalleryWidthDialog extends DialogFragment {
    /**
     * Optional. With no listener set, the buttons still log analytics but report nothing.
     */
    private ResultListener listener;

    /**
     * Create a new instance of this dialog.
     */
    public static GalleryWidthDialog newInstance() {
        return new GalleryWidthDialog();
    }

    /**
     * The {@link GalleryWidthDialog} tells this listener which size the user picked, if it is
     * not null.
     */
    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
        // Cancelable, so the user can back out without choosing a size.
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_gallery_width, container, false);

        // Make sure that the button's do the right thing.
        Button btn2of4 = (Button)rootView.findViewById(R.id.button_2_of_4);
        btn2of4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the event before notifying the listener, so the choice is recorded even
                // when no listener is set. None of the size buttons dismisses the dialog; closing
                // it is left to the listener or the user.
                Analytics.logEvent(getActivity(), "user_action", "button_press", "gallery_size_selection_two");
                if (listener != null)
                    listener.onResult(BlankCount.TWO);
            }
        });

        // Make sure that the button's do the right thing.
        Button btn3of4 = (Button)rootView.findViewById(R.id.button_3_of_4);
        btn3of4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "user_action", "button_press", "gallery_size_selection_three");
                if (listener != null)
                    listener.onResult(BlankCount.THREE);
            }
        });

        // Make sure that the button's do the right thing.
        Button btn4of4 = (Button)rootView.findViewById(R.id.button_4_of_4);
        btn4of4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(getActivity(), "user_action", "button_press", "gallery_size_selection_four");
                if (listener != null)
                    listener.onResult(BlankCount.FOUR);
            }
        });

        return rootView;
    }
}
