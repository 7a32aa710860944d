package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.zalnetia.client.ApiClientOptions;
import io.zalnetia.client.EmailAuthenticator;
import io.zalnetia.client.exceptions.server.TwoFARequiredException;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.VolumePendingGrantee;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OtpException;
import io.zalnetia.core.general.exceptions.PathAmbiguousException;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/**
 * Trash, rollback and user-action jobs through the file-system core of a
 * mounted volume, its namespace on RocksDB in a temporary home and its second factor answered by
 * the platform stand-in on a free port.
 */
class VolumeTrashJobsTest {
    private static final String EMAIL = "demo@example.test";
    @TempDir
    static Path home;
    static DataPlane dataPlane;
    static FileSystemCore core;
    static PlatformStandIn platform;
    static Field client;
    static int recoveryCodes;
    static ZalnetiaSettings settings;
    static SessionInfo session;

    @BeforeAll
    static void mount() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        JsonObject data = new JsonObject(Files.readString(Path.of("stubs/platform/platform-data.json")));
        JsonObject account = data.getJsonArray("accounts").getJsonObject(0)
                .put("totpSecret", "JBSWY3DPEHPK3PXP").put("recoveryCodes", new JsonArray(List.of("rc-1", "rc-2", "rc-3", "rc-4", "rc-5", "rc-6", "rc-7", "rc-8", "rc-9", "rc-10", "rc-11", "rc-12", "rc-13", "rc-14", "rc-15", "rc-16")));
        // A namespace of its own in the shared S3-compatible store.
        account.getJsonArray("volumes").getJsonObject(0).put("cloudId", "cloud-" + UUID.randomUUID());
        var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        session = mapper.readValue(account.encode(), SessionInfo.class);
        Path file = Files.writeString(home.resolve("platform-data.json"), data.encode());
        platform = PlatformStandIn.start(file, 0);

        // The signed-in platform client, as ZalnetiaClientManager keeps it after a login with a
        // recovery code, against the stand-in's port.
        var options = ApiClientOptions.builder().basePath("http://127.0.0.1:" + platform.port() + "/api").build();
        var auth = new EmailAuthenticator(options, EMAIL, HashUtil.hash(EMAIL + "demo-password"), new ClientHandle());
        String nonce = null;
        try {
            auth.login();
        } catch (TwoFARequiredException e) {
            nonce = e.getData().getNonce();
        }
        var token = auth.loginWithCredentials(nextRecoveryCode(), nonce, true);
        auth.setAuthToken(token.getTokenData());
        client = ZalnetiaClientManager.class.getDeclaredField("clientInstance");
        client.setAccessible(true);
        client.set(null, new ZalnetiaClientDelegator(options, auth, token.getAuthResponse().getDeploymentId(), new ClientHandle()));

