/*
 * Microsoft Entra ID (Azure AD) token service stand-in: NOT Microsoft's sign-in service, which
 * can't be had here. A small local replacement, written from what the Azure identity client sends
 * for io.zalnetia.AzureCloudDriver's client-secret login: POST /{tenant}/oauth2/v2.0/token with
 * grant_type=client_credentials, checked against the client ids, secrets and tenants it was given,
 * answered with a bearer token for Azure Storage (a JWT with the claims an Azure Storage emulator
 * checks: audience https://storage.azure.com, issuer https://sts.windows.net/{tenant}/, iat, nbf,
 * exp; signed with a key of its own); a wrong secret gets 401 invalid_client. HTTPS only, as the
 * identity client requires, on 127.0.0.1 on a free port. See README, "Stand-ins".
 */
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class AzureAdStandIn implements AutoCloseable {
    private static final long TOKEN_TTL_SECONDS = 3600;

    /**
     * A registered application: its tenant and secret.
     */
    public record App(String tenantId, String secret) {
    }

    private final Map<String, App> apps;
    private final byte[] signingKey = new byte[32];
    private final HttpsServer server;

    private AzureAdStandIn(SSLContext tls, Map<String, App> apps) throws IOException {
        this.apps = Map.copyOf(apps);
        new SecureRandom().nextBytes(signingKey);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::token);
        server.start();
    }

    /**
     * Starts it with the TLS identity to serve and the applications it knows, by client id.
     */
    public static AzureAdStandIn start(SSLContext tls, Map<String, App> apps) throws IOException {
        return new AzureAdStandIn(tls, apps);
    }

    public String authorityHost() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (path.length != 5 || !"oauth2".equals(path[2]) || !"token".equals(path[4])) {
                send(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            App app = apps.get(String.valueOf(form.get("client_id")));
            if (!"client_credentials".equals(form.get("grant_type")) || app == null || !app.tenantId().equals(path[1])
                    || !app.secret().equals(form.get("client_secret"))) {
                send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client secret provided.\"}");
                return;
            }
            long now = Instant.now().getEpochSecond();
            String claims = "{\"aud\":\"https://storage.azure.com\",\"iss\":\"https://sts.windows.net/" + app.tenantId() + "/\",\"iat\":" + now
                    + ",\"nbf\":" + now + ",\"exp\":" + (now + TOKEN_TTL_SECONDS) + ",\"appid\":\"" + form.get("client_id") + "\"}";
            send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_TTL_SECONDS + ",\"ext_expires_in\":" + TOKEN_TTL_SECONDS
                    + ",\"access_token\":\"" + jwt(claims) + "\"}");
        }
    }

    private String jwt(String claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
