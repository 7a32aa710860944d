package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.client.ApiClientOptions;
import io.zalnetia.client.EmailAuthenticator;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.Volume;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/**
 * Once VolumeManager has mounted a granted volume, the backend's hooks tell the platform, so the
 * next session info (after a restart) holds it mounted, with no grantee left but the key kept.
 */
class VolumeMountReportTest {
    private static final String EMAIL = "ann@example.test";
    private static final String PASSWORD = HashUtil.hash(EMAIL + "right horse");

    @TempDir
    Path dir;

    @Test
    void mountedVolumeIsReportedToThePlatform() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", dir.toString());
        Path file = Files.writeString(dir.resolve("platform-data.json"), """
                {"accounts": [{"email": "ann@example.test", "password": "right horse",
                  "user": {"id": "u1"}, "client": {"id": "c1", "name": "Org"},
                  "volumes": [{"id": "v1", "cloudId": "cv1", "name": "Docs", "isMounted": false, "nodes": [],
                    "pendingGrantees": [{"userId": "u1", "userEmail": "ann@example.test"}]}]}]}
                """);
        Field client = ZalnetiaClientManager.class.getDeclaredField("clientInstance");
        client.setAccessible(true);
        try (PlatformStandIn platform = PlatformStandIn.start(file, 0)) {
            var options = ApiClientOptions.builder().basePath("http://127.0.0.1:" + platform.port() + "/api").build();
            var auth = new EmailAuthenticator(options, EMAIL, PASSWORD, new ClientHandle());
            var token = auth.login();
            auth.setAuthToken(token.getTokenData());
            var delegator = new ZalnetiaClientDelegator(options, auth, token.getAuthResponse().getDeploymentId(), new ClientHandle());
            client.set(null, delegator);

            new BackendEventHooks(null, null, null).onSharesAffected(List.of("u1"), "v1");

            var ciphered = delegator.fetchSnapshot(false).getData();
            PreAuthResponse kdf = token.getPreAuthResponse();
            SessionInfo info = SessionInfoDecoder.parseSessionInfo(ciphered, ZeroKnowledge.decryptKeyPair(PASSWORD,
                    Base64Codec.decodeBase64(kdf.getSalt()), kdf.getIterationCount(), kdf.getProtocolVersion(), ciphered.getSecuredKeyPair()));
            Volume volume = info.getVolumes().get(0);
            assertTrue(volume.getIsMounted());
            assertFalse(volume.hasPendingGrantees());
            // VolumeManager sets the volume key while the list is there, even empty
            assertEquals(List.of(), volume.getPendingGrantees());
        } finally {
            client.set(null, null);
        }
    }
}
