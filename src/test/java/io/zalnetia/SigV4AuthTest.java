package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.zalnetia.client.model.S3Credential;
import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** Draft: add when S3RequestContext compiles. The SDK signs; SigV4Auth must compute the same. */
class SigV4AuthTest {
    @Test
    void signaturesOfTheSdkAreReproduced() throws Exception {
        Vertx vertx = Vertx.vertx();
        S3Credential credential = new S3Credential();
        credential.setAccessKey("AKID");
        credential.setSecretKey("secret/key+1");
        AuthContext key = new AuthContext("zalnetia", credential);
        List<String> results = new CopyOnWriteArrayList<>();
        Router router = Router.router(vertx);
        router.routeWithRegex("/([^/]+)/(.+)").handler(ctx -> ctx.request().body().onSuccess(body -> {
            try {
                Matcher m = SigV4Auth.AUTH_PATTERN.matcher(ctx.request().getHeader("Authorization"));
                m.matches();
                S3RequestContext request = new S3RequestContext(ctx);
                results.add(m.group(7).equals(SigV4Auth.verifySigV4(request, key)) + " "
                        + SigV4Auth.verifySigV4(request, new AuthContext("x", wrong())).equals(m.group(7)));
            } catch (Exception e) {
                results.add(e.toString());
            }
            ctx.response().putHeader("ETag", "\"5d41402abc4b2a76b9719d911017c592\"").end();
        }));
        HttpServer server = vertx.createHttpServer().requestHandler(router).listen(0)
                .toCompletionStage().toCompletableFuture().get();
        try (S3Client client = S3Client.builder()
                .endpointOverride(URI.create("http://127.0.0.1:" + server.actualPort()))
                .region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("AKID", "secret/key+1")))
                .build()) {
            client.putObject(b -> b.bucket("bk").key("dir/a b+c.txt"), RequestBody.fromString("hello"));
        } finally {
            vertx.close();
        }
        assertEquals(List.of("true false"), results);
    }

    private static S3Credential wrong() {
        S3Credential credential = new S3Credential();
        credential.setAccessKey("AKID");
        credential.setSecretKey("other");
        return credential;
    }

    @Test
    void uriEncodingKeepsUnreservedCharactersOnly() {
        assertEquals("a%20b%2Bc/d~e", SigV4Auth.encodeVersionId("a b+c/d~e", false));
        assertNotEquals(SigV4Auth.encodeVersionId("a/b", false), SigV4Auth.encodeVersionId("a/b", true));
    }
}
