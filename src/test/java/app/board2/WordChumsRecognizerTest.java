/*
 * Robolectric tests of WordChumsRecognizer against screenshots drawn by DrawnScreenshot. Both
 * board sizes must read back letter for letter, with blank tiles in lower case, and with the
 * board's exact position and width. An unknown shape must become a '?' square with a saved PNG,
 * and a sample trained from that PNG must name it on the next parse. Binarizer.isSunny must pass a
 * normal picture and fail a darkened one.
 */
package app.board2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import app.board.Square;
import app.tiles.ImageTools;
import app.tiles.ScreenParser;
import app.tiles.StatusBarInfo;
import local.Binarizer;

/**
 * 360 x 640 dp at xxhdpi gives the 1080 x 1920 pixels and density 3 that DrawnScreenshot lays out
 * for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WordChumsRecognizerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The lower-case 'o' in FoG is a blue blank tile, which must read back in lower case.
     */
    static final String[] BOARD_15 = {
            "               ", "  JUMPY        ", "    A          ", "    QUIZ       ", "    U     X    ",
            "    E    FoG   ", "    S     W    ", "   BLOCKED     ", "      HV       ", "      I        ",
            "      N        ", "      T        ", "               ", "               ", "               "};
    static final String[] BOARD_11 = {
            "           ", "           ", "   K       ", "   NoRTH   ", "   E  A    ", "   W  X    ",
            "      I    ", "           ", "           ", "           ", "           "};

    /** Parses as AssistActivity does: its own recognizer, the status bar info, the density. */
    private ScreenParser parse(Bitmap screenshot) throws Exception {
        ScreenParser parser = new WordChumsRecognizer(activity);
        // Sets the shared StatusBarInfo instance before the parser is handed it.
        StatusBarInfo.setInstance(StatusBarInfo.fromActivity(activity));
        parser.parseScreenshot(screenshot, StatusBarInfo.getInstance(), activity.getResources().getDisplayMetrics().density, false);
        return parser;
    }

    private Bitmap png(String fileName) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), fileName))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String text(Square[] squares) {
        StringBuilder text = new StringBuilder();
        // Blank squares come back in lower case, so a row compares directly with the drawn string.
        for (Square square : squares) text.append(square.blank ? Character.toLowerCase(square.letter) : square.letter);
        return text.toString();
    }

    private void assertReads(String[] rows, String rack, int boardX) throws Exception {
        ScreenParser parser = parse(DrawnScreenshot.draw(rows, rack));
        assertEquals(rows.length == 11, parser.isFastPlay());
        for (int r = 0; r < rows.length; r++) assertEquals("row " + r, rows[r], text(parser.getBoardSquares()[r]));
        assertEquals(rack, text(parser.getRackSquares()));
        assertTrue(parser.getUnknownTiles().isEmpty());
        // Board x is DrawnScreenshot's left margin, 12 on 15x15 and 26 on 11x11, and the width
        // follows: 1080 - 2 * 12 = 1056, and 1080 - 2 * 26 = 1028.
        assertEquals(boardX, parser.getBoardX());
        assertEquals(DrawnScreenshot.TOP, parser.getBoardY());
        assertEquals(DrawnScreenshot.W - 2 * boardX, parser.getBoardWidth());
    }

    @Test
    public void readsBoardBlanksAndRackOn15x15() throws Exception {
        assertReads(BOARD_15, "RETAINS", 12);
    }

    @Test
    public void readsBoardBlanksAndRackOn11x11() throws Exception {
        assertReads(BOARD_11, "DOG.AVE", 26);
    }

    @Test
    public void unmatchedShapeIsAnUnknownTileAtItsPlaceWithItsPng() throws Exception {
        String[] rows = BOARD_15.clone();
        // '+' matches no letter sample; it sits on the board at row 3, column 9 and in the rack at
        // index 3.
        rows[3] = "    QUIZ +     ";
        Bitmap screenshot = DrawnScreenshot.draw(rows, "RET+INS");
        // The first parse gets an immutable copy, and the unchanged original is parsed again at
        // the end.
        ScreenParser parser = parse(screenshot.copy(Bitmap.Config.ARGB_8888, false));
        assertEquals('?', parser.getBoardSquares()[3][9].letter);
        assertEquals("RET?INS", text(parser.getRackSquares()));
        // Unknown tiles are listed board first, then rack.
        UnknownTile board = parser.getUnknownTiles().get(0), rack = parser.getUnknownTiles().get(1);
        assertEquals(2, parser.getUnknownTiles().size());
        assertTrue(board.isOnBoard);
        assertEquals(3, board.row);
        assertEquals(9, board.column);
        assertFalse(rack.isOnBoard);
        assertEquals(3, rack.column);
        assertNotNull(png(rack.fileName));

        // A sample trained from the saved PNG, in the file loadSamples reads, names the shape.
        Bitmap png = png(board.fileName);
        int w = png.getWidth(), h = png.getHeight();
        int[] pixels = new int[w * h];
        png.getPixels(pixels, 0, w, 0, 0, w, h);
        // The letter to assign, 'T', then the PNG's features, in the same line format that
        // MakeLetterSamples writes.
        StringBuilder line = new StringBuilder("T");
        for (int f : ImageTools.extractFeatures(PixelUtils.extractPixels(pixels, w, h, 0, 0, w, h, false), w, h, 5)) line.append(' ').append(f);
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), ImageTools.TRAINED_SAMPLES_FILE))) {
            writer.write(line + "\n");
        }
        // parse() builds a new recognizer, which picks up the trained sample and now reads 'T' at
        // row 3, column 9.
        assertEquals('T', parse(screenshot).getBoardSquares()[3][9].letter);
    }

    @Test
    public void darkPictureFailsIsSunny() {
        Bitmap screenshot = DrawnScreenshot.draw(BOARD_11, "DOG.AVE");
        // Cream tile faces (250, 225, 150) have luminance about 224, above the bar of 200, and
        // cover more than 1% of the picture.
        assertTrue(Binarizer.isSunny(screenshot));
        // Half-transparent black roughly halves every channel and drops the tiles to about 112, so
        // no sample stays bright.
        new Canvas(screenshot).drawColor(Color.argb(128, 0, 0, 0));
        assertFalse(Binarizer.isSunny(screenshot));
    }
}
