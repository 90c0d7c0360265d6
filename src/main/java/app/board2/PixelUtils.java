package app.board2;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Pixel rules of the local parser. A tile face is light (luminance 150 or more): cream for a
 * normal letter, light blue (blue well above red) for a blank played as a letter. Letters are
 * dark ink (luminance under 110). Empty board squares, the board's red grid, the rack band and
 * the dark background are neither.
 */
public class PixelUtils {
    private static final int FACE_MIN = 150;
    private static final int INK_MAX = 110;
    /**
     * Stricter ink limit for the alternate mask: only pixels under 60 count as ink.
     */
    private static final int INK_MAX_ALTERNATE = 60;

    /**
     * Integer luma with weights summing to 1000, so the result stays 0-255; pure white gives
     * 255000 / 1000 = 255.
     */
    private static int luminance(int argb) {
        return (299 * Color.red(argb) + 587 * Color.green(argb) + 114 * Color.blue(argb)) / 1000;
    }

    private static int[] pixelsOf(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /**
     * True when the cell holds no tile: less than 30% of it is tile face. Board cells and rack
     * slots follow the same rule.
     */
    public static boolean isBlankTile(Bitmap image, boolean isRack) {
        int[] pixels = pixelsOf(image);
        int face = 0;
        for (int p : pixels) {
            if (luminance(p) >= FACE_MIN) {
                face++;
            }
        }
        // Integer form of face / pixels < 0.3, with no division; 100 pixels with 29 face pixels
        // give 290 < 300, so the cell is blank.
        return face * 10 < pixels.length * 3;
    }

    /**
     * The 0/1 ink mask of the cw x ch rectangle at (x, y). The alternate mask keeps only the
     * darkest pixels, which opens thin gaps that anti-aliasing fills (a C or G read as an O).
     */
    public static int[] extractPixels(int[] argb, int w, int h, int x, int y, int cw, int ch, boolean alternate) {
        int limit = alternate ? INK_MAX_ALTERNATE : INK_MAX;
        int[] bin = new int[cw * ch];
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                // argb is row-major with row stride w; the caller keeps x + cw <= w and the
                // rectangle inside the image.
                bin[row * cw + col] = luminance(argb[(y + row) * w + x + col]) < limit ? 1 : 0;
            }
        }
        return bin;
    }

    /**
     * True for a tile face with no letter, at most a dot: under 2% of the cell is ink.
     */
    public static boolean isDotTile(int[] bin, int w, int h) {
        int ink = 0;
        for (int i = 0; i < w * h; i++) {
            ink += bin[i];
        }
        // Integer form of ink / area < 1/50; a 20x20 cell with 7 ink pixels gives 350 < 400, so it
        // counts as dotted.
        return ink * 50 < w * h;
    }

    /**
     * True for a normal (cream) tile, false for a blue one, by the colour of most of its face.
     */
    public static boolean isCreamTile(Bitmap image) {
        int face = 0, blue = 0;
        for (int p : pixelsOf(image)) {
            if (luminance(p) >= FACE_MIN) {
                face++;
                // Blue must exceed red by more than 60 for the pixel to count as blank-tile blue.
                if (Color.blue(p) > Color.red(p) + 60) {
                    blue++;
                }
            }
        }
        // A tie counts as cream, and so does a cell with no face pixels (0 <= 0).
        return blue * 2 <= face;
    }
}
