/*
 * Manages the application's temporary directory by creating it with any missing parents, wiping it
 * completely, or deleting only the top-level entries last modified more than an hour ago. The
 * cleanup methods log I/O failures and do not throw them.
 */
package io.zalnetia.core.general;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.stream.Stream;

import static io.zalnetia.common.Loggers.systemLogger;

public final class TempFileManager {

    private static final Duration maxAge = Duration.ofHours(1);

    public static Path ensureTempDirectory() throws IOException {
        return Files.createDirectories(AppDirs.getTempDir());
    }

    public static void deleteAllTempFiles() {
        try {
            systemLogger.info("Deleting temporary files...");
            CommonUtils.deleteRecursively(AppDirs.getTempDir());
        } catch (IOException e) {
            systemLogger.error("I/O error while deleting all temp files", e);
        }
    }

    public static void deleteOldTempFiles() {
        try {
            Path tempDir = AppDirs.getTempDir();
            if (Files.exists(tempDir)) {
                systemLogger.debug("Cleaning up temporary files...");
                try (Stream<Path> paths = Files.list(tempDir)) {
                    Instant threshold = Instant.now().minus(maxAge);
                    // Each old entry is removed with everything inside it; the age check uses only
                    // the entry's own modification time, not that of its contents.
                    paths.forEach(p -> {
                        try {
                            if (Files.getLastModifiedTime(p).toInstant().isBefore(threshold)) {
                                CommonUtils.deleteRecursively(p);
                            }
                        } catch (IOException ex) {
                            // The lambda cannot throw IOException, so the error is wrapped here
                            // and unwrapped below to reach the shared log call; the first failure
                            // stops the remaining deletions.
                            throw new UncheckedIOException(ex);
                        }
                    });
                } catch (UncheckedIOException ex) {
                    throw ex.getCause();
                }
            }
        } catch (IOException e) {
            systemLogger.error("I/O error while cleaning up temp files", e);
        }
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private TempFileManager() {}
}
