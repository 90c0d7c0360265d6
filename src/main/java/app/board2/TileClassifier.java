package app.board2;

import android.graphics.Bitmap;

import java.util.List;

import app.board.Square;
import app.tiles.ImageTools;
import app.tiles.LabeledSample;

/**
 * Module to convert a small tile image to a Square object
 */
public class TileClassifier {

    /**
     * Given a set of samples and the features extracted from a square,
     * see which of the samples is the best match using a squared distance metric
     *
     * @param imagePixels features extracted from the square
     * @return the letter of the best matched sample
     */
    private char matchTemplate(int[] imagePixels, List<LabeledSample> allSamples) {
        int dist;
        // Samples at squared distance 20000 or more never match and the letter stays '?'. An empty
        // sample list also gives '?'. On ties the earlier sample wins.
        int score = 20000; // Lower is better
        char resultLetter = '?';

        for (LabeledSample s: allSamples) {
            dist = s.squaredDistance(imagePixels);
            if (dist < score) {
                score = dist;
                resultLetter = s.getLetter();
            }
        }
        return resultLetter;
    }

    /**
     * Convert the image into a Square object
     * @param image The image of the Scrabble square; could be blank
     * @param imageWidth The screen width, maybe larger than the image
     * @param isRack true if square is on rack
     * @return A Square object, if it can be identified.
     */
    public Square classifyTile(Bitmap image, int imageWidth, boolean isRack, List<LabeledSample> allSamples) {
        int SMALL_SCALE = 32; // The tile is scaled down to 32x32 pixels to check if it is blank
        Square out = new Square();
        out.letter = '?';
        // The 32x32 copy is used only for the blank and empty checks; features come from the
        // full-size pixels.
        Bitmap smallImage = ImageTools.scaleBitmap(image, SMALL_SCALE, SMALL_SCALE);
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        // Quickly determine if this is a blank tile
        if (PixelUtils.isBlankTile(smallImage, isRack)) {
            out.letter = ' ';
        } else {
            boolean isDotted = false;
            int[] binaryTile = PixelUtils.extractPixels(pixels, width, height, 0,0, width, height, false);

            isDotted = PixelUtils.isDotTile(binaryTile, width, height);
            if (isDotted) {
                // BoardScanner turns '.' into '?' and saves the tile as unknown.
                out.letter = '.';
            } else {
                int[] extractedLetter = ImageTools.extractFeatures(binaryTile, width, height, 5);

                out.letter = matchTemplate(extractedLetter, allSamples);
                // Re-check an 'O' match using the alternate pixel extraction
                if (out.letter == 'O') {
                    binaryTile = PixelUtils.extractPixels(pixels, width, height, 0, 0, width, height, true);
                    extractedLetter = ImageTools.extractFeatures(binaryTile, width, height, 5);
                    out.letter =  matchTemplate(extractedLetter, allSamples);
                }
            }
        }

        if (out.letter != ' ') {
            // Set for every result except ' ', including '?' and '.'.
            out.blank = !PixelUtils.isCreamTile(smallImage);
        }

        // Only the scaled copy is recycled; the caller's image stays valid.
        smallImage.recycle();
        return out;
    }
}
