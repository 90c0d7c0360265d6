/*
 * Draws a synthetic screenshot with two unreadable tiles and parses it with WordChumsRecognizer.
 * The unknown tiles are then resolved through UnknownTileDialog, and the screenshot is parsed
 * again. The second parse reads both tiles as T and reports nothing unknown, so a resolution
 * carries over to later parses.
 */
package app.tiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.board2.DrawnScreenshot;
import app.board2.WordChumsRecognizer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UnknownTileDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Parses as AssistActivity does. */
    private ScreenParser parse(Bitmap screenshot) throws Exception {
        ScreenParser parser = new WordChumsRecognizer(activity);
        // The shared StatusBarInfo instance is set before parsing, because the parser is handed
        // that instance.
        StatusBarInfo.setInstance(StatusBarInfo.fromActivity(activity));
        parser.parseScreenshot(screenshot, StatusBarInfo.getInstance(), activity.getResources().getDisplayMetrics().density, false);
        return parser;
    }

    private void press(UnknownTileDialog dialog, String key) {
        ArrayList<View> found = new ArrayList<>();
        // Clicks the first view that findViewsWithText matches for the key, which is how the
        // dialog's letter keys are reached by their labels.
        dialog.getView().findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void resolvesEachTileAndTheNextParseMatchesTheTrainedSample() throws Exception {
        String[] rows = new String[15];
        Arrays.fill(rows, "               ");
        // Each '+' draws a tile that the first parse cannot read: one on the board at row 7,
        // column 8, and one at rack index 3.
        rows[7] = "      CA+      ";
        Bitmap screenshot = DrawnScreenshot.draw(rows, "RET+INS");
        // The first parse gets a copy, so the second parse starts from the bitmap exactly as
        // drawn.
        ScreenParser first = parse(screenshot.copy(Bitmap.Config.ARGB_8888, false));

        List<String> resolved = new ArrayList<>();
        UnknownTileDialog dialog = UnknownTileDialog.newInstance(first.getUnknownTiles());
        dialog.setListener(new TileResolvedListener() {
            @Override
            public void onResolvedTile(UnknownTile tile, char letter, boolean blank) {
                resolved.add(tile.isOnBoard + ":" + letter + ":" + blank);
            }

            @Override
            public void onResolvedComplete() {
                resolved.add("complete");
            }
        });
        dialog.show(activity.getFragmentManager(), "unknown_tile_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        press(dialog, "T");
        press(dialog, "?");
        // The board tile is resolved first, as T, then the rack tile, as a blank '.', and the
        // completion call comes last.
        assertEquals(List.of("true:T:false", "false:.:true", "complete"), resolved);

        ScreenParser second = parse(screenshot);
        assertEquals('T', second.getBoardSquares()[7][8].letter);
        assertEquals('T', second.getRackSquares()[3].letter);
        assertTrue(second.getUnknownTiles().isEmpty());
    }
}
