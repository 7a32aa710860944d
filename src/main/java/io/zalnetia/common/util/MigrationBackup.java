package io.zalnetia.common.util;

import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Puts an old store aside once a migration has read it, so it is kept but not found (and migrated
 * again) at the next start.
 */
public class MigrationBackup {

    private MigrationBackup() {
    }

    /**
     * Moves source (a folder with all it holds, or a single file) to backupRoot/name, replacing
     * an earlier backup of that name. A missing source is logged and skipped.
     */
    public static void backupFolder(String label, Path source, Path backupRoot, String name) throws IOException {
        if (source == null || !Files.exists(source)) {
            Loggers.systemLogger.info("[MIGRATION] No {} to back up at {}", label, source);
            return;
        }
        Path target = backupRoot.resolve(name);
        Loggers.systemLogger.info("[MIGRATION] Backing up {} from {} to {}", label, source, target);
        Files.createDirectories(backupRoot);
        if (Files.exists(target)) {
            CommonUtils.deleteRecursively(target);
        }
        Files.move(source, target);
    }
}