        settings = new ZalnetiaSettings(false);
        var keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        settings.initSession(EMAIL, keys, List.of());
        // the volume's key, as the platform seals it for the user, so its metadata is kept across a new start
        session.getVolumes().get(0).setCipheredVolumeKey(Base64Codec.encodeBase64(RsaCrypto.encryptOaepSha256(keys.getPublic(), AesCipher.generateKey().getEncoded())));
        settings.setMountPoint(home.resolve("mnt"));
        dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        core = dataPlane.getVolume();
        Path cacheDir = Files.createDirectories(home.resolve("cache"));
        core.createCacheEntry(core.createLocationFromPath(cacheDir, settings.getMountPoint(), Set.of(), true), -1L,
                Files.getFileStore(cacheDir).getUsableSpace());
        session.setRequestedAtNanos(System.nanoTime());
        var grantee = new VolumePendingGrantee();
        grantee.setUserEmail(EMAIL);
        session.getVolumes().get(0).setPendingGrantees(List.of(grantee));
        core.mount(session, null, false, false);
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            dataPlane.stopDataPlane();
            // the session's folders lie under the home of the JVM's first test
            io.zalnetia.common.util.CommonUtils.deleteRecursively(io.zalnetia.common.AppDirs.getSessionLocalDir());
            io.zalnetia.common.util.CommonUtils.deleteRecursively(io.zalnetia.common.AppDirs.getSessionRoamingDir());
        } finally {
            client.set(null, null);
            platform.close();
        }
    }

    private static String nextRecoveryCode() {
        return "rc-" + ++recoveryCodes;
    }

    private static void write(String path, String text) throws Exception {
        if (!core.exists(path)) {
            core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        }
        var lease = core.openFile(path, null, false, RequestOrigin.FE);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        core.write(path, new DataBuffer(bytes, bytes.length), 0, RequestOrigin.FE, lease.getHandle());
        core.release(path, false, lease.getHandle(), RequestOrigin.FE);
    }

    /** Waits until no action of the type runs, and returns the finished ones. */
    private static List<io.zalnetia.common.model.userActions.progress.UserActionProgress> finished(FeUserActionProgressType type)
            throws InterruptedException {
        for (int i = 0; i < 200 && !core.getDiskStatus().listProgressByType(type).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(), core.getDiskStatus().listProgressByType(type));
        return core.getDiskStatus().listProgressByTypeAll(type);
    }

    private static List<String> trash() throws Exception {
        return trash("/Documents");
    }

    private static List<String> trash(String folder) throws Exception {
        var query = new ObjectListQuery(folder, true, 100, null, null, null, null, null, null, null, null);
        return core.openObject(query).getObjects().stream().map(o -> o.getName()).toList();
    }

    /** Deletes the live object in the background (B5) and returns its finished progress (B6). */
    private static io.zalnetia.common.model.userActions.progress.UserActionProgress deleteLive(String path) throws Exception {
        core.setPreferences(new UserActionProgressStageThree(path));
        var done = finished(FeUserActionProgressType.DELETE_OBJECT).stream().filter(p -> p.getId().equals(path)).findFirst().orElseThrow();
        assertFalse(core.exists(path));
        return done;
    }

    @Test
    void deletedFileGoesToTheTrashAndIsRestored() throws Exception {
        write("/Documents/a.txt", "hello");
        var done = deleteLive("/Documents/a.txt");
        JsonObject history = core.getDiskStatus().getProgressByName(done.getProgressId()).toJson();
        assertEquals(done.getProgressId(), history.getString("progressId"));
        assertEquals(1, history.getInteger("deletedFiles"));
        assertEquals(5, history.getInteger("deletedSize"));
        assertTrue(done.getStartTime().isAfter(java.time.Instant.now().minusSeconds(60)));
        assertTrue(trash().contains("a.txt"));

        var result = core.createObjectEntry(new SearchFilter(List.of("/Documents/a.txt"), null, null, false));
        assertEquals(1, result.getFilesRestored());
        assertTrue(core.exists("/Documents/a.txt"));
        assertFalse(trash().contains("a.txt"));
    }

    @Test
    void sameNamedTrashItemsAreListedAndRestoredByTheirToken() throws Exception {
        write("/Documents/d.txt", "older");
        deleteLive("/Documents/d.txt");
        Thread.sleep(5);
        write("/Documents/d.txt", "new");
        deleteLive("/Documents/d.txt");
        assertEquals(2, trash().stream().filter("d.txt"::equals).count());
        // paged one at a time by their trash names: the second page is the last and leads back to the first
        var first = core.openObject(new ObjectListQuery("/Documents", true, 1, null, "d.txt", null, null, null, null, null, null));
        var second = core.openObject(new ObjectListQuery("/Documents", true, 1, first.getNextMarkerForward(), "d.txt", null, null, null, null, null, null));
        assertNull(second.getNextMarkerForward());
        assertEquals(1, core.openObject(new ObjectListQuery("/Documents", false, 1, second.getNextMarkerBackward(), "d.txt", null, null, null, null, null, null)).getObjects().size());
        var filter = new SearchFilter(List.of("/Documents/d.txt"), null, null, false);
        var ambiguous = assertThrows(PathAmbiguousException.class, () -> core.createObjectEntry(filter));
        assertEquals(2, ambiguous.getTotalCount());
        var newest = ambiguous.getCandidates().stream().max(java.util.Comparator.comparing(c -> c.getDtime())).orElseThrow();
        // the newest is deleted for good by its token, and the older one is then restored
        var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of("/Documents/d.txt"), true, List.of(newest.getToken()), null));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        finished(FeUserActionProgressType.DELETE_TRASH);
        assertEquals(1, trash().stream().filter("d.txt"::equals).count());
        assertEquals(1, core.createObjectEntry(filter).getFilesRestored());
        assertEquals(5, core.getNode("/Documents/d.txt", RequestOrigin.FE).getMetadata().getSize());
    }

    @Test
    void fileOfARemovedFolderIsListedUnderItAndRestoredWithIt() throws Exception {
        core.createDirectory("/Documents/gone", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/gone/y.txt", "y");
        deleteLive("/Documents/gone/y.txt");
        // the trash folder that holds it was not deleted itself: listed, with no time
        var query = new ObjectListQuery("/Documents", true, 100, null, null, null, null, null, null, null, null);
        var holder = core.openObject(query).getObjects().stream().filter(o -> o.getName().equals("gone")).toList();
        assertEquals(1, holder.size());
        assertNull(holder.getFirst().getLastTime());
        core.deleteDirectory("/Documents/gone", false, RequestOrigin.FE);
        assertFalse(core.exists("/Documents/gone"));
        var filter = new SearchFilter(List.of("/Documents/gone/y.txt"), null, null, false);
        assertEquals(1, core.createObjectEntry(filter).getFilesRestored());
        assertTrue(core.exists("/Documents/gone/y.txt"));
    }

    /** A new start of the service: the volume's metadata goes to the clouds and is read back from them. */
    private static void restart() throws Exception {
        dataPlane.stopDataPlane();
        dataPlane.startDataPlane(settings);
        core = dataPlane.getVolume();
        session.setRequestedAtNanos(System.nanoTime());
        core.mount(session, null, false, false);
    }

    private static void online(boolean connected) throws Exception {
        Field field = ConnectionMonitor.class.getDeclaredField("connected");
        field.setAccessible(true);
        ((AtomicBoolean) field.get(null)).set(connected);
    }

    @Test
    void folderRestoredFromTheTrashKeepsItsFilesAcrossARestart() throws Exception {
        // online, as ConnectionMonitor finds a reachable site, from a start that read the clouds
        online(true);
        restart();
        core.createDirectory("/Documents/rf", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        core.createDirectory("/Documents/rf/sub", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/rf/a.txt", "a");
        write("/Documents/rf/sub/b.txt", "bb");
        // as `rm -r` through the mount: the files, then the folders, kept in the trash only as the files' folders
        for (String path : List.of("/Documents/rf/a.txt", "/Documents/rf/sub/b.txt", "/Documents/rf/sub", "/Documents/rf")) {
            core.delete(path, RequestOrigin.FE);
        }
        assertEquals(1, core.createObjectEntry(new SearchFilter(List.of("/Documents/rf"), null, null, false)).getFoldersRestored());
        restart();
        online(false);
        assertEquals(1, core.getNode("/Documents/rf/a.txt", RequestOrigin.FE).getMetadata().getSize());
        assertEquals(2, core.getNode("/Documents/rf/sub/b.txt", RequestOrigin.FE).getMetadata().getSize());
    }

    @Test
    void folderRestoredWhereALiveOneOfItsNameExistsIsKeptRenamedOrMerged() throws Exception {
        for (String folder : List.of("/Documents/wg1", "/Documents/wg2", "/Documents/wg3")) {
            core.createDirectory(folder, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
            core.createDirectory(folder + "/sub", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
            write(folder + "/u.txt", "u");
            write(folder + "/sub/v.txt", "v");
            // removed as `rm -r` through the mount does, and made again empty
            for (String path : List.of(folder + "/u.txt", folder + "/sub/v.txt", folder + "/sub", folder)) {
                core.delete(path, RequestOrigin.FE);
            }
            core.createDirectory(folder, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        }
        // with no choice it stays in the trash, whole, as a conflict
        var kept = core.createObjectEntry(new SearchFilter(List.of("/Documents/wg1"), null, null, null));
        assertEquals(List.of("/Documents/wg1"), kept.getConflicts());
        assertTrue(trash("/Documents/wg1").contains("u.txt") && trash("/Documents/wg1/sub").contains("v.txt"));
        // "no" restores it renamed, "yes" into the live folder
        assertEquals(1, core.createObjectEntry(new SearchFilter(List.of("/Documents/wg2"), null, null, false)).getFoldersRestored());
        assertTrue(core.exists("/Documents/wg2_restored/u.txt") && core.exists("/Documents/wg2_restored/sub/v.txt"));
        assertEquals(1, core.createObjectEntry(new SearchFilter(List.of("/Documents/wg3"), null, null, true)).getFoldersRestored());
        assertTrue(core.exists("/Documents/wg3/u.txt") && core.exists("/Documents/wg3/sub/v.txt"));
    }

    @Test
    void folderTrashedAsItselfIsMergedWithoutItsFilesDeletedForGoodAndKeptAcrossARestart() throws Exception {
        online(true);
        restart();
        for (String folder : List.of("/Documents/mf", "/Documents/mg")) {
            // deleted itself (browse-data delete), made again with files and removed as `rm -r`: its files go into it
            core.createDirectory(folder, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
            deleteLive(folder);
            core.createDirectory(folder, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
            write(folder + "/gone.txt", "g");
            write(folder + "/kept.txt", "k");
            core.deleteDirectory(folder, true, RequestOrigin.FE);
        }
        var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of("/Documents/mf/gone.txt", "/Documents/mg/gone.txt"), true, null, null));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        finished(FeUserActionProgressType.DELETE_TRASH);
        // merged into a live folder of its name, and where none is
        core.createDirectory("/Documents/mf", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/mf/live.txt", "l");
        for (String folder : List.of("/Documents/mf", "/Documents/mg")) {
            assertEquals(1, core.createObjectEntry(new SearchFilter(List.of(folder), null, null, true)).getFoldersRestored());
        }
        restart();
        online(false);
        assertFalse(core.exists("/Documents/mf_rollback"));
        for (String path : List.of("/Documents/mf/live.txt", "/Documents/mf/kept.txt", "/Documents/mg/kept.txt")) {
            assertEquals(0, core.getNode(path, RequestOrigin.FE).getTrashTime(), path);
        }
        assertFalse(core.exists("/Documents/mf/gone.txt") || core.exists("/Documents/mg/gone.txt"));
        // merged, the folder leaves the trash listing as one trashed through its files
        assertFalse(trash().contains("mf"), trash().toString());
    }

    @Test
    void restoreWithAWindowBringsBackOnlyTheEntriesDeletedWithinIt() throws Exception {
        java.time.Instant between = null;
        for (String text : List.of("1", "22")) {
            core.createDirectory("/Documents/ww", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
            core.createDirectory("/Documents/ww/sub", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
            write("/Documents/ww/u.txt", text);
            write("/Documents/ww/sub/v.txt", text);
            for (String path : List.of("/Documents/ww/u.txt", "/Documents/ww/sub/v.txt", "/Documents/ww/sub", "/Documents/ww")) {
                core.delete(path, RequestOrigin.FE);
            }
            Thread.sleep(5);
            between = between == null ? java.time.Instant.now() : between;
            Thread.sleep(5);
        }
        var none = core.createObjectEntry(new SearchFilter(List.of("/Documents/ww"), java.time.Instant.now(), null, null));
        assertEquals(List.of("/Documents/ww"), none.getSkipped());
        assertFalse(core.exists("/Documents/ww"));
        var result = core.createObjectEntry(new SearchFilter(List.of("/Documents/ww"), between, null, null));
        assertEquals(2, result.getFilesRestored());
        assertEquals(2, core.getNode("/Documents/ww/u.txt", RequestOrigin.FE).getMetadata().getSize());
        assertEquals(2, core.getNode("/Documents/ww/sub/v.txt", RequestOrigin.FE).getMetadata().getSize());
        // the first removal stays in the trash
        assertEquals(List.of("sub", "u.txt"), trash("/Documents/ww"));
        assertEquals(List.of("v.txt"), trash("/Documents/ww/sub"));
    }

    @Test
    void restoreWithAWindowThatHoldsNothingOfAFileMakesNotItsRemovedFolder() throws Exception {
        core.createDirectory("/Documents/gy", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/gy/y.txt", "y");
        core.delete("/Documents/gy/y.txt", RequestOrigin.FE);
        core.delete("/Documents/gy", RequestOrigin.FE);
        // a window before the removal
        var none = core.createObjectEntry(new SearchFilter(List.of("/Documents/gy/y.txt"), java.time.Instant.EPOCH, java.time.Instant.EPOCH, null));
        assertEquals(List.of("/Documents/gy/y.txt"), none.getSkipped());
        assertFalse(core.exists("/Documents/gy"));
        assertEquals(1, core.createObjectEntry(new SearchFilter(List.of("/Documents/gy/y.txt"), java.time.Instant.EPOCH, null, null)).getFilesRestored());
        assertTrue(core.exists("/Documents/gy/y.txt"));
    }

    /** Immutability by action on in Documents, online first, so the volume's permissions to set it are registered. */
    private static void immutabilityByAction() throws Exception {
        online(true);
        restart();
        online(false);
        core.getVolumeByName("Documents").getImmutabilityConf().setEnabled(true);
        core.getVolumeByName("Documents").getImmutabilityConf().setCanConfigureByAction(true);
    }

    @Test
    void restoreIntoARecursivelyImmutableFolderFailsForThatPathAndTheOthersGoOn() throws Exception {
        immutabilityByAction();
        for (String folder : List.of("/Documents/tr", "/Documents/td2", "/Documents/td2/sub", "/Documents/tf", "/Documents/tm", "/Documents/tm/ms")) {
            core.createDirectory(folder, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        }
        for (String path : List.of("/Documents/tr/t.txt", "/Documents/td2/y.txt", "/Documents/td2/sub/x.txt", "/Documents/tf/f.txt", "/Documents/tm/ms/s.txt")) {
            write(path, "t");
            core.delete(path, RequestOrigin.FE);
        }
        core.delete("/Documents/td2/sub", RequestOrigin.FE);
        // tm is free; its live subfolder ms, which a merge of the trashed tm puts s.txt into, is immutable
        core.putObjectMetadata(new ObjectPermissionEntry("/Documents/tm/ms", true, null, true, null, null));
        core.putObjectMetadata(new ObjectPermissionEntry("/Documents/tr", true, null, true, null, null));
        core.putObjectMetadata(new ObjectPermissionEntry("/Documents/td2", true, null, true, null, null));
        var result = core.createObjectEntry(new SearchFilter(List.of("/Documents/tr/t.txt", "/Documents/td2/sub", "/Documents/tf/f.txt", "/Documents/tm"), null, null, true));
        assertEquals(List.of("/Documents/tr/t.txt", "/Documents/td2/sub", "/Documents/tm"), result.getFailed());
        assertEquals(1, result.getFilesRestored() + result.getFoldersRestored());
        // within a window too, where the folder of x.txt is not made again
        var between = core.createObjectEntry(new SearchFilter(List.of("/Documents/td2/y.txt", "/Documents/td2/sub"), java.time.Instant.EPOCH, null, false));
        assertEquals(List.of("/Documents/td2/y.txt", "/Documents/td2/sub"), between.getFailed());
        assertTrue(core.exists("/Documents/tf/f.txt"));
        assertFalse(core.exists("/Documents/tr/t.txt") || core.exists("/Documents/td2/y.txt") || core.exists("/Documents/td2/sub")
                || core.exists("/Documents/tm/ms/s.txt"));
        assertEquals(List.of("sub", "y.txt"), trash("/Documents/td2"));
        assertEquals(List.of("t.txt"), trash("/Documents/tr"));
    }

    @Test
    void mergeWithinAWindowIntoAnImmutableSubfolderMovesNothingOfThatPath() throws Exception {
        immutabilityByAction();
        for (String folder : List.of("/Documents/wy", "/Documents/wy/ws", "/Documents/wf")) {
            core.createDirectory(folder, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        }
        for (String path : List.of("/Documents/wy/a.txt", "/Documents/wy/ws/s.txt", "/Documents/wf/f.txt")) {
            write(path, "w");
            core.delete(path, RequestOrigin.FE);
        }
        // a.txt, visited before ws, would go into the free wy; s.txt into the immutable ws
        core.putObjectMetadata(new ObjectPermissionEntry("/Documents/wy/ws", true, null, true, null, null));
        var result = core.createObjectEntry(new SearchFilter(List.of("/Documents/wy", "/Documents/wf"), java.time.Instant.EPOCH, null, true));
        assertEquals(List.of("/Documents/wy"), result.getFailed());
        assertTrue(core.exists("/Documents/wf/f.txt"));
        assertFalse(core.exists("/Documents/wy/a.txt"));
        assertEquals(List.of("a.txt", "ws"), trash("/Documents/wy"));
    }

    @Test
    void trashDeletionRunsOnlyWithTheSecondFactor() throws Exception {
        write("/Documents/b.txt", "bye");
        deleteLive("/Documents/b.txt");
        var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of("/Documents/b.txt"), true, null, null));
        assertEquals("totp", pending.getMethod());
        assertThrows(OtpException.class, () -> core.resolveVolumeStatus(pending.getOperationId(), "000000", false));
        assertTrue(trash().contains("b.txt"));

        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        var done = finished(FeUserActionProgressType.DELETE_TRASH).stream().filter(p -> p.getId().equals("/Documents/b.txt")).toList();
        assertEquals(1, done.size());
        assertNull(done.getFirst().toJson().getString("error"));
        assertEquals(1, done.getFirst().toJson().getInteger("deletedFiles"));
        assertFalse(trash().contains("b.txt"));
        // stored as deleted for good, so it stays gone when the trash is read back after a restart
        assertEquals(1, core.getNode("/Documents/b.txt", false, true, RequestOrigin.FE).getDtime());
    }

    @Test
    void packedObjectGoesWithTheTrashDeletionOfItsLastFile() throws Exception {
        // what the other tests left goes up first; the two small files, written offline, are then packed alone
        online(true);
        // (isUploading: nothing queued and nothing out for sending)
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        write("/Documents/p1.txt", "p1");
        write("/Documents/p2.txt", "p2");
        online(true);
        for (int i = 0; i < 300 && !core.getNode("/Documents/p2.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
            Thread.sleep(100);
        }
        online(false);
        var block = core.getNode("/Documents/p1.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0);
        var packed = AggregationKey.parse(block.getAggregationKey());
        assertEquals(packed.toString(), core.getNode("/Documents/p2.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getAggregationKey());
        var cleaner = core.getNode("/Documents/p1.txt", RequestOrigin.FE).getNamespace().getCleanerState();
        String[] inodes = {"" + block.getObjectInode(), "" + core.getNode("/Documents/p2.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode()};
        var queued = new java.util.ArrayList<List<String>>();
        for (String path : List.of("/Documents/p1.txt", "/Documents/p2.txt")) {
            deleteLive(path);
            var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of(path), true, null, null));
            core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
            finished(FeUserActionProgressType.DELETE_TRASH);
            queued.add(cleaner.getQueue().stream().flatMap(b -> b.getBlocks().stream())
                    .flatMap(c -> c.isBatched() ? c.getBatch().stream().map(r -> r.getBlock().getKey()) : java.util.stream.Stream.of(c.getBlockId()))
                    .filter(k -> k.contains(inodes[0]) || k.contains(inodes[1])).toList());
        }
        // the object is queued for the clouds with its last file only, and no block of it under a key of its own
        assertEquals(List.of(List.of(), List.of("ag." + packed.getId())), queued);
    }

    @Test
    void packedObjectOfFilesRemovedWithTheTrashOffBeforeTheirUploadGoesFromTheClouds() throws Exception {
        online(true);
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        write("/Documents/q1.txt", "q1");
        write("/Documents/q2.txt", "q2");
        var cleaner = core.getNode("/Documents/q1.txt", RequestOrigin.FE).getNamespace().getCleanerState();
        var objects = new java.util.ArrayList<String>();
        for (String path : List.of("/Documents/q1.txt", "/Documents/q2.txt")) {
            var block = core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0);
            objects.add("ag." + BlockVersionId.formatVersionId(block.getObjectInode(), 0, block.getVersion()));
        }
        var conf = core.getVolume(core.getNode("/Documents/q1.txt", RequestOrigin.FE)).getTrashConf();
        int days = conf.getDays();
        conf.setDays(0);
        try {
            // as `rm` in the mount before the upload: the object packed for them is queued for the clouds once it is up
            core.delete("/Documents/q1.txt", RequestOrigin.FE);
            core.delete("/Documents/q2.txt", RequestOrigin.FE);
            online(true);
            java.util.function.BooleanSupplier queued = () -> cleaner.getQueue().stream().flatMap(b -> b.getBlocks().stream())
                    .anyMatch(c -> !c.isBatched() && objects.contains(c.getBlockId()));
            for (int i = 0; i < 300 && !queued.getAsBoolean(); i++) {
                Thread.sleep(100);
            }
            assertTrue(queued.getAsBoolean());
        } finally {
            conf.setDays(days);
            online(false);
        }
    }

    @Test
    void outdatedUploadLeavesTheObjectTheLaterVersionOfItsBlockUses() throws Exception {
        online(true);
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        String path = "/Documents/u1.txt";
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        long handle = core.openFile(path, null, false, RequestOrigin.FE).getHandle();
        long inode;
        try (var versions = oneVersion(path)) {
            core.write(path, new DataBuffer(new byte[] {'0'}, 1), 0, RequestOrigin.FE, handle);
            core.flush(path, false, handle, RequestOrigin.FE);
            inode = core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode();
            // the upload of the first write ends after the second write's commit of the block
            synchronized ((inode + "uploadData").intern()) {
                online(true);
                awaitUploadBlockedInMarkUploaded();
                core.write(path, new DataBuffer(new byte[] {'1'}, 1), 1, RequestOrigin.FE, handle);
                core.flush(path, false, handle, RequestOrigin.FE);
            }
            core.release(path, false, handle, RequestOrigin.FE);
            for (int i = 0; i < 300 && !core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                Thread.sleep(100);
            }
        } finally {
            online(false);
        }
        assertEquals(inode, core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode());
        // the object of the block's name is not queued for the clouds: the later version holds it
        assertObjectNotQueued(path, inode);
    }

    @Test
    void uploadEndingWhileAPutHasTruncatedItsFileLeavesTheObjectTheNewContentUses() throws Exception {
        online(true);
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        String path = "/Documents/u4.txt";
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        long inode;
        try (var versions = oneVersion(path)) {
            write(path, "0");
            inode = core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode();
            long handle;
            // the first content's upload ends after a PUT of the file truncated it, before the PUT's close commits the new block
            synchronized ((inode + "uploadData").intern()) {
                online(true);
                awaitUploadBlockedInMarkUploaded();
                handle = core.openFile(path, null, false, RequestOrigin.S3).getHandle();
                core.truncate(path, false, 0, RequestOrigin.S3, null);
            }
            for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
                Thread.sleep(100);
            }
            core.write(path, new DataBuffer(new byte[] {'1'}, 1), 0, RequestOrigin.S3, handle);
            core.release(path, false, handle, RequestOrigin.S3);
            for (int i = 0; i < 300 && !core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                Thread.sleep(100);
            }
        } finally {
            online(false);
        }
        assertEquals(inode, core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode());
        // the object of the block's name is not queued for the clouds: the PUT's new content holds it
        assertObjectNotQueued(path, inode);
    }

    @Test
    void outdatedVersionLeftSendingIsNotUploadedAtTheNextStartOverTheLaterOne() throws Exception {
        online(true);
        restart();
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        // offline, the upload thread takes nothing more once it has taken this write
        online(false);
        write("/Documents/u2.txt", "taken");
        for (int i = 0; i < 300 && Thread.getAllStackTraces().values().stream().anyMatch(t -> java.util.Arrays.stream(t).anyMatch(f -> f.getMethodName().equals("dequeue"))); i++) {
            Thread.sleep(100);
        }
        String path = "/Documents/u2.bin";
        // a block too large to be packed: its object is named after the file's inode and the block's index
        int size = 4_300_000;
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        long handle = core.openFile(path, null, false, RequestOrigin.FE).getHandle();
        try (var versions = oneVersion(path)) {
            core.write(path, new DataBuffer(new byte[size], size), 0, RequestOrigin.FE, handle);
            core.flush(path, false, handle, RequestOrigin.FE);
            // taken for its upload, which the later version's upload of the same object cancels: it stays sending
            Field queue = UploadQueue.class.getDeclaredField("repository");
            queue.setAccessible(true);
            ((io.zalnetia.core.rocksdb.repository.DataUploadQueue) queue.get(core.getFileEventNotifier().getUploadQueue()))
                    .dequeue(false, new UploadCandidate(null, b -> true, 10));
            core.write(path, new DataBuffer(new byte[] {'1'}, 1), size, RequestOrigin.FE, handle);
            core.release(path, false, handle, RequestOrigin.FE);
        }
        online(true);
        for (int i = 0; i < 300 && !core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
            Thread.sleep(100);
        }
        // the next start sends again what the last one left sending
        restart();
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        assertTrue(readInANewSessionWithoutItsCachedBlock(path, size + 1).endsWith("1"));
    }

    @Test
    void earlierVersionReadLateIsNotUploadedOverTheLaterOne() throws Exception {
        online(true);
        restart();
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        String path = "/Documents/u3.bin";
        int size = 4_300_000;
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        long handle = core.openFile(path, null, false, RequestOrigin.FE).getHandle();
        try (var versions = oneVersion(path)) {
            core.write(path, new DataBuffer(new byte[size], size), 0, RequestOrigin.FE, handle);
            core.flush(path, false, handle, RequestOrigin.FE);
            var block = core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0);
            // the first version's upload reads its block only after the later version is uploaded
            synchronized ((BlockVersionId.formatVersionId(block.getObjectInode(), 0, block.getVersion()) + "readFully").intern()) {
                online(true);
                for (int i = 0; i < 300 && Thread.getAllStackTraces().values().stream().noneMatch(t -> java.util.Arrays.stream(t).anyMatch(f -> f.getMethodName().equals("readFullBlock"))); i++) {
                    Thread.sleep(100);
                }
                core.write(path, new DataBuffer(new byte[] {'1'}, 1), size, RequestOrigin.FE, handle);
                core.flush(path, false, handle, RequestOrigin.FE);
                for (int i = 0; i < 300 && !core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                    Thread.sleep(100);
                }
            }
            core.release(path, false, handle, RequestOrigin.FE);
            // the earlier version's upload, refused, ends too: nothing stays sending for a job that waits for the upload
            for (int i = 0; i < 100 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
                Thread.sleep(100);
            }
            assertTrue(core.getFileEventNotifier().getUploadQueue().isUploading());
        }
        assertTrue(readInANewSessionWithoutItsCachedBlock(path, size + 1).endsWith("1"));
    }

    @Test
    void uploadCancelledUnderItsObjectNameWithoutALaterVersionIsSentAgain() throws Exception {
        online(true);
        restart();
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        String path = "/Documents/u4.bin";
        byte[] data = new byte[1_000_000];
        new java.util.Random().nextBytes(data);
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        long handle = core.openFile(path, null, false, RequestOrigin.FE).getHandle();
        core.write(path, new DataBuffer(data, data.length), 0, RequestOrigin.FE, handle);
        core.release(path, false, handle, RequestOrigin.FE);
        String object = core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode() + "_0##";
        Field clients = StorageAccessor.class.getDeclaredField("objectStorageClients");
        Field store = io.zalnetia.objectStorage.LockManager.class.getDeclaredField("store");
        Field running = ActiveOperations.class.getDeclaredField("operations");
        for (Field field : List.of(clients, store, running)) {
            field.setAccessible(true);
        }
        // its upload runs slowly, and a task of its object name comes after it, as one of an earlier attempt does in an outage of the store
        core.setTransferLimits(64, 0);
        try {
            online(true);
            ActiveOperations operations = null;
            String name = null;
            for (int i = 0; i < 300 && name == null; i++) {
                Thread.sleep(100);
                for (Object client : ((java.util.Map<?, ?>) clients.get(core.getStorageAccessor())).values()) {
                    operations = (ActiveOperations) store.get(client);
                    name = ((java.util.Map<String, ?>) running.get(operations)).keySet().stream().filter(n -> n.contains(object)).findFirst().orElse(null);
                    if (name != null) {
                        break;
                    }
                }
            }
            operations.run(name, new UploadOperation() {
                protected void doRun() {
                }

                protected void doCancel() {
                }
            }, () -> false);
        } finally {
            core.setTransferLimits(0, 0);
        }
        // no later version holds its object name: it is sent again, not dropped
        for (int i = 0; i < 300 && !core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
            Thread.sleep(100);
        }
        assertTrue(core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud());
    }

    /**
     * Writes the files (path, text, ...) offline, from a start that read the clouds (so that the namespace rounds keep
     * the tree) and what was there sent, then packs them into one object and waits until the last is in the clouds.
     */
    private static void writePacked(String... pathsAndTexts) throws Exception {
        online(true);
        restart();
        for (int i = 0; i < 300 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
            Thread.sleep(100);
        }
        online(false);
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            write(pathsAndTexts[i], pathsAndTexts[i + 1]);
        }
        String last = pathsAndTexts[pathsAndTexts.length - 2];
        online(true);
        for (int i = 0; i < 300 && !core.getNode(last, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
            Thread.sleep(100);
        }
    }

    /** Reads the file in a new session, its block gone from the cache: from the object, with the key of the inode it names. */
    private static String readInANewSessionWithoutItsCachedBlock(String path, int length) throws Exception {
        var block = core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0);
        String cached = BlockVersionId.formatVersionId(block.getObjectInode(), 0, block.getVersion());
        try (var files = Files.walk(home)) {
            files.filter(p -> p.getFileName().toString().equals(cached)).forEach(p -> p.toFile().delete());
        }
        restart();
        long handle = core.openFile(path, null, true, RequestOrigin.FE).getHandle();
        byte[] back = new byte[length];
        assertEquals(length, core.read(path, new DataBuffer(back, length), 0, handle, RequestOrigin.FE));
        return new String(back, StandardCharsets.UTF_8);
    }

    /** The volume of path keeps one version until closed: writes keep the file's inode, as writes within the wait for a new version do. */
    private static void awaitUploadBlockedInMarkUploaded() throws InterruptedException {
        for (int i = 0; i < 300 && Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("markUploaded"))); i++) {
            Thread.sleep(100);
        }
    }

    private static void assertObjectNotQueued(String path, long inode) throws Exception {
        var cleaner = core.getNode(path, RequestOrigin.FE).getNamespace().getCleanerState();
        assertFalse(cleaner.getQueue().stream().flatMap(b -> b.getBlocks().stream()).anyMatch(c -> !c.isBatched() && c.getBlockId().endsWith("." + inode + "_0")));
    }

    private static AutoCloseable oneVersion(String path) throws Exception {
        var conf = core.getVolume(core.getNode(path, RequestOrigin.FE)).getVersioningConf();
        int maxVersions = conf.getMaxVersions();
        conf.setMaxVersions(1);
        return () -> conf.setMaxVersions(maxVersions);
    }

    /**
     * Two versions of first and the small file second, written offline, packed into one object; a third version over
     * a limit of two prunes the oldest of first. Returns the id of the packed object.
     */
    private static String packAndPruneTheOldest(String first, String second) throws Exception {
        writePacked(first, "one", first, "two", second, "packed");
        var packed = core.getNode(second, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getAggregationKey();
        assertEquals(2L, core.getNode(first, RequestOrigin.FE).getFileVersions().stream().filter(v -> packed.equals(v.getBlocks().get(0).getAggregationKey())).count());
        // the next namespace round prunes the oldest
        var conf = core.getVolume(core.getNode(first, RequestOrigin.FE)).getVersioningConf();
        int maxVersions = conf.getMaxVersions();
        int waitTime = conf.getNewVersionWaitTime();
        conf.setMaxVersions(2);
        conf.setNewVersionWaitTime(0);
        write(first, "three");
        for (int i = 0; i < 900 && core.getNode(first, RequestOrigin.FE).getFileVersions().size() > 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, core.getNode(first, RequestOrigin.FE).getFileVersions().size());
        conf.setMaxVersions(maxVersions);
        conf.setNewVersionWaitTime(waitTime);
        return packed;
    }

    @Test
    void prunedVersionUnlinksOnlyItsBlockFromThePackedObject() throws Exception {
        String object = "ag." + AggregationKey.parse(packAndPruneTheOldest("/Documents/k1.txt", "/Documents/k2.txt")).getId();
        var cleaner = core.getNode("/Documents/k2.txt", RequestOrigin.FE).getNamespace().getCleanerState();
        java.util.function.BooleanSupplier queued = () -> cleaner.getQueue().stream().flatMap(b -> b.getBlocks().stream()).anyMatch(c -> !c.isBatched() && object.equals(c.getBlockId()));
        // the object stays while k1's second version or k2 uses it, and goes with the last of them
        for (String path : List.of("/Documents/k2.txt", "/Documents/k1.txt")) {
            assertFalse(queued.getAsBoolean());
            deleteLive(path);
            var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of(path), true, null, null));
            core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
            finished(FeUserActionProgressType.DELETE_TRASH);
        }
        assertTrue(queued.getAsBoolean());
    }

    @Test
    void versionDeletedByIdWithTheTrashOffUnlinksOnlyItsBlockFromThePackedObject() throws Exception {
        String packed = packAndPruneTheOldest("/Documents/s1.txt", "/Documents/s2.txt");
        String object = "ag." + AggregationKey.parse(packed).getId();
        var cleaner = core.getNode("/Documents/s2.txt", RequestOrigin.FE).getNamespace().getCleanerState();
        var older = core.getNode("/Documents/s1.txt", RequestOrigin.FE).getFileVersions().stream().filter(v -> packed.equals(v.getBlocks().get(0).getAggregationKey())).findFirst().orElseThrow();
        // deleted by its id as the S3 server does (ObjectRequestHandler2), the trash off
        var trashConf = core.getVolume(core.getNode("/Documents/s1.txt", RequestOrigin.FE)).getTrashConf();
        Integer days = trashConf.getDays();
        trashConf.setDays(0);
        try (var socket = new java.net.ServerSocket(0)) {
            settings.setS3Port(socket.getLocalPort());
        }
        dataPlane.startS3();
        try {
            ObjectVersionHelper.deleteObjectVersion(io.zalnetia.client.model.BucketVersioningState.ACTIVE, "/Documents/s1.txt",
                    ObjectVersionHelper.buildVersionKey(older.getInodeNumber(), older.getFileVersion()), false);
        } finally {
            dataPlane.stopS3();
            trashConf.setDays(days);
        }
        // the version is gone; the object stays while s2 uses it
        assertEquals(1, core.getNode("/Documents/s1.txt", RequestOrigin.FE).getFileVersions().size());
        assertFalse(cleaner.getQueue().stream().flatMap(b -> b.getBlocks().stream()).anyMatch(c -> !c.isBatched() && object.equals(c.getBlockId())));
    }

    @Test
    void packedFileIsReadInANewSessionAfterThePruningOfTheVersionItsObjectIsNamedAfter() throws Exception {
        packAndPruneTheOldest("/Documents/n1.txt", "/Documents/n2.txt");
        assertEquals("packed", readInANewSessionWithoutItsCachedBlock("/Documents/n2.txt", 6));
    }

    @Test
    void folderRestoredAfterATrashDeletionOfItsPackedFileLeavesThatFileDeletedAndTheOtherReadable() throws Exception {
        core.createDirectory("/Documents/pg", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        writePacked("/Documents/pg/g1.txt", "g1", "/Documents/pg/g2.txt", "g2");
        // the file whose inode names the packed object is deleted for good, the other is restored with the folder
        var block = core.getNode("/Documents/pg/g1.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0);
        boolean named = BlockVersionId.parseVersionId(AggregationKey.parse(block.getAggregationKey()).getVersionId()).getInode() == block.getObjectInode();
        String gone = named ? "/Documents/pg/g1.txt" : "/Documents/pg/g2.txt";
        String kept = named ? "/Documents/pg/g2.txt" : "/Documents/pg/g1.txt";
        for (String path : List.of(gone, kept, "/Documents/pg")) {
            core.delete(path, RequestOrigin.FE);
        }
        var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of(gone), true, null, null));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        finished(FeUserActionProgressType.DELETE_TRASH);
        assertEquals(1, core.createObjectEntry(new SearchFilter(List.of("/Documents/pg"), null, null, false)).getFoldersRestored());
        assertFalse(core.exists(gone));
        // a new session: the kept file is read with the deleted file's key
        String back = readInANewSessionWithoutItsCachedBlock(kept, 2);
        assertFalse(core.exists(gone));
        online(false);
        assertEquals(kept.substring(14, 16), back);
    }

    @Test
    void fileDeletedWithTheTrashOffLeavesTheKeyOfTheObjectPackedForItsBlock() throws Exception {
        writePacked("/Documents/o1.txt", "o1", "/Documents/o2.txt", "packed");
        var block = core.getNode("/Documents/o2.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0);
        var named = BlockVersionId.parseVersionId(AggregationKey.parse(block.getAggregationKey()).getVersionId());
        assertEquals(core.getNode("/Documents/o1.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode(), named.getInode());
        String object = "ag." + named;
        var conf = core.getVolume(core.getNode("/Documents/o1.txt", RequestOrigin.FE)).getTrashConf();
        int days = conf.getDays();
        conf.setDays(0);
        try {
            // as an unlink in the mount: o1 is gone, and the object it was packed for stays while o2 uses it
            core.delete("/Documents/o1.txt", RequestOrigin.FE);
            assertFalse(core.exists("/Documents/o1.txt"));
            assertFalse(trash().contains("o1.txt"));
            assertFalse(core.getNode("/Documents/o2.txt", RequestOrigin.FE).getNamespace().getCleanerState().getQueue().stream()
                    .flatMap(b -> b.getBlocks().stream()).anyMatch(c -> !c.isBatched() && object.equals(c.getBlockId())));
            // a new session: o2 is read with o1's key
            assertEquals("packed", readInANewSessionWithoutItsCachedBlock("/Documents/o2.txt", 6));
        } finally {
            conf.setDays(days);
        }
    }

    @Test
    void packedFileIsReadInANewSessionAfterTheFileItsObjectIsNamedAfterIsRewrittenWithVersioningOff() throws Exception {
        writePacked("/Documents/w1.txt", "w1", "/Documents/w2.txt", "w2");
        String named = "/Documents/w1.txt";
        long inode = core.getNode(named, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode();
        try (var versions = oneVersion(named)) {
            // rewritten without versions it keeps its inode, and comes first in the next packed object
            online(false);
            write(named, "n1");
            write("/Documents/w3.txt", "w3");
            online(true);
            for (int i = 0; i < 300 && !core.getNode("/Documents/w3.txt", RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                Thread.sleep(100);
            }
        }
        assertEquals(inode, core.getNode(named, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).getObjectInode());
        assertEquals("w2", readInANewSessionWithoutItsCachedBlock("/Documents/w2.txt", 2));
        online(false);
    }

    @Test
    void fileRenamedOverThePackedFileSendsItToTheTrashAndKeepsItsKey() throws Exception {
        writePacked("/Documents/r1.txt", "r1", "/Documents/r2.txt", "packed");
        write("/Documents/rt.txt", "new");
        // as mv rt.txt r1.txt in the mount: r1 goes to the trash, as a delete sends it, and r2 is read with its key
        core.rename("/Documents/rt.txt", "/Documents/r1.txt", RequestOrigin.FE);
        assertTrue(trash().contains("r1.txt"));
        assertEquals("packed", readInANewSessionWithoutItsCachedBlock("/Documents/r2.txt", 6));
    }

    @Test
    void deletesAStopCutOffGoOnAtTheNextStart() throws Exception {
        write("/Documents/Cut.txt", "cut");
        write("/Documents/Kept.txt", "kept");
        write("/Documents/Trashed.txt", "t");
        deleteLive("/Documents/Trashed.txt");
        // as a stop leaves them: in progress under their paths as typed, their ids stored lower-cased
        var actions = core.getDiskStatus();
        actions.insertProgress(new io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteObjectProgress("/Documents/Cut.txt", new DeleteState("/Documents/Cut.txt")));
        actions.insertProgress(new io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteTrashProgress("/Documents/Trashed.txt", null));
        actions.insertProgress(new io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteAllTrashVersionsProgress("/Documents/Kept.txt", null));
        // what the session's first mount runs
        actions.resumeIncompleteOperations();
        finished(FeUserActionProgressType.DELETE_OBJECT);
        assertFalse(core.exists("/Documents/Cut.txt"));
        finished(FeUserActionProgressType.DELETE_TRASH);
        assertFalse(trash().contains("Trashed.txt"));
        assertTrue(finished(FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS).stream()
                .anyMatch(p -> p.getId().equals("/Documents/Kept.txt") && p.toJson().getString("error") == null));
    }

    @Test
    void deleteStoppedWhileItRunsKeepsItsRecordAndGoesOnAtTheNextStart() throws Exception {
        online(true);
        restart();
        core.createDirectory("/Documents/Del8", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/Del8/a.txt", "a");
        write("/Documents/Del8/b.txt", "b");
        // in the clouds before the delete
        restart();
        // its files held as an upload holds them, so the delete waits at its first until the stop has begun
        Object a = (core.getNode("/Documents/Del8/a.txt", RequestOrigin.FE).getHistory().getInodes().getFirst().getInode() + "openClose").intern();
        Object b = (core.getNode("/Documents/Del8/b.txt", RequestOrigin.FE).getHistory().getInodes().getFirst().getInode() + "openClose").intern();
        Thread stop = new Thread(dataPlane::stopDataPlane);
        synchronized (a) {
            synchronized (b) {
                core.setPreferences(new UserActionProgressStageThree("/Documents/Del8"));
                stop.start();
                while (core.isEnabled()) {
                    Thread.sleep(1);
                }
            }
        }
        stop.join();
        restart();
        online(false);
        // it stopped at its next file, its record kept with what it deleted, and goes on at the next start
        long left = java.util.stream.Stream.of("a.txt", "b.txt").filter(f -> core.exists("/Documents/Del8/" + f)).count();
        var kept = core.getDiskStatus().listProgressByType(FeUserActionProgressType.DELETE_OBJECT);
        assertEquals(1, kept.size());
        assertTrue(left > 0);
        assertEquals(2 - left, (long) kept.getFirst().toJson().getInteger("deletedFiles"));
        core.getDiskStatus().resumeIncompleteOperations();
        finished(FeUserActionProgressType.DELETE_OBJECT);
        assertFalse(core.exists("/Documents/Del8"));
    }

    @Test
    void volumeRollsBackBehindTheSecondFactor() throws Exception {
        var volume = core.getVolumeByName("Documents");
        write("/Documents/kept.txt", "kept");
        write("/Documents/old.txt", "old");
        write("/Documents/old.txt", "older!");
        core.updateObject(new VersionRef("/Documents/old.txt", 1));
        core.createDirectory("/Documents/sub", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/sub/x.txt", "x");
        core.createDirectory("/Documents/hold", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/hold/h.txt", "h");
        core.createDirectory("/Documents/cr", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/purged.txt", "purged");
        deleteLive("/Documents/purged.txt");
        var purge = core.loadPreferences(new UserActionProgressStageTwo(List.of("/Documents/purged.txt"), true, null, null));
        core.resolveVolumeStatus(purge.getOperationId(), nextRecoveryCode(), true);
        finished(FeUserActionProgressType.DELETE_TRASH);
        // removed as `rm -r` does, then restored: a folder in the trash only as its file's folder
        core.createDirectory("/Documents/rr", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/rr/r.txt", "r");
        core.delete("/Documents/rr/r.txt", RequestOrigin.FE);
        core.delete("/Documents/rr", RequestOrigin.FE);
        core.createObjectEntry(new SearchFilter(List.of("/Documents/rr"), null, null, false));
        Thread.sleep(5);
        var before = java.time.Instant.now();
        Thread.sleep(5);
        write("/Documents/later.txt", "later");
        deleteLive("/Documents/kept.txt");
        core.updateObject(new VersionRef("/Documents/old.txt", 1));
        deleteLive("/Documents/sub/x.txt");
        core.deleteDirectory("/Documents/sub", false, RequestOrigin.FE);
        deleteLive("/Documents/hold/h.txt");
        // made after the date, then renamed or moved (one then deleted)
        write("/Documents/cr/n.txt", "n");
        core.rename("/Documents/cr/n.txt", "/Documents/cr/n2.txt", RequestOrigin.FE);
        write("/Documents/cr/m.txt", "m");
        core.rename("/Documents/cr/m.txt", "/Documents/m.txt", RequestOrigin.FE);
        write("/Documents/cr/d.txt", "d");
        core.rename("/Documents/cr/d.txt", "/Documents/cr/d2.txt", RequestOrigin.FE);
        deleteLive("/Documents/cr/d2.txt");
        var log = new java.io.StringWriter();
        var appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, log, "rollback-log", false, true);
        appender.start();
        ((org.apache.logging.log4j.core.Logger) Loggers.systemLogger).addAppender(appender);
        var pending = core.loadPreferences(new UserActionProgressStageSix(volume.getNamespaceId(), before));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        var done = finished(FeUserActionProgressType.ROLLBACK_VOLUME);
        ((org.apache.logging.log4j.core.Logger) Loggers.systemLogger).removeAppender(appender);
        // a folder restored before the date is live at it: it stays, and is not read as one to send to the trash
        assertTrue(core.exists("/Documents/rr/r.txt"));
        assertFalse(log.toString().contains("/Documents/rr to the trash"));
        assertEquals("Documents", done.getFirst().toJson().getString("volumeName"));
        // a file made after the rollback date goes to the trash
        assertFalse(core.exists("/Documents/later.txt"));
        assertTrue(trash().contains("later.txt"));
        // and so do those renamed or moved since, from where they were made
        assertTrue(trash("/Documents/cr").containsAll(List.of("n.txt", "m.txt", "d.txt")));
        assertFalse(core.exists("/Documents/cr/n2.txt") || core.exists("/Documents/cr/n.txt") || core.exists("/Documents/m.txt") || core.exists("/Documents/cr/d.txt"));
        // a file trashed after it comes back, no longer deleted (else a reload of the volume drops it)
        assertTrue(core.exists("/Documents/kept.txt"));
        assertEquals(0, core.getNode("/Documents/kept.txt", RequestOrigin.FE).getDtime());
        assertFalse(trash().contains("kept.txt"));
        // and so does a file of a folder removed after it, with the folder
        assertTrue(core.exists("/Documents/sub/x.txt"));
        // the trash folder that held it was not deleted itself, and is not sent to the trash
        assertTrue(core.exists("/Documents/hold/h.txt"));
        assertFalse(trash().contains("hold"));
        // one deleted for good from the trash stays gone
        assertFalse(core.exists("/Documents/purged.txt"));
        // the version current at the date is current again, with its size
        assertEquals(3, core.getNode("/Documents/old.txt", RequestOrigin.FE).getHistory().getCurrentVersion().getSize());
        assertEquals(3, core.getNode("/Documents/old.txt", RequestOrigin.FE).getMetadata().getSize());

        // a later rollback to a date after this one keeps what it brought back
        Thread.sleep(5);
        var after = java.time.Instant.now();
        Thread.sleep(5);
        write("/Documents/later2.txt", "later");
        var again = core.loadPreferences(new UserActionProgressStageSix(volume.getNamespaceId(), after));
        core.resolveVolumeStatus(again.getOperationId(), nextRecoveryCode(), true);
        finished(FeUserActionProgressType.ROLLBACK_VOLUME);
        assertFalse(core.exists("/Documents/later2.txt"));
        assertTrue(core.exists("/Documents/kept.txt"));
        assertEquals(3, core.getNode("/Documents/old.txt", RequestOrigin.FE).getHistory().getCurrentVersion().getSize());
        assertFalse(core.exists("/Documents/cr/d.txt"));

        // a rollback to a moment between a change and an earlier rollback brings the change back,
        // and a deletion: the file goes back to the trash, at the root as in a folder
        write("/Documents/v1.txt", "v1");
        write("/Documents/v2.txt", "v2");
        write("/Documents/v3.txt", "v3");
        core.createDirectory("/Documents/vf", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        core.createDirectory("/Documents/vf/s", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        write("/Documents/vf/s/v4.txt", "v4");
        write("/Documents/vf/v5.txt", "v5");
        write("/Documents/vf/s/v6.txt", "v6");
        Thread.sleep(5);
        var unchanged = java.time.Instant.now();
        Thread.sleep(5);
        write("/Documents/v1.txt", "v1 changed");
        write("/Documents/v2.txt", "v2 changed");
        deleteLive("/Documents/v3.txt");
        write("/Documents/vf/s/v4.txt", "v4 changed");
        deleteLive("/Documents/vf/v5.txt");
        deleteLive("/Documents/vf/s/v6.txt");
        Thread.sleep(5);
        var changed = java.time.Instant.now();
        Thread.sleep(5);
        for (var date : List.of(unchanged, changed)) {
            var rollback = core.loadPreferences(new UserActionProgressStageSix(volume.getNamespaceId(), date));
            core.resolveVolumeStatus(rollback.getOperationId(), nextRecoveryCode(), true);
            finished(FeUserActionProgressType.ROLLBACK_VOLUME);
            assertEquals(date == unchanged ? 2 : 10, core.getNode("/Documents/v1.txt", RequestOrigin.FE).getMetadata().getSize());
            assertEquals(date == unchanged ? 2 : 10, core.getNode("/Documents/v2.txt", RequestOrigin.FE).getMetadata().getSize());
            assertEquals(date == unchanged, core.exists("/Documents/v3.txt"));
            assertEquals(date != unchanged, trash().contains("v3.txt"));
            assertEquals(date == unchanged ? 2 : 10, core.getNode("/Documents/vf/s/v4.txt", RequestOrigin.FE).getMetadata().getSize());
            assertEquals(date != unchanged, trash("/Documents/vf").contains("v5.txt") && trash("/Documents/vf/s").contains("v6.txt"));
            assertEquals(date == unchanged, core.exists("/Documents/vf/v5.txt") && core.exists("/Documents/vf/s/v6.txt"));
        }
        // one brought back from the trash goes back there by a rollback to a moment between, and
        // the rest of the rollback applies
        deleteLive("/Documents/vf/s/v4.txt");
        Thread.sleep(5);
        var deleted = java.time.Instant.now();
        Thread.sleep(5);
        assertEquals(1, core.createObjectEntry(new SearchFilter(List.of("/Documents/vf/s/v4.txt"), null, null, false)).getFilesRestored());
        write("/Documents/v1.txt", "v1 changed again");
        var rollback = core.loadPreferences(new UserActionProgressStageSix(volume.getNamespaceId(), deleted));
        core.resolveVolumeStatus(rollback.getOperationId(), nextRecoveryCode(), true);
        finished(FeUserActionProgressType.ROLLBACK_VOLUME);
        assertTrue(trash("/Documents/vf/s").contains("v4.txt") && !core.exists("/Documents/vf/s/v4.txt"));
        assertEquals(10, core.getNode("/Documents/v1.txt", RequestOrigin.FE).getMetadata().getSize());
    }

    @Test
    void objectsAreBrowsedAndTrashedOnesListedByTheirDeletionTime() throws Exception {
        core.createDirectory("/Documents/browse", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        String path = "/Documents/browse/f.txt";
        write(path, "four");
        var query = new ObjectListQuery("/Documents/browse", true, 100, null, null, null, null, null, null, null, null);
        assertEquals(List.of("f.txt"), core.getObject(query).getObjects().stream().map(o -> o.getName()).toList());
        assertEquals(List.of(), core.getObject(new ObjectListQuery("/Documents/browse", true, 0, null, null, null, null, null, null, null, null)).getObjects());
        // not immutable: left out when only immutable objects are asked for
        assertEquals(List.of(), core.getObject(new ObjectListQuery("/Documents/browse", true, 100, null, null, null, null,
                Set.of(io.zalnetia.common.model.object.FeObjectImmutabilityState.IMMUTABLE_BY_ACTION), null, null, null)).getObjects());
        var info = core.getObjectInfo(path);
        assertEquals(4, info.getSize());
        assertEquals(io.zalnetia.common.model.object.FeObjectCachedState.CACHED, info.getCachedState());

        Thread.sleep(5);
        deleteLive(path);
        long deletedAt = core.getNode(path, false, true, RequestOrigin.FE).getDeletedAt();
        assertEquals(deletedAt, core.openObject(query).getObjects().getFirst().getLastTime().toEpochMilli());
    }

    @Test
    void fileVersionsAreChosenTrashedAndDeleted() throws Exception {
        String path = "/Documents/v.txt";
        write(path, "one");
        write(path, "second");
        var history = core.getNode(path, RequestOrigin.FE).getHistory();
        assertEquals(2, history.versionCount());
        core.updateObject(new VersionRef(path, 1));
        assertEquals(3, core.getNode(path, RequestOrigin.FE).getMetadata().getSize());

        assertThrows(io.zalnetia.core.general.exceptions.OperationNotAllowedException.class, () -> core.removeObject(new ObjectVersions(path, List.of(7))));
        core.removeObject(new ObjectVersions(path, List.of(1)));
        var trashed = core.getNode(path, RequestOrigin.FE).getTrashVersions();
        assertEquals(List.of(6L), trashed.stream().map(v -> v.getSize()).toList());
        assertTrue(trashed.getFirst().getRemovedTime() > 1);
        var pending = core.getObjectRecord(new ObjectVersions(path, List.of(1)));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        // marked for deletion: the current version stays first and the deleted one is no longer shown
        assertEquals(1, core.getNode(path, RequestOrigin.FE).getTrashVersions().getFirst().getRemovedTime());
        assertEquals(List.of(0), core.getObjectInfo(path).getFileVersions().stream().map(v -> v.getId()).toList());

        // an overwrite truncates first, as through FUSE: the older content stays the oldest version
        write("/Documents/w.txt", "one");
        core.truncate("/Documents/w.txt", 0, RequestOrigin.FE);
        write("/Documents/w.txt", "second");
        assertEquals(3, core.getNode("/Documents/w.txt", RequestOrigin.FE).getHistory().getVersions().getLast().getSize());
    }
}
