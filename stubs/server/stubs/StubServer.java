package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the app talks to (feeds, stations' streams and status pages,
 * remote audio and playlist files). It answers as an HTTP proxy: the app keeps its real URLs, the
 * JVM's http.proxyHost / http.proxyPort point at this server, and each request for
 * http://host/path?query is answered with the file data/host/path (with "_query" appended when
 * the URL has a query). A missing file is a 404.
 */
public final class StubServer {

    private final File dataDir;
    private HttpServer server;
    /**
     * How long each answer waits before it starts, as a slow server's would.
     */
    public volatile long responseDelayMillis;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** The folder of stub data beside this file, as the project's checkout holds it. */
    public static File defaultData() {
        return new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile();
    }

    /** Starts on a free port of this machine and points the JVM's HTTP proxy settings at it. */
    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(responseDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        final URI uri = exchange.getRequestURI();
        final String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        final String name = uri.getPath() + (uri.getRawQuery() != null ? "_" + uri.getRawQuery() : "");
        final File file = new File(new File(dataDir, String.valueOf(host)), name);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".jpg")) return "image/jpeg";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.contains(".xml")) return "text/xml";
        return "application/octet-stream";
    }
}
