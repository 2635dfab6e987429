/*
 * Stand-in for the playable-ad server (a remote service, not rebuilt): a small HTTP server on
 * loopback. It answers the config request, over TLS only, with config.json, encoded as the
 * AvidDecode stand-in decodes it; serves /ads/<name> as a zip of the files in resource/, and
 * /ads/encrypted/<name> as that zip Base64-encoded; answers any /track/... request; and counts the
 * requests to each path.
 * The SDK's fixed hosts reach it through the JVM's http(s).proxyHost/proxyPort (useAsProxy): plain
 * requests come as proxy requests, TLS ones through a CONNECT tunnel to an HTTPS side whose
 * certificate (tls.p12, self-signed for the config hosts) this JVM is told to trust.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubAdServer {
    private static final char[] TLS_PASSWORD = "stubserver".toCharArray();
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final SSLContext tls;
    private final File resourceDir;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile String config;

    private StubAdServer(File dataDir) throws Exception {
        resourceDir = new File(dataDir, "resource");
        config = new String(Files.readAllBytes(new File(dataDir, "config.json").toPath()), StandardCharsets.UTF_8);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "tls.p12"))) {
            keys.load(in, TLS_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, TLS_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        secureServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.createContext("/", handler);
        secureServer.start();

        tunnel = new ServerSocket(0, 50, server.getAddress().getAddress());
        Thread acceptor = new Thread(this::acceptTunnels, "StubAdServerTunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts a server on a free loopback port, serving the data in dataDir (stubs/stubserver).
     */
    public static StubAdServer start(File dataDir) throws Exception {
        return new StubAdServer(dataDir);
    }

    /**
     * Sends this JVM's HTTP and HTTPS requests through this server, and trusts its certificate.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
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
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Answers each CONNECT with a tunnel to the HTTPS side, whatever host it names.
     */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                final Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client), "StubAdServerTunnel").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void openTunnel(Socket client) {
        try (client; Socket target = new Socket(secureServer.getAddress().getAddress(), secureServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread upstream = new Thread(() -> pipe(in, target), "StubAdServerTunnel");
            upstream.start();
            target.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void pipe(InputStream in, Socket target) {
        try {
            in.transferTo(target.getOutputStream());
            target.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        exchange.getRequestBody().readAllBytes();
        byte[] body;
        if (path.equals("/video_ads") && exchange.getRequestMethod().equals("POST") && exchange instanceof HttpsExchange) {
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
