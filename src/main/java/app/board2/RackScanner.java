package app.board2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import java.util.ArrayList;
import java.util.List;

import app.board.Square;
import app.tiles.ImageTools;
import app.tiles.LabeledSample;
import app.tiles.StatusBarInfo;

/**
 * Locates the seven-tile rack below the board, crops each tile and classifies it.
 */
public class RackScanner {

    protected Context context;
    protected TileClassifier classifier;
    protected ArrayList<UnknownTile> unknownTiles = new ArrayList<UnknownTile>();
    private float tileScale;

    public RackScanner(Context context, TileClassifier tileClassifier) {
        this.context = context;
        this.classifier = tileClassifier;
    }

    /**
     * Where is the left edge of the rack
     * @param image the full screen shot
     * @param rackTop the top of the rack
     * @return the left edge of the rack
     */
    protected int findRackLeft(Bitmap image, int rackTop) {
        int yOffset = 2; // How much to look up from y to see blue
        int EDGE_DIFF = 25; // Blue difference that marks the edge of the rack
        int x = 0;          // Offset from the middle of the image
        int centerX = image.getWidth() / 2;
        // Samples 2 * tileScale pixels above the rack top.
        int y = (int) (rackTop - tileScale * yOffset);
        int bluePixel = Color.blue(image.getPixel(x + centerX, y));
        int diff = 0;
        // Moves left from the horizontal centre until blue differs from the centre by 25. There is
        // no bound, so getPixel throws IllegalArgumentException if no edge is found.
        while (diff < EDGE_DIFF) { // Move left until the blue value changes enough
            x--;
            diff = Math.abs(bluePixel - Color.blue(image.getPixel(x + centerX, y)));
        }
        // x is a negative offset from the centre, so this gives the absolute column.
        return x + centerX;
    }

    /**
     * Go down from the bottom of the board, looking for the top of the rack
     * @param image The full screen shot
     * @param boardBottom the bottom of the board image in the screen shot
     * @return the top of the rack
     * @throws Exception
     */
    protected int findRackTop(Bitmap image, int boardBottom, StatusBarInfo statusBarInfo, boolean isFullScreen) throws Exception {
        int RACK_START_OFFSET = 8; // Ignore the board bottom by starting at this offset from it
        int EDGE_DIFF = 25; // Blue difference that marks the edge of the rack
        // Starts 8 * tileScale below the given bottom, e.g. 24 px at tileScale 3, to skip the board
        // bottom.
        int y = (int)(boardBottom + RACK_START_OFFSET * tileScale);
        int centerX = image.getWidth() / 2;
        int bluePixel = Color.blue(image.getPixel(centerX, y));

        int diff = 0;
        while (diff < EDGE_DIFF) { // Move down until the blue value changes enough
            y++;
            diff = Math.abs(bluePixel - Color.blue(image.getPixel(centerX, y)));
        }
        // Steps 3 * tileScale past the detected edge; the fraction is truncated.
        y += tileScale * 3;

        return y;
    }

    /**
     * Compute the height of the rack tile from the width
     * @param image the full screen shot
     * @param tileWidth the width of a rack tile
     * @return the height of a rack tile
     * @throws Exception
     */
    protected int computeTileHeight(Bitmap image, int tileWidth) throws Exception {
        float w = image.getWidth();
        float h = image.getHeight();
        float ratio = w / h;
        if (ratio >= 0.745 && ratio <= 0.755) {
            // In the 0.75 aspect band, a 140 px tile is 121 px high; in other bands it is 133 px.
            return (int) (tileWidth * 0.87);
        }
        return (int)(tileWidth * 0.955);
    }

    /**
     * Compute the width of a rack tile image
     * @param image the full screen shot
     * @param left the left edge of the rack
     * @return the width of a rack tile
     * @throws Exception
     */
    protected int computeTileWidth(Bitmap image, int left) throws Exception {
        int width = image.getWidth() - 2 * left;
        // The rack is assumed centred and split into 7 equal tiles with the remainder dropped,
        // e.g. (1080 - 80) / 7 = 142.
        return width / 7;
    }



    public ArrayList<UnknownTile> getUnknownTiles() {
        return unknownTiles;
    }

    public Square[] scanRack(Bitmap image, int rackTop, StatusBarInfo statusBarInfo, List<LabeledSample> samples, float tileScale, boolean isFullScreen) throws Exception {
        this.tileScale = tileScale;
        Square[] rack = new Square[7];
        // The passed rackTop is only a starting point; the left edge search uses this refined top.
        int rackTop2 = findRackTop(image, rackTop, statusBarInfo, isFullScreen);
        int rackLeft = findRackLeft(image, rackTop2);
        int tileWidth = computeTileWidth(image, rackLeft);
        int tileHeight = computeTileHeight(image, tileWidth);
        Bitmap entireRack = null;
        Bitmap tile = null;

        if (AppPreferences.isDebugMode(context)) {
            entireRack = Bitmap.createBitmap(image, rackLeft, rackTop2, tileWidth * 7, tileHeight);
            ImageTools.saveBitmapToFile(context, entireRack, "rack_debug_bitmap.png");
            entireRack.recycle();
        }

        unknownTiles.clear();

        int numLetters = 0;
        for (int i = 0; i < 7; i++) {
            int x = i * tileWidth + rackLeft;
            int y = rackTop2;
            tile = Bitmap.createBitmap(image, x, y, tileWidth, tileHeight);

            try {
                rack[i] = classifier.classifyTile(tile, image.getWidth(), true, samples);
            } catch (Exception ex) { // Unknown letter
                rack[i] = new Square('?', false);
            }

            if (rack[i].letter == '?') {  // Save rack tile to disk
                String fileName = Integer.toString(numLetters) + "URackTile.png";
                Bitmap crop = Bitmap.createBitmap(image, x,y,tileWidth,tileHeight);
                ImageTools.savePng(context, fileName, crop);
                crop.recycle();
                boolean isBlueTile = !PixelUtils.isCreamTile(tile); // Not expensive

                // Rack tiles are recorded at row 0, column i, with false marking them as rack
                // tiles.
                UnknownTile ut = new UnknownTile(fileName, 0, i, false, isBlueTile, false);
                unknownTiles.add(ut);
                numLetters++;
            }
            tile.recycle();
        }

        return rack;
    }

}
