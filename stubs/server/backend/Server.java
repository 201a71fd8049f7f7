/*
 * Stand-in for the app's own backend, which cannot be had: a plain Java HTTP server (JDK HttpServer, org.json)
 * on the loopback port of AppUtils.BASE_URL. Every endpoint the app posts to is answered from the posted form
 * params and the state in memory (Store, seeded from seed.json beside this file). Images are plain placeholders.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class Server {

    /** The port of AppUtils.BASE_URL. */
    public static final int PORT = 18080;

    /** One endpoint: answers a request's params with the reply's fields (error false is added). */
    public interface Endpoint {
        JSONObject handle(Request request) throws Exception;
    }

    /** A refusal the app shows: answered as {"error": true, "message": ...}. */
    public static final class Fault extends Exception {
        public Fault(String message) {
            super(message);
        }
    }

    public final Store store;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer http;

    public Server(Store store) {
        this.store = store;
        ShellApi.register(this);
        AccountApi.register(this);
        ItemsApi.register(this);
        CartApi.register(this);
        OrdersApi.register(this);
    }

    /** Answers POST /api/<tag>. */
    public void on(String tag, Endpoint endpoint) {
        endpoints.put(tag, endpoint);
    }

    /** Starts a server with a fresh store from the seed file. */
    public static Server start(int port) throws IOException {
        Server server = new Server(Store.seeded());
        server.listen(port);
        return server;
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                reply(exchange, 200, "application/json", answer(path.substring(5), readParams(exchange)));
            } else if (path.startsWith("/images/")) {
                reply(exchange, 200, "image/png", placeholder(path));
            } else if (path.equals("/privacy") || path.equals("/terms")) {
                String title = path.equals("/privacy") ? "Privacy policy" : "Terms of use";
                reply(exchange, 200, "text/html", ("<html><body><h1>" + title + "</h1></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply body of one API call; public so that a run can be traced. */
    public byte[] answer(String tag, Map<String, String> params) {
        JSONObject reply;
        Endpoint endpoint = endpoints.get(tag);
        try {
            if (endpoint == null) {
                throw new Fault("Unknown endpoint " + tag);
            }
            synchronized (store) {
                reply = endpoint.handle(new Request(store, params));
            }
            if (!reply.has("error")) {
                reply.put("error", false);
            }
        } catch (Fault fault) {
            reply = error(fault.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(String.valueOf(e));
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject error(String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("error", true);
            reply.put("message", message);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            body = bytes.toString("UTF-8");
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /** A solid 64x64 square whose colour follows the image path, so different images look different. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the backend stand-in until the process is stopped. */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        start(PORT);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + PORT + "/");
    }
}
