/*
 * Exercises the definition dialog against a StandInServer whose URL is published through a system
 * property for the whole class. Each test shows the dialog in a small host activity. It then
 * polls, idling the main looper until the dialog shows the looked-up word and a non-empty list.
 * The tests then click links in the list, which reload the same dialog with the linked word or
 * phrase, and check the word the disable button hands to the host.
 */
package dictionary.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** J5: the definition dialog against the WordNet stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionDialogFragmentTest {
    /**
     * Shared by both tests: opened once before them and closed after them.
     */
    private static StandInServer server;

    /**
     * Public and static so Robolectric can create it; it keeps the last word passed to disableWord
     * for the test to read.
     */
    public static class HostActivity extends Activity implements WordListener {
        String disabled;

        @Override
        public void disableWord(String word) {
            disabled = word;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer("DefinitionServer");
        // System properties are visible to the whole JVM, so this one is cleared after the class.
        System.setProperty("server.api.wordhelper.example", server.url);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("server.api.wordhelper.example");
        server.close();
    }

    /** Idles the main looper until the dialog's view shows the word and a definition list. */
    private static void awaitDefinitions(DefinitionDialogFragment dialog, String word) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds; each round idles the looper first so
        // answers posted back to it are shown.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView shown = dialog.getView().findViewById(R.id.definition_word);
            TextView list = dialog.getView().findViewById(R.id.definition_list);
            // The word is compared exactly, and the list must be non-empty, so a no-definitions
            // message also ends the wait.
            if (shown.getText().toString().equals(word) && list.getText().length() > 0) {
                return;
            }
            Thread.sleep(50);
        }
        fail("no definitions shown for " + word);
    }

    @Test
    public void showsWordNetDefinitionsFollowsLinksAndDisablesWords() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        DefinitionDialogFragment dialog = DefinitionDialogFragment.newInstance("Cat");
        dialog.setListener(activity);
        dialog.show(activity.getFragmentManager(), "definition");
        // The dialog was opened with Cat but is awaited as cat, so the shown word is lower-cased.
        awaitDefinitions(dialog, "cat");

        TextView list = dialog.getView().findViewById(R.id.definition_list);
        String text = list.getText().toString();
        // Grouped by part of speech, each group numbered from 1, each definition with its source.
        assertTrue(text, text.startsWith("noun-\n\n1. feline mammal usually having thick soft fur"));
        assertTrue(text, text.contains("\nverb-\n\n1. "));
        // Splitting on the heading yields one more piece than there are headings, so this requires
        // exactly one noun heading.
        assertEquals(1, text.split("noun-").length - 1);
        // Each definition's source is shown on a line of its own.
        assertTrue(text, text.contains("\nWordNet 3.0\n"));
        assertFalse(text, text.contains("Princeton"));

        // The cross-reference link starts a lookup of the linked word in the same dialog.
        Spanned spanned = (Spanned) list.getText();
        // The first clickable span in the list must be the cross-reference to feline.
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        assertEquals("feline", text.substring(spanned.getSpanStart(link), spanned.getSpanEnd(link)));
        // Calling onClick directly has the same effect as tapping the span.
        link.onClick(list);
        awaitDefinitions(dialog, "feline");
        assertTrue(list.getText().toString().contains("fissiped mammals"));

        // The disable button reports the word now shown, feline after the link, not the Cat the
        // dialog opened with.
        dialog.getView().findViewById(R.id.disable_word).performClick();
        assertEquals("feline", activity.disabled);

        // A word WordNet lacks.
        DefinitionDialogFragment unknown = DefinitionDialogFragment.newInstance("qzxv");
        // No listener is set on this dialog; only its list is read.
        unknown.show(activity.getFragmentManager(), "unknown");
        shadowOf(Looper.getMainLooper()).idle();
        // The await passes because the no-definitions text is itself non-empty and the word is
        // still shown.
        awaitDefinitions(unknown, "qzxv");
        assertEquals(activity.getString(R.string.no_definitions),
                ((TextView) unknown.getView().findViewById(R.id.definition_list)).getText().toString());
    }

    @Test
    public void aTwoWordLinkOpensTheDefinitionsOfThatPhrase() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        DefinitionDialogFragment dialog = DefinitionDialogFragment.newInstance("bail");
        dialog.show(activity.getFragmentManager(), "definition");
        awaitDefinitions(dialog, "bail");

        TextView list = dialog.getView().findViewById(R.id.definition_list);
        Spanned spanned = (Spanned) list.getText();
        // Every span is checked and only the one covering legal system is clicked, so both words
        // go into one lookup.
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().equals("legal system")) {
                link.onClick(list);
            }
        }
        awaitDefinitions(dialog, "legal system");
        // A list other than the no-definitions text shows that the phrase was looked up as a
        // whole.
        assertNotEquals(activity.getString(R.string.no_definitions), list.getText().toString());
    }
}
