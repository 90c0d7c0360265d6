/*
 * Shows a dialog that lists the definitions of a word, which DefinitionLoader fetches in the
 * background. onCreateView calls searchWord, which shows a progress dialog and restarts the
 * loader. onLoadFinished passes the result to DefinitionHandler as a message, and the handler
 * calls showDefinitions while the fragment is attached. showDefinitions dismisses the progress
 * dialog and renders the definitions grouped by part of speech, with cross-reference words made
 * clickable so they start a new search in the same dialog. The handler is attached and resumed in
 * onResume, paused in onPause and detached in onDestroy, so results never touch views of a paused
 * or destroyed fragment.
 */
package dictionary.ui;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialog.AlertDialogFragment;
import app.dialog.PausableHandler;

import com.sytetor.snapcheats.common.R;
import com.sytetor.snapcheats.common.definition.WordDefinition;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.Analytics;

public class DefinitionDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<WordDefinition>> {

   /**
    * Holds the word currently shown, lower-cased by searchWord; a clicked cross-reference replaces
    * it, so the title link and the disable link follow the latest search.
    */
   private String word;
   private WordListener listener;
   /**
    * Lives as long as the fragment and is reused across searches; it holds the fragment only
    * between onResume and onDestroy.
    */
   private DefinitionHandler handler = new DefinitionHandler();

   /**
    * Each call, including one from a cross-reference click, shows a new progress dialog under the
    * tag that showDefinitions later looks up to dismiss.
    */
   private void searchWord(String word) {
      AlertDialogFragment.DialogBuilder dialog = new AlertDialogFragment.DialogBuilder(getActivity());
      dialog.setMessage(getActivity().getString(R.string.loading_definition));
      dialog.setProgressBar(true, true);
      dialog.create().show(getFragmentManager(), "progress_dialog_key");

      // The word is lower-cased before it is both displayed and sent to the loader, so "Apple" is
      // shown and searched as "apple".
      this.word = word.toLowerCase(Locale.getDefault());
      Loader<ArrayList<WordDefinition>> loader;

      // Create a bundle to pass the word to the DefinitionLoader
      Bundle dictionaryBundle = new Bundle();
      dictionaryBundle.putString("word_key", this.word);

      // Start the DefinitionLoader
      loader = getLoaderManager().restartLoader(10, dictionaryBundle, this);
      // restartLoader with the fixed id 10 replaces any earlier search; DefinitionLoader does not
      // override onStartLoading, so forceLoad is what starts the background fetch.
      loader.forceLoad();
   }

   /**
    * The word is stored in the arguments so it survives re-creation of the fragment; onCreateView
    * reads it back under the same key.
    */
   public static DefinitionDialogFragment newInstance(String word) {
      DefinitionDialogFragment dialog = new DefinitionDialogFragment();
      Bundle args = new Bundle();
      args.putString("word_key", word);
      dialog.setArguments(args);
      return dialog;
   }

   @Override
   public void onLoadFinished(Loader<ArrayList<WordDefinition>> loader, ArrayList<WordDefinition> data) {
      // The result is not rendered here; it is wrapped in a message with what 11, the code
      // DefinitionHandler dispatches on, so rendering can wait while the fragment is paused.
      Message message = new Message();
      message.what = 11;
      Bundle b = new Bundle();
      b.putParcelableArrayList("definition_key", data);
      message.setData(b);
      handler.sendMessage(message);
   }

