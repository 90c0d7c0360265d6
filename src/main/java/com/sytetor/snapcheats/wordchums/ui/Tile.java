/*
 * Draws one board or rack cell: a letter centered and, for non-blank letters, its score at top
 * right, over a background chosen from the square's state and bonus. A tile holds its real Square
 * and may also hold a preview Square from setWordLetter; the preview is drawn only while the real
 * square is empty, and commitPendingLetter drops it and redraws from the real square. Text sizes
 * follow the view size through updateSize, and setText caches the strings onDraw paints. Debug
 * mode applies on the next setLetter or commit, while setOverlayMode also clears the background at
 * once unless a preview is showing.
 */
package com.sytetor.snapcheats.wordchums.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import app.board.Square;
import fenravik.SquareBonus;

import com.sytetor.snapcheats.wordchums.R;

import scoring.BonusLayout;

public class Tile extends View {
    private Paint letterPaint;
    private Paint scorePaint;
    /**
     * Kept by reference: on the board this is the caller's grid cell, so setLetter(char) writes
     * straight into that grid.
     */
    private Square letter;
    /**
     * Preview from setWordLetter; non-null means a preview is staged.
     */
    private Square pendingLetter = null;
    /**
     * Last size given to updateSize; onDraw places text from these, so text sits at 0 until the
     * first onSizeChanged.
     */
    private int width = 0;
    private int height = 0;
    private SquareBonus bonusValue = SquareBonus.NO_BONUS;
    private boolean debugMode = false;
    private boolean overlayMode = false;
    /**
     * Strings onDraw paints, refreshed by setText.
     */
    private String letterText = "";
    private String scoreText = "";

    public Tile(Context context, Square square) {
        super(context);
        this.letter = square;
        this.letterPaint = new Paint();
        this.letterPaint.setColor(Color.BLACK);
        this.letterPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.letterPaint.setTextAlign(Paint.Align.CENTER);
        this.scorePaint = new Paint();
        this.scorePaint.setColor(Color.BLACK);
        this.scorePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.scorePaint.setTextAlign(Paint.Align.RIGHT);
        // Runs while bonusValue is still NO_BONUS, so the first background is the plain tile until
        // setLetter runs again after setBonusValue.
        setLetter(this.letter);
    }

    private void setText(Square square) {
        String text;
        String score;
        // '!' hides the tile
        if (square.letter == '!') {
            // GONE removes the tile from layout and drawing; any other letter makes it visible
            // again.
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        // Empty squares and '.' draw no text; a blank draws its letter in upper case but no score.
        if (square.isEmpty() || square.letter == '.') {
            text = "";
            score = text;
        } else {
            text = String.valueOf(square.getUpperCase());
            if (square.blank) {
                score = "";
            } else {
                score = String.valueOf(new BonusLayout().getLetterScore(square.letter));
            }
        }
        this.letterText = text;
        this.scoreText = score;
        invalidate();
    }

    public void commitPendingLetter() {
        if (this.pendingLetter != null) {
            // The preview is dropped whatever the real square holds, and the background is then
            // chosen from the real square.
            this.pendingLetter = null;
            setText(this.letter);
            if (this.letter.isEmpty()) {
                // Debug and overlay modes leave an empty cell with no background.
                if (debugMode || overlayMode) {
                    setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // Starts at the triple-letter drawable, which the TL case keeps; a bonus not
                    // listed gets the plain tile.
                    int backgroundResId = R.drawable.tile_tl;
                    switch (this.bonusValue) {
                        case START_NO_BONUS:
                            backgroundResId = R.drawable.tile_start;
                            break;
                        case DL_BONUS:
                            backgroundResId = R.drawable.tile_dl;
                            break;
                        case TL_BONUS:
                            break;
                        case QL_BONUS:
                            backgroundResId = R.drawable.tile_ql;
                            break;
                        case DW_BONUS:
                            backgroundResId = R.drawable.tile_dw;
                            break;
                        case TW_BONUS:
                            backgroundResId = R.drawable.tile_tw;
                            break;
                        default:
                            backgroundResId = R.drawable.tile_plain;
                            break;
                    }
                    setBackgroundResource(backgroundResId);
                }
            } else if (this.debugMode) {
                setBackgroundResource(R.drawable.tile_placed_debug);
            } else {
                // In overlay mode alone a placed letter keeps whatever background it already had.
                if (!this.overlayMode) {
                    setBackgroundResource(R.drawable.tile_placed);
                }
            }
            invalidate();
        }
    }

    /**
     * True only while a preview is staged over an empty real square, the one case where the
     * preview is drawn.
     */
    public boolean hasPendingLetter() {
        return this.letter.isEmpty() && this.pendingLetter != null;
    }

    /**
     * Empties the square and drops any preview; the background returns to the bonus square's.
     */
    public void clear() {
        this.pendingLetter = null;
        setLetter(new Square());
    }

    public void setWordLetter(Square square, WordPosition wordPosition, WordDirection wordDirection) {
        // Stored even when the real square is filled, so commitPendingLetter still redraws this
        // tile later, but nothing is drawn now.
        this.pendingLetter = square;
        if (this.letter.isEmpty()) {
            int backgroundResId;
            setText(this.pendingLetter);
            if (wordDirection == WordDirection.WordDirectionHorizontal) {
                if (wordPosition == WordPosition.WordPositionStart) {
                    backgroundResId = R.drawable.preview_horizontal_start;
                } else if (wordPosition == WordPosition.WordPositionEnd) {
                    backgroundResId = R.drawable.preview_horizontal_end;
                } else {
                    backgroundResId = R.drawable.preview_horizontal_middle;
                }
            } else {
                if (wordPosition == WordPosition.WordPositionStart) {
                    backgroundResId = R.drawable.preview_vertical_start;
                } else if (wordPosition == WordPosition.WordPositionEnd) {
                    backgroundResId = R.drawable.preview_vertical_end;
                } else {
                    backgroundResId = R.drawable.preview_vertical_middle;
                }
            }
            // Context.getColor exists from API 23, so older devices get red for blanks and black
            // for other letters.
            if (square.blank) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.letterPaint.setColor(getContext().getColor(R.color.tile_letter_blank));
                } else {
                    this.letterPaint.setColor(Color.RED);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.letterPaint.setColor(getContext().getColor(R.color.tile_letter));
            } else {
                this.letterPaint.setColor(Color.BLACK);
            }
            setBackgroundResource(backgroundResId);
            invalidate();
        }
    }

