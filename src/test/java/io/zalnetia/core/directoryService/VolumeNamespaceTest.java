package io.zalnetia.core.directoryService;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.Base64Codec;
import io.zalnetia.BlockInfo;
import io.zalnetia.BlockVersionId;
import io.zalnetia.ConnectionMonitor;
import io.zalnetia.DataPlane;
import io.zalnetia.NotEmptyException;
import io.zalnetia.RemoveImmutability;
import io.zalnetia.RsaCrypto;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.VolumePendingGrantee;
import io.zalnetia.common.model.object.FeObjectImmutabilityState;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.immutability.ImmutabilityEnforcer;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.NoSuchUploadException;

/**
 * Paths below a volume resolve through its namespace, folders deep; a second session in
 * the same process opens the volume's databases again; the files of a volume live in the clouds.
 */
class VolumeNamespaceTest {

    private static final RequestOrigin FE = RequestOrigin.FE;

    @TempDir
    Path home;

    /** The session folders are named after it: a test run of its own uses folders of its own. */
    private final String account = "ns-" + UUID.randomUUID() + "@example.test";
    /** The volume's metadata in the clouds is named after it: a run of its own keeps to its own. */
    private final String cloudId = "ns-" + UUID.randomUUID();
    /** The account's key pair, which signs the volume's metadata, and the volume's key. */
    private final KeyPair keyPair;
    private final byte[] volumeKey = new SecureRandom().generateSeed(32);

