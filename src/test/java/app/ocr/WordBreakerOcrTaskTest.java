/*
 * Runs WordBreakerOcrTask.parseScreenshot against two servers: a StandInServer that reads no
 * board, and a local HttpServer that answers /nonce/get and /ocr/parse with a fixed board. The
 * task's server address is set per test through a system property, and clearServer removes it
 * afterwards so no test inherits another's server. The second test then checks how the reply's
 * board, custom_board and rack turn into board and rack squares.
 */
package app.ocr;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.board.Square;
import app.tiles.ScreenParser;
import fenravik.SquareBonus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/** J11: server OCR, against the OCR stand-in and against a reply with a board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordBreakerOcrTaskTest {
    private final WordBreakerOcrTask task = new WordBreakerOcrTask(RuntimeEnvironment.getApplication());
    private final Bitmap screenshot = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);

    @After
    public void clearServer() {
        System.clearProperty("server.api.service.example");
    }

    @Test
    public void standInTakesTheSignedUploadAndCannotReadTheBoard() throws Exception {
        try (StandInServer server = new StandInServer("OcrServer")) {
            System.setProperty("server.api.service.example", server.url);
            try {
                // The unread board reaches the caller as ScreenParseException and leaves
                // getBoardSquares null.
                task.parseScreenshot(screenshot, null, 2.5f, false);
                fail("the stand-in reads no board");
            } catch (ScreenParser.ScreenParseException expected) {
            }
            // The stand-in only reads the picture once nonce and key check out.
            assertTrue(server.output(), server.output().contains("30x20 picture, density 2.500000: board not read"));
            assertNull(task.getBoardSquares());
        }
    }

    @Test
    public void replyWithABoardFillsBoardBlanksBonusesAndRack() throws Exception {
        StringBuilder board = new StringBuilder("[");
        StringBuilder custom = new StringBuilder("[");
        // Builds an 11x11 board that is empty except for row 5, columns 4 to 6, which read C, a,
        // C. The custom board holds 6 at [0][0], 0 at [5][5], 3 across row 1 and 1 everywhere
        // else.
        for (int y = 0; y < 11; y++) {
            board.append(y == 0 ? "[" : ",[");
            custom.append(y == 0 ? "[" : ",[");
            for (int x = 0; x < 11; x++) {
                String cell = y != 5 || x < 4 || x > 6 ? " " : x == 5 ? "a" : "C";
                board.append(x == 0 ? "" : ",").append('"').append(cell).append('"');
                custom.append(x == 0 ? "" : ",").append(y == 0 && x == 0 ? 6 : y == 5 && x == 5 ? 0 : y == 1 ? 3 : 1);
            }
            board.append(']');
            custom.append(']');
        }
        // The closing bracket of each outer grid array is added here, after the row loop.
        String reply = "{\"success\":true,\"has_unknown_tiles\":false,\"board\":" + board + "],\"custom_board\":" + custom
                + "],\"rack\":\"AB.DEFG\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/nonce/get", ex -> respond(ex, "42"));
        server.createContext("/ocr/parse", ex -> respond(ex, reply));
        server.start();
        try {
            System.setProperty("server.api.service.example", "http://127.0.0.1:" + server.getAddress().getPort());
            task.parseScreenshot(screenshot, null, 2f, false);
        } finally {
            server.stop(0);
        }
        Square[][] grid = task.getBoardSquares();
        assertEquals(11, grid.length);
        assertTrue(task.isFastPlay());
        // Grids are indexed [row][column]; the uppercase C stays a normal tile, while the
        // lowercase a becomes a blank that keeps the letter a.
        assertEquals("C", grid[5][4] + "");
        assertFalse(grid[5][4].blank);
        assertEquals('a', grid[5][5].letter);
        assertTrue(grid[5][5].blank);
        assertTrue(grid[0][0].isEmpty());
        // These asserts tie the custom_board numbers to bonuses: 6 at [0][0] gives TW_BONUS, 0 at
        // [5][5] gives START_DW_BONUS, 3 in row 1 gives TL_BONUS, and 1 gives NO_BONUS.
        assertEquals(SquareBonus.TW_BONUS, grid[0][0].bonus);
        assertEquals(SquareBonus.START_DW_BONUS, grid[5][5].bonus);
        assertEquals(SquareBonus.TL_BONUS, grid[1][3].bonus);
        assertEquals(SquareBonus.NO_BONUS, grid[2][2].bonus);
        Square[] rack = task.getRackSquares();
        assertEquals("AB.DEFG", rack[0] + "" + rack[1] + rack[2] + rack[3] + rack[4] + rack[5] + rack[6]);
        // In the rack, '.' becomes a blank square, while the letters stay normal tiles.
        assertTrue(rack[2].blank);
        assertFalse(rack[3].blank);
    }

    private static void respond(HttpExchange ex, String body) throws IOException {
        // Reads the whole request body before replying, so the client's upload has finished before
        // the response is sent.
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
