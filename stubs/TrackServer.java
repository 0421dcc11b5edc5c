package com.brirenex.trlingtndungoffln;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the track server, which can't be had here: serves the files of one folder
 * (stubs/tracks) over HTTP on this machine, at the address the app's playlist resources name.
 * A missing file answers 404.
 */
public final class TrackServer {
    public static final int PORT = 8765;

    private final HttpServer server;

    private TrackServer(HttpServer server) {
        this.server = server;
    }

    public static TrackServer start(File folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        return new TrackServer(server);
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        final File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
