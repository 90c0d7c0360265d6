/*
 * Maps a definition's source id to its localized display name; any unrecognized id, including an
 * empty one, is returned unchanged as the display text.
 */
package dictionary.ui;

import android.content.Context;

import com.sytetor.snapcheats.common.R;

public class SourceNames {

   public static String getSourceName(String source, Context context) {
      // Switching on a null String throws NullPointerException, so callers must pass a non-null
      // id.
      switch (source) {
         case "wiktionary":
            source = context.getResources().getString(R.string.source_wiktionary);
            break;
         case "wikipedia":
            source = context.getResources().getString(R.string.source_wikipedia);
            break;
         case "wordnik":
            source = context.getResources().getString(R.string.source_wordnik);
            break;
         case "gcide":
            source = context.getResources().getString(R.string.source_gcide);
            break;
         case "century":
            source = context.getResources().getString(R.string.source_century);
            break;
         case "wordnet":
            source = context.getResources().getString(R.string.source_wordnet);
            break;
      }
      return source;
   }
}
