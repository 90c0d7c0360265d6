/*
 * Crops the board out of a screenshot for preview, and parses a screenshot into board squares,
 * rack squares, unrecognised tiles and board geometry, all stored in fields inherited from
 * ScreenParser. The board must be scanned before the rack, because scanRack starts from the
 * rackTop that scanBoard computed. Board and rack scanning share one classifier and one set of
 * labelled samples. The board's position and size are copied out only after both scans.
 */
package app.board2;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import app.tiles.ImageTools;
import app.tiles.LabeledSample;
import app.tiles.ScreenParser;
import app.tiles.StatusBarInfo;

/**
 * An object to recognize a screenshot screen for Word Chums.
 *
 */
public class WordChumsRecognizer extends ScreenParser {
    protected TileClassifier classifier = null;
    protected BoardScanner boardScanner = null;
    protected RackScanner rackScanner = null;

    public WordChumsRecognizer(Context context) {
        super(context);
        classifier = new TileClassifier();
        // Both scanners are given the same TileClassifier instance.
        boardScanner = new BoardScanner(context, classifier);
        rackScanner = new RackScanner(context, classifier);
    }

    @Override
    public Bitmap prepareBitmap(Bitmap src, StatusBarInfo statusBarInfo, float tileScale, boolean isFullScreen) throws Exception {
        // tileScale is not passed on, so the crop uses whatever tileScale the board scanner kept
        // from its last scanBoard call.
        return boardScanner.cropBoard(src, statusBarInfo, isFullScreen);
    }

    @Override
    public void parseScreenshot(Bitmap src, StatusBarInfo statusBarInfo, float tileScale, boolean isFullScreen) throws Exception {
        // Crop 544x960 screenshots to 540 pixels wide
        Bitmap resized = null;
        // Keeps the leftmost 540 columns and recycles the caller's bitmap, so the caller must not
        // use its own src after this call.
        if (src.getWidth() == 544 && src.getHeight() == 960) {
            int newWidth = 540;
            int newHeight = 960;
            resized = Bitmap.createBitmap(src, 0, 0, newWidth, newHeight);
            src.recycle();
            src = resized;
        }

        // Samples for the tile scan
        List<LabeledSample> samples = ImageTools.loadSamplesFromAssets(context, "word_chums_ratios.txt");
        // Asset samples come first, then samples from loadSamples; matching considers every one of
        // them.
        samples.addAll(ImageTools.loadSamples(context));

        // The alternate-layout result is stored in fastPlay and passed to scanRack as its isFullScreen
        // argument.
        fastPlay = boardScanner.isAlternateLayout(src);
        try {
            boardSquares = boardScanner.scanBoard(src, statusBarInfo, samples, tileScale, false);
        } catch (Exception e) {
            // The retry only changes the height factor computeHeight uses for aspect ratios
            // outside its three listed ranges; a second exception propagates to the caller.
            boardSquares = boardScanner.scanBoard(src, statusBarInfo, samples, tileScale, true);
        }
        // Appends without clearing, so tiles from earlier parses stay unless the base class resets
        // the list.
        unknownTiles.addAll(boardScanner.getUnknownTiles());

        // Use the boardScanner to find the top of the rack
        rackSquares = rackScanner.scanRack(src, boardScanner.getRackTop(), statusBarInfo, samples, tileScale, fastPlay);
        unknownTiles.addAll(rackScanner.getUnknownTiles());
        boardX = boardScanner.boardLeft;
        boardY = boardScanner.boardTop;
        width = boardScanner.boardWidth;
        height = boardScanner.boardHeight;

        if (boardSquares == null || rackSquares == null) {
            throw new ScreenParseException();
        }
    }


}
