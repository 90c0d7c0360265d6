package app.board2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import java.util.ArrayList;
import java.util.List;

import app.board.Square;
import app.tiles.ImageTools;
import app.tiles.LabeledSample;
import app.tiles.StatusBarInfo;

/**
 * A class to locate the board on the screen, crop to the board and convert it to greyscale,
 * and scan the board to find tiles there.
 */
public class BoardScanner {

    /**
     * Default 15x15 grid; scanBoard sets this to 11 for the alternate layout.
     */
    protected int gridSize = 15; // in tiles
    protected int rackGap; // Gap between board and rack, in pixels
    protected int rackTop; // top of rack
    /**
     * In scanBoard, boardHeight holds the value from computeHeight, i.e. the full board height.
     */
    protected int boardHeight, boardTop; // Board height and top edge, in pixels
    /**
     * In scanBoard, boardLeft holds the left edge found by findBoardLeft/findBoardLeftAlt, and
     * boardWidth holds the value from computeWidth.
     */
    protected int boardLeft, boardWidth; // Board left edge and width, in pixels
    protected ArrayList<UnknownTile> unknownTiles = new ArrayList<UnknownTile>();
    protected Context context;
    protected TileClassifier classifier;
    protected boolean alternateRatio = false;
    private float tileScale;

    public BoardScanner(Context context, TileClassifier tileClassifier) {
        this.context = context;
        this.classifier = tileClassifier;
    }

    /**
     * Compute the height of the board from the image size and the left edge of the board.
     * @param image a Bitmap image of the board
     * @param boardLeft the left edge of the board in the image
     * @return the height of the board in pixels
     */
    protected int computeHeight(Bitmap image, int boardLeft) {
        // The board width is scaled by a factor that depends on the aspect ratio of the image.
        int imageWidth = image.getWidth();
        float w = image.getWidth();
        float h = image.getHeight();
        // Float division; integer division would give 0 for any portrait image.
        float ratio = w / h;
        // Height is a fixed fraction of the board width per aspect-ratio band, e.g. 1080x1440 with
        // left 0 gives (int)(1080 * 0.83041...) = 896.
        if (ratio >= 0.745 && ratio <= 0.755) {
            return (int) ((imageWidth - 2 * boardLeft) * 0.8304140127388535);
        }
        if (ratio >= 0.69 && ratio <= 0.7) {
            return (int) ((imageWidth - 2 * boardLeft) * 0.8343);
        }
        if (ratio >= 0.62 && ratio <= 0.63) {
            return (int) ((imageWidth - 2 * boardLeft) * 0.90533);
        }
        // Ratios outside every band give a square board, or the alternate scale when scanBoard set
        // alternateRatio.
        if (!this.alternateRatio) {
            return imageWidth - 2 * boardLeft;
        } else {
            return (int) ((imageWidth - 2 * boardLeft) * 0.9055374592833876);
        }
    }

    /**
     * Equal margins are assumed on both sides, e.g. width 1080 with left 12 gives 1056.
     */
    protected int computeWidth(Bitmap image, int boardLeft) {
        // In Word Chums it fills the screen and the height is computed in function computeHeight()
        return image.getWidth() - 2 * boardLeft;
    }

    /**
     * Find where the board starts.  It should appear as a red border
     * @param image: a bitmap of the board
     * @return the left edge of the board
     */
    protected int findBoardLeft(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixel, diff;
        int x = 0, y = height / 2;
        // Scans the middle row from x = 0. The loop has no bound, so if red never differs from the
        // first pixel by 5, getPixel throws IllegalArgumentException at the right edge.
        pixel = Color.red(image.getPixel(x, y));
        diff = 0;
        // Look for a big enough change from the first pixel's value
        while (diff < 5) {
            x ++;
            diff = Math.abs(pixel - Color.red(image.getPixel(x, y)));
        }

        // x is the black border between empty screen and edge border
        return x;
    }

