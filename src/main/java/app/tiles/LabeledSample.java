/*
 * Holds one letter with its pixel values and scores another pixel array by summed squared
 * differences over the argument's length, so this sample's array must be at least that long.
 */
package app.tiles;

public class LabeledSample {
    private char letter;
    private int[] pixels;

    public LabeledSample(char letter, int[] pixels) {
        this.letter = letter;
        this.pixels = pixels;
    }

    public int squaredDistance(int[] pixels) {
        int sum = 0;

        for(int i = 0; i < pixels.length; i++) {
            int dif = this.pixels[i] - pixels[i];
            sum += dif * dif;
        }

        return sum;
    }
    public char getLetter() {
        return letter;
    }
}