    public void updateSize(int width, int height) {
        if (width != this.width || height != this.height) {
            // Letter text is 60% of the width and the score a quarter of it by integer division;
            // e.g. a 66 px tile gets 39.6 px letters and 16 px scores.
            this.letterPaint.setTextSize(width * 0.6f);
            this.scorePaint.setTextSize(width / 4);
            this.width = width;
            this.height = height;
        }
    }

    public SquareBonus getBonusValue() {
        return this.bonusValue;
    }

    public Square getLetter() {
        return this.letter;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The letter baseline sits at three quarters of the height, centered by its CENTER align;
        // the score is right-aligned 3 dp from the right edge with its baseline at 30% of the
        // height.
        canvas.drawText(this.letterText, this.width / 2.0f, this.height * 0.75f, this.letterPaint);
        canvas.drawText(this.scoreText, this.width - (3.0f * density), this.height * 0.3f, this.scorePaint);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Sizes come only from layout here; updateSize also skips a size it already has.
        if (w != this.width || h != this.height) {
            updateSize(w, h);
        }
    }

    /**
     * Only stores the bonus; the background changes on the next setLetter or commit.
     */
    public void setBonusValue(SquareBonus squareBonus) {
        this.bonusValue = squareBonus;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setEvaluateMode(boolean evaluateMode) {
    }

    /**
     * Writes into the current Square object itself, so the caller's grid sees the change; only the
     * text is refreshed, not the background or letter color.
     */
    public void setLetter(char c) {
        this.letter.letter = c;
        setText(this.letter);
    }

    public void setOverlayMode(boolean overlayMode) {
        this.overlayMode = overlayMode;
        // A tile showing a preview over an empty cell keeps its preview background.
        if (!hasPendingLetter()) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Text is set from the new square before it replaces the stored one, and pendingLetter is left
     * as is, so a staged preview stays until commit or clear.
     */
    public void setLetter(Square square) {
        int backgroundResId = R.drawable.tile_plain;
        setText(square);
        this.letter = square;
        if (this.letter.isEmpty()) {
            if (debugMode || overlayMode) {
                setBackgroundColor(Color.TRANSPARENT);
            } else {
                switch (this.bonusValue) {
                    case START_NO_BONUS:
                        backgroundResId = R.drawable.tile_start;
                        break;
                    case DL_BONUS:
                        backgroundResId = R.drawable.tile_dl;
                        break;
                    case TL_BONUS:
                        backgroundResId = R.drawable.tile_tl;
                        break;
                    case QL_BONUS:
                        backgroundResId = R.drawable.tile_ql;
                        break;
                    case DW_BONUS:
                        backgroundResId = R.drawable.tile_dw;
                        break;
                    case TW_BONUS:
                        backgroundResId = R.drawable.tile_tw;
                        break;
                    default:
                        break;
                }
                setBackgroundResource(backgroundResId);
            }
        } else {
            // Same letter color choice as setWordLetter.
            if (square.blank) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.letterPaint.setColor(getContext().getColor(R.color.tile_letter_blank));
                } else {
                    this.letterPaint.setColor(Color.RED);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.letterPaint.setColor(getContext().getColor(R.color.tile_letter));
            } else {
                this.letterPaint.setColor(Color.BLACK);
            }
            // The debug background takes precedence; in overlay mode alone the current background
            // stays.
            if (this.debugMode) {
                setBackgroundResource(R.drawable.tile_placed_debug);
            } else if (!this.overlayMode) {
                setBackgroundResource(R.drawable.tile_placed);
            }
        }
        invalidate();
    }

    /**
     * Where a preview letter sits in its word, which selects the preview background piece.
     */
    public enum WordPosition {
        WordPositionStart,
        WordPositionMiddle,
        WordPositionEnd
    }

    public enum WordDirection {
        WordDirectionHorizontal,
        WordDirectionVertical
    }
}
