package app.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.sytetor.snapcheats.wordchums.R;

import app.dialog.TileView;

/**
 * Picks the letter of one board or rack tile: an A-Z key grid, a blank toggle and a Clear key. On
 * the rack a blank has no letter yet, so there the toggle gives way to a '?' key that reports '.'.
 */
public class EditTileDialog extends DialogFragment {
    /**
     * Seven keys per row: 26 letters give rows of 7, 7, 7, 5, and the rack's 27 keys give 7, 7, 7,
     * 6.
     */
    private static final int KEYS_PER_ROW = 7;

    private LetterListener letterListener;

    /**
     * The flag is kept in the arguments so that it survives re-creation of the fragment.
     */
    public static EditTileDialog newInstance(boolean isBoardTile) {
        EditTileDialog editTileDialog = new EditTileDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_board_tile", isBoardTile);
        editTileDialog.setArguments(args);
        return editTileDialog;
    }

    public void setLetterListener(LetterListener letterListener) {
        this.letterListener = letterListener;
    }

    /**
     * Fills the keys of a dialog_edit_tile view and reports each key and the Clear key.
     */
    public static void bindKeys(View rootView, boolean isBoardTile, final LetterListener listener) {
        final CheckBox blankToggle = (CheckBox) rootView.findViewById(R.id.edit_tile_blank);
        // Hidden on the rack, where the '?' key stands for a blank; there it stays unchecked.
        blankToggle.setVisibility(isBoardTile ? View.VISIBLE : View.GONE);

        // Rows are only added, never cleared; a caller that binds the same view again must remove
        // the old rows first.
        LinearLayout keyRows = (LinearLayout) rootView.findViewById(R.id.edit_tile_keys);
        String keys = isBoardTile ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "ABCDEFGHIJKLMNOPQRSTUVWXYZ?";
        LinearLayout keyRow = null;
        for (int i = 0; i < keys.length(); i++) {
            if (i % KEYS_PER_ROW == 0) {
                keyRow = new LinearLayout(rootView.getContext());
                // A short last row keeps the key width of the full rows.
                keyRow.setWeightSum(KEYS_PER_ROW);
                keyRows.addView(keyRow);
            }
            final char key = keys.charAt(i);
            TileView keyView = new TileView(rootView.getContext());
            keyView.setText(String.valueOf(key));
            // key is final and per iteration, so each listener reports its own letter.
            keyView.setOnClickListener(view -> {
                // '?' exists only in the rack's key set, so this branch runs only for rack tiles.
                if (key == '?') {
                    listener.onLetterToggled('.', true);
                } else {
                    // The toggle is read at click time, so the blank state is the one shown when
                    // the key is pressed.
                    listener.onLetterToggled(key, blankToggle.isChecked());
                }
            });
            // Width 0 with weight 1 shares the row's weight sum of 7 evenly among its keys.
            keyRow.addView(keyView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        rootView.findViewById(R.id.edit_tile_clear).setOnClickListener(view -> listener.onClear());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_edit_tile, container, false);
        // letterListener is looked up at each click, so a listener set after the view is built
        // still gets the keys; with none set, clicks are dropped.
        bindKeys(rootView, getArguments().getBoolean("is_board_tile"), new LetterListener() {
            @Override
            public void onLetterToggled(char key, boolean checked) {
                if (letterListener != null) {
                    letterListener.onLetterToggled(key, checked);
                }
            }

            @Override
            public void onClear() {
                if (letterListener != null) {
                    letterListener.onClear();
                }
            }
        });
        return rootView;
    }
}
