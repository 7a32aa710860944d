package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.VolumePendingGrantee;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.model.userActions.progress.DownloadObjectProgress;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bytes written through the file system core into the block cache read back the same,
 * in the open that wrote them and after the file is closed and opened again, across the 16 MiB
 * block boundary, after a later partial write (which keeps the bytes around it) and after the
 * upload's release of the blocks, after an append opened while the last handle's release still closed the cache
 * file, and in a new file after a restart that lost the volume's metadata;
 * the download user action reads the object, or each file under a folder, through the cache
 * and finishes its progress record, also after a stop cut it off and the next start resumed it.
 */
class CacheDataPathTest {

    @TempDir
    static Path home;

    private static final RequestOrigin ORIGIN = RequestOrigin.FS_DEFAULT;

    @Test
    void writtenBytesReadBackAfterReopen() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        settings.initSession("cache@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
        settings.setMountPoint(home.resolve("mnt"));
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        FileSystemCore core = dataPlane.getVolume();
        try {
            Path cacheDir = Files.createDirectories(home.resolve("cache"));
            core.createCacheEntry(core.createLocationFromPath(cacheDir, settings.getMountPoint(), Set.of(), true), -1L,
                    Files.getFileStore(cacheDir).getUsableSpace());
            var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            var data = Files.readString(Path.of("stubs/platform/platform-data.json")).replace("http://127.0.0.1:9000",
                    System.getenv().getOrDefault("ZALNETIA_TEST_S3_ENDPOINT", "http://127.0.0.1:18081"))
                    // bucket versioning on: each S3 PUT starts a new version
                    .replace("\"bucketVersioningState\": \"disabled\"", "\"bucketVersioningState\": \"active\"");
            SessionInfo session = mapper.treeToValue(mapper.readTree(data).get("accounts").get(0), SessionInfo.class);
            session.setRequestedAtNanos(System.nanoTime());
            var grantee = new VolumePendingGrantee();
            grantee.setUserEmail(session.getUser().getEmail());
            session.getVolumes().get(0).setPendingGrantees(List.of(grantee));
            core.mount(session, null, false, false);

            String path = "/Documents/big.bin";
            byte[] content = new byte[16 * 1024 * 1024 + 300_000];
            new Random(7).nextBytes(content);
            core.createFile(path, 0100644L, System.currentTimeMillis(), ORIGIN);
            long handle = core.openFile(path, null, false, ORIGIN).getHandle();
            core.write(path, new DataBuffer(content, content.length), 0, ORIGIN, handle);
            assertArrayEquals(content, read(core, path, handle, content.length));
            core.closeFile(path, false, handle, ORIGIN);

            handle = core.openFile(path, null, true, ORIGIN).getHandle();
            assertArrayEquals(content, read(core, path, handle, content.length));
            core.closeFile(path, true, handle, ORIGIN);

            byte[] patch = "patched".getBytes();
            handle = core.openFile(path, null, false, ORIGIN).getHandle();
            core.write(path, new DataBuffer(patch, patch.length), 16 * 1024 * 1024 - 3, ORIGIN, handle);
            core.closeFile(path, false, handle, ORIGIN);
            System.arraycopy(patch, 0, content, 16 * 1024 * 1024 - 3, patch.length);
            // An upload releases (unpins) its blocks: their cache files stay as they are, encrypted.
            var notifier = core.getFileEventNotifier();
            var node = core.getNode(path, ORIGIN);
            for (var block : node.getCurrentVersion().getBlocks().entrySet()) {
                notifier.setPinned(notifier.findCacheEntry(
                        BlockVersionId.formatVersionId(block.getValue().getObjectInode(), block.getKey(), block.getValue().getVersion()),
                        session.getVolumes().get(0).getNamespaceId()), false);
            }
            handle = core.openFile(path, null, true, ORIGIN).getHandle();
            assertArrayEquals(content, read(core, path, handle, content.length));
            core.closeFile(path, true, handle, ORIGIN);

            // Writes racing flushes of their handle (the mount's threads: a copy of the fd closed) keep their bytes
            String raced = "/Documents/raced.bin";
            byte[] racedContent = new byte[1_000_000];
            new Random(5).nextBytes(racedContent);
            core.createFile(raced, 0100644L, System.currentTimeMillis(), ORIGIN);
            long racing = core.openFile(raced, null, false, ORIGIN).getHandle();
            var writes = java.util.concurrent.CompletableFuture.runAsync(() -> {
                for (int at = 0; at < racedContent.length; at += 1000) {
                    int from = at;
                    assertDoesNotThrow(() -> core.write(raced, new DataBuffer(Arrays.copyOfRange(racedContent, from, from + 1000), 1000), from, ORIGIN, racing));
                }
            });
            while (!writes.isDone()) {
                core.flush(raced, false, racing, ORIGIN);
            }
            writes.join();
            core.closeFile(raced, false, racing, ORIGIN);
            handle = core.openFile(raced, null, true, ORIGIN).getHandle();
            assertArrayEquals(racedContent, read(core, raced, handle, racedContent.length));
            core.closeFile(raced, true, handle, ORIGIN);
            // Two handles of one file (two processes appending through the mount, the kernel placing one write at a
            // time at the end) each flushed between their writes: every record is kept whole
            String shared = "/Documents/shared.log";
            core.createFile(shared, 0100644L, System.currentTimeMillis(), ORIGIN);
            long[] sharing = {core.openFile(shared, null, false, ORIGIN).getHandle(), core.openFile(shared, null, false, ORIGIN).getHandle()};
            byte[] sharedContent = new byte[1_000_000];
            int[] end = {0};
            var appends = java.util.stream.IntStream.range(0, 2).mapToObj(h -> java.util.concurrent.CompletableFuture.runAsync(() -> {
                byte[] record = new byte[1000];
                Arrays.fill(record, (byte) ('A' + h));
                for (int i = 0; i < 500; i++) {
                    synchronized (end) {
                        assertDoesNotThrow(() -> core.write(shared, new DataBuffer(record, 1000), end[0], ORIGIN, sharing[h]));
                        System.arraycopy(record, 0, sharedContent, end[0], 1000);
                        end[0] += 1000;
                    }
                    assertDoesNotThrow(() -> core.flush(shared, false, sharing[h], ORIGIN));
                }
            })).toList();
            appends.forEach(java.util.concurrent.CompletableFuture::join);
            core.closeFile(shared, false, sharing[0], ORIGIN);
            core.closeFile(shared, false, sharing[1], ORIGIN);
            handle = core.openFile(shared, null, true, ORIGIN).getHandle();
            assertArrayEquals(sharedContent, read(core, shared, handle, sharedContent.length));
            core.closeFile(shared, true, handle, ORIGIN);
            // An append opened while the last handle's release (in the mount it comes after close() returned) still
            // closes the cache file, here held back by a read of its first page: the appended bytes are flushed (an .xls
            // name keeps its version, so the append writes into the same inode, as appends within a version's wait do)
            String late = "/Documents/late.xls";
            byte[] lateContent = new byte[200_010];
            new Random(9).nextBytes(lateContent);
            core.createFile(late, 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = core.openFile(late, null, false, ORIGIN).getHandle();
            core.write(late, new DataBuffer(lateContent, 200_000), 0, ORIGIN, handle);
            core.closeFile(late, false, handle, ORIGIN);
            long last = core.openFile(late, null, true, ORIGIN).getHandle();
            long[] appending = new long[1];
            Thread reader, closer;
            java.util.concurrent.CompletableFuture<Void> append;
            // the page lock of the block's first page (MemoryCacheIo), which the append to its second page doesn't take
            synchronized ((BlockVersionId.formatBlockId(core.getNode(late, ORIGIN).getCurrentVersion().getInodeNumber(), 0) + 0 + "MEMORYCACHE").intern()) {
                reader = new Thread(() -> assertDoesNotThrow(() -> core.read(late, new DataBuffer(new byte[10], 10), 0, last, ORIGIN)));
                reader.start();
                while (reader.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(1);
                }
                closer = new Thread(() -> core.closeFile(late, true, last, ORIGIN));
                closer.start();
                while (closer.getState() != Thread.State.WAITING) {
                    Thread.sleep(1);
                }
                append = java.util.concurrent.CompletableFuture.runAsync(() -> assertDoesNotThrow(() -> {
                    appending[0] = core.openFile(late, null, false, ORIGIN).getHandle();
                    core.write(late, new DataBuffer(Arrays.copyOfRange(lateContent, 200_000, 200_010), 10), 200_000, ORIGIN, appending[0]);
                }));
                try {
                    append.get(2, java.util.concurrent.TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // its open waits for the close
                }
            }
            reader.join();
            closer.join();
            append.join();
            core.closeFile(late, false, appending[0], ORIGIN);
            handle = core.openFile(late, null, true, ORIGIN).getHandle();
            assertArrayEquals(lateContent, read(core, late, handle, lateContent.length));
            core.closeFile(late, true, handle, ORIGIN);

            // An S3 PUT's truncate starts a new version while another open still holds the old
            // block: the older version keeps its bytes.
            String small = "/Documents/v.txt";
            core.createFile(small, 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = core.openFile(small, null, false, ORIGIN).getHandle();
            core.write(small, new DataBuffer("hello".getBytes(), 5), 0, ORIGIN, handle);
            core.flush(small, false, handle, ORIGIN);
            var older = core.getNode(small, ORIGIN).getCurrentVersion();
            core.truncate(small, false, 0, ORIGIN, null);
            core.write(small, new DataBuffer("bye".getBytes(), 3), 0, ORIGIN, 3, 0, null);
            byte[] five = new byte[5];
            assertEquals(5, core.read(small, new DataBuffer(five, 5), 0, handle, ORIGIN, older));
            assertEquals("hello", new String(five));
            core.closeFile(small, false, handle, ORIGIN);
            // A cut below the cipher's 16 bytes (truncate -s 10 of a 40-byte file) keeps the bytes before it
            byte[] forty = new byte[40];
            new Random(3).nextBytes(forty);
            long used = core.getCacheStatistics().usedSpace();
            core.createFile("/Documents/cut.bin", 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = core.openFile("/Documents/cut.bin", null, false, ORIGIN).getHandle();
            core.write("/Documents/cut.bin", new DataBuffer(forty, forty.length), 0, ORIGIN, handle);
            core.closeFile("/Documents/cut.bin", false, handle, ORIGIN);
            // the cache counts the 40 bytes its new block holds, not a whole block
            assertEquals(used + 40, core.getCacheStatistics().usedSpace());
            core.truncate("/Documents/cut.bin", 10, ORIGIN);
            handle = core.openFile("/Documents/cut.bin", null, true, ORIGIN).getHandle();
            assertArrayEquals(Arrays.copyOf(forty, 10), read(core, "/Documents/cut.bin", handle, 10));
            core.closeFile("/Documents/cut.bin", true, handle, ORIGIN);
            // A whole block written at once (a block fetched from the cloud) whose last page is under 16 bytes reads
            // back through its pages
            var ctx = new CacheContext("tail", new javax.crypto.spec.SecretKeySpec(new byte[32], "AES"));
            byte[] tail = Arrays.copyOf(content, 131_077);
            try (var file = new java.io.RandomAccessFile(home.resolve("tail.bin").toFile(), "rw")) {
                var stored = new io.zalnetia.core.storageService.cache.location.RandomAccessCacheFile(file);
                stored.writeAll(ctx, "tail", tail.clone(), true);
                assertArrayEquals(Arrays.copyOfRange(tail, 131_072, 131_077),
                        Arrays.copyOf(stored.readBlock(ctx, "tail", (int) stored.getLength(), 1, true), 5));
            }

            // the download into the cache: the user action reads every byte and is then finished.
            core.setPreferences(new UserActionProgressStageFour(path));
            var download = core.getCacheManager().getActiveDownload(path);
            while (download.isRunning()) {
                Thread.sleep(50);
            }
            assertNull(download.getError());
            assertEquals(content.length, download.getDownloadedBytes());
            assertNull(core.getDiskStatus().findProgress(UserActionProgressType.DOWNLOAD_OBJECT, path));
            // its history shows the bytes, with no file count and no log
            var history = (DownloadObjectProgress) core.getDiskStatus().getProgressByTypeAndName(FeUserActionProgressType.DOWNLOAD_OBJECT, path);
            assertFalse(history.isShowFileProgress());
            assertNull(history.getTarget());
            assertThrows(WrappedUserErrorException.class, () -> core.setPreferences(new UserActionProgressStageFour("/Documents/none")));
            // a folder's download reads each file under it, a subfolder's too, and counts them
            core.createDirectory("/Documents/dl", 040755L, System.currentTimeMillis(), ORIGIN);
            core.createDirectory("/Documents/dl/sub", 040755L, System.currentTimeMillis(), ORIGIN);
            for (String file : List.of("/Documents/dl/f1.txt", "/Documents/dl/f2.txt", "/Documents/dl/sub/f3.txt")) {
                core.createFile(file, 0100644L, System.currentTimeMillis(), ORIGIN);
                handle = core.openFile(file, null, false, ORIGIN).getHandle();
                core.write(file, new DataBuffer(patch, patch.length), 0, ORIGIN, handle);
                core.closeFile(file, false, handle, ORIGIN);
            }
            core.setPreferences(new UserActionProgressStageFour("/Documents/dl"));
            download = core.getCacheManager().getActiveDownload("/Documents/dl");
            while (download.isRunning()) {
                Thread.sleep(50);
            }
            history = (DownloadObjectProgress) core.getDiskStatus().getProgressByTypeAndName(FeUserActionProgressType.DOWNLOAD_OBJECT, "/Documents/dl");
            assertNull(history.getError());
            assertTrue(history.isShowFileProgress());
            assertEquals(3, history.getFilesDone());
            assertEquals(3, history.getTotalFiles());
            assertEquals(3L * patch.length, history.getBytesDone());

            // A restart without the volume's metadata: the new namespace gives out the block names
            // again that the cache still has records of; a new file is written all the same.
            dataPlane.stopDataPlane();
            CommonUtils.deleteRecursively(AppDirs.getMetadataDir());
            Files.createDirectories(AppDirs.getMetadataDir());
            dataPlane = new DataPlane();
            dataPlane.startDataPlane(settings);
            FileSystemCore again = dataPlane.getVolume();
            again.mount(session, null, false, false);
            again.createFile(path, 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = again.openFile(path, null, false, ORIGIN).getHandle();
            again.write(path, new DataBuffer(patch, patch.length), 0, ORIGIN, handle);
            again.closeFile(path, false, handle, ORIGIN);
            handle = again.openFile(path, null, true, ORIGIN).getHandle();
            assertArrayEquals(patch, read(again, path, handle, patch.length));
            again.closeFile(path, true, handle, ORIGIN);

            // A folder's download a stop cut off (its record left in progress) goes on at the next start, once the
            // volumes are mounted, and ends counted; the record's id comes back lower-cased, its path as typed.
            again.getDiskStatus().insertProgress(new io.zalnetia.core.rocksdb.repository.userActions.progress.DownloadObjectProgress(
                    "/Documents/Cut", false, 0, 0, null, "/Documents/Cut", 0, 0, false, 0, 0));
            dataPlane.stopDataPlane();
            settings.setFileSystemInterfaceEnabled(false);
            settings.setS3InterfaceEnabled(false);
            dataPlane.startDataPlane(settings);
            FileSystemCore resumed = dataPlane.getVolume();
            // the test volume's namespace does not survive the restart here, so the folder is made again before the
            // session's first mount, where the download resumes
            resumed.mount(session, null, false, false);
            resumed.createDirectory("/Documents/Cut", 040755L, System.currentTimeMillis(), ORIGIN);
            resumed.createFile("/Documents/Cut/f.txt", 0100644L, System.currentTimeMillis(), ORIGIN);
            handle = resumed.openFile("/Documents/Cut/f.txt", null, false, ORIGIN).getHandle();
            resumed.write("/Documents/Cut/f.txt", new DataBuffer(patch, patch.length), 0, ORIGIN, handle);
            resumed.closeFile("/Documents/Cut/f.txt", false, handle, ORIGIN);
            resumed.mount(session, null, true, false);
            while (resumed.getCacheManager().getActiveDownload("/Documents/Cut").isRunning()) {
                Thread.sleep(50);
            }
            history = (DownloadObjectProgress) resumed.getDiskStatus().getProgressByTypeAndName(FeUserActionProgressType.DOWNLOAD_OBJECT, "/Documents/Cut");
            assertNotNull(history, "resumed download's history");
            assertEquals(1, history.getFilesDone());
            assertEquals(1, history.getTotalFiles());
            assertEquals(patch.length, history.getBytesDone());
        } finally {
            dataPlane.stopDataPlane();
        }
    }

    private static byte[] read(FileSystemCore core, String path, long handle, int length) throws Exception {
        byte[] out = new byte[length];
        byte[] chunk = new byte[1 << 20];
        int done = 0;
        while (done < length) {
            int n = core.read(path, new DataBuffer(chunk, chunk.length), done, handle, ORIGIN);
            assertEquals(Math.min(chunk.length, length - done), n);
            System.arraycopy(chunk, 0, out, done, n);
            done += n;
        }
        return Arrays.copyOf(out, done);
    }
}