   public void showDefinitions(ArrayList<WordDefinition> data) {
      View rootView = getView();

      // Dismiss the progress dialog
      DialogFragment progressDialog = (DialogFragment) getFragmentManager().findFragmentByTag("progress_dialog_key");
      if (progressDialog != null) {
         progressDialog.dismiss();
      }

      TextView wordText = (TextView) rootView.findViewById(R.id.definition_word);
      SpannableString ss = new SpannableString(word);
      ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
      wordText.setText(ss);
      wordText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (word != null) {
               Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                       String.format("https://www.wordnik.com/words/%s", word)));
               startActivity(i);
            }
         }
      });

      TextView definitionsList = (TextView) rootView.findViewById(R.id.definition_list);

      // A null list shows an error dialog and is logged as a timeout, while an empty list shows
      // the no-definitions text in the else branch below.
      if (data == null) {
         AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(getActivity(),
                 getString(R.string.definition_error));
         errorDialog.show(getFragmentManager(), "error_dialog_key");

         Analytics.logEvent(
                 getActivity(),
                 "definition",
                 "timeout",
                 word);
      } else if (data.size() > 0) {
         Analytics.logEvent(
                 getActivity(),
                 "definition",
                 "found",
                 word);
         // Records the groups already written, so each part of speech is written once, in order of
         // first appearance; for the sequence noun, verb, noun this gives a noun group with two
         // entries, then a verb group.
         ArrayList<String> partsOfSpeech = new ArrayList<>();
         SpannableStringBuilder ssb = new SpannableStringBuilder();
         for (final WordDefinition d : data) {
            // A missing part of speech is replaced on the definition object itself, so all
            // definitions without one fall into a single default group.
            if (d.partOfSpeech == null) {
               d.partOfSpeech = getString(R.string.default_part_of_speech);
            }
            if (!partsOfSpeech.contains(d.partOfSpeech)) {
               // Build the part of speech and italicize it
               String partOfSpeech = String.format("%s-\n\n", d.partOfSpeech);
               ssb.append(partOfSpeech);
               // The italic span starts where the appended label starts and stops one character
               // before the end, covering the label, the hyphen and the first newline.
               ssb.setSpan(
                       new StyleSpan(Typeface.ITALIC),
                       ssb.length() - partOfSpeech.length(),
                       ssb.length() - 1,
                       Spannable.SPAN_INCLUSIVE_INCLUSIVE);
               // Numbering restarts at 1 in each group, and the inner loop scans the whole list
               // again for every definition with the current part of speech.
               int count = 1;
               for (WordDefinition d2 : data) {
                  if (d2.partOfSpeech == null) {
                     d2.partOfSpeech = getString(R.string.default_part_of_speech);
                  }
                  if (d2.partOfSpeech.equals(d.partOfSpeech)) {

                     String definition = d2.text;
                     final String linkWord = d2.crossReference;

                     // Only a non-empty cross reference is linked. Quoting makes its characters
                     // match literally, and the word boundaries stop it from matching inside a
                     // longer word.
                     if (linkWord != null && !linkWord.isEmpty()) {

                        // Make every instance of the linkWord clickable
                        Matcher matcher = Pattern.compile("\\b" + Pattern.quote(linkWord) + "\\b").matcher(definition);

                        // Append the numbered definition
                        ssb.append(String.format(Locale.getDefault(), "%d. %s\n", count, definition));

                        while (matcher.find()) {
                           ClickableSpan span = new ClickableSpan() {
                              @Override
                              public void onClick(@NonNull View widget) {
                                 searchWord(linkWord);
                              }
                           };

                           // The definition starts at the builder length minus its own length
                           // minus 1 because of the trailing newline. For "1. to run fast\n"
                           // appended to an empty builder, the length is 15 and the definition
                           // starts at 3, so a match of "run" at 3..6 becomes the span 6..9.
                           ssb.setSpan(
                                   span,
                                   ssb.length() - definition.length() + matcher.start() - 1,
                                   ssb.length() - definition.length() + matcher.end() - 1,
                                   Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                     } else {
                        // Append the numbered definition
                        ssb.append(String.format(Locale.getDefault(), "%d. %s\n", count, definition));
                     }
                     // Get the source name
                     String sourceName = SourceNames.getSourceName(d2.source, getActivity());

                     // Append the source name and italicize it
                     String sourceAttribution = String.format(Locale.getDefault(), "%s\n\n", sourceName);
                     ssb.append(sourceAttribution);
                     // The name is appended with two newlines; the italic span and the 0.75 size
                     // span both run from length minus name length minus 2 to length minus 1,
                     // covering the name and the first newline.
                     ssb.setSpan(
                             new StyleSpan(Typeface.ITALIC),
                             ssb.length() - sourceName.length() - 2,
                             ssb.length() - 1,
                             Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                     // Make the source name smaller
                     ssb.setSpan(
                             new RelativeSizeSpan(.75f),
                             ssb.length() - sourceName.length() - 2,
                             ssb.length() - 1,
                             Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                     count++;
                  }
               }
               ssb.append("\n");
               partsOfSpeech.add(d.partOfSpeech);
            } // End if part of speech is unique
         } // End for

         // LinkMovementMethod is what makes the ClickableSpans respond to taps; setting the text
         // alone would leave them inert.
         definitionsList.setText(ssb);
         definitionsList.setLinksClickable(true);
         definitionsList.setMovementMethod(LinkMovementMethod.getInstance());

      } else {
         definitionsList.setText(getString(R.string.no_definitions));
         Analytics.logEvent(
                 getActivity(),
                 "definition",
                 "not_found",
                 word);
      }

      // Returns to the top so a search started from a link far down the list shows its first
      // entry.
      ScrollView scroll = (ScrollView) rootView.findViewById(R.id.definition_scroll);
      scroll.fullScroll(View.FOCUS_UP);
   }

   public void setListener(WordListener listener) {
      this.listener = listener;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DefinitionDialog);

      // Track this screen
      Analytics.logScreen(getActivity(), "DefinitionDialogFragment");
   }

   @Override
   public Loader<ArrayList<WordDefinition>> onCreateLoader(int id, Bundle args) {
      // Get the word from the arguments
      String word = args.getString("word_key");

      // Reads the word from the bundle that searchWord passes, not from the arguments, so a
      // cross-reference search loads the clicked word.
      return new DefinitionLoader(getActivity(), word);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.dialog_definition, container, false);

      ImageButton wordnikButton = (ImageButton) rootView.findViewById(R.id.wordnik_button);
      wordnikButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wordnik.com"));
            startActivity(i);
         }
      });

      Button okButton = (Button) rootView.findViewById(R.id.ok_button);
      okButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dismiss();
         }
      });

      TextView disableWord = (TextView) rootView.findViewById(R.id.disable_word);
      SpannableString ss = new SpannableString(disableWord.getText());
      ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
      disableWord.setText(ss);
      disableWord.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Nothing happens if setListener was never called; otherwise the listener receives the
            // current word, which may come from a cross-reference.
            if (listener != null) {
               listener.disableWord(word);
            }
         }
      });

      searchWord(getArguments().getString("word_key"));

      return rootView;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Detaching clears the handler's reference; onDispatch then skips any message that arrives
      // later.
      handler.attach(null);
   }

   @Override
   public void onLoaderReset(Loader<ArrayList<WordDefinition>> loader) {
   }

   @Override
   public void onPause() {
      super.onPause();
      handler.pause();
   }

   @Override
   public void onResume() {
      super.onResume();
      // attach comes before resume, so that queued results, once released, find the fragment set
      // and are not dropped by the null check in onDispatch.
      handler.attach(this);
      handler.resume();
   }

   private static class DefinitionHandler extends PausableHandler {

      protected DefinitionDialogFragment fragment;

      @Override
      protected void onDispatch(Message msg) {
         // Only code 11, which onLoadFinished sends, is handled; any other message is ignored.
         if (msg.what == 11) {
            if (fragment != null) {
               // This is the definition list
               ArrayList<WordDefinition> data = msg.getData().getParcelableArrayList("definition_key");
               fragment.showDefinitions(data);
            }
         }
      }

      @Override
      protected boolean shouldQueue(Message msg) {
         // Every message that arrives while paused is queued
         return true;
      }

      final void attach(DefinitionDialogFragment fragment) {
         this.fragment = fragment;
      }
   }
}
