package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers outside that the app's track lists name (README, "Stand-ins"): a small
 * HTTP server on 127.0.0.1 that serves what it is given, path by path, and 404 for the rest. The
 * lists in res/values/arrays.xml point at PORT on this machine; tests and the start command give
 * it their data.
 */
public final class StubServer implements Closeable {
    /** The port that the app's track lists name. */
    public static final int PORT = 8765;

    private final HttpServer server;
    private final Map<String, Response> responses = new ConcurrentHashMap<>();

    private static final class Response {
        final String contentType;
        final byte[] body;
        final long delayMillis;

        Response(String contentType, byte[] body, long delayMillis) {
            this.contentType = contentType;
            this.body = body;
            this.delayMillis = delayMillis;
        }
    }

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body at path. */
    public StubServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, 0);
    }

    /** Serves body at path, answering only after delayMillis (a slow server). */
    public StubServer serve(String path, String contentType, byte[] body, long delayMillis) {
        responses.put(path, new Response(contentType, body, delayMillis));
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response = responses.get(exchange.getRequestURI().getPath());
        try (HttpExchange e = exchange) {
            if (response == null) {
                e.sendResponseHeaders(404, -1);
                return;
            }
            if (response.delayMillis > 0) {
                Thread.sleep(response.delayMillis);
            }
            e.getResponseHeaders().set("Content-Type", response.contentType);
            e.sendResponseHeaders(200, response.body.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(response.body);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (IOException gone) {
            // the client hung up (a cancelled download): nothing to answer
        }
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }
}
