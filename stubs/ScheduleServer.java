/*
 * Stand-in for the tour site's schedule endpoint (GET /booking/api/site-content.php), which can't be had here.
 * It serves the site content from a JSON file, e.g. {"touring":[{"city":"Paris","start":"2026-03-01",
 * "end":"2026-03-03"}]}, read anew on every request so that an edit shows on the next poll.
 * Any other path gets 404, another method 405, an unreadable file 500.
 *
 * Run: java stubs/ScheduleServer.java [port] [file]   (defaults: 8765, stubs/site-content.json)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ScheduleServer {
    public static final String PATH = "/booking/api/site-content.php";

    private ScheduleServer() {}

    /** Starts the server on 127.0.0.1; port 0 takes a free one (see getAddress().getPort()). */
    public static HttpServer start(int port, Path contentFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    send(exchange, 404, "{\"error\":\"not found\"}".getBytes());
                } else if (!"GET".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "{\"error\":\"method not allowed\"}".getBytes());
                } else {
                    byte[] body;
                    try {
                        body = Files.readAllBytes(contentFile);
                    } catch (IOException e) {
                        send(exchange, 500, "{\"error\":\"content unavailable\"}".getBytes());
                        return;
                    }
                    send(exchange, 200, body);
                }
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/site-content.json");
        HttpServer server = start(port, file);
        System.out.println("Schedule stub on http://127.0.0.1:" + server.getAddress().getPort() + PATH + " serving " + file);
    }
}