    /*
     * Find where the board starts in alternate layout.  It should appear as a red border
     * @param image: a bitmap of the board
     * @return left coordinate of the board
     */
    protected int findBoardLeftAlt(Bitmap image) {
        final int MAX_W_VALUE = 100;
        final int MAX_W_DIFF = 5;
        final int RED_BORDER_MAX = 85;

        int width = image.getWidth();
        int height = image.getHeight();
        int pixel, prevPixel, diff;
        int x = 0, y = height / 2;
        pixel = Color.red(image.getPixel(x, y));
        diff = 1;
        // Move right until the red value reaches MAX_W_VALUE, then past values above RED_BORDER_MAX
        while (pixel < MAX_W_VALUE) {
            x++;
            pixel = Color.red(image.getPixel(x, y));
        }
        while (pixel > RED_BORDER_MAX) {
            x++;
            pixel = Color.red(image.getPixel(x, y));
        }
        //find where color diff is big local max
        x += tileScale;
        int redDetect = 0;
        while (diff < MAX_W_DIFF) {
            prevPixel = Color.red(image.getPixel(x, y));
            x++;
            redDetect = Color.red(image.getPixel(x, y));
            diff = Math.abs(redDetect - prevPixel);
        }

        // Reads the blue channel two tileScale steps right of the edge; a value above 175 moves
        // the edge back two pixels.
        redDetect = Color.blue(image.getPixel((int) (2 * tileScale) + x, y));

        if (redDetect > 175) { //if too far x edge correction
            x--;
            x--;
        }
        return x;
    }

    /*
     * Find where the board starts.  It should appear as a red border
     * @param image: a bitmap of the board
     * @param boardLeft left of board edge
     * @return top of board
     */
    protected int findBoardTop(Bitmap image, int boardLeft) {
        int width = image.getWidth();
        int height = image.getHeight();
        int x = boardLeft, y = height / 2;
        int border = boardLeft + 3;

        // Go down from the middle until the pixels right of the left edge are all dark
        while (y < height) {
            x = boardLeft;
            // A row qualifies when columns boardLeft..boardLeft+2 have red of at most 30; because
            // the test below uses >=, column boardLeft+3 does not need to be dark.
            while (x <= border && Color.red(image.getPixel(x, y)) <= 30) {
                x++;
            }
            if (x >= border) {
                break;
            }
            y++;
        }

        // Now adjust for the computed board height
        return (int) (y - (tileScale -1)) - computeHeight(image, boardLeft);
    }

    /*
     * Find where the board starts.  It should appear as a red border
     * @param image: a bitmap of the board
     * @param left left of board edge
     * @return top of board
     */
    protected int findBoardTopAlt(Bitmap image, int left) {
        int width = image.getWidth();
        int height = image.getHeight();
        final double TOP_OFFSET = 0.005;

        int x = left, y = height / 2;
        int border = left + 3;

        // Go down from the middle until the pixels right of the left edge are all dark
        while (y < height) {
            x = left;
            while (x <= border && Color.red(image.getPixel(x, y)) <= 30) {
                x++;
            }
            if (x >= border) {
                break;
            }
            y++;
        }
        // The offset is 0.5% of the image width, e.g. 5.4 px on a 1080-wide image, truncated after
        // subtracting.
        int yTop = (int)(y - width * TOP_OFFSET);

        // Now adjust for computed board height
        return yTop - computeHeight(image, left);
    }

    /**
     * Return the greyscale image of the board
     */
    public Bitmap cropBoard(Bitmap image, StatusBarInfo statusBarInfo, boolean isFullScreen) {
        int left;
        int top;
        // computeHeight reads alternateRatio, which was set by the last scanBoard call.
        if (isAlternateLayout(image)) {
            left = findBoardLeftAlt(image);
            top = findBoardTopAlt(image, left);
        } else {
            left = findBoardLeft(image);
            top = findBoardTop(image, left);
        }
        int width = computeWidth(image, left);
        int height = computeHeight(image, left);
        // createBitmap throws IllegalArgumentException if top is negative or the rectangle extends
        // past the image.
        Bitmap cropped = Bitmap.createBitmap(image, left, top, width, height);
        Bitmap grayScale = ImageTools.toGrayscale(cropped);
        cropped.recycle();
        return grayScale;
    }

    public int getRackTop() {
        return rackTop;
    }

    public ArrayList<UnknownTile> getUnknownTiles() {
        return unknownTiles;
    }

