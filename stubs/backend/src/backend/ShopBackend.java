/*
 * Stand-in for the shop's backend API server, which cannot be had here: a small working
 * replacement that answers the app's requests from the data folder beside it (stubs/backend/data)
 * and records what the app reports. Start it alone with
 *   java stubs/backend/src/backend/ShopBackend.java [port] [data folder]
 * (the port of the app's base URL, the string resource that Vendor names), or inside the tests' JVM.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ShopBackend {
    /** Reports that are only recorded and answered with success. */
    private static final List<String> RECORDED = Arrays.asList("trackDevice", "sendVisited", "pushContent",
            "v2/pushContent", "registerOrderInfo", "sendAutoPushUrlEvent", "registerParseFail", "logEntryEnding",
            "logAppActivity");

    private final HttpServer server;
    private final Path dataDir;
    private final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    public ShopBackend(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data");
        new ShopBackend(port, data).start();
        System.out.println("Shop backend stand-in listening on http://localhost:" + port + " with data from " + data);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms posted to an endpoint ("trackDevice", "v2/pushContent", ...), oldest first. */
    public List<Map<String, String>> posts(String endpoint) {
        return posts.getOrDefault(endpoint, Collections.emptyList());
    }

    /** The last trackDevice form of a device, by its device_code. */
    public Map<String, String> device(String deviceCode) {
        return devices.get(deviceCode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println(exchange.getRequestMethod() + " " + path + (form.isEmpty() ? "" : " " + form));
        try {
            if (path.startsWith("/api/")) {
                answerApi(exchange, path.substring("/api/".length()), form);
            } else {
                answerFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void answerApi(HttpExchange exchange, String endpoint, Map<String, String> form) throws IOException {
        String shopFile;
        switch (endpoint) {
            case "getSkinInfo": shopFile = "skin.json"; break;
            case "getOrderParseMap": shopFile = "order_parse_map.json"; break;
            case "getAutoPushUrlMap": shopFile = "auto_push_url_map.json"; break;
            default:
                if (!RECORDED.contains(endpoint)) {
                    send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                posts.computeIfAbsent(endpoint, k -> Collections.synchronizedList(new ArrayList<>())).add(form);
                if (endpoint.equals("trackDevice") && form.get("device_code") != null) {
                    devices.put(form.get("device_code"), form);
                }
                sendJson(exchange, "{\"response\":{\"success\":true}}");
                return;
        }
        // The shop's own data: a shop without the file (or an unknown shop_key) answers success false.
        String shopKey = form.getOrDefault("shop_key", "");
        Path file = dataDir.resolve("shops").resolve(shopKey).resolve(shopFile).normalize();
        if (shopKey.isEmpty() || !file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            sendJson(exchange, "{\"response\":{\"success\":false}}");
        } else {
            String data = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            sendJson(exchange, "{\"response\":{\"success\":true,\"data\":" + data + "}}");
        }
    }

    /** Media and inject scripts, served from the data folder by their path. */
    private void answerFile(HttpExchange exchange, String path) throws IOException {
        Path file = dataDir.resolve(path.substring(1)).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".js") ? "application/javascript" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
