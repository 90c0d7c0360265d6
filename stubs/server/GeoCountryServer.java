// Stand-in for the geo country lookup server that gdpr.AdManager2 asks (GET /geo/get-country-code):
// it answers the two-letter country of this machine's locale (java -Duser.country=DE ... picks
// another), and 404 when the locale names none.
// Run: java stubs/server/GeoCountryServer.java PORT; the app's setting: -Dserver.api.geo-lookup.example=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class GeoCountryServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/geo/get-country-code", exchange -> {
            byte[] body = Locale.getDefault().getCountry().getBytes(StandardCharsets.US_ASCII);
            if (body.length == 0) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("GeoCountryServer on 127.0.0.1:" + args[0]);
    }
}
