package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data plane mounts its FUSE file system at the mount point; the root holds only the
 * volumes (none here), so nothing can be created in it, and stopping the data plane unmounts it.
 */
@EnabledOnOs(OS.LINUX)
class FuseMountTest {

    @TempDir
    static Path home;

    @Test
    void dataPlaneMountsTheRootAndUnmountsOnStop() throws Exception {
        Assumptions.assumeTrue(Files.exists(Path.of("/dev/fuse")), "no /dev/fuse");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        var settings = new ZalnetiaSettings(false);
        // The data folder is fixed at its first use in this JVM: a session of its own keeps other runs' blocks out.
        settings.initSession("fuse-" + UUID.randomUUID() + "@example.test", KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
        settings.setMountPoint(home);
        var dataPlane = new DataPlane();
        dataPlane.startDataPlane(settings);
        Path root = settings.getMountPoint();
        java.awt.Desktop.isDesktopSupported(); // with a display, GTK's start leaves SIGPIPE ignored
        try {
            dataPlane.startFileSystem();
            assertTrue(dataPlane.isFileSystemRunning());
            assertTrue(Files.readString(Path.of("/proc/mounts")).contains(root.toString()));
            try (var entries = Files.list(root)) {
                assertEquals(List.of(), entries.toList());
            }
            assertThrows(IOException.class, () -> Files.createDirectory(root.resolve("folder")));
            assertThrows(IOException.class, () -> Files.writeString(root.resolve("a.txt"), "hello"));
        } finally {
            dataPlane.stopDataPlane();
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
        }
        assertFalse(Files.readString(Path.of("/proc/mounts")).contains(root.toString()));
        String sigCgt = Files.readAllLines(Path.of("/proc/self/status")).stream().filter(l -> l.startsWith("SigCgt:")).findFirst().orElseThrow();
        assertEquals(1L << 12, Long.parseLong(sigCgt.substring(7).trim(), 16) & (1L << 12), sigCgt); // the JVM's SIGPIPE handler
    }
}
