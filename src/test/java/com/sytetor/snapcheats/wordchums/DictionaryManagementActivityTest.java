/*
 * Checks that a word removed from the custom dictionary drops out of solver output and is listed
 * struck through on DictionaryManagementActivity after a reload. The word comes back to the solver
 * once its row is tapped. solvedWords runs the application's validator on an empty 15 by 15 board
 * with the rack E X A M P L E, so its output depends only on the dictionary and those seven
 * letters.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Paint;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetor.snapcheats.common.solver.Word;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.board.GameState;
import app.board.Square;
import fenravik.CustomDictionary;
import fenravik.WordValidator;
import stats.SolveStats;

@RunWith(RobolectricTestRunner.class)
public class DictionaryManagementActivityTest {
    private List<String> solvedWords() {
        // Every square gets a default Square, so the solver sees a board with no letters rather
        // than null cells.
        Square[][] board = new Square[15][15];
        for (Square[] row : board) for (int i = 0; i < 15; i++) row[i] = new Square();
        Square[] rack = new Square[7];
        // One rack square per letter of "example"; its seven letters fill the seven-square rack
        // exactly.
        for (int i = 0; i < 7; i++) rack[i] = new Square("example".charAt(i), false);
        WordValidator solver = ((SnapAssistWordChumsApplication) RuntimeEnvironment.getApplication()).getWordValidator();
        solver.solve(new GameState("test", rack, board, false, false, false), new SolveStats());
        List<String> words = new ArrayList<>();
        for (Word word : solver.getResults()) words.add(word.text);
        return words;
    }

    @Test
    public void listsARemovedWordAndRestoringItLetsTheSolverFindItAgain() throws IOException {
        // Removed as "Example" but listed as EXAMPLE and checked against the solver's "example",
        // so letter case does not keep the entries apart.
        CustomDictionary.getInstance(RuntimeEnvironment.getApplication()).removeWord("Example", RuntimeEnvironment.getApplication());
        assertFalse(solvedWords().contains("example"));
        // A restart reads the saved lists again.
        CustomDictionary.getInstance(RuntimeEnvironment.getApplication()).reload(RuntimeEnvironment.getApplication());

        // Opened after the reload, so the list is built from the saved removal.
        DictionaryManagementActivity screen = Robolectric.buildActivity(DictionaryManagementActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.dictionary_word_list);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("EXAMPLE", row.getText().toString());
        assertTrue((row.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        list.performItemClick(row, 0, 0);
        // The adapter is asked for a new view of row 0 so the check sees the state after the tap.
        row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(0, row.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("example", solvedWords().get(0));
        // The restored word is saved too, so a restart keeps it.
        assertFalse(savedSettings().contains("example"));
    }

    private String savedSettings() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the default shared-preferences XML as raw text, from the file named after the
        // package in the app's data dir.
        return new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
    }
}
