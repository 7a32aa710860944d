/*
 * Writes per-recovery error logs into the application report directory. The file name comes from
 * the run's start time in UTC with second resolution, and each error is appended as one line with
 * a local timestamp, path, length and message.
 */
package io.zalnetia;

import io.zalnetia.common.AppDirs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class RecoveryLog {

    /**
     * UTC keeps the name independent of the host zone; runs starting within the same second share
     * one file.
     */
    private static final DateTimeFormatter FILE_NAME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")
            .withZone(ZoneOffset.UTC);
    /**
     * Has no zone of its own and formats the current time in the system default zone, truncated to
     * whole seconds.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    protected static String formatLogFileName(long ts) {
        return String.format("recovery-%s.log", FILE_NAME_FORMATTER.format(Instant.ofEpochMilli(ts)));
    }

    private static String currentTimestamp() {
        var zoned = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        return TIMESTAMP_FORMATTER.format(zoned);
    }

    /**
     * Ensures the report directory exists on every call, so the first error of a run can create
     * its file.
     */
    protected static Path logFilePath(String val) {
        var dir = AppDirs.getReportDir();
        AppDirs.ensureDirectory(dir);
        return dir.resolve(val);
    }

    /**
     * Only the root cause's message is written, with no stack trace.
     */
    protected static void writeErrorLog(String name, String path, long len, Throwable ex) throws IOException {
        appendLogLine(name, path, len, ExceptionUtils.getRootCauseMessage(ex));
    }

    /**
     * CREATE with APPEND creates the file on the first line and appends after that; each call
     * opens and closes the file.
     */
    protected static void appendLogLine(String name, String path, long len, String message) throws IOException {
        Files.writeString(logFilePath(name),
                String.format("%s - [%s - %s bytes] - %s%n", currentTimestamp(), path, len, message),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
    }
}
