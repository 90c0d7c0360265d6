/*
 * Tests of the result screen, AssistActivity. Each one makes a picture (a drawn board, a plain
 * colour, or a MediaStore row), shares it to TitleActivity, and builds the result screen from the
 * intent TitleActivity starts. Helpers read the moves from the EcoGallery's Word items, map board
 * children to "row,column" over 15 columns, find dialogs by fragment tag, and press dialog views
 * by their text. StartApp.settle() follows each action, so solving, dialogs and previews have
 * finished before anything is asserted. Definitions come from a StandInServer shared by the whole
 * class; the OCR test starts its own server and clears its property when it is done.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.ui.BoardView;
import com.sytetor.snapcheats.wordchums.ui.RackView;
import com.sytetor.snapcheats.wordchums.ui.Tile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.board2.DrawnScreenshot;
import j0.ScreenshotObserverTest;
import server.StandInServer;
import us.feras.ecogallery.EcoGallery;

/**
 * The result screen's own jobs, each from a screenshot shared to the app as the user shares one:
 * previews, unknown tiles, tile edits, definitions, disabling a word, server OCR, the screenshot
 * error dialogs, recreation and deleting the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ResultScreenTest {
    /**
     * One empty board row of fifteen spaces.
     */
    private static final String E = "               ";
    /**
     * Fifteen rows make a 15x15 board; row 7 holds QUIZ in columns 5 to 8.
     */
    private static final String[] QUIZ = {E, E, E, E, E, E, E, "     QUIZ      ", E, E, E, E, E, E, E};
    private static StandInServer definitions;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDefinitionServer() throws Exception {
        definitions = new StandInServer("DefinitionServer");
        // The definition lookup reads this property, so it must be set before any test opens a
        // definition.
        System.setProperty("server.api.wordhelper.example", definitions.url);
    }

    @AfterClass
    public static void stopDefinitionServer() {
        System.clearProperty("server.api.wordhelper.example");
        definitions.close();
    }

    /** Shares the picture to the title screen, which hands it to the result screen. */
    private ActivityController<AssistActivity> share(Uri picture) throws Exception {
        // The picture goes out as ACTION_SEND with EXTRA_STREAM, addressed to TitleActivity, the
        // way a share from another app arrives.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture)
                .setClass(app, TitleActivity.class);
        Robolectric.buildActivity(TitleActivity.class, share).setup();
        // Robolectric does not start the next activity by itself, so the result screen is built
        // from the intent that TitleActivity started.
        ActivityController<AssistActivity> result = Robolectric.buildActivity(AssistActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        StartApp.settle();
        return result;
    }

    private ActivityController<AssistActivity> share(Bitmap picture) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime gives every shared picture its own URI.
        Uri uri = Uri.parse("content://pictures/" + System.nanoTime() + ".png");
        // The supplier opens a fresh stream over the same bytes each time, so the picture can be
        // read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return share(uri);
    }

    private static Bitmap plain(int color) {
        // The bitmap is 1080x1920, the size the OCR server's output is expected to report.
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    private static EcoGallery gallery(AssistActivity screen) {
        return screen.findViewById(R.id.assist_result_gallery);
    }

    private static List<String> moves(AssistActivity screen) {
        List<String> moves = new ArrayList<>();
        for (int i = 0; i < gallery(screen).getCount(); i++) {
            Word word = (Word) gallery(screen).getItemAtPosition(i);
            // Hidden moves get "?" appended, so one list of strings records both the word and
            // whether it is hidden.
            moves.add(word.text + (word.isHidden ? "?" : ""));
        }
        return moves;
    }

    private static boolean anyHas(List<String> moves, String letter) {
        return moves.stream().anyMatch(move -> move.contains(letter));
    }

    private static void select(AssistActivity screen, int position) throws Exception {
        gallery(screen).setSelection(position);
        StartApp.settle();
    }

    private static DialogFragment dialog(AssistActivity screen, String tag) throws Exception {
        StartApp.settle();
        // This returns null when no fragment carries the tag, which the tests use to check that a
        // dialog has closed.
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the view showing the text in the dialog. */
    private static void press(DialogFragment dialog, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // A dialog with a content view is searched there; any other dialog is searched through its
        // window's decor view.
        View root = dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is clicked; if the text is missing, get(0) throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
        StartApp.settle();
    }

    /** Taps a board or rack tile and the key in the edit dialog that opens. */
    private static void editTile(AssistActivity screen, View tile, String key) throws Exception {
        tile.performClick();
        press(dialog(screen, "edit_tile_dialog_key"), key);
    }

    /** Board squares with a previewed letter, as "row,column". */
    private static List<String> previewed(AssistActivity screen) {
        BoardView board = screen.findViewById(R.id.assist_board_view);
        List<String> squares = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            // Children run in row-major order, so index i is row i/15 and column i%15; child 113,
            // for example, is "7,8".
            if (((Tile) board.getChildAt(i)).hasPendingLetter()) squares.add(i / 15 + "," + i % 15);
        }
        return squares;
    }

    private static char boardLetter(AssistActivity screen, int row, int column) {
        // An empty square reads ' ', which covered() and the OCR test rely on.
        return ((BoardView) screen.findViewById(R.id.assist_board_view)).getLetters()[row][column].letter;
    }

    /** A press held until the long-press timeout passes. */
    private static void longPress(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The touch lands 20 px inside the view's top-left corner in window coordinates; a
        // one-second idle passes the long-press timeout, and CANCEL then ends the gesture without
        // a click.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_CANCEL, at[0] + 20, at[1] + 20, 0));
    }

    /** Waits until the definition dialog shows definitions of the word. */
    private static String definitionsShown(AssistActivity screen, String word) throws Exception {
        // The loop polls up to 100 times with 50 ms sleeps, about 5 seconds in all. It requires
        // both the matching word and a non-empty list, so content left from another word is not
        // taken.
        for (int i = 0; i < 100; i++) {
            DialogFragment definition = dialog(screen, AssistActivity.DEFINITION_DIALOG_KEY);
            TextView shown = definition.getView().findViewById(R.id.definition_word);
            TextView list = definition.getView().findViewById(R.id.definition_list);
            if (shown.getText().toString().equals(word) && list.getText().length() > 0) return list.getText().toString();
            Thread.sleep(50);
        }
        throw new AssertionError("no definitions of " + word);
    }

    /** The empty board squares that the selected move covers, as "row,column". */
    private static List<String> covered(AssistActivity screen) {
        Word word = (Word) gallery(screen).getSelectedItem();
        List<String> covered = new ArrayList<>();
        for (int i = 0; i < word.text.length(); i++) {
            // A vertical move advances the row and a horizontal one the column; a horizontal word
            // of length 4 at 7,3 visits 7,3 through 7,6.
            int row = word.row + (word.isVertical ? i : 0), column = word.column + (word.isVertical ? 0 : i);
            // Only empty squares are counted, since squares that already hold a letter get no
            // preview.
            if (boardLetter(screen, row, column) == ' ') covered.add(row + "," + column);
        }
        return covered;
    }

    @Test
    public void selectingAMovePreviewsItOnTheBoardUnlessItIsHidden() throws Exception {
        AssistActivity screen = share(DrawnScreenshot.draw(QUIZ, "RETAINS")).get();
        // Position 5 is chosen because position 0, the top answer, is hidden and has no preview.
        select(screen, 5);
        List<String> covered = covered(screen);
        assertFalse(covered.isEmpty());
        // The previewed squares must match the covered squares exactly and in the same order.
        assertEquals(covered, previewed(screen));
        // A hidden top answer is not drawn.
        select(screen, 0);
        assertTrue(((Word) gallery(screen).getSelectedItem()).isHidden);
        assertTrue(previewed(screen).isEmpty());
        // The first solve shows its tooltip under Switch to game, in the screen's window.
        PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        // The tooltip's root layout params must carry this screen's window token, which shows it
        // is attached to the activity's window.
        assertEquals(screen.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) tooltip.getContentView().getRootView().getLayoutParams()).token);
    }

    @Test
    public void unknownTilesAreResolvedOnTheResultScreenThenSolved() throws Exception {
        // Row 7 reads C, A and then a "+" tile in columns 6 to 8, and the rack holds one "+" as
        // well.
        String[] rows = {E, E, E, E, E, E, E, "      CA+      ", E, E, E, E, E, E, E};
        AssistActivity screen = share(DrawnScreenshot.draw(rows, "RET+INS")).get();
        // There are no moves while tiles are still unknown.
        assertTrue(moves(screen).isEmpty());
        DialogFragment unknown = dialog(screen, AssistActivity.UNKNOWN_TILE_DIALOG_KEY);
        // The answers go in order: the board tile first, as T, then the rack tile, as the blank
        // "?".
        press(unknown, "T");
        press(unknown, "?");
        assertNull(dialog(screen, AssistActivity.UNKNOWN_TILE_DIALOG_KEY));
        // Each answer lands on its own square and slot: the board tile reads T, the rack tile is a blank.
        assertEquals('T', boardLetter(screen, 7, 8));
        // Index 3 of the rack "RET+INS" is the "+" slot, and a blank is stored there as '.'.
        assertEquals('.', ((RackView) screen.findViewById(R.id.assist_rack_view)).getLetters()[3].letter);
        // Moves are stored in lower case, so the word through the resolved CAT appears as "cats".
        assertTrue(moves(screen).contains("cats"));
    }

    @Test
    public void editedBoardAndRackTilesChangeTheMoves() throws Exception {
        AssistActivity screen = share(DrawnScreenshot.draw(QUIZ, "RETAINS")).get();
        List<String> before = moves(screen);
        // Before any edit, the board's Z puts a z in some moves, and the rack RETAINS has no x.
        assertTrue(anyHas(before, "z"));
        assertFalse(anyHas(before, "x"));
        // A move other than the first is selected, so the later check can show whether the preview
        // follows the selection after the solve.
        select(screen, 3);

        screen.findViewById(R.id.assist_edit_view).performClick();
        BoardView board = screen.findViewById(R.id.assist_board_view);
        // Child 7*15+8, that is 113, is row 7, column 8: the Z of QUIZ.
        editTile(screen, board.getChildAt(7 * 15 + 8), "Clear");
        // Rack child 0 is the R of RETAINS.
        editTile(screen, ((RackView) screen.findViewById(R.id.assist_rack_view)).getChildAt(0), "X");
        // The second click leaves edit mode, which solves again with the edited tiles.
        screen.findViewById(R.id.assist_edit_view).performClick();
        StartApp.settle();
        // The board's Z is gone and the rack's R is an X.
        List<String> after = moves(screen);
        assertFalse(after.isEmpty());
        assertFalse(anyHas(after, "z"));
        assertTrue(anyHas(after, "x"));
        // Only the new selection is previewed.
        assertEquals(covered(screen), previewed(screen));
    }

    @Test
    public void definitionsOpenFromTheMenuAndFromALongPress() throws Exception {
        AssistActivity screen = share(DrawnScreenshot.draw(QUIZ, "RETAINS")).get();
        String selected = ((Word) gallery(screen).getSelectedItem()).text;
        shadowOf(screen).clickMenuItem(R.id.action_definition_lookup);
        assertTrue(definitionsShown(screen, selected).contains("WordNet"));
        dialog(screen, AssistActivity.DEFINITION_DIALOG_KEY).dismiss();

        int next = gallery(screen).getSelectedItemPosition() + 1;
        // The gallery's children cover only the visible positions, so the adapter position is
        // shifted by the first visible position to find the child view.
        longPress(gallery(screen).getChildAt(next - gallery(screen).getFirstVisiblePosition()));
        // The long press must open definitions of the next move, not of the selected one.
        definitionsShown(screen, ((Word) gallery(screen).getItemAtPosition(next)).text);
    }

    @Test
    public void aDisabledWordIsGoneFromTheNextSolve() throws Exception {
        AssistActivity screen = share(DrawnScreenshot.draw(QUIZ, "RETAINS")).get();
        String word = ((Word) gallery(screen).getSelectedItem()).text;
        shadowOf(screen).clickMenuItem(R.id.action_definition_lookup);
        definitionsShown(screen, word);
        dialog(screen, AssistActivity.DEFINITION_DIALOG_KEY).getView().findViewById(R.id.disable_word).performClick();
        press(dialog(screen, AssistActivity.DISABLE_WORD_CONFIRMATION_DIALOG_KEY), app.getString(R.string.action_yes_disable));
        press(dialog(screen, AssistActivity.WORD_DISABLED_DIALOG_TAG), app.getString(R.string.label_ok));
        // Confirming the disable and pressing OK also closes the definition dialog.
        assertNull(dialog(screen, AssistActivity.DEFINITION_DIALOG_KEY));

        // Leaving edit mode solves again.
        assertTrue(moves(screen).contains(word));
        screen.findViewById(R.id.assist_edit_view).performClick();
        screen.findViewById(R.id.assist_edit_view).performClick();
        StartApp.settle();
        assertFalse(moves(screen).isEmpty());
        assertFalse(moves(screen).contains(word));
    }

    @Test
    public void aBoardTheDeviceCannotReadGoesToTheServerThenToTheErrorDialog() throws Exception {
        try (StandInServer ocr = new StandInServer("OcrServer")) {
            System.setProperty("server.api.service.example", ocr.url);
            AssistActivity screen = share(plain(Color.WHITE)).get();
            // The OCR server's output must show that it got the full 1080x1920 picture at xxhdpi
            // density 3 and could not read a board; that output is also the assert's message.
            assertTrue(ocr.output(), ocr.output().contains("1080x1920 picture, density 3.000000: board not read"));
            assertNotNull(dialog(screen, AssistActivity.SCREENSHOT_ERROR_DIALOG_KEY));
            // An empty board is left to fill in by hand.
            assertEquals(' ', boardLetter(screen, 7, 7));
            screen.findViewById(R.id.assist_edit_view).performClick();
            // In edit mode the rack is visible, so tiles can be entered by hand.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.assist_rack_view).getVisibility());
        } finally {
            // The property is cleared in finally, so a failed assert does not leave the OCR URL
            // set for the tests that follow.
            System.clearProperty("server.api.service.example");
        }
    }

    @Test
    public void unreadableAndDarkScreenshotsShowTheirDialogs() throws Exception {
        // Server OCR turned off in settings: the error dialog comes at once, and leads to the doctor.
        AppPreferences.setUseServerOcrDialogShown(app, true);
        AppPreferences.setUseServerOcr(app, false);
        AssistActivity screen = share(plain(Color.WHITE)).get();
        DialogFragment error = dialog(screen, AssistActivity.SCREENSHOT_ERROR_DIALOG_KEY);
        error.getView().findViewById(R.id.act_screenshot_error_dr_btn).performClick();
        assertNotNull(dialog(screen, "screenshot_doctor_dialog_key"));

        // A dark picture is not parsed at all.
        AppPreferences.setUseServerOcr(app, true);
        // A plain rgb(20, 20, 30) picture serves as the dark case.
        screen = share(plain(Color.rgb(20, 20, 30))).get();
        assertNull(dialog(screen, AssistActivity.SCREENSHOT_ERROR_DIALOG_KEY));
        DialogFragment cloudy = dialog(screen, "screenshot_error_not_sunny");
        assertEquals(app.getString(R.string.error_dialog_cloudy_message),
                ((TextView) cloudy.getDialog().findViewById(com.sytetor.snapcheats.common.R.id.m)).getText().toString());
    }

    @Test
    public void theResultScreenSurvivesRecreation() throws Exception {
        ActivityController<AssistActivity> controller = share(DrawnScreenshot.draw(QUIZ, "RETAINS"));
        select(controller.get(), 5);
        List<String> moves = moves(controller.get());
        // The top move is hidden before recreation.
        assertTrue(moves.get(0).endsWith("?"));

        controller.recreate();
        StartApp.settle();
        AssistActivity screen = controller.get();
        // After recreation the list is the same, hidden marks included, the selection is still 5,
        // and the board still holds the Q at 7,5.
        assertEquals(moves, moves(screen));
        assertEquals(5, gallery(screen).getSelectedItemPosition());
        assertEquals('Q', boardLetter(screen, 7, 5));

        // Answers a rewarded ad has shown stay shown.
        controller = share(DrawnScreenshot.draw(QUIZ, "RETAINS"));
        select(controller.get(), 0);
        // Clicking the selected hidden top answer reveals it, and the reveal must survive the
        // recreation below.
        gallery(controller.get()).performItemClick(gallery(controller.get()).getSelectedView(), 0, 0);
        StartApp.settle();
        assertFalse(moves(controller.get()).get(0).endsWith("?"));
        controller.recreate();
        StartApp.settle();
        assertFalse(moves(controller.get()).get(0).endsWith("?"));

        // Turned while the moves are being found, the screen finds them again.
        controller = Robolectric.buildActivity(AssistActivity.class, controller.getIntent()).setup();
        TextView state = controller.get().findViewById(R.id.solving_text);
        // The main looper is run one task at a time until the solving text appears, so recreation
        // happens mid-solve; when the looper is idle, the 10 ms sleep lets other threads move on.
        while (!state.getText().toString().equals(app.getString(R.string.solve_state_solving_progress))) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.recreate();
        StartApp.settle();
        // Recreated mid-solve, the screen still ends with the same moves as the first share.
        assertEquals(moves, moves(controller.get()));
    }

    /** A drawn screenshot in MediaStore's images, its row holding the values. */
    private Uri inMediaStore(ContentValues values) {
        // The insert goes to whatever provider is registered under MediaStore.AUTHORITY, and the
        // drawn board's bytes are served from the returned URI.
        Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DrawnScreenshot.draw(QUIZ, "RETAINS").compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        return picture;
    }

    @Test
    public void aPictureWhoseProviderGivesNoNameIsRead() throws Exception {
        // A provider is installed under MediaStore.AUTHORITY so that inserts and queries reach it,
        // and it is shut down at the end of the test.
        ScreenshotObserverTest.Media media = Robolectric.setupContentProvider(ScreenshotObserverTest.Media.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        // Only a RELATIVE_PATH is stored, with no DISPLAY_NAME.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        assertFalse(moves(share(inMediaStore(values)).get()).isEmpty());
        media.shutdown();
    }

    @Test
    public void theScreenshotIsDeletedAfterUseWhenTheSettingIsOn() throws Exception {
        ScreenshotObserverTest.Media media = Robolectric.setupContentProvider(ScreenshotObserverTest.Media.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        Uri screenshot = inMediaStore(values);
        // The preference is turned on after the row exists and before the share.
        AppPreferences.setDeleteScreenshots(app, true);

        AssistActivity screen = share(screenshot).get();
        assertFalse(moves(screen).isEmpty());
        try (Cursor left = app.getContentResolver().query(screenshot, null, null, null, null)) {
            // A query that returns no rows shows the screenshot's row was removed after use.
            assertEquals(0, left.getCount());
        }
        media.shutdown();
    }
}
