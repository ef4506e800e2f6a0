/*
 * Serves files from a folder over HTTP on a fixed local port and logs each requested path. Tests
 * steer it through two static fields, a delay before each answer and one path that gets an
 * oversized length and no body. The first start binds the port, and later starts only swap the
 * folder and reset the log and controls. stop releases the port so the next start binds again.
 */
package fr.cynenex.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static HTTP server over a folder, on 127.0.0.1:8787 (the URL of assets www/psa_params.json).
 */
public final class ContentServer {

    private static HttpServer server;
    private static File root;
    /**
     * The server's thread adds while tests read, hence a list that copies on write.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Pause before each answer, for tests that act during a download. */
    public static volatile long delayMs = 0;
    /** A path answered with a length far larger than any free space, and no body. */
    public static volatile String tooLargePath;

    static void start(File folder) throws IOException {
        root = folder;
        requests.clear();
        delayMs = 0;
        tooLargePath = null;
        // The handler reads root, delayMs and tooLargePath on each request, so a running server
        // picks up the values set above.
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            if (path.equals(tooLargePath)) {
                // The client is promised a huge length, then the connection closes with no body
                // sent.
                exchange.sendResponseHeaders(200, Long.MAX_VALUE / 2);
                exchange.close();
                return;
            }
            File file = new File(root, path);
            // A directory or missing path is not a file, so it gets a 404. Length -1 tells
            // HttpServer to send no body.
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static File root() {
        return root;
    }

    public static List<String> requests() {
        return requests;
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