    VolumeNamespaceTest() throws Exception {
        keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    void nestedPathsResolveAndTheVolumeReopensAfterShutdown() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        try {
            FileSystemCore core = start();
            try {
                long now = System.currentTimeMillis();
                core.createDirectory("/Documents/a", 0755, now, FE);
                core.createDirectory("/Documents/a/b", 0755, now, FE);
                FileNode file = core.createFile("/Documents/a/b/c.txt", 0644, now, FE);
                assertEquals(file.getInode(), core.getNode("/Documents/a/b/c.txt", FE).getInode());
                assertEquals(List.of("b"), names(core.listChildren("/Documents/a")));
                assertEquals(List.of("c.txt"), names(core.listChildren("/Documents/a/b")));

                core.rename("/Documents/a/b/c.txt", "/Documents/a/b/d.txt", FE);
                core.rename("/Documents/a/b/d.txt", "/Documents/a/d.txt", FE);
                assertEquals(List.of("b", "d.txt"), names(core.listChildren("/Documents/a")));
                assertEquals(file.getInode(), core.getNode("/Documents/a/d.txt", FE).getInode());
                // a delete waits for a block upload looking the file up under its inode's lock: the
                // file is never in neither tree when the upload looks (else its block is dropped)
                FileSystemCore deleting = core;
                Thread delete;
                synchronized ((file.getInode() + "openClose").intern()) {
                    delete = Thread.ofPlatform().start(() -> assertDoesNotThrow(() -> deleting.delete("/Documents/a/d.txt", FE)));
                    while (delete.isAlive() && ManagementFactory.getThreadMXBean().getThreadInfo(delete.threadId()).getLockOwnerId() != Thread.currentThread().threadId()) {
                        Thread.sleep(10);
                    }
                    assertTrue(core.exists("/Documents/a/d.txt"));
                }
                delete.join();
                assertFalse(core.exists("/Documents/a/d.txt"));
                // a block upload ending after the delete finds the file in the trash
                String namespaceId = core.getDirectoryService().getNamespaces().iterator().next().getNamespaceId();
                assertEquals("d.txt", core.getDirectoryService().getFileNode(namespaceId, file.getInode()).getName());
                assertTrue(core.exists("/Documents/a/b"));
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            // Shutdown released the volume's databases: the next session opens the volume again.
            core = start();
            try {
                assertEquals(1, core.getDirectoryService().getNamespaces().size());
                assertEquals(List.of("Documents"), names(core.listChildren("/")));
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        } finally {
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
            System.setProperty("user.home", oldHome);
        }
    }

    /**
     * A volume's namespace DB is made anew each time it opens: a later session reads the files
     * written before from the volume's metadata in the clouds, with their content.
     */
    @Test
    void filesComeBackFromTheCloudsInANewSession() throws Throwable {
        byte[] content = "kept in the clouds".getBytes(StandardCharsets.UTF_8);
        online(() -> {
            String packed = null;
            FileSystemCore core = start();
            try {
                long now = System.currentTimeMillis();
                // a queued block whose file is gone is dropped, and the uploads go on
                String namespaceId = core.getDirectoryService().getNamespaces().iterator().next().getNamespaceId();
                core.getFileEventNotifier().getUploadQueue().enqueue(new BlockInfo(BlockVersionId.formatVersionId(1, 0, 1), namespaceId, (short) 0, 1, now));
                core.createDirectory("/Documents/a", 0755, now, FE);
                core.createFile("/Documents/a/b.txt", 0644, now, FE);
                long handle = core.openFile("/Documents/a/b.txt", null, false, FE).getHandle();
                core.write("/Documents/a/b.txt", new DataBuffer(content, content.length), 0, FE, handle);
                core.closeFile("/Documents/a/b.txt", false, handle, FE);
                core.createFile("/Documents/gone.txt", 0644, now, FE);
                handle = core.openFile("/Documents/gone.txt", null, false, FE).getHandle();
                core.write("/Documents/gone.txt", new DataBuffer(content, content.length), 0, FE, handle);
                core.closeFile("/Documents/gone.txt", false, handle, FE);
                core.delete("/Documents/gone.txt", FE);
                for (int i = 0; i < 300 && !core.getNode("/Documents/a/b.txt", FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                    Thread.sleep(100);
                }
                var block = core.getNode("/Documents/a/b.txt", FE).getCurrentVersion().getBlocks().get(0);
                assertNotNull(block.getAggregation());
                packed = BlockVersionId.formatVersionId(block.getObjectInode(), 0, block.getVersion());
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            // the packed block's cache file is gone: the new session fetches it from its
            // aggregated object, whose record went with the old namespace DB
            String name = packed;
            try (var files = Files.walk(home)) {
                files.filter(p -> p.getFileName().toString().equals(name)).forEach(p -> p.toFile().delete());
            }
            core = start();
            try {
                assertEquals(List.of("b.txt"), names(core.listChildren("/Documents/a")));
                long handle = core.openFile("/Documents/a/b.txt", null, true, FE).getHandle();
                byte[] back = new byte[content.length];
                assertEquals(content.length, core.read("/Documents/a/b.txt", new DataBuffer(back, back.length), 0, handle, FE));
                core.closeFile("/Documents/a/b.txt", true, handle, FE);
                assertArrayEquals(content, back);
                // the trash came back too
                var trash = core.openObject(new ObjectListQuery("/Documents", true, 100, null, null, null, null, null, null, null, null));
                assertEquals(List.of("gone.txt"), trash.getObjects().stream().map(o -> o.getName()).toList());
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        });
    }

    /**
     * A block whose upload ends after the round that wrote its file is marked stored by the
     * next round: a new session, its cache file gone, reads it from the clouds.
     */
    @Test
    void aBlockUploadedAfterTheRoundComesBackInANewSession() throws Throwable {
        byte[] content = "uploaded after the round".getBytes(StandardCharsets.UTF_8);
        online(() -> {
            String packed;
            FileSystemCore core = start();
            try {
                DirectoryNamespace namespace = core.getDirectoryService().getNamespaces().iterator().next();
                core.getFileEventNotifier().startRecording();
                core.createFile("/Documents/late.txt", 0644, System.currentTimeMillis(), FE);
                long handle = core.openFile("/Documents/late.txt", null, false, FE).getHandle();
                core.write("/Documents/late.txt", new DataBuffer(content, content.length), 0, FE, handle);
                core.closeFile("/Documents/late.txt", false, handle, FE);
                core.getDirectoryService().syncNamespace(namespace);
                core.getFileEventNotifier().stopRecording();
                for (int i = 0; i < 300 && !core.getNode("/Documents/late.txt", FE).getCurrentVersion().getBlocks().get(0).isInCloud(); i++) {
                    Thread.sleep(100);
                }
                var block = core.getNode("/Documents/late.txt", FE).getCurrentVersion().getBlocks().get(0);
                packed = BlockVersionId.formatVersionId(block.getObjectInode(), 0, block.getVersion());
                core.getDirectoryService().syncNamespace(namespace);
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            try (var files = Files.walk(home)) {
                files.filter(p -> p.getFileName().toString().equals(packed)).forEach(p -> p.toFile().delete());
            }
            core = start();
            try {
                long handle = core.openFile("/Documents/late.txt", null, true, FE).getHandle();
                byte[] back = new byte[content.length];
                assertEquals(content.length, core.read("/Documents/late.txt", new DataBuffer(back, back.length), 0, handle, FE));
                core.closeFile("/Documents/late.txt", true, handle, FE);
                assertArrayEquals(content, back);
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        });
    }

    /**
     * A folder made immutable recursively stays so in a new session, which reads the
     * namespace's immutability entries from the volume's metadata in the clouds; one whose
     * recursive immutability was removed stays mutable.
     */
    @Test
    void aRecursivelyImmutableFolderStaysSoInANewSession() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            core.getVolumeByName("Documents").getImmutabilityConf().setEnabled(true);
            core.getVolumeByName("Documents").getImmutabilityConf().setCanConfigureByAction(true);
            core.createDirectory("/Documents/rec", 0755, System.currentTimeMillis(), FE);
            core.createFile("/Documents/rec/f.txt", 0644, System.currentTimeMillis(), FE);
            core.createDirectory("/Documents/gone", 0755, System.currentTimeMillis(), FE);
            core.putObjectMetadata(new ObjectPermissionEntry("/Documents/rec", true, null, true, null, null));
            core.putObjectMetadata(new ObjectPermissionEntry("/Documents/gone", true, null, true, null, null));
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
            // the removal the second factor confirms is the round's only change
            Field enforcer = FileSystemCore.class.getDeclaredField("immutability");
            enforcer.setAccessible(true);
            new RemoveImmutability(core, (ImmutabilityEnforcer) enforcer.get(core), "/Documents/gone").execute();
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
        }, next -> {
            assertEquals(FeObjectImmutabilityState.IMMUTABLE_BY_ACTION, next.getObjectInfo("/Documents/rec/f.txt").getImmutability().getState());
            assertThrows(OperationNotAllowedException.class, () -> next.openFile("/Documents/rec/f.txt", null, false, RequestOrigin.FS_DEFAULT));
            assertEquals(FeObjectImmutabilityState.NOT_IMMUTABLE, next.getObjectInfo("/Documents/gone").getImmutability().getState());
        });
    }

    /**
     * A recursively immutable folder takes no new file or folder and no entry moved in,
     * nothing left behind; a move of its parent carries its immutability to the new path, in a new
     * session from a fresh data folder too, and the old path keeps none.
     */
    @Test
    void aRecursivelyImmutableFolderTakesNothingInAndMovesWithItsParent() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            long now = System.currentTimeMillis();
            core.getVolumeByName("Documents").getImmutabilityConf().setEnabled(true);
            core.getVolumeByName("Documents").getImmutabilityConf().setCanConfigureByAction(true);
            core.createDirectory("/Documents/p", 0755, now, FE);
            core.createDirectory("/Documents/p/a", 0755, now, FE);
            core.createFile("/Documents/p/a/f.txt", 0644, now, FE);
            core.createFile("/Documents/in.txt", 0644, now, FE);
            core.createDirectory("/Documents/m", 0755, now, FE);
            core.putObjectMetadata(new ObjectPermissionEntry("/Documents/p/a", true, null, true, null, null));
            assertThrows(OperationNotAllowedException.class, () -> core.createFile("/Documents/p/a/new.txt", 0644, now, FE));
            assertThrows(OperationNotAllowedException.class, () -> core.createDirectory("/Documents/p/a/dir", 0755, now, FE));
            assertThrows(OperationNotAllowedException.class, () -> core.rename("/Documents/in.txt", "/Documents/p/a/in.txt", FE));
            assertEquals(List.of("f.txt"), names(core.listChildren("/Documents/p/a")));
            core.rename("/Documents/p", "/Documents/m/p2", FE);
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
        }, next -> {
            assertEquals(FeObjectImmutabilityState.IMMUTABLE_BY_ACTION, next.getObjectInfo("/Documents/m/p2/a/f.txt").getImmutability().getState());
            next.createDirectory("/Documents/p", 0755, System.currentTimeMillis(), FE);
            next.createDirectory("/Documents/p/a", 0755, System.currentTimeMillis(), FE);
            assertEquals(FeObjectImmutabilityState.NOT_IMMUTABLE, next.getObjectInfo("/Documents/p/a").getImmutability().getState());
        });
    }

    /** A rename of an immutable folder's parent to a name with a dollar sign carries the immutability along. */
    @Test
    void anImmutableFolderMovesWithAParentNamedWithADollarSign() throws Throwable {
        online(() -> {
            FileSystemCore core = start();
            try {
                long now = System.currentTimeMillis();
                core.getVolumeByName("Documents").getImmutabilityConf().setEnabled(true);
                core.getVolumeByName("Documents").getImmutabilityConf().setCanConfigureByAction(true);
                core.createDirectory("/Documents/costs", 0755, now, FE);
                core.createDirectory("/Documents/costs/a", 0755, now, FE);
                core.createFile("/Documents/costs/a/f.txt", 0644, now, FE);
                core.putObjectMetadata(new ObjectPermissionEntry("/Documents/costs/a", true, null, true, null, null));
                core.rename("/Documents/costs", "/Documents/costs$1", FE);
                assertEquals(FeObjectImmutabilityState.IMMUTABLE_BY_ACTION, core.getObjectInfo("/Documents/costs$1/a/f.txt").getImmutability().getState());
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        });
    }

    /**
     * A rename inside a folder below the volume's top, and a move between two such folders,
     * are written by the next round: a new session from a fresh data folder reads the new names.
     */
    @Test
    void aRenameInsideASubfolderComesBackInANewSession() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            long now = System.currentTimeMillis();
            core.createDirectory("/Documents/a", 0755, now, FE);
            core.createDirectory("/Documents/a/sub", 0755, now, FE);
            core.createFile("/Documents/a/p.txt", 0644, now, FE);
            core.createDirectory("/Documents/m", 0755, now, FE);
            DirectoryNamespace namespace = core.getDirectoryService().getNamespaces().iterator().next();
            core.getDirectoryService().syncNamespace(namespace);
            // the rename and the move are the round's only changes
            core.rename("/Documents/a/p.txt", "/Documents/a/q.txt", FE);
            core.rename("/Documents/a/sub", "/Documents/m/sub3", FE);
            core.getDirectoryService().syncNamespace(namespace);
        }, next -> {
            assertEquals(List.of("q.txt"), names(next.listChildren("/Documents/a")));
            assertEquals(List.of("sub3"), names(next.listChildren("/Documents/m")));
        });
    }

    /**
     * Files moved from a subfolder to the volume's top, their names sorting before the first
     * and after the last name there, are listed and found there, and come back in a new session.
     */
    @Test
    void filesMovedToTheTopAreFoundThereAndComeBackInANewSession() throws Throwable {
        List<String> top = List.of("000.txt", "a", "t1.txt", "u1.txt");
        inASessionThenFromAFreshDataFolder(core -> {
            long now = System.currentTimeMillis();
            core.createFile("/Documents/t1.txt", 0644, now, FE);
            core.createDirectory("/Documents/a", 0755, now, FE);
            core.createFile("/Documents/a/000.txt", 0644, now, FE);
            core.createFile("/Documents/a/u1.txt", 0644, now, FE);
            core.rename("/Documents/a/000.txt", "/Documents/000.txt", FE);
            core.rename("/Documents/a/u1.txt", "/Documents/u1.txt", FE);
            assertEquals(top, names(core.listChildren("/Documents")));
            assertNotNull(core.getNode("/Documents/000.txt", FE));
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
        }, next -> assertEquals(top, names(next.listChildren("/Documents"))));
    }

    /**
     * A move to a new name in another folder leaves the entry of its old name there in place;
     * a folder renamed onto a folder that holds anything is refused, onto an empty one replaces it.
     */
    @Test
    void aMoveKeepsTheOldNameInTheTargetAndAFolderReplacesOnlyAnEmptyOne() throws Throwable {
        List<String> top = List.of("e", "n", "x.txt", "y.txt");
        inASessionThenFromAFreshDataFolder(core -> {
            long now = System.currentTimeMillis();
            for (String name : List.of("s", "e", "n")) {
                core.createDirectory("/Documents/" + name, 0755, now, FE);
            }
            for (String name : List.of("x.txt", "s/x.txt", "n/f.txt")) {
                core.createFile("/Documents/" + name, 0644, now, FE);
            }
            core.rename("/Documents/s/x.txt", "/Documents/y.txt", FE);
            assertThrows(NotEmptyException.class, () -> core.rename("/Documents/s", "/Documents/n", FE));
            core.rename("/Documents/s", "/Documents/e", FE);
            assertEquals(top, names(core.listChildren("/Documents")));
            assertEquals(List.of(), names(core.listChildren("/Documents/e")));
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
        }, next -> {
            assertEquals(top, names(next.listChildren("/Documents")));
            assertEquals(List.of("f.txt"), names(next.listChildren("/Documents/n")));
        });
    }

    /**
     * A folder and an empty file made after a round leave their fragment changed: the stop
     * writes them and a new session from a fresh data folder lists them.
     */
    @Test
    void entriesMadeAfterARoundComeBackInANewSession() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            core.createDirectory("/Documents/a", 0755, System.currentTimeMillis(), FE);
            core.createFile("/Documents/a/f.txt", 0644, System.currentTimeMillis(), FE);
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
            core.createDirectory("/Documents/a/d", 0755, System.currentTimeMillis(), FE);
            core.createFile("/Documents/a/e.txt", 0644, System.currentTimeMillis(), FE);
        }, next -> assertEquals(List.of("d", "e.txt", "f.txt"), names(next.listChildren("/Documents/a"))));
    }

    /** An empty folder removed after a round leaves its fragment changed: the stop writes the removal. */
    @Test
    void aFolderRemovedAfterARoundStaysRemovedInANewSession() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            core.createDirectory("/Documents/a", 0755, System.currentTimeMillis(), FE);
            core.createDirectory("/Documents/b", 0755, System.currentTimeMillis(), FE);
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
            core.delete("/Documents/a", FE);
        }, next -> assertEquals(List.of("b"), names(next.listChildren("/Documents"))));
    }

    /** A listing only records that its fragment was used: the next round uploads nothing. */
    @Test
    void aListingLeavesItsFragmentUnchanged() throws Throwable {
        online(() -> {
            FileSystemCore core = start();
            try {
                core.createFile("/Documents/a.txt", 0644, System.currentTimeMillis(), FE);
                DirectoryNamespace namespace = core.getDirectoryService().getNamespaces().iterator().next();
                core.getDirectoryService().syncNamespace(namespace);
                assertFalse(namespace.getMetadataStore().hasDirtyFragments(FragmentType.LIVE));
                assertEquals(List.of("a.txt"), names(core.listChildren("/Documents")));
                assertFalse(namespace.getMetadataStore().hasDirtyFragments(FragmentType.LIVE));
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        });
    }

    private interface InASession {
        void run(FileSystemCore core) throws Throwable;
    }

    /** Runs first in a session, then second in a new one from a fresh data folder: what it knows comes from the clouds. */
    private void inASessionThenFromAFreshDataFolder(InASession first, InASession second) throws Throwable {
        online(() -> {
            FileSystemCore core = start();
            try {
                first.run(core);
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            FileSystemCore next = start();
            try {
                second.run(next);
            } finally {
                next.getDataPlane().stopDataPlane();
            }
        });
    }

    /**
     * A volume opened while the clouds were out of reach, or whose read of them failed part-way,
     * writes nothing over their copy; a round of its sync timer reads them once they answer.
     */
    @Test
    void aVolumeNotReadFromTheCloudsReadsThemOnceTheyAnswer() throws Exception {
        String endpoint = System.getenv("ZALNETIA_TEST_S3_ENDPOINT");
        Assumptions.assumeTrue(endpoint != null, "no S3Proxy");
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        Field connected = ConnectionMonitor.class.getDeclaredField("connected");
        connected.setAccessible(true);
        AtomicBoolean online = (AtomicBoolean) connected.get(null);
        boolean wasOnline = online.get();
        try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local-identity", "local-credential"))).build()) {
            online.set(true);
            FileSystemCore core = start();
            try {
                core.createDirectory("/Documents/a", 0755, System.currentTimeMillis(), FE);
                core.createFile("/Documents/a/b.txt", 0644, System.currentTimeMillis(), FE);
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            // out of reach when the volume opens
            online.set(false);
            core = start();
            try {
                DirectoryNamespace namespace = core.getDirectoryService().getNamespaces().iterator().next();
                assertTrue(namespace.isCounterReset(namespace.getCounter()));
                assertEquals(List.of(), names(core.listChildren("/Documents")));
                online.set(true);
                core.getDirectoryService().syncNamespace(namespace);
                assertEquals(List.of("b.txt"), names(core.listChildren("/Documents/a")));
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            // the metadata is read, its fragments are not
            Map<String, String> fragments = new HashMap<>();
            for (int node = 1; node <= 4; node++) {
                String bucket = "zalnetia-node-" + node;
                for (var object : s3.listObjectsV2(b -> b.bucket(bucket).prefix(bucket + "/" + cloudId + ".fr")).contents()) {
                    fragments.put(object.key(), bucket);
                    move(s3, bucket, object.key(), object.key() + ".away");
                }
            }
            assertFalse(fragments.isEmpty());
            core = start();
            try {
                DirectoryNamespace namespace = core.getDirectoryService().getNamespaces().iterator().next();
                assertTrue(namespace.isCounterReset(namespace.getCounter()));
                fragments.forEach((key, bucket) -> move(s3, bucket, key + ".away", key));
                core.getDirectoryService().syncNamespace(namespace);
                assertEquals(List.of("b.txt"), names(core.listChildren("/Documents/a")));
                namespace = core.getDirectoryService().getNamespaces().iterator().next();
                assertFalse(namespace.isCounterReset(namespace.getCounter()));
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        } finally {
            online.set(wasOnline);
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
            System.setProperty("user.home", oldHome);
        }
    }

    /**
     * A folder past the 60,000 nodes of one fragment is kept in range fragments: a new
     * session lists it from them and writes a new file into the range that holds its name. Its
     * files deleted, the trash folder that holds them is split off the trash root's fragment and
     * read from the clouds in the next session, which restores a removed folder into the live
     * folder, deletes one more file into the trash folder and lists it; the next restores a file
     * into the live folder, the next (which has not read the trash folder) the trash folder beside
     * it: the round stores it and the last session lists all its files.
     */
    @Test
    void aFolderKeptInSeveralFragmentsComesBackInANewSession() throws Throwable {
        int count = 60001;
        online(() -> {
            FileSystemCore core = start();
            try {
                core.createDirectory("/Documents/big", 0755, System.currentTimeMillis(), FE);
                for (int i = 0; i < count; i++) {
                    core.createFile("/Documents/big/f" + i, 0644, System.currentTimeMillis(), FE);
                }
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            for (int session = 0; session < 6; session++) {
                FileSystemCore next = start();
                try {
                    if (session == 2) {
                        assertEquals(1, next.createObjectEntry(new SearchFilter(List.of("/Documents/big/sub"), null, null, false)).getFoldersRestored());
                        next.delete("/Documents/big/new.txt", FE);
                        assertEquals(100, next.openObject(new ObjectListQuery("/Documents/big", true, 100, null, null, null, null, null, null, null, null)).getObjects().size());
                        continue;
                    }
                    if (session == 3) {
                        assertEquals(1, next.createObjectEntry(new SearchFilter(List.of("/Documents/big/f0"), null, null, false)).getFilesRestored());
                        continue;
                    }
                    if (session == 4) {
                        // restored beside live big in a session that has not read them, the folder's range fragments are read as trash, go with the live tree and the next round stores them
                        assertEquals(1, next.createObjectEntry(new SearchFilter(List.of("/Documents/big"), null, null, false)).getFoldersRestored());
                        DirectoryNamespace namespace = next.getDirectoryService().getNamespaces().iterator().next();
                        next.getDirectoryService().syncNamespace(namespace);
                        assertFalse(namespace.getMetadataStore().hasDirtyFragments(FragmentType.LIVE) || namespace.getMetadataStore().hasDirtyFragments(FragmentType.TRASH));
                        continue;
                    }
                    if (session == 5) {
                        assertEquals(count, next.listChildren("/Documents/big_restored").size());
                        continue;
                    }
                    assertEquals(count + session, next.listChildren("/Documents/big").size());
                    assertTimeoutPreemptively(Duration.ofSeconds(60), () -> next.createFile("/Documents/big/new.txt", 0644, System.currentTimeMillis(), FE));
                    for (int i = 0; session == 1 && i < count; i++) {
                        next.delete("/Documents/big/f" + i, FE);
                    }
                    if (session == 1) {
                        next.createDirectory("/Documents/big/sub", 0755, System.currentTimeMillis(), FE);
                        next.createFile("/Documents/big/sub/s", 0644, System.currentTimeMillis(), FE);
                        next.delete("/Documents/big/sub/s", FE);
                        next.delete("/Documents/big/sub", FE);
                    }
                } finally {
                    next.getDataPlane().stopDataPlane();
                }
            }
        });
    }

    /**
     * A file of a folder kept in range fragments, renamed to a name past the last range, is
     * found under its new name from a fresh data folder.
     */
    @Test
    void aFileRenamedPastTheLastRangeOfItsFolderComesBackInANewSession() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            core.createDirectory("/Documents/big", 0755, System.currentTimeMillis(), FE);
            for (int i = 0; i <= 60000; i++) {
                core.createFile("/Documents/big/f" + i, 0644, System.currentTimeMillis(), FE);
            }
            DirectoryNamespace namespace = core.getDirectoryService().getNamespaces().iterator().next();
            core.getDirectoryService().syncNamespace(namespace);
            core.rename("/Documents/big/f0", "/Documents/big/z", FE);
            core.getDirectoryService().syncNamespace(namespace);
        }, next -> assertNotNull(next.getNode("/Documents/big/z", FE)));
    }

    /**
     * A round splits K/p10 off into a fragment of its own; deleted as browse-data deletes
     * it (its files, then itself, to the trash), it leaves K readable from a fresh data folder.
     */
    @Test
    void aFolderWithAFragmentOfItsOwnDeletedToTheTrashLeavesItsVolumeReadable() throws Throwable {
        inASessionThenFromAFreshDataFolder(core -> {
            core.createDirectory("/Documents/K", 0755, System.currentTimeMillis(), FE);
            for (int p = 10; p < 22; p++) {
                core.createDirectory("/Documents/K/p" + p, 0755, System.currentTimeMillis(), FE);
                for (int i = 0; i < 5000; i++) {
                    core.createFile("/Documents/K/p" + p + "/f" + i, 0644, System.currentTimeMillis(), FE);
                }
            }
            core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
            assertTrue(core.getNode("/Documents/K/p10", FE).hasFlatFragments());
            for (int i = 0; i < 5000; i++) {
                core.delete("/Documents/K/p10/f" + i, FE);
            }
            core.releaseNode("/Documents/K/p10", FE);
        }, next -> assertEquals(11, next.listChildren("/Documents/K").size()));
    }

    /**
     * A block still queued at a stop is uploaded in the next session, which has read only
     * the root fragment: its file, in a folder kept in fragments of its own, is looked up in the
     * fragments not read yet and its mark goes to the fragment that holds it: a fresh data folder reads it.
     */
    @Test
    void aBlockQueuedAtAStopInAFolderKeptInFragmentsOfItsOwnComesBackFromAFreshDataFolder() throws Throwable {
        byte[] content = "queued at the stop".getBytes(StandardCharsets.UTF_8);
        online(() -> {
            FileSystemCore core = start();
            try {
                core.createDirectory("/Documents/big", 0755, System.currentTimeMillis(), FE);
                for (int i = 0; i <= 60000; i++) {
                    core.createFile("/Documents/big/f" + i, 0644, System.currentTimeMillis(), FE);
                }
                // the uploads are paused: the block stays queued at the stop
                core.getFileEventNotifier().startRecording();
                long handle = core.openFile("/Documents/big/f0", null, false, FE).getHandle();
                core.write("/Documents/big/f0", new DataBuffer(content, content.length), 0, FE, handle);
                core.closeFile("/Documents/big/f0", false, handle, FE);
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            // the same data folder: the queued block is uploaded before any listing of the folder
            core = start();
            try {
                for (int i = 0; i < 600 && !core.getFileEventNotifier().getUploadQueue().isUploading(); i++) {
                    Thread.sleep(100);
                }
                core.getDirectoryService().syncNamespace(core.getDirectoryService().getNamespaces().iterator().next());
            } finally {
                core.getDataPlane().stopDataPlane();
            }
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            core = start();
            try {
                long handle = core.openFile("/Documents/big/f0", null, true, FE).getHandle();
                byte[] back = new byte[content.length];
                assertEquals(content.length, core.read("/Documents/big/f0", new DataBuffer(back, back.length), 0, handle, FE));
                core.closeFile("/Documents/big/f0", true, handle, FE);
                assertArrayEquals(content, back);
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        });
    }

    /**
     * S3 multipart uploads left open at a stop: after a start on the same data folder one takes a
     * part more and completes, the other aborts with its empty file.
     */
    @Test
    void anS3UploadOpenAtAStopGoesOnAfterAStart() throws Throwable {
        byte[] first = new byte[5 * 1024 * 1024];
        Arrays.fill(first, (byte) 'o');
        online(() -> {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            FileSystemCore core = start();
            core.getSettings().setS3Port(port);
            core.getDataPlane().startS3();
            try (S3Client s3 = S3Client.builder().endpointOverride(URI.create("http://127.0.0.1:" + port)).region(Region.US_EAST_1)
                    .forcePathStyle(true).credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create("demo-volume-key", "demo-volume-credential"))).build()) {
                String open = s3.createMultipartUpload(b -> b.bucket("Documents").key("open.bin")).uploadId();
                String e1 = s3.uploadPart(b -> b.bucket("Documents").key("open.bin").uploadId(open).partNumber(1),
                        RequestBody.fromBytes(first)).eTag();
                String dropped = s3.createMultipartUpload(b -> b.bucket("Documents").key("gone.bin")).uploadId();
                core.getDataPlane().stopDataPlane();
                core = start();
                core.getSettings().setS3Port(port);
                core.getDataPlane().startS3();
                String e2 = s3.uploadPart(b -> b.bucket("Documents").key("open.bin").uploadId(open).partNumber(2),
                        RequestBody.fromString("end")).eTag();
                s3.completeMultipartUpload(b -> b.bucket("Documents").key("open.bin").uploadId(open).multipartUpload(m -> m.parts(
                        CompletedPart.builder().partNumber(1).eTag(e1).build(), CompletedPart.builder().partNumber(2).eTag(e2).build())));
                byte[] whole = Arrays.copyOf(first, first.length + 3);
                System.arraycopy("end".getBytes(StandardCharsets.UTF_8), 0, whole, first.length, 3);
                assertArrayEquals(whole, s3.getObjectAsBytes(b -> b.bucket("Documents").key("open.bin")).asByteArray());
                s3.abortMultipartUpload(b -> b.bucket("Documents").key("gone.bin").uploadId(dropped));
                assertEquals(List.of(), s3.listMultipartUploads(b -> b.bucket("Documents")).uploads());
                assertFalse(core.exists("/Documents/gone.bin"));
                assertThrows(NoSuchUploadException.class, () -> s3.abortMultipartUpload(b -> b.bucket("Documents").key("open.bin").uploadId(open)));
            } finally {
                core.getDataPlane().stopDataPlane();
            }
        });
    }

    /** Runs body against the test servers, with the connection monitor up and this test's home. */
    private void online(Executable body) throws Throwable {
        Assumptions.assumeTrue(System.getenv("ZALNETIA_TEST_S3_ENDPOINT") != null
                && System.getenv("ZALNETIA_CONNECTIVITY_URLS") != null, "no S3Proxy / probe");
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var monitor = ConnectionMonitor.create(new ZalnetiaSettings(false).getGlobalProxy());
        try {
            for (int i = 0; i < 100 && !ConnectionMonitor.isConnected(); i++) {
                Thread.sleep(100);
            }
            body.execute();
        } finally {
            monitor.shutdown();
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
            System.setProperty("user.home", oldHome);
        }
    }

    private static void move(S3Client s3, String bucket, String from, String to) {
        s3.copyObject(b -> b.sourceBucket(bucket).sourceKey(from).destinationBucket(bucket).destinationKey(to));
        s3.deleteObject(b -> b.bucket(bucket).key(from));
    }

    private FileSystemCore start() throws Exception {
        var settings = new ZalnetiaSettings(false);
        settings.initSession(account, keyPair, List.of());
        settings.setMountPoint(Path.of(System.getProperty("user.home"), "mnt"));
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        FileSystemCore core = dataPlane.getVolume();
        // The stand-in's demo account, its volume granted to this client.
        var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String endpoint = System.getenv("ZALNETIA_TEST_S3_ENDPOINT");
        var data = mapper.readTree(Files.readString(Path.of("stubs/platform/platform-data.json"))
                .replace("cloud-vol-1", cloudId).replace("http://127.0.0.1:18081", endpoint == null ? "http://127.0.0.1:18081" : endpoint));
        SessionInfo session = mapper.treeToValue(data.get("accounts").get(0), SessionInfo.class);
        session.setRequestedAtNanos(System.nanoTime());
        var grantee = new VolumePendingGrantee();
        grantee.setUserEmail(session.getUser().getEmail());
        session.getVolumes().get(0).setPendingGrantees(List.of(grantee));
        session.getVolumes().get(0).setCipheredVolumeKey(Base64Codec.encodeBase64(RsaCrypto.encryptOaepSha256(keyPair.getPublic(), volumeKey)));
        core.mount(session, null, false, false);
        return core;
    }

    private static List<String> names(List<FileNode> nodes) {
        return nodes.stream().map(FileNode::getName).sorted().toList();
    }
}
