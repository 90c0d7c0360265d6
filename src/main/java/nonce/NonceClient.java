package nonce;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request signing shared by the app's servers: the server hands out a nonce, the app adds its
 * own and sends both with a key, its HMAC-SHA256 signing of the two.
 */
public class NonceClient {
    private static final String SIGNING_KEY = "com.sytetor.snapcheats";

    /**
     * A server's host can be replaced, e.g. by a stand-in on this machine, with the system property
     * "server.HOST", for example server.api.service.example=http://127.0.0.1:8080.
     */
    public static String serverUrl(String url) {
        // The host is the text between "://" and the next '/', so the URL needs a '/' after the
        // host or substring throws.
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        String base = System.getProperty("server." + url.substring(start, end));
        return base == null ? url : base + url.substring(end);
    }

    /** Asks the server for a nonce; its reply is the number alone. */
    public static int fetchNonce(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // An empty reply, or one that is not a whole int, throws; the connection is still
            // closed.
            return Integer.parseInt(reader.readLine().trim());
        } finally {
            connection.disconnect();
        }
    }

    /** The key sent with the two nonces: lowercase hex of HMAC-SHA256("sNonce:cNonce"). */
    public static String computeKey(int sNonce, int cNonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder key = new StringBuilder();
        // E.g. nonces 12 and 34 sign the text "12:34".
        for (byte b : mac.doFinal((sNonce + ":" + cNonce).getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so the 32-byte MAC always gives 64 hex characters.
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }
}
