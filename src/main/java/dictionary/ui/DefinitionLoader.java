/*
 * Loads the definitions of one word on a background thread. fetchDefinitions gets a server nonce,
 * pairs it with a random client nonce and a key from NonceClient, and requests the word's
 * definitions with three-second connect and read timeouts. It then parses the JSON reply into
 * WordDefinition objects. Every exception is printed and swallowed, so the result is never null: a
 * failed request gives an empty list, or the definitions parsed before the failure.
 */
package dictionary.ui;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;

import com.sytetor.snapcheats.common.definition.WordDefinition;

import nonce.NonceClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefinitionLoader extends AsyncTaskLoader<ArrayList<WordDefinition>> {

   private final String baseUrl = "https://api.wordhelper.example/dictionary/definition/";
   private final String nonceUrl = "https://api.wordhelper.example/dictionary/nonce/get";
   /**
    * Kept as a field so the finally block in fetchDefinitions can disconnect it whether the
    * request succeeded or not.
    */
   private HttpURLConnection connection;
   private String word;

   public DefinitionLoader(Context context, String word) {
      super(context);
      this.word = word;
   }

   /**
    * Appends a newline after each line and closes the stream; if a read fails, the text read so
    * far is returned.
    */
   private static String readStream(InputStream is) {
      BufferedReader r = new BufferedReader(new InputStreamReader(is));
      StringBuilder total = new StringBuilder();
      String line;
      try {
         while ((line = r.readLine()) != null) {
            total.append(line + "\n");
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            is.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return total.toString();
   }

   private ArrayList<WordDefinition> fetchDefinitions(String word) {
      ArrayList<WordDefinition> definitions = new ArrayList<>();

      try {
         // Get the nonce from the server
         int serverNonce = NonceClient.fetchNonce(nonceUrl);

         // Generate a random client nonce
         int clientNonce = new SecureRandom().nextInt();

         // Generate our key
         String key = NonceClient.computeKey(serverNonce, clientNonce);

         // Build the URL
         URL url = new URL(NonceClient.serverUrl(baseUrl) +
                 Uri.encode(word) +
                 "?sNonce=" + serverNonce +
                 "&cNonce=" + clientNonce +
                 "&key=" + key);

         connection = (HttpURLConnection) url.openConnection();
         connection.setConnectTimeout(3000);
         connection.setReadTimeout(3000);

         InputStream is = new BufferedInputStream(connection.getInputStream());
         String json = readStream(is);

         JSONObject data = new JSONObject(json);
         // The word the server returns replaces the requested one in every definition parsed
         // below.
         word = data.getString("word");

         JSONArray definitionsJson = data.getJSONArray("definitions");
         for (int i=0; i<definitionsJson.length(); i++) {
            // Only the text is required: a missing part of speech stays null (the dialog's default
            // group), a missing source or cross reference is empty. The source is the id that
            // SourceNames maps, not the attribution text.
            JSONObject definition = definitionsJson.getJSONObject(i);
            // getString throws when an entry has no text, which ends parsing and keeps only the
            // earlier entries.
            WordDefinition definitionObject = new WordDefinition(
                    word,
                    definition.getString("text"),
                    definition.optString("partOfSpeech", null),
                    definition.optString("sourceDictionary"),
                    definition.optString("crossReference")
            );

            definitions.add(definitionObject);
         }

         is.close();

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }

      return definitions;
   }

   @Override
   public ArrayList<WordDefinition> loadInBackground() {
      // Runs on the loader's worker thread; the list is delivered to the fragment's
      // onLoadFinished.
      return fetchDefinitions(word);
   }

}
