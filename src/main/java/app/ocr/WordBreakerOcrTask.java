/*
 * Parses a game screenshot remotely instead of on the device. parseScreenshot fetches a server
 * nonce, draws a random client nonce and computes a key from both, then uploads the unchanged
 * bitmap and the density as a multipart POST. A 200 reply is read in full and parsed into the
 * inherited board, rack, fastPlay and unknown tile fields, and each unknown tile image is saved as
 * a PNG file through ImageTools. Any failure along the way surfaces as a ScreenParseException.
 */
package app.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

import app.board.Square;
import app.tiles.ImageTools;
import app.tiles.ScreenParser;
import app.tiles.StatusBarInfo;

import nonce.NonceClient;

import fenravik.SquareBonus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a screenshot by uploading it for remote recognition. The JSON reply fills boardSquares,
 * rackSquares and unknownTiles.
 */
public class WordBreakerOcrTask extends ScreenParser {
    public WordBreakerOcrTask(Context context) {
        super(context);
    }

    @Override
    public Bitmap prepareBitmap(Bitmap bitmap,
                                StatusBarInfo statusBarInfo,
                                float density,
                                boolean cropWarnings) {
        // Returns the bitmap untouched; status bar info, density and cropWarnings are ignored, and
        // nothing is cropped or scaled here.
        return bitmap;
    }

