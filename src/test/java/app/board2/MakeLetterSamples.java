/*
 * Writes one line for each letter at each tile size, 78 lines in all. Each line holds the letter,
 * then the features that ImageTools.extractFeatures returns for the whole bitmap of a tile drawn
 * by DrawnScreenshot.tile. The samples therefore match the tiles in the drawn test screenshots.
 */
package app.board2;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileWriter;

import app.tiles.ImageTools;

/**
 * Makes src/main/assets/word_chums_ratios.txt: A-Z drawn on tile squares of three sizes, read as
 * TileClassifier reads a tile. Run: mvn -q test -Dtest=MakeLetterSamples
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeLetterSamples {
    @Test
    public void make() throws Exception {
        StringBuilder out = new StringBuilder();
        // Each of the 26 letters is drawn and sampled once at each of these tile sides in pixels.
        for (int size : new int[] {40, 70, 130}) {
            for (char ch = 'A'; ch <= 'Z'; ch++) {
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                DrawnScreenshot.tile(new Canvas(bitmap), 0, 0, size, ch);
                int[] pixels = new int[size * size];
                bitmap.getPixels(pixels, 0, size, 0, 0, size, size);
                out.append(ch);
                for (int f : ImageTools.extractFeatures(PixelUtils.extractPixels(pixels, size, size, 0, 0, size, size, false), size, size, 5)) {
                    out.append(' ').append(f);
                }
                out.append('\n');
            }
        }
        // The path is relative to the working directory, so the run must start at the project
        // root; an existing file is overwritten.
        try (FileWriter writer = new FileWriter("src/main/assets/word_chums_ratios.txt")) {
            writer.write(out.toString());
        }
    }
}
