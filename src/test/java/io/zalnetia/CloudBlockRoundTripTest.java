package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.client.model.ScheduleEntry;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.compress.CompressionProtocol;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.rocksdb.repository.DataUploadQueue;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.cloudObjects.CloudObject;
import io.zalnetia.objectStorage.cloudObjects.CloudObjectEnvelope;
import io.zalnetia.objectStorage.cloudObjects.LegacyCloudObject;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.clouds.RehydrationState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * A file written into the demo volume is uploaded to the volume's node buckets; once the
 * cache clean evicts its block, reading it fetches the block from the nodes and gives the same bytes.
 * Needs the connectivity probe pointed at this machine (ZALNETIA_CONNECTIVITY_URLS) and S3Proxy with the node buckets.
 */
class CloudBlockRoundTripTest {

    @TempDir
    static Path home;

    private static final RequestOrigin ORIGIN = RequestOrigin.FS_DEFAULT;

    @Test
    void writtenFileGoesToTheNodesAndComesBack() throws Exception {
        String endpoint = System.getenv("ZALNETIA_TEST_S3_ENDPOINT");
        Assumptions.assumeTrue(endpoint != null && System.getenv("ZALNETIA_CONNECTIVITY_URLS") != null, "no S3Proxy / probe");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        settings.initSession("up-" + UUID.randomUUID() + "@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
        settings.setMountPoint(home.resolve("mnt"));
        var monitor = ConnectionMonitor.create(settings.getGlobalProxy());
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        FileSystemCore core = dataPlane.getVolume();
        var s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local-identity", "local-credential"))).build();
        try {
            for (int i = 0; i < 100 && !ConnectionMonitor.isConnected(); i++) {
                Thread.sleep(100);
            }
            Path cacheDir = Files.createDirectories(home.resolve("cache"));
            var cache = core.createCacheEntry(core.createLocationFromPath(cacheDir, settings.getMountPoint(), Set.of(), true), -1L,
                    Files.getFileStore(cacheDir).getUsableSpace());
            var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            var data = Files.readString(Path.of("stubs/platform/platform-data.json")).replace("http://127.0.0.1:18081", endpoint);
            SessionInfo session = mapper.treeToValue(mapper.readTree(data).get("accounts").get(0), SessionInfo.class);
            session.setRequestedAtNanos(System.nanoTime());
            core.mount(session, null, false, false);

            String path = "/Documents/cloud.bin";
            byte[] content = new byte[300_000];
            new Random().nextBytes(content);
            core.createFile(path, 0100644L, System.currentTimeMillis(), ORIGIN);
            long handle = core.openFile(path, null, false, ORIGIN).getHandle();
            core.write(path, new DataBuffer(content, content.length), 0, ORIGIN, handle);
            core.closeFile(path, false, handle, ORIGIN);

            for (int i = 0; i < 300 && !core.getNode(path, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                Thread.sleep(100);
            }
            var block = core.getNode(path, ORIGIN).getCurrentVersion().getBlocks().get(0);
            assertTrue(block.isInCloud());
            String name = BlockVersionId.formatVersionId(core.getNode(path, ORIGIN).getInode(), 0, block.getVersion());
            String key = BlockVersionId.formatBlockId(core.getNode(path, ORIGIN).getInode(), 0);
            for (int n = 1; n <= 4; n++) {
                String bucket = "zalnetia-node-" + n;
                assertEquals(1, s3.listObjectsV2(b -> b.bucket(bucket)).contents().stream().filter(o -> o.key().equals(bucket + "/" + block.getKeyPrefix() + "." + key)).count(), bucket);
            }
            // the upload shows in the volume analytics, per second of the slot flushed after it
            for (int i = 0; i < 100 && core.getAnalyticsService().getTotalAll(AnalyticsTypeForVolume.BANDWIDTH_WRITE) == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(core.getAnalyticsService().getTotalAll(AnalyticsTypeForVolume.BANDWIDTH_WRITE) > 0);

            // a copy of the cache folder, recovered below
            Path copy = Files.createDirectories(home.resolve("old"));
            try (var files = Files.walk(cacheDir.resolve("cache"))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Files.copy(p, copy.resolve(cacheDir.relativize(p).toString()));
                }
            }
            // The cache clean evicts the uploaded block; the read fetches it from the nodes, and a
            // later open reads the fetched block from the cache. Once its cache file is gone (its
            // record left), the block is fetched again, not read as zeros.
            long used = cache.getDiskUsed();
            assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            assertNull(core.getFileEventNotifier().findCacheEntry(name, session.getVolumes().get(0).getNamespaceId()));
            // the clean gives the evicted block's bytes back to the cache's usage
            assertEquals(used - content.length, cache.getDiskUsed());
            // the nodes' "rehydration does not apply" (no archive class) is no "not restored":
            // the S3 GET/HEAD of the evicted file is not refused (their call: null version = current)
            assertEquals(RehydrationState.NOT_EXIST, core.getRehydrationInfo(core.getNode(path, ORIGIN), null).getState());
            for (int open = 0; open < 3; open++) {
                if (open == 2) {
                    try (var files = Files.walk(cacheDir)) {
                        files.filter(p -> p.getFileName().toString().equals(name)).forEach(p -> p.toFile().delete());
                    }
                }
                handle = core.openFile(path, null, true, ORIGIN).getHandle();
                byte[] back = new byte[content.length];
                assertEquals(content.length, core.read(path, new DataBuffer(back, back.length), 0, handle, ORIGIN));
                core.closeFile(path, true, handle, ORIGIN);
                assertArrayEquals(content, back);
            }
            // an overwrite makes the uploaded content an older version; once the newer one
            // is uploaded too and its cache files are gone, the older version still reads its own bytes
            String ver = "/Documents/versions.bin";
            byte[][] both = {new byte[content.length], new byte[content.length]};
            core.createFile(ver, 0100644L, System.currentTimeMillis(), ORIGIN);
            for (byte[] bytes : both) {
                new Random().nextBytes(bytes);
                core.truncate(ver, 0, ORIGIN);
                handle = core.openFile(ver, null, false, ORIGIN).getHandle();
                core.write(ver, new DataBuffer(bytes, bytes.length), 0, ORIGIN, handle);
                core.closeFile(ver, false, handle, ORIGIN);
                // a block is marked uploaded before its cache entry is unpinned: the clean needs the queue drained too
                for (int i = 0; i < 300 && !(core.getNode(ver, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud()
                        && core.getFileEventNotifier().getUploadQueue().isUploading()); i++) {
                    Thread.sleep(100);
                }
            }
            var older = core.getNode(ver, ORIGIN).getHistory().getVersions().getLast();
            assertTrue(older != core.getNode(ver, ORIGIN).getCurrentVersion());
            assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            byte[] got = new byte[content.length];
            handle = core.openFile(ver, null, true, ORIGIN).getHandle();
            assertEquals(content.length, core.read(ver, new DataBuffer(got, got.length), 0, handle, ORIGIN, older));
            assertArrayEquals(both[0], got);
            assertEquals(content.length, core.read(ver, new DataBuffer(got, got.length), 0, handle, ORIGIN));
            core.closeFile(ver, true, handle, ORIGIN);
            assertArrayEquals(both[1], got);
            // an in-place edit of block 0 of a 2-block file in a new version; the older version
            // still reads its own block 0 once both are uploaded and the cache is cleaned
            String edit = "/Documents/edit.bin";
            byte[] two = new byte[io.zalnetia.core.rocksdb.repository.metadata.FileVersion.DEFAULT_BLOCK_SIZE + 1000], patch = new byte[1000];
            new Random().nextBytes(two);
            new Random().nextBytes(patch);
            core.createFile(edit, 0100644L, System.currentTimeMillis(), ORIGIN);
            for (byte[] bytes : new byte[][] {two, patch}) {
                handle = core.openFile(edit, null, false, ORIGIN).getHandle();
                core.write(edit, new DataBuffer(bytes, bytes.length), 0, ORIGIN, handle);
                core.closeFile(edit, false, handle, ORIGIN);
                for (int i = 0; i < 300 && !(core.getNode(edit, ORIGIN).getCurrentVersion().getBlocks().values().stream().allMatch(b -> b.isInCloud())
                        && core.getFileEventNotifier().getUploadQueue().isUploading()); i++) {
                    Thread.sleep(100);
                }
            }
            older = core.getNode(edit, ORIGIN).getHistory().getVersions().getLast();
            assertTrue(older != core.getNode(edit, ORIGIN).getCurrentVersion());
            assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            got = new byte[two.length];
            handle = core.openFile(edit, null, true, ORIGIN).getHandle();
            assertEquals(two.length, core.read(edit, new DataBuffer(got, got.length), 0, handle, ORIGIN, older));
            assertArrayEquals(two, got);
            assertEquals(two.length, core.read(edit, new DataBuffer(got, got.length), 0, handle, ORIGIN));
            core.closeFile(edit, true, handle, ORIGIN);
            System.arraycopy(patch, 0, two, 0, patch.length);
            assertArrayEquals(two, got);
            // the time the last version started is stored with the history, so after a restart
            // the next change starts a version and does not overwrite the current one
            var history = core.getNode(ver, ORIGIN).getHistory();
            var stored = new java.io.ByteArrayOutputStream();
            try (var generator = mapper.getFactory().createGenerator(stored)) {
                history.writeTo(generator);
            }
            assertEquals(history.getLastVersionTime(), new FileHistory((ArrayNode) mapper.readTree(stored.toByteArray()), false).getLastVersionTime());
            // small files written together are packed into one object; after the clean,
            // each is fetched from it and cut out at its own place, a tiny one (below the cipher's
            // 16-byte minimum) too
            byte[][] small = {new byte[20_000], new byte[10], new byte[30_001]};
            for (int f = 0; f < small.length; f++) {
                new Random().nextBytes(small[f]);
                core.createFile("/Documents/small" + f, 0100644L, System.currentTimeMillis(), ORIGIN);
                handle = core.openFile("/Documents/small" + f, null, false, ORIGIN).getHandle();
                core.write("/Documents/small" + f, new DataBuffer(small[f], small[f].length), 0, ORIGIN, handle);
                core.closeFile("/Documents/small" + f, false, handle, ORIGIN);
            }
            for (int i = 0; i < 300 && !(core.getNode("/Documents/small1", ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud()
                    && core.getFileEventNotifier().getUploadQueue().isUploading()); i++) {
                Thread.sleep(100);
            }
            assertNotNull(core.getNode("/Documents/small1", ORIGIN).getCurrentVersion().getBlocks().get(0).getAggregation());
            assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            for (int f = 0; f < small.length; f++) {
                handle = core.openFile("/Documents/small" + f, null, true, ORIGIN).getHandle();
                byte[] back = new byte[small[f].length];
                assertEquals(back.length, core.read("/Documents/small" + f, new DataBuffer(back, back.length), 0, handle, ORIGIN));
                core.closeFile("/Documents/small" + f, true, handle, ORIGIN);
                assertArrayEquals(small[f], back);
            }
            // block indexes in an aggregation are shorts, so the open aggregation of many tiny blocks
            // closes at Short.MAX_VALUE blocks, far below its byte limit
            var tiny = core.getNode("/Documents/small1", ORIGIN);
            var tinyKey = BlockVersionId.parseVersionId(BlockVersionId.formatVersionId(tiny.getInode(), 0, tiny.getCurrentVersion().getBlocks().get(0).getVersion()));
            AggregationOutcome joined = null;
            for (int n = 0; n < Short.MAX_VALUE; n++) {
                joined = core.getFileEventNotifier().getUploadQueue().aggregateBlock(session.getVolumes().get(0).getNamespaceId(), tinyKey,
                        small[1].length, joined == null ? null : joined.getRequest(), (short) 0, false);
            }
            assertEquals(Short.MAX_VALUE, joined.getResult().getAggregation().getBlocks().size());
            // once the namespace went up (its counter moved on), a file grown by truncate while it is
            // open (a cp of a sparse file) stays one version; its block and a small file's written after it
            // reach the nodes and read back after the clean
            core.getDirectoryService().getNamespace(session.getVolumes().get(0).getNamespaceId()).nextCounter();
            String grown = "/Documents/grown.bin", after = "/Documents/after";
            byte[] sparse = new byte[1_572_864];
            System.arraycopy(content, 0, sparse, 0, 4096);
            core.createFile(grown, 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = core.openFile(grown, null, false, ORIGIN).getHandle();
            core.write(grown, new DataBuffer(sparse, 4096), 0, ORIGIN, handle);
            core.truncate(grown, sparse.length, ORIGIN);
            core.closeFile(grown, false, handle, ORIGIN);
            assertEquals(1, core.getNode(grown, ORIGIN).getHistory().getVersions().size());
            core.createFile(after, 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = core.openFile(after, null, false, ORIGIN).getHandle();
            core.write(after, new DataBuffer(small[1], small[1].length), 0, ORIGIN, handle);
            core.closeFile(after, false, handle, ORIGIN);
            for (int i = 0; i < 300 && !(core.getNode(grown, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud()
                    && core.getNode(after, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud()
                    && core.getFileEventNotifier().getUploadQueue().isUploading()); i++) {
                Thread.sleep(100);
            }
            assertTrue(core.getNode(after, ORIGIN).getCurrentVersion().getBlocks().get(0).isInCloud());
            assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            handle = core.openFile(grown, null, true, ORIGIN).getHandle();
            byte[] grownBack = new byte[sparse.length];
            assertEquals(sparse.length, core.read(grown, new DataBuffer(grownBack, grownBack.length), 0, handle, ORIGIN));
            core.closeFile(grown, true, handle, ORIGIN);
            assertArrayEquals(sparse, grownBack);
            // once the block is evicted again, the copy is recovered as a new cache: the block
            // has its record there, and the file reads from it
            assertEquals(0, core.getCacheManager().cleanCache(cache, null));
            core.getCacheManager().startRecovery(new LocalCacheLocation(copy.resolve("cache")), -1L, null, true);
            for (int i = 0; i < 100 && core.getCacheManager().getRecoveryStatus().isRunning(); i++) {
                Thread.sleep(100);
            }
            var recovery = core.getCacheManager().getRecoveryRecords();
            assertEquals(1, recovery.size());
            assertEquals(1, recovery.get(0).getOffset());
            assertEquals(copy.resolve("cache").toString(), core.getFileEventNotifier().findCacheEntry(name, session.getVolumes().get(0).getNamespaceId()).getStorageCache().getPath());
            handle = core.openFile(path, null, true, ORIGIN).getHandle();
            byte[] back = new byte[content.length];
            assertEquals(content.length, core.read(path, new DataBuffer(back, back.length), 0, handle, ORIGIN));
            core.closeFile(path, true, handle, ORIGIN);
            assertArrayEquals(content, back);
            // a block the upload thread fails on (its name does not parse) is not left sending,
            // so the pause that a rollback starts with returns
            var uploads = core.getFileEventNotifier().getUploadQueue();
            // while the uploads are paused, the queued block shows in the queue analytics
            core.getFileEventNotifier().startRecording();
            uploads.enqueue(new BlockInfo("unparsable", session.getVolumes().get(0).getVolumeId(), (short) 0, 1, 1L));
            for (int i = 0; i < 100 && core.getAnalyticsService().getTotalAll(AnalyticsTypeForVolume.UPLOAD_COUNT) == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(core.getAnalyticsService().getTotalAll(AnalyticsTypeForVolume.UPLOAD_COUNT) > 0);
            core.getFileEventNotifier().stopRecording();
            String queued = DataUploadQueue.keyOf("unparsable", session.getVolumes().get(0).getVolumeId());
            for (int i = 0; i < 100 && (uploads.hasBlock(queued) || uploads.isDeleted(queued)); i++) {
                Thread.sleep(100);
            }
            assertFalse(uploads.hasBlock(queued) || uploads.isDeleted(queued));
            assertTimeoutPreemptively(Duration.ofSeconds(30), core.getFileEventNotifier()::startRecording);
            core.getFileEventNotifier().stopRecording();
            // the max metadata size is no upload limit; a schedule interval holding the
            // time limits uploads, another day's leaves the default (none) as the schedule changes
            core.setUploadLimit(6L << 30);
            core.checkThrottling();
            assertFalse(ThrottleControl.uploadBudget().isThrottled());
            for (int day = 1; day >= 0; day--) {
                settings.setUploadThrottleSchedule(Map.of(FeWeekDay.fromDayOfWeek(LocalDate.now().getDayOfWeek().plus(day)).getValue(),
                        List.of(new ScheduleEntry(1L << 20, "00:00", "00:00"))));
                core.stopTransfers();
                assertEquals(day == 0, ThrottleControl.uploadBudget().isThrottled());
            }
        } finally {
            dataPlane.stopDataPlane();
            monitor.shutdown();
            s3.close();
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
        }
    }

    @Test
    void queueAnalyticsSendTheQueueEmptiedInTheMinuteItFilled() throws Exception {
        // each flush's change of a queue goes to the series sent to the platform, so a download
        // queue that fills and empties within one minute is sent empty at the end
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        AppDirs.initSession("queue-" + UUID.randomUUID() + "@example.test");
        Files.createDirectories(AppDirs.getRepositoriesDir());
        while (LocalTime.now(ZoneOffset.UTC).getSecond() > 40) {
            Thread.sleep(500); // both flushes below fall in one minute
        }
        var analytics = new AnalyticsManager(null, null);
        analytics.start();
        try {
            analytics.addObjectWithSize(AnalyticsTypeForVolume.DOWNLOAD_SIZE, "ns", "block", 100);
            for (int i = 0; i < 100 && analytics.snapshot().getContainerUsages().get("ns") == null; i++) {
                Thread.sleep(100);
            }
            analytics.removeObject(AnalyticsTypeForVolume.DOWNLOAD_SIZE, "ns", "block");
            Thread.sleep(7000);
            assertEquals(0, analytics.snapshot().getContainerUsages().get("ns").getSamples(AnalyticsTypeForVolume.DOWNLOAD_SIZE)
                    .getLast().getValue());
        } finally {
            analytics.shutdown();
        }
    }

    @Test
    void storedHeadersReadTheirKeysAndNoOtherClass() throws Exception {
        // a downloaded header gives back its recipient keys; one holding any other class is refused
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        assertEquals(List.of(key), ObjectHeader.fromBytes(header(3, key)).getPublicKeys());
        assertNull(ObjectHeader.fromBytes(header(3, new Date())));
        assertEquals(List.of(key), ObjectHeader2.fromBytes(header(4, key)).getPublicKeys());
        assertNull(ObjectHeader2.fromBytes(header(4, new Date())));
        assertEquals(List.of(key), CloudObject.fromBytes(header(1, key)).getRecipientKeys());
        assertNull(CloudObject.fromBytes(header(1, new Date())));
        assertEquals(List.of(key), CloudObjectEnvelope.fromBytes(header(2, key)).getPublicKeys());
        assertNull(CloudObjectEnvelope.fromBytes(header(2, new Date())));
        assertEquals(List.of(key), LegacyCloudObject.fromBytes(header(0, key)).getRecipientKeys());
        assertNull(LegacyCloudObject.fromBytes(header(0, new Date())));
    }

    @Test
    void sealingWithAKeyPairThatCannotSignFails() throws Exception {
        // an EC key pair cannot make the RSA signature: sealing fails instead of leaving the header unsigned
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        var fileKey = AesEncryption.generateKey();
        var recipients = Map.of("owner", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        byte[] b = {1};
        var snapshot = new MetadataSnapshot(1, List.of("owner"), Map.of(), b, b, b, b, b, b, b, b);
        var protocol = CompressionProtocol.getCurrentCompressionProtocol();
        assertThrows(IllegalStateException.class, () -> new CloudObject(1, "owner", snapshot).sealFor(ec, fileKey, recipients));
        assertThrows(IllegalStateException.class, () -> new CloudObjectEnvelope(1, "owner", snapshot, protocol).seal(ec, fileKey, recipients));
        assertThrows(IllegalStateException.class, () -> new ObjectHeader(1, "owner", snapshot, protocol).signAndEncrypt(ec, fileKey, recipients));
    }

    /** A stored header as its writeExternal writes it: no metadata, one recipient key, no wrapped keys, no signature. */
    private static byte[] header(int version, Object key) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new ObjectOutputStream(bytes)) {
            out.writeInt(version);
            out.writeInt(-1);
            out.writeInt(1);
            out.writeObject(key);
            out.writeInt(-1);
            out.writeInt(-1);
        }
        return bytes.toByteArray();
    }
}
