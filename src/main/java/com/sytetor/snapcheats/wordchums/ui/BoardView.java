/*
 * Lays out a square grid of Tile children, 15 per side by default or 11 when built with isQuackle,
 * and mirrors a caller-owned Square grid onto them. Tapping a tile opens an EditTileDialog once
 * setLetters has supplied a grid, and the chosen letter goes to the CharInputListener by flat
 * index, with a space for clear. setPreviewWord stages a word's letters on tiles as previews, and
 * refreshTiles commits them. Debug and overlay flags are kept here and pushed to every tile,
 * including tiles rebuilt when the grid size changes.
 */
package com.sytetor.snapcheats.wordchums.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.board.Square;
import app.dialogs.EditTileDialog;
import app.dialogs.LetterListener;

import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.CharInputListener;

import scoring.BonusLayout;

public class BoardView extends ViewGroup
{
    public interface EditModeEnabledListener {
        void onEditRequested();
    }

    /**
     * The caller's grid, held by reference: clearLetters writes new Squares into it, and while it
     * is null taps do nothing.
     */
    private Square[][] letters;
    private CharInputListener tileChangedListener;
    /**
     * Side length of the grid; setLetters replaces it with the length of the grid it is given.
     */
    private int size = 15;
    private Tile[][] tiles;
    private boolean debugMode = false;
    private boolean overlayMode = false;
    private boolean editMode = false;
    private EditModeEnabledListener editModeListener;
    /**
     * Cast to Activity on tap to reach the fragment manager, so the view must be created with an
     * Activity context.
     */
    private Context context;

    public BoardView(Context context, boolean isQuackle) {
        super(context);
        this.context = context;
        // The XML constructor keeps the 15-wide board.
        if (isQuackle) {
            this.size = 11;
        }
        buildTiles();
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        buildTiles();
    }

