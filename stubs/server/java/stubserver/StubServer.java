/*
 * Stand-in for the app's server (TABSETTINGS_URL, TOKEN_URL and the page, JSON, GPX, image and
 * upload URLs that the config names): serves the files of a data folder on loopback and records
 * every request; a POST keeps its body and is answered 201.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /** One received request: method, path with query, request headers and body bytes. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File dataDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(server, dataDir);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(new Request(method, exchange.getRequestURI().toString(),
                exchange.getRequestHeaders(), body));
        File file = new File(dataDir, exchange.getRequestURI().getPath());
        if ("POST".equals(method)) {
            exchange.sendResponseHeaders(201, -1);
        } else if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] content = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        String ending = name.substring(name.lastIndexOf('.') + 1);
        switch (ending) {
            case "json": return "application/json; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "gpx": return "application/gpx+xml";
            case "xml": return "application/xml";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    /** A copy of the requests received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void clear() {
        requests.clear();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs standalone: optional port (default 8765) and data folder (default stubs/server/data). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dataDir);
        System.out.println("Serving " + dataDir + " on http://127.0.0.1:" + port + "/");
    }
}
