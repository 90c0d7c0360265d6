package server;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a stand-in server of stubs/server on a free port, as `java stubs/server/Name.java PORT`. */
public class StandInServer implements AutoCloseable {
    public final String url;
    private final Process process;
    private final File log;

    /** javaOptions: options for the server's JVM, e.g. -Duser.country=DE for the country server. */
    public StandInServer(String name, String... javaOptions) throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is released again so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        log = File.createTempFile(name, ".log");
        List<String> command = new ArrayList<>(Arrays.asList(javaOptions));
        // Runs the server's source file with the java of the running JVM: options first, then the
        // file and the port.
        command.add(0, System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList("stubs/server/" + name + ".java", String.valueOf(port)));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), until the server accepts a
        // connection.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(name + " did not start: " + output());
    }

    /** What the server printed so far. */
    public String output() throws Exception {
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Override
    public void close() {
        process.destroy();
        log.delete();
    }
}