    private void buildTiles() {
        // setLetters calls this again on a size change, so old children are removed before the new
        // array is filled.
        removeAllViews();
        tiles = new Tile[this.size][this.size];
        // In debug mode no board color is set here.
        if (!AppPreferences.isDebugMode(getContext())) {
            setBackgroundColor(Color.rgb(204, 214, 221));
        }
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                tiles[row][column] = new Tile(context, new Square());
                // LARGE_BOARD_BONUSES is used for 15 and SMALL_BOARD_BONUSES for any other size,
                // which must have at least that many rows and columns.
                tiles[row][column].setBonusValue(size == 15 ? BonusLayout.LARGE_BOARD_BONUSES[row][column] : BonusLayout.SMALL_BOARD_BONUSES[row][column]);
                tiles[row][column].setDebugMode(debugMode);
                tiles[row][column].setOverlayMode(overlayMode);
                // Flat index reported to the listener; e.g. row 2, column 3 on a 15 board gives 2
                // * 15 + 3 = 33.
                final int index = row * size + column;
                tiles[row][column].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    // Taps do nothing until setLetters has supplied a grid, and again after
                    // release clears it.
                    if (letters != null) {
                        final EditTileDialog editTileDialog = EditTileDialog.newInstance(true);
                        editTileDialog.setLetterListener(new LetterListener() {
                            @Override
                            public void onLetterToggled(char letter, boolean isBlank) {
                                if (BoardView.this.tileChangedListener != null) {
                                    BoardView.this.tileChangedListener.onLetterSelected(index, letter, isBlank);
                                }
                                editTileDialog.dismiss();
                            }

                            @Override
                            public void onClear() {
                                if (BoardView.this.tileChangedListener != null) {
                                    // Clearing is reported as a space with the blank flag false.
                                    BoardView.this.tileChangedListener.onLetterSelected(index, ' ', false);
                                }
                                editTileDialog.dismiss();
                            }
                        });
                        editTileDialog.show(((Activity) BoardView.this.context).getFragmentManager(), "edit_tile_dialog_key");
                        // The edit-mode request is made only while editMode is false; the dialog
                        // is shown either way.
                        if (!BoardView.this.editMode && BoardView.this.editModeListener != null) {
                            BoardView.this.editModeListener.onEditRequested();
                        }
                    }
                    }
                });
                addView(tiles[row][column]);
            }
        }
        // ViewGroups skip their own drawing by default; this turns it back on.
        setWillNotDraw(false);
    }

    /**
     * Replaces each cell of the caller's grid with a fresh Square and passes it to its tile; does
     * nothing before setLetters.
     */
    public void clearLetters() {
        if (this.letters != null) {
            for (int row = 0; row < this.size; row++) {
                for (int column = 0; column < this.size; column++) {
                    this.letters[row][column] = new Square();
                    this.tiles[row][column].setLetter(this.letters[row][column]);
                }
            }
        }
    }

    /**
     * Each tile with a staged preview drops it and redraws from its real letter; tiles with none
     * are left as they are.
     */
    public void refreshTiles() {
        for (int row = 0; row < this.size; row++) {
            for (int column = 0; column < this.size; column++) {
                this.tiles[row][column].commitPendingLetter();
            }
        }
    }

    public Square[][] getLetters() {
        return this.letters;
    }

    /**
     * Always 15, whatever size the board currently has.
     */
    public int getMaxBoardSize() {
        return 15;
    }

    /**
     * Also sets background color 0. The tap handlers and the change listener stay attached, so
     * edits after a new parse still reach the caller.
     */
    public void reset() {
        for (int row = 0; row < this.size; row++) {
            for (int column = 0; column < this.size; column++) {
                this.tiles[row][column].clear();
            }
        }
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Empties the tiles and drops the listeners and the caller's grid.
     */
    public void release() {
        reset();
        this.tileChangedListener = null;
        this.editModeListener = null;
        this.letters = null;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float boardSize = this.size;
        // Float division spreads rounding across the grid; e.g. 1000 px over 15 gives 66.67 px, so
        // column 2 starts at 133 and column 14 spans 933 to 999 after truncation.
        float tileWidth = (right - left) / boardSize;
        float tileHeight = (bottom - top) / boardSize;
        for (int column = 0; column < this.size; column++) {
            for (int row = 0; row < this.size; row++) {
                View view = this.tiles[row][column];
                int leftCoord = (int) (column * tileWidth);
                int topCoord = (int) (row * tileHeight);
                view.layout(leftCoord, topCoord, (int) (leftCoord + tileWidth), (int) (topCoord + tileHeight));
            }
        }
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        // The board reports a square of the smaller side, while children are measured from the
        // full width and height each divided by size; e.g. 900 by 1200 on 15 gives a 900 square
        // and tiles measured 60 by 80.
        int min = Math.min(widthSize, heightSize);
        int childCount = getChildCount();
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize / this.size, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize / this.size, MeasureSpec.EXACTLY);
        for (int child = 0; child < childCount; child++) {
            getChildAt(child).measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(min, min);
    }

    /**
     * Stored for tiles built later and passed to each current tile; a tile's background follows
     * only on its next setLetter or commit.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        for (int row = 0; row < this.size; row++) {
            for (int column = 0; column < this.size; column++) {
                this.tiles[row][column].setDebugMode(debugMode);
            }
        }
    }

    /**
     * Only gates the editModeListener call on tap.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setEditModeEnabledListener(EditModeEnabledListener editModeEnabledListener) {
        this.editModeListener = editModeEnabledListener;
    }

    /**
     * Keeps the grid by reference and assumes it is square: its row count sets the size, then each
     * row is read to that length.
     */
    public void setLetters(Square[][] letters) {
        this.letters = letters;
        int length = this.letters.length;
        // A different length rebuilds every tile, which drops staged previews and reloads bonuses
        // for the new size.
        if (this.size != length) {
            this.size = length;
            buildTiles();
        }
        for (int row = 0; row < this.size; row++) {
            for (int column = 0; column < this.size; column++) {
                this.tiles[row][column].setLetter(this.letters[row][column]);
            }
        }
    }

    /**
     * Each tile also turns its background transparent unless it shows a preview over an empty
     * cell.
     */
    public void setOverlayMode(boolean overlayMode) {
        this.overlayMode = overlayMode;
        for (int row = 0; row < this.size; row++) {
            for (int column = 0; column < this.size; column++) {
                this.tiles[row][column].setOverlayMode(overlayMode);
            }
        }
    }

    /**
     * Vertical words run down a column: row is the starting row and column the column.
     * Others run across from the same origin. Cells outside the grid throw, and a one-letter word
     * gets only the Start style.
     */
    public void setPreviewWord(Word word) {
        String text = word.text;
        int i;
        Tile.WordPosition wordPosition;
        Tile.WordDirection wordDirection;
        Square square;
        if (word.isVertical) {
            for (i = 0; i < text.length(); i++) {
                wordPosition = Tile.WordPosition.WordPositionMiddle;
                if (i == 0) {
                    wordPosition = Tile.WordPosition.WordPositionStart;
                } else if (i == text.length() - 1) {
                    wordPosition = Tile.WordPosition.WordPositionEnd;
                }
                wordDirection = Tile.WordDirection.WordDirectionVertical;
                // A letter is marked blank when its index i appears in getBlankIndices.
                square = new Square(text.charAt(i), word.getBlankIndices().indexOf(i) != -1);
                // setWordLetter draws only on tiles whose letter is empty, so cells already
                // holding a letter keep showing it while still storing the preview.
                this.tiles[word.row + i][word.column].setWordLetter(square, wordPosition, wordDirection);
            }
            return;
        }
        for (i = 0; i < text.length(); i++) {
            wordPosition = Tile.WordPosition.WordPositionMiddle;
            if (i == 0) {
                wordPosition = Tile.WordPosition.WordPositionStart;
            } else if (i == text.length() - 1) {
                wordPosition = Tile.WordPosition.WordPositionEnd;
            }
            wordDirection = Tile.WordDirection.WordDirectionHorizontal;
            square = new Square(text.charAt(i), word.getBlankIndices().indexOf(i) != -1);
            this.tiles[word.row][word.column + i].setWordLetter(square, wordPosition, wordDirection);
        }
    }

    /**
     * The listener receives the flat cell index, the letter and whether it is blank.
     */
    public void setTileChangedCallback(CharInputListener tileChangedListener) {
        this.tileChangedListener = tileChangedListener;
    }
}
