package app.board2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Test helper: draws a 1080x1920 game screenshot laid out as BoardScanner and RackScanner search
 * it at density 3 (xxhdpi).
 */
public class DrawnScreenshot {
    static final int W = 1080, H = 1920, TOP = 330, RACK_TOP = 1440, RACK_LEFT = 39;
    static final int BACKGROUND = Color.rgb(25, 160, 170), GRID = Color.rgb(200, 90, 80), EMPTY = Color.rgb(60, 110, 120);

    /**
     * rows: 15 or 11 strings; ' ' an empty square, upper case a tile, lower case a blue (blank)
     * tile with that letter, other characters drawn on a tile as they are. rack: 7 characters
     * likewise, '.' a tile with no letter.
     */
    public static Bitmap draw(String[] rows, String rack) {
        // The margin is 12 px on 15x15 and 26 on 11x11. The board is square, so bottom = 330 +
        // 1056 = 1386 on 15x15.
        int n = rows.length, left = n == 11 ? 26 : 12, bottom = TOP + W - 2 * left;
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        if (n == 11) { // light then dark frame (findBoardLeftAlt); 6 px below the board (findBoardTopAlt)
            fill(canvas, 12, TOP - 8, W - 12, bottom + 6, Color.rgb(170, 210, 235));
            fill(canvas, 18, TOP - 8, W - 18, bottom + 6, Color.rgb(60, 70, 110));
        }
        // The red grid; on 15x15 it ends density - 1 px below the board (findBoardTop).
        fill(canvas, left, TOP, W - left, bottom + (n == 11 ? 0 : 2), GRID);
        // 1056 / 15 = 70.4 px per square on 15x15, 1028 / 11 ≈ 93.5 on 11x11.
        float cell = (W - 2 * left) / (float) n;
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                // A 3 px inset on each side leaves grid lines showing between squares.
                float x = left + c * cell + 3, y = TOP + r * cell + 3;
                if (rows[r].charAt(c) == ' ') fill(canvas, x, y, x + cell - 6, y + cell - 6, EMPTY);
                else tile(canvas, x, y, cell - 6, rows[r].charAt(c));
            }
        }
        // The rack band: findRackTop meets its top, findRackLeft its sides; tiles start 3 * density lower.
        int tileWidth = (W - 2 * RACK_LEFT) / 7;
        // The band is tileWidth + 20 px tall, 163 px here.
        fill(canvas, RACK_LEFT + 1, RACK_TOP, W - RACK_LEFT - 1, RACK_TOP + tileWidth + 20, Color.rgb(100, 130, 210));
        for (int i = 0; i < 7; i++) {
            if (rack.charAt(i) != ' ') tile(canvas, RACK_LEFT + i * tileWidth + 4, RACK_TOP + 13, tileWidth - 8, rack.charAt(i));
        }
        return bitmap;
    }

    /** A tile face of side size with its letter, drawn as the letter samples are. */
    public static void tile(Canvas canvas, float x, float y, float size, char ch) {
        // Lower case gets the blue face that marks a blank; others get the cream face.
        fill(canvas, x, y, x + size, y + size, Character.isLowerCase(ch) ? Color.rgb(130, 200, 255) : Color.rgb(250, 225, 150));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(40, 30, 30));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        // '.' leaves the face without a letter.
        if (ch != '.') canvas.drawText(String.valueOf(Character.toUpperCase(ch)), x + size / 2, y + size * 0.75f, paint);
    }

    static void fill(Canvas canvas, float l, float t, float r, float b, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(l, t, r, b, paint);
    }
}
