/*
 * Checks how the ad and consent code settles the user's country and which privacy choices it
 * stores. The country tests wait for the look-up made at start-up, then point the geo look-up
 * property at a local server. They clear the stored country and start a new look-up by
 * constructing AdManager2, then read its static state. One server is a separate Java process run
 * from a source file under a German locale; the other is an in-process HTTP server that answers
 * with an HTML page. The last test flips the first switch in the privacy centre and checks that a
 * new screen still shows it on.
 */
package gdpr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;
import com.sytetor.snapcheats.wordchums.PrivacyCenterActivity;
import com.sytetor.snapcheats.wordchums.R;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These preferences are passed to AdManager2 below, so a key removed here is gone when the new
     * instance reads them.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
    private Process server;

    @After
    public void tearDown() {
        // System properties are visible to the whole JVM, and the server process outlives the
        // test, so both are cleaned up after each test.
        System.clearProperty("server.api.geo-lookup.example");
        if (server != null) {
            server.destroy();
        }
    }

    private static void awaitInitialized() throws InterruptedException {
        // Polls up to 1500 times at 20 ms, about 30 seconds, idling the main looper between sleeps
        // so work posted to it can finish.
        for (int i = 0; i < 1500 && !AdManager2.isInitialized(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AdManager2.isInitialized());
    }

    /** Lets the look-up started with the app end, then starts one at the given server. */
    private void lookUpCountry(int port) throws InterruptedException {
        // The start-up look-up is allowed to finish before the stored country is cleared and a new
        // look-up begins.
        awaitInitialized();
        System.setProperty("server.api.geo-lookup.example", "http://127.0.0.1:" + port);
        // The stored country is removed so that what the test reads comes from the new look-up.
        preferences.edit().remove("UserCountry").apply();
        new AdManager2(preferences, context, null, "1");
        awaitInitialized();
    }

    @Test
    public void storesTheGdprCountryTheServerAnswers() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server process can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server runs from source in its own JVM with a German locale, and its output goes to
        // a log under target.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.country=DE", "-Duser.language=de", "stubs/server/GeoCountryServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/geo-server.log")).start();
        // Tries up to 300 times at 100 ms for the process to accept a connection; the first
        // connection that succeeds ends the loop.
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }

        lookUpCountry(port);

        assertEquals("DE", AdManager2.getUserCountry());
        // A DE answer must call for the consent dialog.
        assertTrue(AdManager2.shouldShowDialog());
    }

    @Test
    public void anUnexpectedReplyCountsAsGdpr() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets a 200 with an HTML body, which is not a country reply.
        page.createContext("/", exchange -> {
            byte[] body = "<html>Moved</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            lookUpCountry(page.getAddress().getPort());
        } finally {
            page.stop(0);
        }

        // An unreadable reply leaves the country as Unknown, and that counts as a GDPR country.
        assertEquals("Unknown", AdManager2.getUserCountry());
        assertTrue(AdManager2.isGdprCountry());
    }

    @Test
    public void privacyCentreSavesASwitchedPermission() {
        PrivacyCenterActivity screen = Robolectric.buildActivity(PrivacyCenterActivity.class).setup().get();
        // The first switch in the permissions list is the personalised ads one, and it starts off.
        Switch ads = (Switch) ((ViewGroup) screen.findViewById(R.id.privacy_center_permissions)).getChildAt(0);
        assertFalse(ads.isChecked());

        // The click toggles the switch, and the choice must reach AdManager2 and the stored set
        // without idling.
        ads.performClick();

        assertTrue(AdManager2.isPermitted("Personalised ads"));
        assertTrue(preferences.getStringSet("ApplicablePermissions", Collections.emptySet()).contains("Personalised ads"));
        // A new screen reads the saved set, so its switch shows as on.
        screen = Robolectric.buildActivity(PrivacyCenterActivity.class).setup().get();
        assertTrue(((Switch) ((ViewGroup) screen.findViewById(R.id.privacy_center_permissions)).getChildAt(0)).isChecked());
    }
}
