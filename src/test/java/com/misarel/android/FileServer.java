/*
 * Serves byte arrays from the files map over HTTP on a loopback port that the system picks, and
 * counts every request. A test fills files, builds urls with url, and must call stop when done.
 */
package com.misarel.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A file server on loopback for the download tests: the files put in {@link #files} by path, 404
 * for any other path.
 */
public class FileServer {

    /**
     * Concurrent because the handler reads it on the server's thread while the test writes to it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public FileServer() throws IOException {
        // Port 0 lets the system choose a free port, and url reads the actual port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server there is no body, which is the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
