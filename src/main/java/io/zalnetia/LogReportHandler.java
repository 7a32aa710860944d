/*
 * Sends one kind of log, fixed per handler instance, from the sync job report named by
 * job_report_id. A request must pass the login, lock and active-sync checks before the report is
 * looked up, and the log path comes from the report's progress. A download sends the stored file
 * as an attachment, zipped or not; viewing first extracts a zipped log into the temporary
 * directory.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.TempFileManager;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Serves the log of one type from a job report, either as text or as a download.
 */
public class LogReportHandler extends BaseHttpHandler implements Handler {
    /**
     * A {@link DateTimeFormatter} to build the download file name with.
     */
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    private final JobProgress.LogType logType;

    public LogReportHandler(ZalnetiaSession session, JobProgress.LogType logType) {
        super(session);
        // Rejecting null here makes a missing log type fail when the handler is built, not on its
        // first request.
        this.logType = Objects.requireNonNull(logType);
    }

    public void serve(RoutingContext context) {
        HttpServerRequest request = context.request();
        HttpServerResponse response = context.response();
        String jobReportId = request.getParam("job_report_id");
        if (!session.isLoggedIn()) {
            sendError(response, 401, "You are not logged in. Please, run the 'login' command");

        } else if (session.isLocked()) {
            sendError(
                response, 423, "Your session is locked. Please, run the 'unlock' command");

        } else if (!session.isSyncActive()) {
            sendError(response, 400, "Data synchronizer not available. Please wait\nuntil your volumes are mounted.");

        } else {
            JobReport report = session.findSyncJobById(jobReportId);
            if (report == null) {
                sendError(response, 404, "Job report not found with ID '%s'", jobReportId);
            } else {
                String logPath = report.getProgress().getLogMessage(logType);
                // Only the exact value "1" asks for a download; any other value, or none, shows
                // the log as text.
                boolean download = "1".equals(request.getParam("download"));
                // A download uses the stored path unchanged, while viewing goes through
                // contentDisposition; in either case a null result means there is no usable log,
                // which gives a 400.
                String resolvedPath = download ? logPath : contentDisposition(logPath);
                if (resolvedPath == null) {
                    sendError(response, 400, "Job report log not available");
                } else {
                    if (download) {
                        // The content type follows the file itself, so a zipped log is labelled
                        // application/zip and its file name gets a .zip suffix.
                        boolean zipped = ZipFiles.isZipFile(Path.of(resolvedPath));
                        sendAttachment(
                            context, resolvedPath, buildFileName(report, zipped),
                            zipped ? "application/zip" : "text/plain; charset=utf-8");
                    } else {
                        sendLogFile(context, resolvedPath);
                    }
                }
            }
        }
    }

    private String buildFileName(JobReport report, boolean zipped) {
        String baseName = sanitizeFileName(report.getName(), "job");
        // The start time is used when the report has one, otherwise its report time; the name
        // takes the form base-yyyyMMdd-HHmmss-logtype.log, plus .zip when zipped, with the time in
        // the system's default zone.
        Instant instant = report.getStartOptional().orElseGet(report::getReportTime);
        String logTypeName = logType.toString();
        return baseName + "-" + timestampFormatter.format(instant) + "-" + logTypeName + ".log"
                + (zipped ? ".zip" : "");
    }

    /**
     * Resolves the log path to a readable file, unzipping it into the temporary directory when it is zipped.
     */
    private static String contentDisposition(String logPath) {
        // Returns null for a missing path, for a string that is not a valid path, or for a zip
        // that cannot be extracted; the last two cases are logged first.
        if (logPath == null) {
            return null;
        }
        try {
            Path path = Path.of(logPath);
            if (ZipFiles.isZipFile(path)) {
                path = ZipFiles.unzip(path, TempFileManager.ensureTempDirectory(), false);
            }
            return path.toString();
        } catch (InvalidPathException e) {
            Loggers.systemLogger.error("Cannot convert log file path", e);
            return null;
        } catch (IOException e) {
            Loggers.systemLogger.error("Cannot unzip log file", e);
            return null;
        }
    }

    @Override
    public void handle(Object e) {
        serve((RoutingContext) e);
    }
}
