package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.FileSystemCore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.UUID;
import java.util.Set;

import jnr.ffi.Memory;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data plane mounts its FUSE file system; the root holds only the volumes, a mounted
 * volume holds files created, written, read, listed, renamed and deleted, and stopping unmounts.
 */
@EnabledOnOs(OS.LINUX)
class FuseMountVolumeTest {

    @TempDir
    static Path home;

    @Test
    void mountedVolumeHoldsFilesThroughTheBlockCache() throws Exception {
        Assumptions.assumeTrue(Files.exists(Path.of("/dev/fuse")), "no /dev/fuse");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        // The data folder is fixed at its first use in this JVM: a session of its own keeps other runs' blocks out.
        settings.initSession("fuse-" + UUID.randomUUID() + "@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
        settings.setMountPoint(home);
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        FileSystemCore core = dataPlane.getVolume();
        Path root = settings.getMountPoint();
        try {
            Path cacheDir = Files.createDirectories(home.resolve("cache"));
            core.createCacheEntry(core.createLocationFromPath(cacheDir, root, Set.of(), true), -1L,
                    Files.getFileStore(cacheDir).getUsableSpace());
            // The stand-in's demo account: its volume, shared with the account and not mounted yet.
            var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            var data = Files.readString(Path.of("stubs/platform/platform-data.json"));
            SessionInfo session = mapper.treeToValue(mapper.readTree(data).get("accounts").get(0), SessionInfo.class);
            session.setRequestedAtNanos(System.nanoTime());
            core.mount(session, null, false, false);
            dataPlane.startFileSystem();
            assertTrue(Files.readString(Path.of("/proc/mounts")).contains(root.toString()));
            try (var entries = Files.list(root)) {
                assertEquals(List.of("Documents"), entries.map(p -> p.getFileName().toString()).toList());
            }
            assertThrows(IOException.class, () -> Files.createDirectory(root.resolve("folder")));

            Path dir = root.resolve("Documents");
            Files.writeString(dir.resolve("a.txt"), "hello");
            Files.writeString(dir.resolve("a.txt"), " world", StandardOpenOption.APPEND);
            assertEquals("hello world", Files.readString(dir.resolve("a.txt")));

            Files.move(dir.resolve("a.txt"), dir.resolve("b.txt"));
            try (var list = Files.list(dir)) {
                assertEquals(List.of("b.txt"), list.map(p -> p.getFileName().toString()).toList());
            }
            Files.delete(dir.resolve("b.txt"));
            assertFalse(Files.exists(dir.resolve("b.txt")));
            // the volume keeps a trash (trashConf days 30): the deleted file waits there
            var trash = new ObjectListQuery("/Documents", true, 100, null, null, null, null, null, null, null, null);
            assertEquals(List.of("b.txt"), core.openObject(trash).getObjects().stream().map(o -> o.getName()).toList());

            // an open file takes its writes after `mv` and after `rm` (which the kernel makes a rename to .fuse_hidden...)
            try (var out = Files.newOutputStream(dir.resolve("o.txt"))) {
                out.write('a');
                Files.move(dir.resolve("o.txt"), dir.resolve("o2.txt"));
                out.write('b');
            }
            assertEquals("ab", Files.readString(dir.resolve("o2.txt")));
            try (var out = Files.newOutputStream(dir.resolve("o2.txt"), StandardOpenOption.APPEND)) {
                Files.delete(dir.resolve("o2.txt"));
                out.write('c');
            }

            // cp -p and mv across volumes set the times while the copy is open: its written bytes stay
            try (var out = Files.newOutputStream(dir.resolve("c.txt"))) {
                out.write("copied".getBytes());
                Files.setLastModifiedTime(dir.resolve("c.txt"), FileTime.fromMillis(0));
            }
            assertEquals("copied", Files.readString(dir.resolve("c.txt")));

            // listxattr fills the buffer libfuse sized by its answer, counted in UTF-8 bytes, and no byte past it
            Files.getFileAttributeView(dir.resolve("c.txt"), UserDefinedFileAttributeView.class).write("ünï", ByteBuffer.wrap(new byte[]{1}));
            var fs = new ZalnetiaFileSystem(core, null, false);
            int size = fs.listxattr("/Documents/c.txt", null, 0);
            var names = Memory.allocateDirect(jnr.ffi.Runtime.getSystemRuntime(), size + 1);
            names.putByte(size, (byte) 1);
            assertEquals(size, fs.listxattr("/Documents/c.txt", names, size));
            byte[] written = new byte[size + 1];
            names.get(0, written, 0, size + 1);
            assertArrayEquals("user.ünï\0\1".getBytes(StandardCharsets.UTF_8), written);

            // cp -p keeps the mode: the access list it would set as an xattr is refused, so it sets the mode itself
            Path source = Files.writeString(home.resolve("m.txt"), "mode");
            Files.setPosixFilePermissions(source, PosixFilePermissions.fromString("rw-r-----"));
            assertEquals(0, new ProcessBuilder("cp", "-p", source.toString(), dir.resolve("m.txt").toString()).start().waitFor());
            assertEquals(PosixFilePermissions.fromString("rw-r-----"), Files.getPosixFilePermissions(dir.resolve("m.txt")));
        } finally {
            dataPlane.stopDataPlane();
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
        }
        assertFalse(Files.readString(Path.of("/proc/mounts")).contains(root.toString()));
    }
}