    /**
     * Expects a JSON object in which success and has_unknown_tiles are always present; getBoolean
     * throws if either is missing, and uploadScreenshot turns that into ScreenParseException.
     */
    private void parseResponse(String response) throws Exception {
        JSONObject result = new JSONObject(response);
        // On a failed parse the unknown tiles are still decoded, saved and added to unknownTiles
        // before the throw, so those entries remain after the exception.
        if (!result.getBoolean("success")) {
            if (result.getBoolean("has_unknown_tiles")) {
                JSONArray unknown_tiles = result.getJSONArray("unknown_tiles");
                int unknown_count = 0;
                for (int i = 0; i < unknown_tiles.length(); i++) {
                    JSONObject unknown_tile = unknown_tiles.getJSONObject(i);
                    int row = unknown_tile.getInt("row");
                    int column = unknown_tile.getInt("column");
                    boolean is_board_tile = unknown_tile.getBoolean("is_board_tile");
                    boolean is_score_tile = unknown_tile.getBoolean("is_score_tile");
                    boolean is_red_dot_tile = unknown_tile.getBoolean("is_red_dot_tile");
                    // Each image field is Base64 text, decoded into bytes and then into a bitmap
                    // before saving.
                    byte[] bytes = Base64.decode(unknown_tile.getString("image"), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Files are named by position among the unknown tiles, e.g. 0UBoardTile.png
                    // then 1UBoardTile.png, so the same names are reused on every parse.
                    String filename = unknown_count + "UBoardTile.png";
                    ImageTools.savePng(context, filename, image);
                    unknown_count++;
                    // In this branch every tile keeps its reported row and column, unlike the
                    // success branch below.
                    unknownTiles.add(new UnknownTile(filename, row, column, is_board_tile, is_score_tile, is_red_dot_tile));
                }
            }
            // Thrown whether or not any unknown tiles were listed.
            throw new ScreenParseException();
        }

        JSONArray boardArr = result.getJSONArray("board");
        int boardSize = boardArr.length();
        // The board is taken as square, with its side equal to the number of rows; a row shorter
        // than that makes getString throw.
        boardSquares = new Square[boardSize][boardSize];
        // Only an 11x11 board sets fastPlay. Boards of other sizes are still filled.
        fastPlay = (boardSize == 11);

        for (int y = 0; y < boardSize; y++) {
            JSONArray innerArr = boardArr.getJSONArray(y);
            for (int x = 0; x < boardSize; x++) {
                // Only the first character of each cell string is kept; an empty string makes
                // charAt throw.
                char c = innerArr.getString(x).charAt(0);
                // Letter case sets the blank flag, e.g. 'e' gives Square('e', true) while 'E'
                // gives Square('E', false).
                boolean isBlank = Character.isLowerCase(c);
                boardSquares[y][x] = new Square(c, (isBlank));
            }
        }

        // custom_board is optional; when present its codes overwrite each square's bonus, but if
        // its row count differs from the board size it is skipped entirely.
        if (result.has("custom_board") && !result.isNull("custom_board")) {
            JSONArray customBoard = result.getJSONArray("custom_board");
            if (customBoard.length() == boardSize) {
                for (int y = 0; y < customBoard.length(); y++) {
                    JSONArray customBoardRow = customBoard.getJSONArray(y);
                    // The inner bound is the row count, so each bonus row must have at least
                    // boardSize entries or getInt throws.
                    for (int x = 0; x < customBoard.length(); x++) {
                        // Codes go through toBonusType, e.g. 6 gives TW_BONUS and 4 gives
                        // NO_BONUS.
                        boardSquares[y][x].bonus = toBonusType(customBoardRow.getInt(x));
                    }
                }
            }
        }

        // Get rack (rackSquares)
        String rack = result.getString("rack");
        // The rack length follows the string, so any number of tiles, including none, is accepted.
        rackSquares = new Square[rack.length()];
        for (int x = 0; x < rack.length(); x++) {
            char c = rack.charAt(x);
            // On the rack a '.' sets the blank flag, unlike the board, where lower case does.
            boolean isBlank = (c == '.');
            rackSquares[x] = new Square(c, isBlank);
        }

        // Unknown tiles can accompany a successful parse, so the flag is read again here.
        if (result.getBoolean("has_unknown_tiles")) {
            JSONArray unknown_tiles = result.getJSONArray("unknown_tiles");
            int unknown_count = 0;
            for (int i = 0; i < unknown_tiles.length(); i++) {
                JSONObject unknown_tile = unknown_tiles.getJSONObject(i);
                int row = unknown_tile.getInt("row");
                int column = unknown_tile.getInt("column");
                boolean is_board_tile = unknown_tile.getBoolean("is_board_tile");
                boolean is_score_tile = unknown_tile.getBoolean("is_score_tile");
                boolean is_red_dot_tile = unknown_tile.getBoolean("is_red_dot_tile");
                byte[] bytes = Base64.decode(unknown_tile.getString("image"), Base64.DEFAULT);
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                String filename = unknown_count + "UBoardTile.png";
                ImageTools.savePng(context, filename, image);
                unknown_count++;
                // For a non-board tile the reported row becomes the column and the row is set to
                // 0, e.g. row 4 column 0 is stored as (0, 4).
                if (is_board_tile) {
                    unknownTiles.add(new UnknownTile(filename, row, column, is_board_tile, is_score_tile, is_red_dot_tile));
                } else {
                    unknownTiles.add(new UnknownTile(filename, 0, row, is_board_tile, is_score_tile, is_red_dot_tile));
                }
            }
        }
    }

    /**
     * Builds the multipart body by hand with a fixed boundary: each field starts with a --boundary
     * line and the body ends with --boundary--. All exceptions inside are replaced by
     * ScreenParseException.
     */
    private void uploadScreenshot(int sNonce, int cNonce, String hash, Bitmap bitmap, float density) throws Exception {
        String twoHyphens = "--";
        String boundary = "unique-consistent-string";

        DataOutputStream outputStream = null;
        InputStream is = null;
        BufferedReader reader = null;

        HttpURLConnection connection = null;

        try {
            // Start connecting
            URL url = new URL(NonceClient.serverUrl("https://api.service.example/ocr/parse"));
            connection = (HttpURLConnection) url.openConnection();

            // Allow Inputs & Outputs
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Only the connect phase is limited; no read timeout is set here.
            connection.setConnectTimeout(5_000); // Set a timeout of 5 seconds

            // Enter POST Request
            connection.setRequestMethod("POST");

            // Set HTTP headers
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Set Form Encoding type
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Write values to body
            outputStream = new DataOutputStream(connection.getOutputStream());

            // Each form field is a boundary line, a Content-Disposition header, a blank line, then
            // the value followed by CRLF.
            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s\r\n\r\n", "density"));
            // Locale.US keeps a '.' as the decimal separator, e.g. density 2.625 is sent as
            // 2.625000.
            outputStream.writeBytes(String.format(Locale.US, "%f\r\n", density));

            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s\r\n\r\n", "game_type"));
            // game_type and main_game_type are sent as the fixed values 0 and 3 on every upload.
            outputStream.writeBytes(String.format(Locale.US, "%d\r\n", 0));

            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s\r\n\r\n", "main_game_type"));
            outputStream.writeBytes(String.format(Locale.US, "%d\r\n", 3));

            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s\r\n\r\n", "sNonce"));
            outputStream.writeBytes(String.format(Locale.US, "%d\r\n", sNonce));

            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s\r\n\r\n", "cNonce"));
            outputStream.writeBytes(String.format(Locale.US, "%d\r\n", cNonce));

            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s\r\n\r\n", "key"));
            // Both nonces and the key computed from them are sent as separate fields in the same
            // request.
            outputStream.writeBytes(String.format(Locale.US, "%s\r\n", hash));

            // Write Bitmap out.

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; the whole compressed image
            // is held in memory before it is written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            outputStream.writeBytes(String.format(Locale.US, "--%s\r\n", boundary));
            outputStream.writeBytes(String.format(Locale.US, "Content-Disposition: form-data; name=%s; filename=screenshot.png\r\n", "inputfile"));
            outputStream.writeBytes("Content-Type: image/png\r\n\r\n");
            outputStream.write(stream.toByteArray());

            // Final carriage return
            outputStream.writeBytes("\r\n");
            // The closing delimiter puts two hyphens after the boundary:
            // --unique-consistent-string--.
            outputStream.writeBytes(String.format(Locale.US, "--%s%s\r\n", boundary, twoHyphens));

            // Flush output buffer
            outputStream.flush();

            // Get Response
            int serverResponseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, fails the parse.
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));

                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined with none; this still
                    // parses as JSON, because the line breaks sit between JSON tokens.
                    response.append(line);
                }

