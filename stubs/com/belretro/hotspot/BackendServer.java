/*
 * Stand-in for the app's backend server, whose address can't be reached here: a small HTTP
 * server on 127.0.0.1 that keeps the users and heat rates posted to it in memory.
 */
package com.belretro.hotspot;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private final Gson gson = new Gson();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, heatRate> heatRates = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", exchange -> {
            User user = read(exchange, User.class);
            users.put(user.getName(), user);
            answer(exchange, user);
        });
        server.createContext("/login", exchange -> {
            User user = read(exchange, User.class);
            User stored = users.get(user.getName());
            answer(exchange, stored != null && stored.getPassword().equals(user.getPassword()) ? stored : null);
        });
        server.createContext("/heatrate", exchange -> {
            heatRate rate = read(exchange, heatRate.class);
            heatRates.put(rate.getDeviceId(), rate);
            answer(exchange, rate);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private <T> T read(HttpExchange exchange, Class<T> type) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), type);
    }

    /** Answers the object as JSON, or 401 when there is none. */
    private void answer(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
