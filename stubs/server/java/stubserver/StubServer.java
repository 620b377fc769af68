// Stand-in for the union's servers (apps.server.example, apps.vendor.example, apps.provider.example and
// the union site): serves <site>/<host>/<path> over http (port 80) and https (port 443) on 127.0.0.1,
// with ETags and 304s, checks action=applogin requests against <site>/users.txt, and records device
// registrations and badge resets.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final Path SAMPLE_SITE = Paths.get(System.getProperty("stub.site", "stubs/server/site"));

    /** "GET host/path?query status", one line a request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** registerdevice.php's parameters by regid. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    /** the server's badge count by regid. */
    public final Map<String, Integer> badges = new ConcurrentHashMap<>();

    private final Path site;
    private final HttpServer http;
    private final HttpsServer https;

    public StubServer(Path site) throws Exception {
        this.site = site;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status;
        try {
            status = answer(exchange, host, path, query);
        } catch (Exception e) {
            status = send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        String raw = exchange.getRequestURI().getRawQuery();
        requests.add("GET " + host + path + (raw == null ? "" : "?" + raw) + " " + status);
    }

    private int answer(HttpExchange exchange, String host, String path, Map<String, String> query) throws Exception {
        if (path.endsWith("/pushmessaging/registerdevice.php")) {
            registrations.put(query.get("regid"), query);
            badges.putIfAbsent(query.get("regid"), 0);
            return send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        if (path.endsWith("/pushmessaging/resetbadgecount.php")) {
            badges.put(String.valueOf(query.get("regid")), 0);
            return send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        if ("applogin".equalsIgnoreCase(query.get("action"))) {
            String user = userAnswer(query.get("username"), query.get("password"));
            if (user == null) {
                byte[] page = "<html><body><p class=\"errortext\"><b>Incorrect username or password.</b></p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                return send(exchange, 200, page, "text/html");
            }
            if (path.endsWith("/app/user.cfm")) {
                return send(exchange, 200, user.getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        }

        Path file = site.resolve(host).resolve(path.substring(1)).normalize();
        if (!file.startsWith(site) || !Files.isRegularFile(file)) {
            return send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        byte[] content = Files.readAllBytes(file);
        String etag = "\"" + md5(content) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return 304;
        }
        return send(exchange, 200, content, contentType(file.toString()));
    }

    /** the users file's answer for these credentials (password plain or its MD5), or null. */
    private String userAnswer(String username, String password) throws IOException {
        for (String line : Files.readAllLines(site.resolve("users.txt"))) {
            String[] fields = line.split(" ", 3);
            if (line.startsWith("#") || fields.length < 3 || !fields[0].equals(username)) {
                continue;
            }
            if (fields[1].equals(password) || md5(fields[1].getBytes(StandardCharsets.UTF_8)).equals(password)) {
                return fields[2];
            }
        }
        return null;
    }

    private static int send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html") || name.endsWith(".cfm")) return "text/html";
        if (name.endsWith(".plist")) return "application/xml";
        return "text/plain";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String md5(byte[] data) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
