/*
 * Stand-in for the playable-ad server (a remote service, not rebuilt): a small HTTP server on
 * loopback. It answers the config request with config.json, encoded as the AvidDecode stand-in
 * decodes it; serves /ads/<name> as a zip of the files in resource/, and /ads/encrypted/<name> as
 * that zip Base64-encoded; answers any /track/... request; and counts the requests to each path.
 * The SDK's fixed hosts reach it through the JVM's http.proxyHost/http.proxyPort (useAsProxy).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubAdServer {
    private final HttpServer server;
    private final File resourceDir;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile String config;

    private StubAdServer(File dataDir) throws IOException {
        resourceDir = new File(dataDir, "resource");
        config = new String(Files.readAllBytes(new File(dataDir, "config.json").toPath()), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts a server on a free loopback port, serving the data in dataDir (stubs/stubserver).
     */
    public static StubAdServer start(File dataDir) throws IOException {
        return new StubAdServer(dataDir);
    }

    /**
     * Sends this JVM's plain-HTTP requests through this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public String getConfig() {
        return config;
    }

    /**
     * Replaces the config JSON that later config requests get.
     */
    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * How many requests reached the path, such as "/video_ads" or "/track/start".
     */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        exchange.getRequestBody().readAllBytes();
        byte[] body;
        if (path.equals("/video_ads") && exchange.getRequestMethod().equals("POST")) {
            body = Base64.getEncoder().encode(config.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/ads/encrypted/")) {
            body = Base64.getEncoder().encode(zip());
        } else if (path.startsWith("/ads/")) {
            body = zip();
        } else if (path.startsWith("/track/")) {
            body = new byte[0];
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : resourceDir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
