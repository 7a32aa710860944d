package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two volumes of one account mounted at once give out the same inode and block names;
 * small files written into both while the uploads wait, then a logout, are uploaded to each volume's
 * own nodes after the next sign-in and read back with their own bytes after a cache clean. A third
 * volume whose nodes' bucket is missing does not mount and is not reported as mounted. Needs the
 * connectivity probe pointed at this machine and S3Proxy with the node buckets, as CloudBlockRoundTripTest.
 */
class VolumesTogetherTest {

    @TempDir
    static Path home;

    private static final RequestOrigin ORIGIN = RequestOrigin.FS_DEFAULT;

    @Test
    void twoVolumesKeepTheirOwnBlocksAcrossALogout() throws Exception {
        String endpoint = System.getenv("ZALNETIA_TEST_S3_ENDPOINT");
        Assumptions.assumeTrue(endpoint != null, "ZALNETIA_TEST_S3_ENDPOINT is not set");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        var keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        settings.initSession("two-" + UUID.randomUUID() + "@example.test", keys, List.of());
        settings.setMountPoint(home.resolve("mnt"));
        var monitor = ConnectionMonitor.create(settings.getGlobalProxy());
        var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        var account = (ObjectNode) mapper.readTree(Files.readString(Path.of("stubs/platform/platform-data.json"))
                .replace("http://127.0.0.1:18081", endpoint)).get("accounts").get(0);
        var volumes = (ArrayNode) account.get("volumes");
        var template = volumes.remove(0);
        String run = UUID.randomUUID().toString();
        for (String name : new String[] {"First", "Second", "Third"}) {
            var volume = template.deepCopy();
            ((ObjectNode) volume).put("id", name).put("cloudId", "cloud-" + name + "-" + run).put("name", name).remove("cipheredVolumeKey");
            for (var node : volume.get("nodes")) {
                // the demo volume's buckets, under folders of this run; the third volume's bucket is missing
                ((ObjectNode) node).put("bucketId", run + "-" + name + "-" + node.get("bucketId").asText());
                if (name.equals("Third")) {
                    ((ObjectNode) node.get("conf")).put("bucketName", "zalnetia-missing");
                }
            }
            volumes.add(volume);
        }
        SessionInfo session = mapper.treeToValue(account, SessionInfo.class);
        // the volumes' keys, as the platform seals them for the user, so their metadata goes to the clouds
        for (var volume : session.getVolumes()) {
            volume.setCipheredVolumeKey(Base64Codec.encodeBase64(RsaCrypto.encryptOaepSha256(keys.getPublic(), AesCipher.generateKey().getEncoded())));
        }
        byte[][] contents = {new byte[1_000_000], new byte[1_000_000]};
        String[] paths = {"/First/same.bin", "/Second/same.bin"};
        var dataPlane = new DataPlane();
        try {
            dataPlane.startDataPlane(settings);
            FileSystemCore core = dataPlane.getVolume();
            for (int i = 0; i < 100 && !ConnectionMonitor.isConnected(); i++) {
                Thread.sleep(100);
            }
            session.setRequestedAtNanos(System.nanoTime());
            core.mount(session, null, false, false);
            assertTrue(core.hasVolume("cloud-Second-" + run));
            // the volume whose mount failed is not reported mounted (and its state not read as such)
            assertFalse(core.hasVolume("cloud-Third-" + run));
            // the uploads wait (as a rollback makes them) until the logout
            core.getFileEventNotifier().startRecording();
            long[] handles = new long[paths.length];
            for (int v = 0; v < paths.length; v++) {
                new Random().nextBytes(contents[v]);
                core.createFile(paths[v], 0100644L, System.currentTimeMillis(), ORIGIN);
                handles[v] = core.openFile(paths[v], null, false, ORIGIN).getHandle();
            }
            // open and written together, in turns: each volume numbers its inodes from the same start
            for (int at = 0; at < contents[0].length; at += 100_000) {
                for (int v = 0; v < paths.length; v++) {
                    core.write(paths[v], new DataBuffer(Arrays.copyOfRange(contents[v], at, at + 100_000), 100_000), at, ORIGIN, handles[v]);
                }
            }
            for (int v = 0; v < paths.length; v++) {
                core.closeFile(paths[v], false, handles[v], ORIGIN);
            }
            dataPlane.stopDataPlane();

            dataPlane.startDataPlane(settings);
            core = dataPlane.getVolume();
            session.getVolumes().removeIf(volume -> volume.getName().equals("Third"));
            session.setRequestedAtNanos(System.nanoTime());
            core.mount(session, null, false, false);
            for (String path : paths) {
                for (int i = 0; i < 300 && !core.getNode(path, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                    Thread.sleep(100);
                }
                assertTrue(core.getNode(path, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud(), path);
            }
            for (var cache : core.getCacheManager().getCaches()) {
                assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            }
            for (int v = 0; v < paths.length; v++) {
                long handle = core.openFile(paths[v], null, true, ORIGIN).getHandle();
                byte[] back = new byte[contents[v].length];
                assertEquals(back.length, core.read(paths[v], new DataBuffer(back, back.length), 0, handle, ORIGIN));
                core.closeFile(paths[v], true, handle, ORIGIN);
                assertArrayEquals(contents[v], back, paths[v]);
            }
            // a rename into the other volume is refused before anything moves (the mount answers EXDEV, so mv copies)
            FileSystemCore mounted = core;
            assertThrows(SerializedException.class, () -> mounted.rename(paths[0], "/Second/moved.bin", ORIGIN));
            // a volume folder is not renamed or moved, nor is anything renamed onto one: mv fails before it copies
            assertThrows(OperationNotAllowedException.class, () -> mounted.rename("/First", "/Second/moved", ORIGIN));
            assertThrows(OperationNotAllowedException.class, () -> mounted.rename(paths[0], "/Second", ORIGIN));
            for (String volume : new String[] {"/First", "/Second"}) {
                assertEquals(List.of("same.bin"), core.listChildren(volume).stream().map(n -> n.getName()).toList(), volume);
            }
        } finally {
            dataPlane.stopDataPlane();
            monitor.shutdown();
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
        }
    }
}
