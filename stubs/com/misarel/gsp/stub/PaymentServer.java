package com.misarel.gsp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game's payment server (not part of this project), on this machine's loopback.
 * POST userpayment/67/1/init/&lt;appId&gt;/&lt;userId&gt; opens an order when product_id and a
 * price above 0 are posted; POST dc takes a tracking line. Every request is printed and kept in
 * {@link #requests}. Start: java -cp target/classes com.misarel.gsp.stub.PaymentServer [port]
 */
public class PaymentServer {

    private static final String INIT_PATH = "/userpayment/67/1/init/";

    /** Each request as "path {form fields}", in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final AtomicLong nextOrderId = new AtomicLong(System.currentTimeMillis());
    private final HttpServer server;

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange.getRequestBody());
        String request = path + " " + form;
        requests.add(request);
        System.out.println("payment server: " + request);

        int status = 200;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "POST only";
        } else if (path.equals("/dc")) {
            body = "ok";
        } else if (path.startsWith(INIT_PATH)
                && path.substring(INIT_PATH.length()).split("/").length == 2) {
            body = initOrder(form);
        } else {
            status = 404;
            body = "no such path";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String initOrder(Map<String, String> form) {
        String productId = form.get("product_id");
        int price;
        try {
            price = Integer.parseInt(form.get("price"));
        } catch (NumberFormatException e) {
            price = 0;
        }
        if (productId == null || productId.isEmpty()) {
            return "{\"result\":\"failed\",\"message\":\"product_id missing\"}";
        }
        if (price <= 0) {
            return "{\"result\":\"failed\",\"message\":\"price must be above 0\"}";
        }
        return "{\"result\":\"success\",\"order_id\":\"" + nextOrderId.incrementAndGet() + "\"}";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new PaymentServer(port);
        System.out.println("payment server stand-in on loopback port " + port);
    }
}
