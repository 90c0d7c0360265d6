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
    protected Square [][] templateGrid = null;
    protected Square [] templates = null;
    /**
     * Starts empty rather than null, so callers can iterate it before any parse.
     */
    protected ArrayList<UnknownTile> unknownTiles = new ArrayList<>();
    /**
     * Grid dimensions stay 0 until a parse sets them.
     */
    protected int rowCount = 0;
    protected int columnCount = 0;
    protected int width = 0;
    protected int height = 0;
    /**
     * Stays false until a subclass sets it.
     */
    protected boolean done = false;
    protected Context context;

    /**
     * Construct this ScreenParser.
     * @param context The context.
     */
    public ScreenParser(Context context) {
        this.context = context;
    }

    /**
     * Get the parsed template grid.
     * @return The parsed template grid.
     */
    public Square[][] getTemplateGrid() {
        // Returns null if no screenshot has been parsed yet.
        return templateGrid;
    }

    /**
     * Get the height of the bitmap that used to build the template grid.
     * @return The height of the parsed bitmap.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the width of the bitmap that used to build the template grid.
     * @return The width of the parsed bitmap.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the row count for the parsed template grid.
     * @return The row count for the parsed template grid.
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Get the column count for the parsed template grid.
     * @return The column count for the parsed template grid.
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Get the parsed templates.
     * @return The parsed templates.
     */
    public Square[] getTemplates() {
        // Returns null if no screenshot has been parsed yet.
        return templates;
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
     * Get the done flag.
     * @return the value of the done flag.
     */
    public boolean isDone() {
        return done;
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
