package io.zalnetia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.zalnetia.ClientHandle;
import io.zalnetia.SecretKeyStore;
import io.zalnetia.StorageEndpointConfig;
import io.zalnetia.ZeroKnowledgeHasher;
import io.zalnetia.client.exceptions.server.TwoFARequiredException;
import io.zalnetia.client.exceptions.server.ZalnetiaNotFoundException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Login and session calls of the platform client against a small HTTP platform on loopback. */
class PlatformClientTest {
    private static final byte[] SALT = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private ApiClientOptions options;
    private volatile String tokenAnswer;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/auth/token", ex -> {
            if (ex.getRequestMethod().equals("GET")) {
                seen.put("query", ex.getRequestURI().getRawQuery());
                reply(ex, 200, "{\"salt\":\"" + Base64.getEncoder().encodeToString(SALT)
                        + "\",\"iterationCount\":1000,\"protocolVersion\":1}");
            } else {
                seen.put("login", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                seen.put("appInfo", String.valueOf(ex.getRequestHeaders().getFirst("X-ZALNETIA-APP-INFO")));
                reply(ex, tokenAnswer.startsWith("{\"status\"") ? 401 : 200, tokenAnswer);
            }
        });
        server.createContext("/api/auth/ping", ex -> {
            seen.put("auth", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            ex.getResponseHeaders().add("X-ZALNETIA-SESSION-TS", "2030-01-01T00:00:00Z");
            reply(ex, 200, "");
        });
        server.start();
        options = ApiClientOptions.builder().basePath("http://127.0.0.1:" + server.getAddress().getPort() + "/api").build();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    @Test
    void passwordLoginSendsDerivedKeyAndAuthenticatedCallsCarryTheToken() throws Exception {
        tokenAnswer = "{\"accessToken\":\"tok\",\"refreshToken\":\"ref\",\"deploymentId\":\"dep-1\"}";
        var auth = new EmailAuthenticator(options, "a b@x.io", "pw", new ClientHandle());
        auth.addHeader("X-ZALNETIA-APP-INFO", "os=test;");

        ExtendedStaticToken token = auth.login();

        assertEquals("email=a%20b%40x.io", seen.get("query"));
        var sent = mapper.readTree(seen.get("login"));
        assertEquals("a b@x.io", sent.get("email").asText());
        assertEquals(ZeroKnowledgeHasher.deriveKey("pw", SALT, 1000, 1), sent.get("securedPassword").asText());
        assertEquals("os=test;", seen.get("appInfo"));
        assertEquals("dep-1", token.getAuthResponse().getDeploymentId());
        assertEquals(1000, token.getPreAuthResponse().getIterationCount());

        auth.setAuthToken(token.getTokenData());
        try (var client = new ZalnetiaClient(options, auth, new ClientHandle())) {
            var response = client.getAccountApi().ping();
            assertEquals("Bearer tok", seen.get("auth"));
            assertEquals("2030-01-01T00:00:00Z", response.getResponseInfo().getHeaders().getFirst("X-ZALNETIA-SESSION-TS"));
        }
    }

    @Test
    void errorAnswersBecomeTheirServerExceptions() {
        tokenAnswer = "{\"status\":401,\"error\":\"2FARequired\",\"data\":{\"nonce\":\"n1\",\"deploymentId\":\"dep-2\"}}";
        var auth = new EmailAuthenticator(options, "u@x.io", "pw", new ClientHandle());
        var challenge = assertThrows(TwoFARequiredException.class, auth::login);
        assertEquals("dep-2", challenge.getData().getDeploymentId());
        assertEquals("n1", challenge.getData().getNonce());

        var missing = new OrganizationApi(options, new NoOpListener(), new ClientHandle());
        assertThrows(ZalnetiaNotFoundException.class, () -> missing.checkOrganizationValid("org"));
    }

    @Test
    void storedTokenKeyDecryptsWhatItEncrypted() throws Exception {
        byte[] data = "{\"refreshToken\":\"r\"}".getBytes(StandardCharsets.UTF_8);
        var key = SecretKeyStore.generateKey();
        assertArrayEquals(data, SecretKeyStore.decryptWithKey(key, SecretKeyStore.encryptWithKey(key, data)));
    }

    @Test
    void onPremBucketIsTheS3DomainOrTheLegacyBucket() {
        var node = new StorageEndpointConfig();
        node.setType("S3");
        node.setDomain("bucket-a");
        node.setLocation("eu-west-1");
        assertEquals("bucket-a", node.getBucketName());
        node.setDomain(null);
        node.setRealBucket("legacy");
        assertEquals("legacy", node.getBucketName());
        node.setType("SMB");
        node.setRealBucket(null);
        node.setLocation("share");
        assertEquals("share", node.getBucketName());
    }
}
