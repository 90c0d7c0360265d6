package local;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Screenshot checks made before the local parse.
 */
public class Binarizer {

    /**
     * Whether the screenshot is lit as the game shows it: at least 1% of a 100 x 100 sample of its
     * pixels is near white (luminance 200 or more), as tile faces are. A dimmed or dark screen has
     * none.
     */
    public static boolean isSunny(Bitmap bitmap) {
        int bright = 0;
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 100; j++) {
                // Points step by a hundredth of each side, from 0 to 99/100, so they stay inside
                // the bitmap.
                int p = bitmap.getPixel(i * bitmap.getWidth() / 100, j * bitmap.getHeight() / 100);
                // Luminance times 1000, so 200000 is luminance 200; pure white gives 255000.
                if (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p) >= 200000) {
                    bright++;
                }
            }
        }
        return bright >= 100;
    }
}