    /**
     * Return whether this screen is in the alternate board layout.
     *
     * @param image the screen shot image
     * @return true if the layout is alternate type
     */
    public boolean isAlternateLayout(Bitmap image) {
        int WC_BORDER_DETECT = 5;
        final int MIN_G_VALUE = 160;
        final int MIN_B_VALUE = 200;

        int width = image.getWidth();
        int height = image.getHeight();
        int pixel;
        int prevPixel;
        int x = 0, y = height / 2;
        // Pixels to step past the edge, e.g. 1 at width 1080 and 2 at width 1440.
        int border = (int) Math.ceil(width / 1080.0f);

        boolean result = false;
        pixel = Color.red(image.getPixel(x, y));
        int diff = 0;
        // Unlike findBoardLeft, each pixel is compared with its neighbour rather than with the
        // first pixel.
        while (diff < WC_BORDER_DETECT) {
            prevPixel = pixel;
            x++;
            pixel = Color.red(image.getPixel(x, y));
            diff = Math.abs(pixel - prevPixel);
        }
        x += border; // Let's move to the product board itself

        // Read the edge color and check its green and blue values
        pixel = image.getPixel(x, y);
        int edgeGreen = 0, edgeBlue = 0;
        edgeGreen = Color.green(pixel);
        edgeBlue = Color.blue(pixel);
        // The edge pixel must have green above 160 and blue above 200 to count as the alternate
        // layout.
        if (edgeGreen > MIN_G_VALUE && edgeBlue > MIN_B_VALUE) {
            result = true;
        }

        return result;
    }


    /*
     * Main method to scan the board and return results as a 2-D array of "Squares."
     * Save any unknown tiles on disk.
     * @param image A bitmap that may contain the board
     * @return 2D Square array containing letters on the board.
     */
    public Square[][] scanBoard(Bitmap image, StatusBarInfo statusBarInfo, List<LabeledSample> samples, float tileScale, boolean useAlternate) {
        // Both fields must be set before the edge searches, which read tileScale, and before
        // computeHeight, which reads alternateRatio.
        this.alternateRatio = useAlternate;
        this.tileScale = tileScale;
        boolean isAlternateLayout = isAlternateLayout(image);
        gridSize = isAlternateLayout ? 11 : 15;

        if (isAlternateLayout) {
            boardLeft = findBoardLeftAlt(image);
            boardTop = findBoardTopAlt(image, boardLeft);
        } else {
            boardLeft = findBoardLeft(image);
            boardTop = findBoardTop(image, boardLeft);
        }

        boardWidth = computeWidth(image, boardLeft);
        boardHeight = computeHeight(image, boardLeft);

        // Cell pitch is fractional, e.g. 1056 / 15 = 70.4. Origins are truncated from x * 70.4 +
        // left, and each crop is 70 px wide.
        float xTileSize = boardWidth / (float)gridSize;
        float yTileSize = boardHeight / (float) gridSize;
        Square[][] boardSquares = new Square[gridSize][gridSize];
        int numLetters = 0;
        // The rack search starts from the board bottom plus rackGap.
        rackTop = boardTop + boardHeight + rackGap;
        Bitmap tileImage;
        // The list is cleared on each scan and returned live by getUnknownTiles, so callers must
        // copy it before the next scan.
        unknownTiles.clear();
        boolean isBingo = false;      // Never assume a bingo

        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                int xcoord = (int) (x * xTileSize + boardLeft);
                int ycoord = (int) (y * yTileSize + boardTop);
                tileImage = Bitmap.createBitmap(image, xcoord, ycoord, (int) xTileSize, (int) yTileSize);

                try {
                    boardSquares[y][x] = classifier.classifyTile(tileImage, image.getWidth(), false, samples);
                    // blue letter = true
                } catch (Exception ex) { // Unknown letter
                    boardSquares[y][x] = new Square('?', false);
                }

                // Dotted empty squares are reported as unknown, so they are saved and listed like
                // unrecognised letters.
                if (boardSquares[y][x].letter == '.') {
                    // Dot board tile clean
                    boardSquares[y][x].letter = '?';
                }

                if (boardSquares[y][x].letter == '?') {
                    // Names are numbered from 0 per scan and overwrite files from earlier scans;
                    // the "UBoard" prefix keeps them apart from rack tiles.
                    String fileName = Integer.toString(numLetters) + "UBoardTile.png";
                    ImageTools.savePng(context, fileName, tileImage);
                    boolean isBlueTile = !PixelUtils.isCreamTile(tileImage);        // Not expensive

                    UnknownTile ut = new UnknownTile(fileName, y, x, true, isBlueTile, isBingo);
                    unknownTiles.add(ut);
                    numLetters++;
                }
                tileImage.recycle();
            }
        }
        return boardSquares;
    }





}
