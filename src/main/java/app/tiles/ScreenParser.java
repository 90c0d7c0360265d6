package app.tiles;

import android.content.Context;
import android.graphics.Bitmap;

import app.board.Square;

import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import java.util.ArrayList;

/**
 * Holds the results of one screenshot parse. The fields keep their initial values until a
 * subclass's parseScreenshot fills them in.
 */
public abstract class ScreenParser {
    /**
     * Null until a screenshot has been parsed.
     */
    protected Square [][] boardSquares = null;
    protected Square [] rackSquares = null;
    /**
     * Starts empty rather than null, so callers can iterate it before any parse.
     */
    protected ArrayList<UnknownTile> unknownTiles = new ArrayList<>();
    /**
     * The board's position and size stay 0 until a parse sets them.
     */
    protected int boardX = 0;
    protected int boardY = 0;
    protected int width = 0;
    protected int height = 0;
    /**
     * Stays false until a subclass sets it.
     */
    protected boolean fastPlay = false;
    protected Context context;

    /**
     * Construct this ScreenParser.
     * @param context The context.
     */
    public ScreenParser(Context context) {
        this.context = context;
    }

    /**
     * Get the parsed board squares.
     * @return The parsed board squares.
     */
    public Square[][] getBoardSquares() {
        // Returns null if no screenshot has been parsed yet.
        return boardSquares;
    }

    /**
     * Get the height of the board in the screenshot.
     * @return The height of the board, in pixels.
     */
    public int getBoardHeight() {
        return height;
    }

    /**
     * Get the width of the board in the screenshot.
     * @return The width of the board, in pixels.
     */
    public int getBoardWidth() {
        return width;
    }

    /**
     * Get the left edge of the board in the screenshot (kept in boardX).
     * @return The left edge of the board, in pixels.
     */
    public int getBoardX() {
        return boardX;
    }

    /**
     * Get the top edge of the board in the screenshot (kept in boardY).
     * @return The top edge of the board, in pixels.
     */
    public int getBoardY() {
        return boardY;
    }

    /**
     * Get the parsed rack squares.
     * @return The parsed rack squares.
     */
    public Square[] getRackSquares() {
        // Returns null if no screenshot has been parsed yet.
        return rackSquares;
    }

    /**
     * Get the unknown tiles detected in the screenshot.
     * @return The unknown tiles detected in the screenshot.
     */
    public ArrayList<UnknownTile> getUnknownTiles() {
        // Returns the parser's own list, so changes made by callers alter the parser's state.
        return unknownTiles;
    }

    /**
     * Get the fastPlay flag: true for the 11x11 (fast play) board.
     * @return the value of the fastPlay flag.
     */
    public boolean isFastPlay() {
        return fastPlay;
    }

    /**
     * Class used when the screen parse fails.
     */
    public class ScreenParseException extends Exception {
    }

    /**
     * Parse the screenshot.
     * @param bitmap The screenshot.
     * @param statusBarInfo The status bar info.
     * @param scale The scale.
     */
    public abstract void parseScreenshot(Bitmap bitmap, StatusBarInfo statusBarInfo, float scale, boolean ignoreTiles) throws Exception;

    /**
     * Prepare the screenshot.
     * @param bitmap The screenshot.
     * @param statusBarInfo The status bar info.
     * @param scale The scale.
     */
    public abstract Bitmap prepareBitmap(Bitmap bitmap, StatusBarInfo statusBarInfo, float scale, boolean ignoreTiles) throws Exception;
}
