/*
 * Base class for the job progress trackers: it listens to job actions and owns the log-file
 * handling they share. Subclasses supply the start time and progress type. Together with the job
 * id, these fix the file name, so every write during one run appends to the same success or error
 * file under the file-sync reports directory. Each write helper returns the path it wrote, which
 * the subclass keeps for its report, and zipLogFile swaps a finished log for a zip archive when a
 * record is archived.
 */
package io.zalnetia.core.fileSyncTool.progress;

import io.zalnetia.ZipFiles;
import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.FileSyncUtils;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class LiveProgress implements JobActionListener {
    /**
     * Second-level pattern that uses only dashes, so the start time can appear in a file name. It
     * is applied to the start time in the system default zone.
     */
    private static final DateTimeFormatter fileNameFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    private static final DateTimeFormatter logTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    protected LiveProgress() {
    }

    public abstract Instant getStartTime();

    public abstract JobProgress.Type getProgressType();

    public abstract JobReport buildRecord(JobConfig jobConfig, JobPerformanceData perfData);
    public abstract JobReport buildArchivedRecord(JobConfig jobConfig, JobPerformanceData perfData);

    /**
     * Only copy actions expose a source path here; any other action is reported with a fixed
     * placeholder.
     */
    protected static String describeAction(JobAction action) {
        if (action instanceof CopyFileAction copyAction) {
            return copyAction.getSourcePath();
        }
        return "<unknown path>";
    }

    /**
     * Anything that is not a FileSyncException is classed as OTHER, including null, because
     * instanceof is false for it.
     */
    protected static FileSyncErrorOrigin originOf(Throwable error) {
        if (error instanceof FileSyncException erxcp)
            return erxcp.getOrigin();
        return FileSyncErrorOrigin.OTHER;
    }

    /**
     * A null path gives an empty result. On success the plain log is deleted and the zip path is
     * returned. If zipping or the delete throws, the error goes to the system logger and the
     * original path is returned, so the caller keeps pointing at a file that still exists.
     */
    protected final Optional<Path> zipLogFile(Path logFile) {
        if (logFile == null)
            return Optional.empty();

        // Clear interruption to perform I/O
        final boolean interrupted = Thread.interrupted();
        try {
            final Path zipFile = ZipFiles.zip(logFile, logFile.getParent());
            Files.deleteIfExists(logFile);
            return Optional.of(zipFile);
        } catch (IOException exc) {
            Loggers.systemLogger.error("FILE-SYNC: Could not zip report log file '{}'", logFile, exc);
            return Optional.of(logFile);
        } finally {
            // The interrupt flag was cleared before the I/O and is set again here on every exit
            // path, so the caller still sees the interruption.
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    protected final Path writeSuccessLog(SuccessfulAction action, String ev, String jobId) throws IOException {
        final Path logFilePath = createLogPath(jobId, JobProgress.LogType.SUCCESS);
        // Each line has the shape "time - [description] - ev". The enum's toString supplies the
        // description, and %n ends the line with the platform separator.
        final String msg = String.format("%s - [%s] - %s%n", logTimestamp(), action, ev);
        Files.writeString(logFilePath, msg, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        return logFilePath;
    }

    protected final Path writeErrorLog(String action, FileSyncErrorOrigin origin, String path, String error,
                                  String jobId) throws IOException {
        final Path logFilePath = createLogPath(jobId, JobProgress.LogType.ERROR);
        // The error text goes in the third bracket and the path comes last: "time - [action]
        // [origin] [error] - path".
        final String msg = String.format("%s - [%s] [%s] [%s] - %s%n", logTimestamp(), action, origin, error, path);
        Files.writeString(logFilePath, msg, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        return logFilePath;
    }

    protected final Path writeJobErrorLog(String jobId, Throwable error) throws IOException {
        final Path logFilePath = createLogPath(jobId, JobProgress.LogType.ERROR);
        final FileSyncErrorOrigin origin = originOf(error);
        // Job-level failures carry no item path, so the root cause's message is logged instead of
        // the outer exception's.
        final String msg = String.format("%s - [Job Error] [%s] [%s]%n",
                logTimestamp(), origin, ExceptionUtils.getRootCauseMessage(error));
        Files.writeString(logFilePath, msg, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);
        return logFilePath;
    }

    private Path createLogPath(String jobId, JobProgress.LogType logType) throws IOException {
        // createDirectories does nothing when the directory exists and ensures the first write of
        // a run finds it. The name depends only on job id, start stamp, progress type and log
        // type, so the success and error logs of one run differ only by log type.
        return Files.createDirectories(AppDirs.getFileSyncReportsDir()).resolve(
                FileSyncUtils.formatLogFileName(jobId, fileStamp(), getProgressType().getID(), logType.getID())
        );
    }

    private String fileStamp() {
        final ZonedDateTime zdt = getStartTime().atZone(ZoneId.systemDefault());
        return fileNameFormat.format(zdt);
    }

    private String logTimestamp() {
        final ZonedDateTime zdt = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        return logTimeFormat.format(zdt);
    }

    protected enum SuccessfulAction {
        FILE_CREATED("Created file"),
        FILE_UPDATED("Updated file"),
        DIR_UPDATED("Updated folder"),
        DELETED("Deleted"),
        RENAMED("Renamed");

        private final String description;

        /**
         * The action arguments only select the overload. For copies, wasNew picks created over
         * updated, and a created directory is reported as an updated folder.
         */
        public static SuccessfulAction from(CopyFileAction action, boolean wasNew) {
            return wasNew ? FILE_CREATED : FILE_UPDATED;
        }
        public static SuccessfulAction from(CreateDirAction action) {
            return DIR_UPDATED;
        }
        public static SuccessfulAction from(DeleteTargetAction action) {
            return DELETED;
        }
        public static SuccessfulAction from(RenameTargetAction action) {
            return RENAMED;
        }

        SuccessfulAction(String description) {
            this.description = Objects.requireNonNull(description);
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
