package io.zalnetia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zalnetia.Base64Codec;
import io.zalnetia.ClientHandle;
import io.zalnetia.HashUtil;
import io.zalnetia.SessionInfoDecoder;
import io.zalnetia.ZeroKnowledge;
import io.zalnetia.client.exceptions.server.ZalnetiaHttpException;
import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.CloudConfigInfo;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.Volume;
import io.zalnetia.objectStorage.credentials.BucketEndpointSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/**
 * Login through the platform client, in the steps ZalnetiaClientManager.completeLogin takes,
 * against the platform stand-in (stubs/platform) on a free loopback port.
 */
class PlatformStandInLoginTest {
    private static final String EMAIL = "ann@example.test";
    private static final String DATA = """
            {"accounts": [{"email": "ann@example.test", "password": "right horse",
              "user": {"id": "u1"}, "client": {"id": "c1", "name": "Org"},
              "volumes": [{"id": "v1", "cloudId": "cv1", "name": "Docs", "isMounted": false,
                "nodes": [{"type": "publicCloud", "id": "n1", "providerId": "p1",
                  "conf": {"cloudId": "minio", "endpoint": "http://127.0.0.1:9000", "bucketName": "b1"}}]}]}]}
            """;

    @TempDir
    static Path dir;
    private static PlatformStandIn standIn;
    private static ApiClientOptions options;

    @BeforeAll
    static void start() throws Exception {
        Path file = dir.resolve("platform-data.json");
        Files.writeString(file, DATA);
        standIn = PlatformStandIn.start(file, 0);
        options = ApiClientOptions.builder().basePath("http://127.0.0.1:" + standIn.port() + "/api").build();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void rightPasswordOpensTheSessionInfoWithTheAccountsVolumes() throws Exception {
        var auth = new EmailAuthenticator(options, EMAIL, HashUtil.hash(EMAIL + "right horse"), new ClientHandle());
        ExtendedStaticToken token = auth.login();
        auth.setAuthToken(token.getTokenData());
        try (var client = new ZalnetiaClient(options, auth, new ClientHandle())) {
            CipheredSessionInfo ciphered = client.getAccountApi().fetchSnapshot(false).getData();
            PreAuthResponse kdf = token.getPreAuthResponse();
            KeyPair pair = ZeroKnowledge.decryptKeyPair(HashUtil.hash(EMAIL + "right horse"), Base64Codec.decodeBase64(kdf.getSalt()),
                    kdf.getIterationCount(), kdf.getProtocolVersion(), ciphered.getSecuredKeyPair());
            SessionInfo info = SessionInfoDecoder.parseSessionInfo(ciphered, pair);

            assertEquals(EMAIL, info.getUser().getEmail());
            Volume volume = info.getVolumes().get(0);
            assertEquals("Docs", volume.getName());
            var conf = (BucketEndpointSettings) ((CloudConfigInfo) volume.getNodes().get(0)).getConf();
            assertEquals("http://127.0.0.1:9000", conf.getEndpoint());
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        var auth = new EmailAuthenticator(options, EMAIL, HashUtil.hash(EMAIL + "wrong horse"), new ClientHandle());
        assertEquals(401, assertThrows(ZalnetiaHttpException.class, auth::login).getStatusCode());
    }
}
