/*
 * Checks the app's two entry points end to end on a fixed 360x640dp xxhdpi screen. A launcher
 * intent to TitleActivity must show its three start controls. An image shared to TitleActivity
 * must be forwarded to AssistActivity, whose result gallery is then checked for order and for
 * hidden answers. Native graphics mode makes DrawnScreenshot produce real pixels, so the shared
 * PNG holds an actual drawn board.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Adapter;

import com.sytetor.snapcheats.common.solver.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.board2.DrawnScreenshot;
import us.feras.ecogallery.EcoGallery;

/**
 * The start as a user meets it: the launcher opens the title screen; a game screenshot shared to
 * the app ends on the result screen with the moves ranked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTitleScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TitleActivity.class);
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class, launch).setup().get();
        assertTrue(title.findViewById(R.id.txtSnapToGame).isShown());
        assertTrue(title.findViewById(R.id.txtImportScreenshot).isShown());
        assertTrue(title.findViewById(R.id.titleSettingsButton).isShown());
    }

    @Test
    public void sharedScreenshotEndsOnRankedMoves() throws Exception {
        // Fifteen rows of fifteen cells, all empty except row 7, which holds QUIZ in columns 5 to
        // 8; RETAINS is drawn as the rack.
        String[] rows = {"               ", "               ", "               ", "               ",
                "               ", "               ", "               ", "     QUIZ      ", "               ",
                "               ", "               ", "               ", "               ", "               ",
                "               "};
        File png = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Written at quality 100 into the cache dir, so the share intent can point at it with
            // a file uri.
            DrawnScreenshot.draw(rows, "RETAINS").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
                .setClass(app, TitleActivity.class);
        Robolectric.buildActivity(TitleActivity.class, share).setup();
        // TitleActivity does not show results itself; it starts AssistActivity, and that recorded
        // intent is used to build the result screen.
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), forwarded.getComponent().getClassName());

        AssistActivity assist = Robolectric.buildActivity(AssistActivity.class, forwarded).setup().get();
        // The gallery is read only after StartApp.settle(), so the work queued during setup has
        // run.
        StartApp.settle();
        Adapter moves = ((EcoGallery) assist.findViewById(R.id.assist_result_gallery)).getAdapter();
        assertTrue(moves.getCount() > 3);
        // Each adjacent pair is compared, so priorities may never rise along the list: 9, 7, 7
        // passes, while 7, 9 fails.
        for (int i = 1; i < moves.getCount(); i++) {
            assertTrue(((Word) moves.getItem(i - 1)).priority >= ((Word) moves.getItem(i)).priority);
        }
        // Not VIP: the top answers are hidden.
        assertTrue(((Word) moves.getItem(0)).isHidden);
        // The last move is shown, so hiding stops short of the whole list for a non-VIP user.
        assertFalse(((Word) moves.getItem(moves.getCount() - 1)).isHidden);
    }
}
