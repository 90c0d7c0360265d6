package app.tiles;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import app.board2.PixelUtils;
import app.dialogs.EditTileDialog;
import app.dialogs.LetterListener;

/**
 * Shows each unknown tile's saved picture in turn and asks for its letter, with the keys of the
 * edit-tile dialog. Each answer goes to the listener; a letter is also kept as a trained sample,
 * so that the next parse knows the tile.
 */
public class UnknownTileDialog extends DialogFragment {
    private ArrayList<UnknownTile> unknownTiles;
    private int currentTile;
    private TileResolvedListener listener;

    public static UnknownTileDialog newInstance(ArrayList<UnknownTile> unknownTiles) {
        UnknownTileDialog dialog = new UnknownTileDialog();
        Bundle args = new Bundle();
        // UnknownTile is Parcelable, so the list survives re-creation of the fragment in the
        // arguments.
        args.putParcelableArrayList("unknown_tiles", unknownTiles);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(TileResolvedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Only an answer for every tile closes it.
        setCancelable(false);
        // The list comes back from the arguments each time, so only the index needs saving.
        unknownTiles = getArguments().getParcelableArrayList("unknown_tiles");
        if (savedInstanceState != null) {
            // A re-created dialog resumes at the tile it was showing, not at the first.
            currentTile = savedInstanceState.getInt("current_tile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_tile", currentTile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_unknown_tile, container, false);
        showTile(rootView);
        return rootView;
    }

    /**
     * The tile's PNG that the parser saved under the name it keeps in the letter field; null if
     * it can't be read.
     */
    private Bitmap loadTileImage(UnknownTile tile) {
        try (FileInputStream in = new FileInputStream(new File(getActivity().getFilesDir(), tile.fileName))) {
            // Data that is not an image decodes to null.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private void showTile(View rootView) {
        // The same view serves every tile, so the key grid is cleared and the toggle unchecked
        // before binding, because bindKeys only adds rows.
        UnknownTile tile = unknownTiles.get(currentTile);
        ((ImageView) rootView.findViewById(R.id.unknown_tile_image)).setImageBitmap(loadTileImage(tile));
        ((LinearLayout) rootView.findViewById(R.id.edit_tile_keys)).removeAllViews();
        ((CheckBox) rootView.findViewById(R.id.edit_tile_blank)).setChecked(false);
        // Board tiles get the blank toggle, rack tiles the '?' key.
        EditTileDialog.bindKeys(rootView, tile.isOnBoard, new LetterListener() {
            @Override
            public void onLetterToggled(char letter, boolean blank) {
                resolve(letter, blank);
            }

            @Override
            public void onClear() {
                // Clear resolves the tile as a space, not as a blank, and trains nothing.
                resolve(' ', false);
            }
        });
    }

    private void resolve(char letter, boolean blank) {
        UnknownTile tile = unknownTiles.get(currentTile);
        // Only letters train; the rack's '?' (reported as '.') and Clear (' ') do not.
        if (Character.isLetter(letter)) {
            train(tile, letter);
        }
        if (listener != null) {
            listener.onResolvedTile(tile, letter, blank);
        }
        currentTile++;
        // onResolvedComplete fires once, after the last tile's onResolvedTile, and only if a
        // listener is set.
        if (currentTile < unknownTiles.size()) {
            // Rebinds the view built in onCreateView instead of inflating a new one.
            showTile(getView());
        } else if (listener != null) {
            listener.onResolvedComplete();
        }
    }

    /**
     * Appends the tile's features, taken as the tile classifier takes them, under the letter to
     * the trained samples that ImageTools.loadSamples reads.
     */
    private void train(UnknownTile tile, char letter) {
        Bitmap image = loadTileImage(tile);
        if (image == null) {
            return;
        }
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // The whole image is the cell and the normal ink limit of 110 applies; grid 5 gives 25
        // features, so a line holds the letter and 25 numbers.
        int[] ink = PixelUtils.extractPixels(pixels, width, height, 0, 0, width, height, false);
        StringBuilder sample = new StringBuilder().append(letter);
        for (int feature : ImageTools.extractFeatures(ink, width, height, 5)) {
            sample.append(' ').append(feature);
        }
        // true opens the file for appending, so earlier samples stay; FileWriter creates the file
        // when it is missing.
        try (FileWriter out = new FileWriter(new File(getActivity().getFilesDir(), ImageTools.TRAINED_SAMPLES_FILE), true)) {
            out.write(sample.append('\n').toString());
        } catch (IOException e) {
            // The tile is still resolved; only the next parse does not learn it.
        }
    }
}
