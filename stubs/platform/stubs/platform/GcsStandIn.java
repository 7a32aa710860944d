/*
 * Google Cloud Storage stand-in: NOT Google's storage nor its OAuth token service, which can't be
 * had here. A small local replacement, written from what the Google Cloud Storage client sends for
 * io.zalnetia.GoogleCloudDeleter: POST /token with a service account's signed JWT (grant
 * urn:ietf:params:oauth:grant-type:jwt-bearer, RS256, checked against the public key it was given
 * for that account) answered with a bearer token, and for such tokens the JSON API's
 * DELETE /storage/v1/b/{bucket}/o/{object} over objects kept in memory (put() adds them).
 * Listens on 127.0.0.1 on a free port. See README, "Stand-ins".
 */
package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GcsStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String OBJECTS = "/storage/v1/b/";

    private final Map<String, PublicKey> accounts;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    private GcsStandIn(Map<String, PublicKey> accounts) throws IOException {
        this.accounts = Map.copyOf(accounts);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", this::token);
        server.createContext(OBJECTS, this::object);
        server.start();
    }

    /**
     * Starts it with the service accounts it accepts: client e-mail and public key.
     */
    public static GcsStandIn start(Map<String, PublicKey> accounts) throws IOException {
        return new GcsStandIn(accounts);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String bucket, String name, byte[] data) {
        objects.put(bucket + "/" + name, data.clone());
    }

    public boolean contains(String bucket, String name) {
        return objects.containsKey(bucket + "/" + name);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            String assertion = null;
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("assertion=")) {
                    assertion = URLDecoder.decode(pair.substring("assertion=".length()), StandardCharsets.UTF_8);
                }
            }
            if (assertion == null || !verified(assertion)) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        }
    }

    /**
     * The JWT is signed with RS256 by a known account and not expired (its audience is the public
     * token URL, whatever URL it is sent to).
     */
    private boolean verified(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            PublicKey key = accounts.get(claims.path("iss").asText());
            if (key == null || claims.path("exp").asLong() < Instant.now().getEpochSecond()) {
                return false;
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    private void object(HttpExchange exchange) throws IOException {
        try (exchange) {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring("Bearer ".length()))) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
                return;
            }
            // /storage/v1/b/{bucket}/o/{object}, the object name URL-encoded
            String[] path = exchange.getRequestURI().getRawPath().substring(OBJECTS.length()).split("/", 3);
            String key = path.length == 3 && path[1].equals("o")
                    ? URLDecoder.decode(path[0], StandardCharsets.UTF_8) + "/" + URLDecoder.decode(path[2], StandardCharsets.UTF_8) : null;
            if (!exchange.getRequestMethod().equals("DELETE")) {
                send(exchange, 405, "{\"error\":{\"code\":405,\"message\":\"Only DELETE is served\"}}");
            } else if (key == null || objects.remove(key) == null) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"No such object: " + key + "\"}}");
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
