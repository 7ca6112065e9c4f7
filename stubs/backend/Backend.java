// Stand-in for the app's backend (admin and cdn hosts, location uploads, checkout), on 127.0.0.1 only.
// Run: java stubs/backend/Backend.java [PORT] [FOLDER]   (defaults: 8765 and the current folder)
// It answers the network test, keeps and prints each location upload per check-in, answers checkout, and serves
// the files of FOLDER (images, elevation_map/14/X/Y.png tiles).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    static final Map<String, List<String>> uploads = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("backend on http://127.0.0.1:" + port + " serving " + folder);
    }

    static void handle(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            var headers = exchange.getRequestHeaders();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String checkin = headers.getFirst("CheckinId");
            uploads.computeIfAbsent(checkin, k -> new ArrayList<>()).add(body);
            System.out.println("upload " + path + " user " + headers.getFirst("UserId") + " skiarea " + headers.getFirst("SkiareaId")
                + " checkin " + checkin + " token " + headers.getFirst("Token") + " maxSpeed " + headers.getFirst("MaxSpeed")
                + " slideDistance " + headers.getFirst("SlideDistance") + " (" + uploads.get(checkin).size() + " so far)\n" + body);
            send(exchange, 200, "{\"status\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/network_test")) {
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.contains("checkout")) {
            System.out.println("checkout " + exchange.getRequestURI().getQuery());
            send(exchange, 200, "{\"status\":true}".getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            System.out.println("GET " + path + (found ? "" : " (not found)"));
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
