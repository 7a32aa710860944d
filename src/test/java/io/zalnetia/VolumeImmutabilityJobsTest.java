package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.zalnetia.client.ApiClientOptions;
import io.zalnetia.client.EmailAuthenticator;
import io.zalnetia.client.exceptions.server.TwoFARequiredException;
import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.VolumePendingGrantee;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.immutability.FeImmutabilityModifyMode;
import io.zalnetia.common.model.object.FeObjectImmutabilityState;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

/**
 * Immutability, the default mount point, the air-gap schedule and the access-time flush of a mounted volume whose cloud lock is taken
 * (the machine online), each change confirmed with a recovery code through the platform stand-in.
 */
class VolumeImmutabilityJobsTest {
    private static final String EMAIL = "demo@example.test";
    @TempDir
    static Path home;
    static DataPlane dataPlane;
    static FileSystemCore core;
    static PlatformStandIn platform;
    static Field client;
    static AtomicBoolean online;
    static int recoveryCodes;

    @BeforeAll
    static void mount() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        // online, as ConnectionMonitor finds a reachable site: the volume's cloud lock is taken
        Field connected = ConnectionMonitor.class.getDeclaredField("connected");
        connected.setAccessible(true);
        online = (AtomicBoolean) connected.get(null);
        online.set(true);
        JsonObject data = new JsonObject(Files.readString(Path.of("stubs/platform/platform-data.json")));
        JsonObject account = data.getJsonArray("accounts").getJsonObject(0)
                .put("totpSecret", "JBSWY3DPEHPK3PXP").put("recoveryCodes", new JsonArray(List.of("rc-1", "rc-2", "rc-3", "rc-4", "rc-5", "rc-6", "rc-7", "rc-8", "rc-9", "rc-10")));
        JsonObject volume = account.getJsonArray("volumes").getJsonObject(0).put("cloudId", "cloud-" + UUID.randomUUID());
        volume.getJsonObject("immutabilityConf").put("isEnabled", true).put("canConfigureByAction", true).put("canBeOverridden", true);
        SessionInfo session = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(account.encode(), SessionInfo.class);
        platform = PlatformStandIn.start(Files.writeString(home.resolve("platform-data.json"), data.encode()), 0);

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

