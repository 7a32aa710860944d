/*
 * IBM Cloud IAM stand-in: NOT IBM's token service, which can't be had here. A small local
 * replacement, written from what the IBM COS SDK sends for io.zalnetia.IbmObjectStorageDriver:
 * POST /identity/token with an API key (grant urn:ibm:params:oauth:grant-type:apikey) or a refresh
 * token it issued, answered with a new bearer token; an unknown key gets 400. The tokens are kept in
 * memory. Listens on 127.0.0.1 on a free port. See README, "Stand-ins".
 */
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IamStandIn implements AutoCloseable {
    private static final long TOKEN_TTL_SECONDS = 3600;

    private final Set<String> apiKeys;
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private IamStandIn(Set<String> apiKeys) throws IOException {
        this.apiKeys = Set.copyOf(apiKeys);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/identity/token", this::token);
        server.start();
    }

    /**
     * Starts it with the API keys it accepts.
     */
    public static IamStandIn start(Set<String> apiKeys) throws IOException {
        return new IamStandIn(apiKeys);
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/identity/token";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String apiKey = switch (String.valueOf(form.get("grant_type"))) {
                case "urn:ibm:params:oauth:grant-type:apikey" -> apiKeys.contains(form.get("apikey")) ? form.get("apikey") : null;
                case "refresh_token" -> refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                default -> null;
            };
            byte[] body;
            if (!"POST".equals(exchange.getRequestMethod()) || apiKey == null) {
                body = "{\"errorCode\":\"BXNIM0415E\",\"errorMessage\":\"Provided API key could not be found\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, body.length);
            } else {
                String access = UUID.randomUUID().toString();
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, apiKey);
                long now = Instant.now().getEpochSecond();
                body = ("{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                        + TOKEN_TTL_SECONDS + ",\"expiration\":" + (now + TOKEN_TTL_SECONDS) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
            }
            exchange.getResponseBody().write(body);
        }
    }
}
