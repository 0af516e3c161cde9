package com.talvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the station's web servers, which can't be reached from here: a small HTTP server on
 * 127.0.0.1:8765 that serves the sample feeds, pages and images kept under stubs/ (a request for
 * /feeds/news.xml gets stubs/feeds/news.xml). The app's settings point every address at it. Tests
 * start it in-process; the start command starts it too. Beside the files it answers:
 * - /preroll: the pre-roll reply stubs/feeds/preroll-KIND.xml, KIND from the system property
 *   stubs.preroll (audio, video or none; audio by default);
 * - /twitter/...: the tweet service (TwitterStandIn);
 * - /openmic/upload: the open mic's clip upload (OpenMicStandIn);
 * - /triton/...: the listener rewards service (TritonStandIn).
 */
public final class StandInServer {

    public static final int PORT = 8765;

    private static HttpServer server;

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        final File root = new File(System.getProperty("stubs.dir", "stubs")).getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> serveFile(root, exchange));
        server.createContext("/preroll", exchange -> serveFile(root, exchange,
                "/feeds/preroll-" + System.getProperty("stubs.preroll", "audio") + ".xml"));
        server.createContext("/twitter/", new TwitterStandIn());
        server.createContext("/openmic/upload", new OpenMicStandIn());
        server.createContext("/triton/", new TritonStandIn());
        server.start();
    }

    private static void serveFile(File root, HttpExchange exchange) throws IOException {
        serveFile(root, exchange, exchange.getRequestURI().getPath());
    }

    private static void serveFile(File root, HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
