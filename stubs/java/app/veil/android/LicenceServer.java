package app.veil.android;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the licence server (https://exampleco.example/api/licence/...) that Licence.post
 * calls. It listens on 127.0.0.1 at a free port and refuses every request: status 403 with a JSON
 * body {"ok":false,...}, so no key is ever accepted. Point Licence at it with
 * System.setProperty("veil.licence.base", server.base()).
 */
final class LicenceServer {
    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    static LicenceServer start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/licence/", exchange -> {
            // The request body is read and dropped: whatever was sent, the answer is no.
            exchange.getRequestBody().readAllBytes();
            byte[] refusal = "{\"ok\":false,\"error\":\"refused\",\"message\":\"This licence key was refused.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        });
        server.start();
        return new LicenceServer(server);
    }

    /** The value for the "veil.licence.base" property: scheme, host and port, no trailing slash. */
    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
