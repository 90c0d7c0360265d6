/*
 * Stand-in for the server OCR of app.ocr.WordBreakerOcrTask (api.service.example), which can't be
 * had and which no served package replaces: it hands out nonces, checks the nonce and the app's key
 * (nonce.NonceClient) sent with the multipart upload, reads the uploaded picture, and answers in
 * the task's protocol that it could not read the board.
 * Start: java stubs/server/OcrServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * This server keeps its own nonce set. A nonce from /nonce/get is good for one /ocr/parse request.
 * That request is checked for nonce and key, then its picture is decoded, and any readable picture
 * gets the same failure answer.
 */
public class OcrServer {
    static final Set<Integer> nonces = ConcurrentHashMap.newKeySet();
    /**
     * find takes the first "name=" in the part headers, so the name parameter must come before
     * filename, whose text also contains "name=".
     */
    static final Pattern NAME = Pattern.compile("name=\"?([^\";\\r\\n]+)\"?");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/nonce/get", ex -> {
            int nonce = new SecureRandom().nextInt();
            nonces.add(nonce);
            reply(ex, 200, String.valueOf(nonce));
        });
        server.createContext("/ocr/parse", ex -> {
            try {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                // The boundary is everything after "boundary=" to the end of the header.
                // "multipart/form-data; boundary=XyZ" gives "XyZ". A missing Content-Type header
                // throws and gives 500.
                Map<String, byte[]> parts = parts(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
                // The signature is checked before the picture is decoded. A missing field becomes
                // null and gives 403.
                if (!signed(text(parts.get("sNonce")), text(parts.get("cNonce")), text(parts.get("key")))) {
                    reply(ex, 403, "bad nonce or key");
                    return;
                }
                // ImageIO.read returns null for bytes it cannot decode, so a missing part and an
                // unreadable picture both get 400.
                BufferedImage picture = parts.containsKey("inputfile") ? ImageIO.read(new ByteArrayInputStream(parts.get("inputfile"))) : null;
                if (picture == null) {
                    reply(ex, 400, "no picture");
                    return;
                }
                // density is only logged and shows as null when absent.
                System.out.println("OcrServer: " + picture.getWidth() + "x" + picture.getHeight() + " picture, density " + text(parts.get("density")) + ": board not read");
                reply(ex, 200, "{\"success\":false,\"has_unknown_tiles\":false}");
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, String.valueOf(e));
            }
        });
        server.start();
        System.out.println("OcrServer listening on 127.0.0.1:" + args[0]);
    }

    /** Splits a multipart/form-data body into its fields by name. */
    static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // Any preamble before the first delimiter is skipped.
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            // The closing "--boundary--" also matches, so it ends the last part. The loop stops
            // when no later delimiter exists.
            int next = indexOf(body, delimiter, start + delimiter.length);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A part whose blank line falls past the next delimiter has no body, so parsing stops
            // there and keeps the parts found so far.
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            // A part with no name is skipped. A repeated name keeps the later value.
            if (name.find()) {
                // The value ends with the CRLF before the next delimiter.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        // This is a plain byte-by-byte search. If the pattern is longer than what remains after
        // from, the loop never runs and -1 comes back.
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String text(byte[] value) {
        // trim drops whitespace around the value, such as stray line endings.
        return value == null ? null : new String(value, StandardCharsets.UTF_8).trim();
    }

    static boolean signed(String sNonce, String cNonce, String key) throws Exception {
        // The nonce is spent before the key is compared. A non-numeric sNonce throws, which gives
        // 500, not 403.
        if (sNonce == null || cNonce == null || key == null || !nonces.remove(Integer.parseInt(sNonce))) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("com.sytetor.snapcheats".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((sNonce + ":" + cNonce).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(key);
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count. Closing the stream completes the response.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
