/*
 * Puts a 15 by 15 board view and a rack view into a plain activity and checks how taps and word
 * previews change their tiles. Each tile tap opens an edit dialog, and the helper presses a key in
 * it. The board and rack callbacks record each edit as a string of index, letter and blank flag,
 * in the order the edits happen. The second test previews a word over the board and checks which
 * tiles hold a pending letter and which background they use. It then draws the window to a PNG
 * under target and checks that refreshing the tiles removes the preview.
 */
package com.sytetor.snapcheats.wordchums.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.board.Square;
import app.dialogs.EditTileDialog;

/**
 * Native graphics mode makes drawing the window into a bitmap render real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BoardView board = new BoardView(activity, false);
    private final RackView rack = new RackView(activity, null);
    private final Square[][] grid = new Square[15][15];
    private final List<String> edits = new ArrayList<>();

    public BoardViewTest() {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // With zero height and a weight of 1, the board takes all the height left after the rack's
        // fixed 120 pixels.
        screen.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(rack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        activity.setContentView(screen);
        // Every cell gets a default Square before the grid is handed to the board, so no cell is
        // null; tests replace cells only where they place letters.
        for (Square[] row : grid) for (int i = 0; i < 15; i++) row[i] = new Square();
        board.setLetters(grid);
        // Board edits and rack edits go to one list in the order they occur, rack entries with a
        // rack prefix.
        board.setTileChangedCallback((index, letter, blank) -> edits.add(index + ":" + letter + ":" + blank));
        rack.setTileChangedCallback((index, letter, blank) -> edits.add("rack" + index + ":" + letter + ":" + blank));
    }

    /** Taps the tile, then the dialog's view with the given text; the dialog must close. */
    private void edit(View tile, String key, boolean blank) {
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditTileDialog dialog = (EditTileDialog) activity.getFragmentManager().findFragmentByTag("edit_tile_dialog_key");
        View root = dialog.getView();
        CheckBox blankToggle = root.findViewById(com.sytetor.snapcheats.wordchums.R.id.edit_tile_blank);
        // The blank box is only ever ticked, never cleared, so a false argument keeps the state
        // the dialog opens with.
        if (blank) blankToggle.setChecked(true);
        ArrayList<View> found = new ArrayList<>();
        // Views are matched when their text contains the key, ignoring case, so the key is the
        // label a button shows, such as a letter or Clear.
        root.findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
        // Only the first matching view is pressed.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("edit_tile_dialog_key"));
    }

    @Test
    public void tileTapsReachTheListenerThroughTheEditDialog() {
        int[] editRequests = {0};
        board.setEditModeEnabledListener(() -> editRequests[0]++);
        // Board children run row by row, so row 2, column 3 is child 2*15+3 = 33, reported as
        // 33:Q:true because the blank box was ticked.
        edit(board.getChildAt(2 * 15 + 3), "Q", true);
        // Outside edit mode, a tap also asks the listener to turn edit mode on; once it is on,
        // later taps leave the count at 1.
        assertEquals(1, editRequests[0]);
        board.setEditMode(true);
        // Clear on child 7*15+7 = 112 reports a space and no blank.
        edit(board.getChildAt(7 * 15 + 7), "Clear", false);
        assertEquals(1, editRequests[0]);
        edit(rack.getChildAt(4), "E", false);
        // Choosing ? on the rack reports a dot with the blank flag set, without the box being
        // ticked.
        edit(rack.getChildAt(6), "?", false);
        assertEquals(List.of("33:Q:true", "112: :false", "rack4:E:false", "rack6:.:true"), edits);
    }

    @Test
    public void previewWordDrawsOverEmptySquaresAndRefreshClearsIt() throws Exception {
        // Row 7 holds c, a and a t created with true in columns 6 to 8, so a preview of cats from
        // column 6 adds only the s at column 9.
        grid[7][6] = new Square('c', false);
        grid[7][7] = new Square('a', false);
        grid[7][8] = new Square('t', true);
        board.setLetters(grid);
        Square[] letters = new Square[7];
        // The rack holds d, o, g, s, x, y and a dot, and only the dot is created with true.
        for (int i = 0; i < 7; i++) letters[i] = new Square("dogsxy.".charAt(i), i == 6);
        rack.setLetters(letters);
        Word word = new Word("cats");
        word.row = 7;
        word.column = 6;
        // Marks the letter at index 3, the s.
        word.addBlank(3);
        board.setPreviewWord(word);
        // Child 7*15+9 = 114 is the empty square under the s and takes the pending letter; child
        // 111 already holds the c and does not.
        Tile previewed = (Tile) board.getChildAt(7 * 15 + 9);
        Tile placed = (Tile) board.getChildAt(7 * 15 + 6);
        assertTrue(previewed.hasPendingLetter());
        assertFalse(placed.hasPendingLetter());
        // The drawable's shadow records the resource it was created from; the last square of an
        // across preview uses the horizontal end shape.
        assertEquals(R.drawable.preview_horizontal_end, shadowOf(previewed.getBackground()).getCreatedFromResId());

        // Idling first lets layout run, so the decor view has a size for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The image is written only to be looked at; nothing is asserted on it, and the target
        // directory must exist for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/board.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Refreshing redraws from the grid, which drops the pending s and its preview background
        // but keeps the placed c.
        board.refreshTiles();
        assertFalse(previewed.hasPendingLetter());
        assertEquals(R.drawable.tile_plain, shadowOf(previewed.getBackground()).getCreatedFromResId());
        assertEquals("c", String.valueOf(placed.getLetter().getLowerCase()));
    }
}
