package io.zalnetia.common.util;

import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Keeps a copy of an old store before a migration rewrites it.
 */
public class MigrationBackup {

    private MigrationBackup() {
    }

    /**
     * Copies source (a folder with all it holds, or a single file) to backupRoot/name,
     * replacing files of the same name there. A missing source is logged and skipped.
     */
    public static void backupFolder(String label, Path source, Path backupRoot, String name) throws IOException {
        if (source == null || !Files.exists(source)) {
            Loggers.systemLogger.info("[MIGRATION] No {} to back up at {}", label, source);
            return;
        }
        Path target = backupRoot.resolve(name);
        Loggers.systemLogger.info("[MIGRATION] Backing up {} from {} to {}", label, source, target);
        if (!Files.isDirectory(source)) {
            Files.createDirectories(backupRoot);
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
