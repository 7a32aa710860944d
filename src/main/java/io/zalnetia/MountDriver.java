package io.zalnetia;

import java.nio.file.Files;
import java.nio.file.Path;

import jnr.posix.util.Platform;

/**
 * Whether this machine has the file system driver the volume mounts need: FUSE on Linux, WinFsp
 * on Windows.
 */
final class MountDriver {
    private MountDriver() {
    }

    static boolean isSupported() {
        if (Platform.IS_LINUX) {
            return Files.exists(Path.of("/dev/fuse"));
        }
        if (Platform.IS_WINDOWS) {
            String programFiles = System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)");
            return Files.isDirectory(Path.of(programFiles, "WinFsp"));
        }
        return false;
    }
}
