/*
 * Google Cloud Storage stand-in: NOT Google's storage nor its OAuth token service, which can't be
 * had here. A small local replacement, written from what the Google Cloud Storage client sends for
 * io.zalnetia.ObjectStorageDriver and io.zalnetia.GoogleCloudDeleter: POST /token with a service
 * account's signed JWT (grant urn:ietf:params:oauth:grant-type:jwt-bearer, RS256, checked against
 * the public key it was given for that account) answered with a bearer token, and for such tokens
 * the JSON API over objects kept in memory (put() adds them): multipart upload
 * (POST /upload/storage/v1/b/{bucket}/o, gzipped or not), GET /storage/v1/b/{bucket}/o/{object}
 * (metadata, or the bytes with alt=media, also under /download), DELETE, rewrite to itself, the
 * listing by prefix (one page) and the bucket list; its root answers with the time in a Date
 * header. Listens on 127.0.0.1 on a free port. See README, "Stand-ins".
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
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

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
        // the host's own address answers with the server's time, as the driver reads it
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.getResponseHeaders().add("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
                exchange.sendResponseHeaders(404, -1);
            }
        });
        server.createContext("/storage/v1/b", this::object);
        server.createContext("/upload" + OBJECTS, this::object);
        server.createContext("/download" + OBJECTS, this::object);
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
            // [/upload|/download]/storage/v1/b/{bucket}/o/{object}, the object name URL-encoded
            String raw = exchange.getRequestURI().getRawPath().replaceFirst("^/download", "");
            String[] path = raw.substring(Math.min(raw.length(), raw.indexOf(OBJECTS) + OBJECTS.length())).split("/", 3);
            String bucket = URLDecoder.decode(path[0], StandardCharsets.UTF_8);
            String name = path.length == 3 ? URLDecoder.decode(path[2].replaceFirst("/rewriteTo/.*", ""), StandardCharsets.UTF_8) : null;
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String method = exchange.getRequestMethod();
            if (!raw.startsWith(OBJECTS)) {
                if (raw.startsWith("/upload")) {
                    // the client sends the body gzipped
                    byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                            ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    byte[][] parts = multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
                    name = JSON.readTree(parts[0]).path("name").asText();
                    objects.put(bucket + "/" + name, parts[1]);
                    send(exchange, 200, resource(bucket, name));
                } else {
                    List<String> items = objects.keySet().stream().map(k -> "{\"name\":\"" + k.substring(0, k.indexOf('/')) + "\"}").distinct().toList();
                    send(exchange, 200, "{\"kind\":\"storage#buckets\",\"items\":[" + String.join(",", items) + "]}");
                }
            } else if (name == null) {
                String prefix = bucket + "/" + param(query, "prefix");
                List<String> items = new ArrayList<>();
                objects.keySet().stream().filter(k -> k.startsWith(prefix)).sorted()
                        .forEach(k -> items.add(resource(bucket, k.substring(bucket.length() + 1))));
                send(exchange, 200, "{\"kind\":\"storage#objects\",\"items\":[" + String.join(",", items) + "]}");
            } else if (!objects.containsKey(bucket + "/" + name)) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"No such object: " + bucket + "/" + name + "\"}}");
            } else if (method.equals("DELETE")) {
                objects.remove(bucket + "/" + name);
                exchange.sendResponseHeaders(204, -1);
            } else if (method.equals("POST")) {
                send(exchange, 200, "{\"kind\":\"storage#rewriteResponse\",\"done\":true,\"resource\":" + resource(bucket, name) + "}");
            } else if (query.contains("alt=media")) {
                byte[] data = objects.get(bucket + "/" + name);
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                send(exchange, 200, resource(bucket, name));
            }
        }
    }

    private String resource(String bucket, String name) {
        return "{\"kind\":\"storage#object\",\"bucket\":\"" + bucket + "\",\"name\":\"" + name + "\",\"generation\":\"1\",\"size\":\""
                + objects.get(bucket + "/" + name).length + "\",\"storageClass\":\"STANDARD\",\"updated\":\"" + Instant.now() + "\"}";
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The bodies of a multipart/related message: the metadata part and the media part. */
    private static byte[][] multipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(java.util.regex.Pattern.quote(boundary));
        return Arrays.stream(parts, 1, 3).map(p -> {
            String content = p.substring(p.indexOf("\r\n\r\n") + 4);
            return content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }).toArray(byte[][]::new);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
