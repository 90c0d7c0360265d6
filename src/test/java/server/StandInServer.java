package server;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Starts a stand-in server of stubs/server on a free port, as `java stubs/server/Name.java PORT`. */
public class StandInServer implements AutoCloseable {
    public final String url;
    private final Process process;
    private final File log;

    public StandInServer(String name) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        log = File.createTempFile(name, ".log");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/" + name + ".java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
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