                // parseResponse runs inside the try, so any exception it raises,
                // ScreenParseException included, is replaced by a new ScreenParseException in the
                // catch below.
                parseResponse(response.toString());
            } else {
                Log.w("Remote Word Wars", "Error fetching nonce");
                throw new ScreenParseException();
            }
        } catch (Exception ex) {
            // The cause is not attached, so callers see only a bare ScreenParseException.
            throw new ScreenParseException();
        } finally {
            // Errors while closing are swallowed so they cannot replace an exception already on
            // its way out.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void parseScreenshot(Bitmap bitmap,
                                StatusBarInfo statusBarInfo,
                                float density,
                                boolean cropWarnings) throws Exception {
        // The steps must run in this order, because the key depends on both nonces. statusBarInfo
        // and cropWarnings are not used.
        int sNonce = NonceClient.fetchNonce("https://api.service.example/nonce/get");
        // A fresh client nonce is drawn for each parse; it may be negative, and %d sends the sign.
        int cNonce = new SecureRandom().nextInt();
        String hash = NonceClient.computeKey(sNonce, cNonce);
        uploadScreenshot(sNonce, cNonce, hash, bitmap, density);
    }

    /**
     * Maps the server's bonus codes: 1, 4 and any code below 0 or above 6 all give NO_BONUS.
     */
    private SquareBonus toBonusType(int type) {
        switch (type) {
            case 6:
                return SquareBonus.TW_BONUS;
            case 5:
                return SquareBonus.DW_BONUS;
            case 3:
                return SquareBonus.TL_BONUS;
            case 2:
                return SquareBonus.DL_BONUS;
            // Code 0 maps to START_DW_BONUS, not to NO_BONUS.
            case 0:
                return SquareBonus.START_DW_BONUS;
            default:
                return SquareBonus.NO_BONUS;
        }
    }
}
