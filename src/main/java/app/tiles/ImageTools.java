package app.tiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap loading, scaling and saving, and the letter samples of the local parser.
 * A sample is one text line: the letter, then its feature values (see extractFeatures), separated
 * by spaces. The asset holds the shipped samples; the user's trained samples are appended to
 * TRAINED_SAMPLES_FILE in getFilesDir() in the same format.
 */
public class ImageTools {
    /**
     * Written by UnknownTileDialog.train and read by loadSamples; both must use this name.
     */
    public static final String TRAINED_SAMPLES_FILE = "trained_samples.txt";

    public static List<LabeledSample> loadSamplesFromAssets(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            return readSamples(in);
        }
    }

    /**
     * The user's trained samples; empty when there are none.
     */
    public static List<LabeledSample> loadSamples(Context context) {
        File file = new File(context.getFilesDir(), TRAINED_SAMPLES_FILE);
        if (!file.exists()) {
            // A missing file means nothing has been trained yet, not an error.
            return new ArrayList<>();
        }
        try (InputStream in = new FileInputStream(file)) {
            return readSamples(in);
        } catch (IOException e) {
            // An unreadable file reads as no samples; the error is not passed on.
            return new ArrayList<>();
        }
    }

    public static int countSamples(Context context) {
        // Reads and parses the whole file just to count its lines.
        return loadSamples(context).size();
    }

    private static List<LabeledSample> readSamples(InputStream in) throws IOException {
        List<LabeledSample> samples = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // Surrounding spaces are trimmed, and a run of spaces splits as one.
            String[] parts = line.trim().split(" +");
            // Blank lines and a letter with no features are skipped.
            if (parts.length < 2) {
                continue;
            }
            int[] features = new int[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                features[i - 1] = Integer.parseInt(parts[i]);
            }
            // Only the first character of the first field is taken as the letter.
            samples.add(new LabeledSample(parts[0].charAt(0), features));
        }
        return samples;
    }

    /**
     * Ink share (0-100) of each cell of a grid x grid split of the ink's bounding box, row by row,
     * so the features do not depend on the tile's size or the letter's place in it.
     * @param bin 0/1 ink mask of w x h pixels
     */
    public static int[] extractFeatures(int[] bin, int w, int h, int grid) {
        // The box starts empty (minimum past the end, maximum at -1), so the first ink pixel sets
        // all four bounds.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (bin[y * w + x] != 0) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        int[] features = new int[grid * grid];
        // With no ink at all, every feature is 0.
        if (maxX < 0) {
            return features;
        }
        int boxW = maxX - minX + 1, boxH = maxY - minY + 1;
        for (int gy = 0; gy < grid; gy++) {
            for (int gx = 0; gx < grid; gx++) {
                // Cell edges come from integer division, and max(x0 + 1, ...) keeps each cell at
                // least one pixel wide when the box is narrower than grid. With boxW 12 and grid 5
                // the edges fall at 0, 2, 4, 7, 9, 12 from minX.
                int x0 = minX + gx * boxW / grid, x1 = Math.max(x0 + 1, minX + (gx + 1) * boxW / grid);
                int y0 = minY + gy * boxH / grid, y1 = Math.max(y0 + 1, minY + (gy + 1) * boxH / grid);
                int ink = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        ink += bin[y * w + x];
                    }
                }
                // The share of ink in the cell as a percentage, 0-100, rounded down.
                features[gy * grid + gx] = ink * 100 / ((x1 - x0) * (y1 - y0));
            }
        }
        return features;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // true asks for filtering, which smooths the scaled pixels.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps each pixel to its grey and leaves alpha as it was.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /**
     * Saves the bitmap as a PNG named fileName in getFilesDir(), where readers find it by that name.
     */
    public static void savePng(Context context, String fileName, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // An unsaved tile image only leaves the unknown-tile dialog without its picture.
        }
    }

    public static void saveBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        savePng(context, fileName, bitmap);
    }

    /**
     * Decodes the picture, halving it while it stays at least maxWidth x maxHeight; null if it
     * cannot be read.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size; no pixels are allocated.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles the power-of-two sample size while the next halving still meets both limits.
            // For 4000x3000 against 1080x1920, 3000 / 2 = 1500 < 1920, so the size stays 1.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The stream is opened again because the bounds pass has already read the first one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * The full-size picture in ARGB_8888, as the parsers read it; null if it cannot be decoded.
     */
    public static Bitmap loadBitmap(Uri uri, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 gives every pixel full 8-bit channels for the luminance rules.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * A preview of the picture, at most about the screen's size; null if it cannot be read.
     */
    public static Bitmap loadBitmapFromUri(Uri uri, Context context) {
        Point size = getScreenSize(context);
        // A picture large enough keeps each side at least the screen's; a 2160x3840 picture on a
        // 1080x1920 screen decodes at 1080x1920 with sample size 2.
        return decodeSampledBitmap(context, uri, size.x, size.y);
    }

    /**
     * The size apps can use, without the system bars.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The whole display, as a screenshot shows it.
     */
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Whether the picture has the width/height ratio of the screen apps use; a screenshot that
     * also holds a side navigation bar does not.
     */
    public static boolean matchesScreenRatio(Bitmap bitmap) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Width over height in pixels, in the current orientation.
        float screenRatio = metrics.widthPixels / (float) metrics.heightPixels;
        // A 0.01 tolerance absorbs rounding; 1080x1920 (0.5625) against a 1080x2400 screen (0.45)
        // does not match.
        return Math.abs(bitmap.getWidth() / (float) bitmap.getHeight() - screenRatio) < 0.01f;
    }
}
