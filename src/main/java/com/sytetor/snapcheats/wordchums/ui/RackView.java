/*
 * Shows a fixed row of seven Tile children for the player's rack and mirrors a caller-supplied
 * Square array onto them. Tapping a tile opens an EditTileDialog whether or not setLetters has
 * run, and reports the chosen letter, or a space on clear, to the CharInputListener by rack
 * position. clearRack empties the tiles and also drops that listener, so it must be set again
 * before taps are reported.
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

import com.sytetor.snapcheats.wordchums.CharInputListener;

public class RackView extends ViewGroup {

    /**
     * The caller's array, held by reference and returned as is by getLetters; null until
     * setLetters and after release.
     */
    private Square[] letters;
    private Tile[] tiles;
    private CharInputListener tileChangedListener;
    /**
     * Cast to Activity on tap to reach the fragment manager, so the view must be created with an
     * Activity context.
     */
    private Context context;

    public RackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        buildTiles();
    }

    private void buildTiles() {
        removeAllViews();
        this.tiles = new Tile[getMaxRackSize()];
        for (int i = 0; i < getMaxRackSize(); i++) {
            this.tiles[i] = new Tile(this.context, new Square());
            // Rack position 0 to 6 reported to the listener.
            final int index = i;
            this.tiles[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final EditTileDialog editTileDialog = EditTileDialog.newInstance(false);
                    editTileDialog.setLetterListener(new LetterListener() {
                        public void onLetterToggled(char letter, boolean isBlank) {
                            if (RackView.this.tileChangedListener != null) {
                                RackView.this.tileChangedListener.onLetterSelected(index, letter, isBlank);
                            }
                            editTileDialog.dismiss();
                        }

                        public void onClear() {
                            if (RackView.this.tileChangedListener != null) {
                                RackView.this.tileChangedListener.onLetterSelected(index, ' ', false);
                            }
                            editTileDialog.dismiss();
                        }
                    });
                    editTileDialog.show(((Activity) RackView.this.context).getFragmentManager(), "edit_tile_dialog_key");
                }
            });
            addView(this.tiles[i]);
        }
        setWillNotDraw(false);
    }

    public void clearRack() {
        for (int i = 0; i < getMaxRackSize(); i++) {
            this.tiles[i].clear();
        }
        // Unlike BoardView.reset, this detaches the listener, so later taps still open the dialog
        // but report nothing.
        this.tileChangedListener = null;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Empties the tiles and drops the listener and the caller's rack.
     */
    public void release() {
        clearRack();
        this.letters = null;
    }

    public Square[] getLetters() {
        return this.letters;
    }

    public int getMaxRackSize() {
        return 7;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // E.g. an 800 x 120 rack gives tile side 100, top 10 and startX 50, so the tiles span x
        // 50 to 750.
        int min = Math.min(width / 8, height);
        int centerOffset = (width - min) / 2;
        // Tiles are square and centered vertically in the height left over.
        int tileTop = (height - min) / 2;
        // shift left by three and a half tiles so the row of tiles sits centered
        int startX = (int) (min / 2 + centerOffset - 3.5d * min);
        for (int i = 0; i < getMaxRackSize(); i++) {
            this.tiles[i].layout(startX + (i * min), tileTop, startX + (i * min) + min, tileTop + min);
        }
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        // Width over 8 rather than 7 leaves half a tile of margin on each side; e.g. 640 wide and
        // 60 high gives 60 px tiles, capped by the height.
        int min = Math.min(size / 8, heightSize);
        int childCount = getChildCount();
        int childSpec = MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY);
        for (int child = 0; child < childCount; child++) {
            getChildAt(child).measure(childSpec, childSpec);
        }
        // The rack takes all the space offered rather than wrapping its tiles.
        setMeasuredDimension(size, heightSize);
    }

    /**
     * The array must hold at least seven entries; only the first seven are shown.
     */
    public void setLetters(Square[] letters) {
        this.letters = letters;
        for (int i = 0; i < getMaxRackSize(); i++) {
            this.tiles[i].setLetter(letters[i]);
        }
    }

    public void setTileChangedCallback(CharInputListener tileChangedListener) {
        this.tileChangedListener = tileChangedListener;
    }
}