        var settings = new ZalnetiaSettings(false);
        settings.initSession(EMAIL, KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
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
            io.zalnetia.common.util.CommonUtils.deleteRecursively(io.zalnetia.common.AppDirs.getSessionLocalDir());
            io.zalnetia.common.util.CommonUtils.deleteRecursively(io.zalnetia.common.AppDirs.getSessionRoamingDir());
        } finally {
            client.set(null, null);
            online.set(false);
            platform.close();
        }
    }

    private static String nextRecoveryCode() {
        return "rc-" + ++recoveryCodes;
    }

    private static FeObjectImmutabilityState state(String path) throws Exception {
        return core.getObjectInfo(path).getImmutability().getState();
    }

    @Test
    void immutabilityIsSetEditedAndRemovedWithTheSecondFactor() throws Exception {
        String path = "/Documents/keep.txt";
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        var lease = core.openFile(path, null, false, RequestOrigin.FE);
        core.write(path, new DataBuffer("kept".getBytes(StandardCharsets.UTF_8), 4), 0, RequestOrigin.FE, lease.getHandle());
        core.release(path, false, lease.getHandle(), RequestOrigin.FE);
        assertEquals(FeObjectImmutabilityState.NOT_IMMUTABLE, state(path));

        // I2: the first setting applies at once
        core.putObjectMetadata(new ObjectPermissionEntry(path, false, null, false,
                new FeImmutability(false, false, FeImmutabilityModifyMode.OFF), null));
        assertEquals(FeObjectImmutabilityState.IMMUTABLE_BY_ACTION, state(path));
        assertTrue(!core.getObjectInfo(path).getImmutability().getSettings().getCanDelete());
        // an edit of an immutable object waits for the second factor
        var edit = assertThrows(DetailedException.class, () -> core.putObjectMetadata(new ObjectPermissionEntry(path, false, null, false,
                new FeImmutability(true, false, FeImmutabilityModifyMode.FULL), null)));
        core.resolveVolumeStatus(edit.getDetails().getOperationId(), nextRecoveryCode(), true);
        assertTrue(core.getObjectInfo(path).getImmutability().getSettings().getCanDelete());

        // I3: still immutable by action, though its content may now change
        var removal = core.getObjectRecordById(path);
        assertEquals(FeObjectImmutabilityState.IMMUTABLE_BY_ACTION, state(path));
        core.resolveVolumeStatus(removal.getOperationId(), nextRecoveryCode(), true);
        assertEquals(FeObjectImmutabilityState.NOT_IMMUTABLE, state(path));
    }

    @Test
    void volumeKeptOutOfTheDefaultMountIsNeitherListedNorReachedThere() throws Exception {
        var config = core.getVolumeConfigurations().getVolume(core.getVolumeByName("Documents").getVolumeId()).orElseThrow();
        config.setSkipDefaultMountPoint(true);
        try {
            assertThrows(MetadataNotFoundException.class, () -> core.getNode("/Documents", RequestOrigin.FS_DEFAULT));
            assertTrue(core.listChildren("/", RequestOrigin.FS_DEFAULT).stream().noneMatch(n -> n.getName().equals("Documents")));
            core.getNode("/Documents", RequestOrigin.FS_CUSTOM);
        } finally {
            config.setSkipDefaultMountPoint(false);
        }
        assertTrue(core.listChildren("/", RequestOrigin.FS_DEFAULT).stream().anyMatch(n -> n.getName().equals("Documents")));
    }

    @Test
    void driveLetterAloneIsIgnoredOffWindows() {
        Assumptions.assumeFalse(jnr.posix.util.Platform.IS_WINDOWS);
        var update = new io.zalnetia.common.model.VolumeConfig(null, null, "X:", null, null, null, null);
        assertEquals(List.of(), VolumeConfigApplier.applyChanges(null, new io.zalnetia.common.model.volume.Volume(new JsonObject().put("id", "v")), update));
    }

    @Test
    void periodicFlushWritesTheFragmentAccessTimesOfTheVolumes() throws Exception {
        var store = core.getDirectoryService().getNamespaceByName("Documents").getMetadataStore();
        var fragment = store.getLiveRoot().getRootFragment();
        // a read of a downloaded fragment records its access time, which the 10 s task writes
        store.ensureFragmentDownloaded(fragment);
        core.flushLastAccessTimes();
        assertEquals(fragment.getLastAccessTime(), store.getRepository().getFragment(fragment.getKey()).getLastAccessTime());
    }

    @Test
    void airGapScheduleIsSetCheckedAndClearedWithTheSecondFactor() throws Exception {
        String id = core.getVolumeByName("Documents").getVolumeId();
        // every day, whole days (start equal to end), so the check holds whenever the test runs
        var schedule = new java.util.HashMap<String, List<AirGapInterval>>();
        for (var day : java.time.DayOfWeek.values()) {
            schedule.put(day.toString().toLowerCase(java.util.Locale.ROOT), List.of(new AirGapInterval("00:00", "00:00")));
        }
        // a schedule changed without a type keeps the volume's air-gap state: here off
        var keep = assertThrows(DetailedException.class, () -> core.setVolumeNodePermissions(id, schedule, null));
        core.resolveVolumeStatus(keep.getDetails().getOperationId(), nextRecoveryCode(), true);
        assertFalse(core.isAirGapEnabled(id));
        var set = assertThrows(DetailedException.class, () -> core.setVolumeNodePermissions(id, schedule, VolumeAccessibilityType.AIR_GAPPED));
        core.resolveVolumeStatus(set.getDetails().getOperationId(), nextRecoveryCode(), true);
        assertEquals(schedule, core.getVolumeConfigurations().getVolume(id).orElseThrow().getAirGapSchedule());
        assertTrue(core.isAirGapEnabled(id));
        // the periodic check cuts the volume off inside its air-gap window
        core.checkAirGapped();
        assertTrue(core.isVolumeNotAccessible("/Documents", RequestOrigin.FE));
        // the mount no longer reaches it
        assertThrows(OperationNotAllowedException.class, () -> core.getNode("/Documents", RequestOrigin.FS_DEFAULT));
        // nor S3: its objects and listings are refused
        assertThrows(OperationNotAllowedException.class, () -> core.getNode("/Documents/keep.txt", RequestOrigin.S3));
        assertTrue(core.isSuspended("/Documents/"));

        var clear = assertThrows(DetailedException.class, () -> core.setVolumeNodePermissions(id, Map.of(), null));
        core.resolveVolumeStatus(clear.getDetails().getOperationId(), nextRecoveryCode(), true);
        assertEquals(Map.of(), core.getVolumeConfigurations().getVolume(id).orElseThrow().getAirGapSchedule());
        assertTrue(core.isAirGapEnabled(id));
        core.checkAirGapped();
        assertFalse(core.isVolumeNotAccessible("/Documents", RequestOrigin.FE));
        core.getNode("/Documents", RequestOrigin.FS_DEFAULT);
    }

    @Test
    void fileDeletedForGoodLeavesTheClouds() throws Exception {
        // a block of its own in the clouds (small ones share an aggregated object)
        String path = "/Documents/purged.bin";
        core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
        var lease = core.openFile(path, null, false, RequestOrigin.FE);
        core.write(path, new DataBuffer(new byte[1 << 22], 1 << 22), 0, RequestOrigin.FE, lease.getHandle());
        core.release(path, false, lease.getHandle(), RequestOrigin.FE);
        for (int i = 0; i < 200 && !core.getNode(path, RequestOrigin.FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
            Thread.sleep(50);
        }
        core.delete(path, RequestOrigin.FS_DEFAULT);
        var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of(path), true, null, null));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        for (int i = 0; i < 200 && !core.getDiskStatus().listProgressByType(FeUserActionProgressType.DELETE_TRASH).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // its object is queued, and deleted by the open namespace's cleaner once an upload moved the counter on
        var namespace = core.getDirectoryService().getNamespace(core.getVolumeByName("Documents").getNamespaceId());
        assertEquals(1, namespace.getJournalSize());
        namespace.nextCounter();
        namespace.flushJournal();
        for (int i = 0; i < 200 && namespace.getJournalSize() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, namespace.getJournalSize());
    }

    @Test
    void immutableFileRefusesChangesThroughTheMountAndStaysInTheTrash() throws Exception {
        String locked = "/Documents/locked.txt";
        String shed = "/Documents/shed.txt";
        for (String path : List.of(locked, shed)) {
            core.createFile(path, 0100644L, System.currentTimeMillis(), RequestOrigin.FE);
            var lease = core.openFile(path, null, false, RequestOrigin.FE);
            core.write(path, new DataBuffer("data".getBytes(StandardCharsets.UTF_8), 4), 0, RequestOrigin.FE, lease.getHandle());
            core.release(path, false, lease.getHandle(), RequestOrigin.FE);
            core.putObjectMetadata(new ObjectPermissionEntry(path, false, null, false,
                    new FeImmutability(path.equals(shed), false, FeImmutabilityModifyMode.OFF), null));
        }
        assertThrows(OperationNotAllowedException.class, () -> core.openFile(locked, null, false, RequestOrigin.FS_DEFAULT));
        assertThrows(OperationNotAllowedException.class, () -> core.truncate(locked, 0, RequestOrigin.FS_DEFAULT));
        assertThrows(OperationNotAllowedException.class, () -> core.delete(locked, RequestOrigin.FS_DEFAULT));
        assertThrows(OperationNotAllowedException.class, () -> core.rename(locked, "/Documents/moved.txt", RequestOrigin.FS_DEFAULT));
        // nor does the background delete (B5) remove it
        core.setPreferences(new UserActionProgressStageThree(locked));
        for (int i = 0; i < 200 && !core.getDiskStatus().listProgressByType(FeUserActionProgressType.DELETE_OBJECT).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(core.exists(locked));
        assertEquals(0, core.getDiskStatus().getProgressByTypeAndName(FeUserActionProgressType.DELETE_OBJECT, locked).toJson().getInteger("deletedFiles"));

        // one that may be deleted goes to the trash, from which it is not purged while immutable
        core.delete(shed, RequestOrigin.FS_DEFAULT);
        var pending = core.loadPreferences(new UserActionProgressStageTwo(List.of(shed), true, null, null));
        core.resolveVolumeStatus(pending.getOperationId(), nextRecoveryCode(), true);
        for (int i = 0; i < 200 && !core.getDiskStatus().listProgressByType(FeUserActionProgressType.DELETE_TRASH).isEmpty(); i++) {
            Thread.sleep(50);
        }
        var done = core.getDiskStatus().listProgressByTypeAll(FeUserActionProgressType.DELETE_TRASH);
        assertEquals(List.of(shed), done.stream().map(p -> p.getId()).toList());
        assertEquals(0, done.getFirst().toJson().getInteger("deletedFiles"));
        assertFalse(core.getNode(shed, false, true, RequestOrigin.FE).isDeleted());
    }
}
