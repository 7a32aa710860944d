package io.zalnetia.controller.log;

import io.zalnetia.ZalnetiaApp;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the log folder within the configured maximum size, by deleting the oldest rolled-over log
 * files, and exports the logs as a zip archive.
 */
public class ZalnetiaLogManager {
    private static final long CHECK_PERIOD_MINUTES = 10;

    private final ZalnetiaSettings settings;
    private final Path logsDir;
    private volatile long maxSize;
    private ScheduledExecutorService executor;

    public ZalnetiaLogManager(ZalnetiaSettings settings) {
        this(settings, AppDirs.getLogsDir());
    }

    ZalnetiaLogManager(ZalnetiaSettings settings, Path logsDir) {
        this.settings = settings;
        this.logsDir = logsDir;
        this.maxSize = settings.getLogMaxSize();
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "LogManager");
                thread.setDaemon(true);
                return thread;
            });
            executor.scheduleWithFixedDelay(this::enforceMaxSize, 0, CHECK_PERIOD_MINUTES, TimeUnit.MINUTES);
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Reads the maximum size again from the current settings and applies it at once.
     */
    public void reload() {
        ZalnetiaSettings current = ZalnetiaApp.defaultSettings != null ? ZalnetiaApp.defaultSettings : settings;
        maxSize = current.getLogMaxSize();
        enforceMaxSize();
    }

    public long getCurrentLogSize() {
        return listLogFiles().stream().mapToLong(ZalnetiaLogManager::sizeOf).sum();
    }

    /**
     * Deletes rolled-over files, oldest first, until the folder fits. The files being written to
     * are kept.
     */
    synchronized void enforceMaxSize() {
        List<Path> files = listLogFiles();
        long total = files.stream().mapToLong(ZalnetiaLogManager::sizeOf).sum();
        List<Path> rolled = files.stream()
                .filter(f -> !f.getFileName().toString().endsWith(".log"))
                .sorted(Comparator.comparingLong(ZalnetiaLogManager::lastModified))
                .toList();
        for (Path file : rolled) {
            if (total <= maxSize) {
                break;
            }
            long size = sizeOf(file);
            try {
                Files.deleteIfExists(file);
                total -= size;
            } catch (IOException e) {
                Loggers.systemLogger.warn("Cannot delete log file {}", file, e);
            }
        }
    }

    public String exportFileName(LocalDate fromDate, LocalDate toDate) {
        return "logs" + (fromDate != null ? "_from_" + fromDate : "") + (toDate != null ? "_to_" + toDate : "") + ".zip";
    }

    /**
     * Adds every log file last changed within the days given (either bound may be null), under its
     * path relative to the log folder.
     */
    public void writeLogs(ZipOutputStream out, LocalDate fromDate, LocalDate toDate) throws IOException {
        for (Path file : listLogFiles()) {
            LocalDate day = LocalDate.ofInstant(Instant.ofEpochMilli(lastModified(file)), ZoneId.systemDefault());
            if ((fromDate != null && day.isBefore(fromDate)) || (toDate != null && day.isAfter(toDate))) {
                continue;
            }
            out.putNextEntry(new ZipEntry(logsDir.relativize(file).toString().replace('\\', '/')));
            Files.copy(file, out);
            out.closeEntry();
        }
    }

    private List<Path> listLogFiles() {
        if (!Files.isDirectory(logsDir)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(logsDir)) {
            return walk.filter(Files::isRegularFile).toList();
        } catch (IOException | UncheckedIOException e) {
            Loggers.systemLogger.warn("Cannot list the log files", e);
            return List.of();
        }
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return 0;
        }
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }
}
