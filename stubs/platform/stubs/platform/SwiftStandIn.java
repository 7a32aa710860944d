/*
 * OpenStack Swift stand-in: NOT OVH's object storage nor its identity service, which can't be had
 * here. A small local replacement, written from the calls of io.zalnetia.OvhStorageDriver: a
 * password login (POST /v3/auth/tokens, Keystone v3 shape: the token in X-Subject-Token, its expiry
 * in token.expires_at) for the users it is given, and the object API under /v1/AUTH_local for the
 * tokens it issued: containers (PUT, GET listing as JSON with prefix, marker and limit) and their
 * objects (PUT, GET, HEAD, DELETE), kept in memory. Listens on 127.0.0.1 on a free port.
 * See README, "Stand-ins".
 */
package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class SwiftStandIn implements AutoCloseable {
    private static final Duration TOKEN_TTL = Duration.ofHours(1);
    private static final DateTimeFormatter EXPIRES = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);
    private static final String ACCOUNT = "/v1/AUTH_local/";
    private static final ObjectMapper JSON = new ObjectMapper();

    private record StoredObject(byte[] data, Instant modified) {
    }

    private final Map<String, String> passwords;
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final Map<String, NavigableMap<String, StoredObject>> containers = new ConcurrentHashMap<>();
    private final HttpServer server;

    private SwiftStandIn(Map<String, String> passwords, String... containerNames) throws IOException {
        this.passwords = Map.copyOf(passwords);
        for (String name : containerNames) {
            containers.put(name, new ConcurrentSkipListMap<>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v3/auth/tokens", this::login);
        server.createContext(ACCOUNT, this::storage);
        server.start();
    }

    /**
     * Starts it with the given user names and their passwords, and empty containers.
     */
    public static SwiftStandIn start(Map<String, String> passwords, String... containerNames) throws IOException {
        return new SwiftStandIn(passwords, containerNames);
    }

    public String authUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/auth/tokens";
    }

    public String storageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ACCOUNT.substring(0, ACCOUNT.length() - 1);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonNode user = JSON.readTree(exchange.getRequestBody()).path("auth").path("identity").path("password").path("user");
            String password = passwords.get(user.path("name").asText());
            if (!"POST".equals(exchange.getRequestMethod()) || password == null || !password.equals(user.path("password").asText())) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"title\":\"Unauthorized\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            Instant expiry = Instant.now().plus(TOKEN_TTL);
            tokens.put(token, expiry);
            exchange.getResponseHeaders().add("X-Subject-Token", token);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            send(exchange, 201, ("{\"token\":{\"expires_at\":\"" + EXPIRES.format(expiry) + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void storage(HttpExchange exchange) throws IOException {
        try (exchange) {
            Instant expiry = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-Token")));
            if (expiry == null || expiry.isBefore(Instant.now())) {
                send(exchange, 401, null);
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(ACCOUNT.length());
            int slash = path.indexOf('/');
            String container = slash < 0 ? path : path.substring(0, slash);
            NavigableMap<String, StoredObject> objects = containers.get(container);
            String method = exchange.getRequestMethod();
            if (slash < 0 || slash == path.length() - 1) {
                if (method.equals("PUT")) {
                    send(exchange, containers.putIfAbsent(container, new ConcurrentSkipListMap<>()) == null ? 201 : 202, null);
                } else if (objects == null) {
                    send(exchange, 404, null);
                } else if (method.equals("GET")) {
                    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                    send(exchange, 200, JSON.writeValueAsBytes(list(objects, query(exchange))));
                } else {
                    send(exchange, 405, null);
                }
                return;
            }
            String name = path.substring(slash + 1);
            if (objects == null) {
                send(exchange, 404, null);
                return;
            }
            switch (method) {
                case "PUT" -> {
                    objects.put(name, new StoredObject(exchange.getRequestBody().readAllBytes(), Instant.now()));
                    send(exchange, 201, null);
                }
                case "GET", "HEAD" -> {
                    StoredObject object = objects.get(name);
                    if (object == null) {
                        send(exchange, 404, null);
                    } else if (method.equals("HEAD")) {
                        exchange.getResponseHeaders().add("Content-Length", String.valueOf(object.data().length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        send(exchange, 200, object.data());
                    }
                }
                case "DELETE" -> send(exchange, objects.remove(name) == null ? 404 : 204, null);
                default -> send(exchange, 405, null);
            }
        }
    }

    private static ArrayNode list(NavigableMap<String, StoredObject> objects, Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.get("marker");
        int limit = Integer.parseInt(query.getOrDefault("limit", "10000"));
        ArrayNode listing = JSON.createArrayNode();
        for (Map.Entry<String, StoredObject> e : (marker == null ? objects : objects.tailMap(marker, false)).entrySet()) {
            if (listing.size() == limit) {
                break;
            }
            if (e.getKey().startsWith(prefix)) {
                listing.addObject().put("name", e.getKey()).put("bytes", e.getValue().data().length)
                        .put("last_modified", MODIFIED.format(e.getValue().modified())).put("content_type", "application/octet-stream");
            }
        }
        return listing;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
