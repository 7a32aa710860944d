package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.controller.log.ZalnetiaLogManager;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

/**
 * Exports the log files as a ZIP archive, streamed to the client as the archive entries are produced.
 *
 * <p>
 *     An interval can be given in the query parameters {@code from} and {@code to} (both of the form yyyy-mm-dd).
 *     When no parameters are given, every log file is exported.
 * </p>
 */
public class LogExportHandler extends BaseHttpHandler implements Handler {
    /**
     * The size of the buffer in front of the response stream.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    private static final String FROM_PARAM = "from";
    private static final String TO_PARAM = "to";

    /**
     * The name of the shared worker executor that compresses the logs.
     */
    private static final String EXPORT_EXECUTOR_NAME = "log-export";

    /**
     * The maximum time to export the logs.
     */
    private static final Duration EXPORT_TIMEOUT = Duration.ofHours(2);

    /**
     * Whether a log export is currently running; only one runs at a time.
     */
    private static final AtomicBoolean exporting = new AtomicBoolean();

    /**
     * The worker executor that the archive is streamed from.
     */
    private final WorkerExecutor executor;

    public LogExportHandler(ZalnetiaSession session, Vertx vertx) {
        super(session);
        // A shared executor with one thread, named log-export. Vert.x gives every instance with
        // this name the same pool. The two-hour timeout is its maximum execute time.
        this.executor = vertx.createSharedWorkerExecutor(
                EXPORT_EXECUTOR_NAME,
                1, EXPORT_TIMEOUT.toNanos(), TimeUnit.NANOSECONDS);
    }

    public void serve(RoutingContext context) {
        HttpServerRequest request = context.request();
        HttpServerResponse response = context.response();
        if (!session.isLoggedIn()) {
            sendError(response, 401, "You are not logged in. Please, run the 'login' command");
            return;
        }
        if (session.isLocked()) {
            sendError(response, 423, "Your session is locked. Please, run the 'unlock' command");
            return;
        }

        LocalDate fromDate;
        LocalDate toDate;
        try {
            fromDate = parseDay(request.getParam(FROM_PARAM));
            toDate = parseDay(request.getParam(TO_PARAM));
            // The interval needs both days or neither. One day alone is rejected.
            if ((fromDate == null) != (toDate == null)) {
                sendError(response, 400,
                        "An export interval needs a first and a last day. Give both, or neither"
                                + " to export every log there is");
                return;
            }
            // Past the previous check, fromDate being set means toDate is set too. Equal days are
            // allowed and export a single day.
            if (fromDate != null && fromDate.isAfter(toDate)) {
                sendError(response, 400, "The export interval starts on %s,"
                        + " after it ends on %s", fromDate, toDate);
                return;
            }
        } catch (DateTimeParseException e) {
            // Names the offending text as parsed, after trimming.
            sendError(response, 400, "'%s' is not a day of the form yyyy-mm-dd", e.getParsedString());
            return;
        }

        // Claims the single export slot. The flag must be reset on every later path: by the catch
        // below if starting fails, otherwise by the completion handler of the blocking task.
        if (!exporting.compareAndSet(false, true)) {
            sendError(response, 409,
                    "A log export is already running. Please wait for it to finish");
            return;
        }
        try {
            startExport(context, response, fromDate, toDate);
        } catch (RuntimeException e) {
            exporting.set(false);
            Loggers.systemLogger.error("Could not start the log export", e);
            // Headers may already be set on the response, so the connection is closed instead of
            // sending an error.
            context.request().connection().close();
        }
    }

    /**
     * Reads a day of the form yyyy-mm-dd, or {@code null} when none is given. Lenient about the
     * surrounding whitespace.
     */
    private static LocalDate parseDay(String value) {
        // A blank value counts as absent. Surrounding whitespace is trimmed before parsing.
        return value == null || value.isBlank() ? null : LocalDate.parse(value.trim());
    }

    /**
     * Streams the archive to the client. The compressed bytes are piped to the response, while the
     * archive itself is written by the log manager on the shared worker executor.
     */
    private void startExport(
            RoutingContext context, HttpServerResponse response, LocalDate fromDate, LocalDate toDate) {
        var logManager = session.getLogManager();
        String fileName = logManager.exportFileName(fromDate, toDate);
        // Chunked because the archive size is unknown while it is still being compressed.
        response.setChunked(true);

        // The bytes are a zip archive, sent as a chunked attachment
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/zip");
        response.putHeader(
                HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");

        StreamingOutputStream downloader = new StreamingOutputStream(context.vertx());
        // The downloader is released once piping ends, whatever the outcome.
        downloader.pipeTo(response).onComplete(result -> downloader.release());

        // Release the stream as well when the client goes away
        response.closeHandler(eVar -> downloader.release());
        // The blocking task runs unordered. With one thread, exports still never overlap.
        executor.<Void>executeBlocking(promise -> {
            try {
                writeZip(logManager, downloader, response, fromDate, toDate);
                promise.complete();
            } catch (IOException | UncheckedIOException e) {
                promise.fail(e);
            }
        }, false).onComplete(result -> {
            // The flag is reset first, so a later export can start whatever happened to this one.
            exporting.set(false);
            if (result.succeeded()) {
                // The archive was sent completely
            } else if (response.closed()) {
                Loggers.systemLogger.info("Log export cancelled, {} was not fully sent", fileName);
            } else {
                Loggers.systemLogger.error("Could not export the logs", result.cause());
                // The response is already under way, so end it by closing the connection
                context.request().connection().close();
            }
        });
    }

    private static void writeZip(
            ZalnetiaLogManager logManager,
            StreamingOutputStream downloader,
            HttpServerResponse response,
            LocalDate fromDate,
            LocalDate toDate
    ) throws IOException {
        // Writes fail once the response is closed, which stops the export
        var stream = new CancellableOutputStream(downloader, response);
        try (var out = new ZipOutputStream(new BufferedOutputStream(stream, BUFFER_SIZE), StandardCharsets.UTF_8)) {
            logManager.writeLogs(out, fromDate, toDate);
            // Closing writes the archive's central directory and flushes the 256 KiB buffer through to
            // the downloader.
            out.close();
        }
    }

    /**
     * Fails the writes once the response has been cancelled, interrupting the compression.
     */
    private static final class CancellableOutputStream extends FilterOutputStream {
        private final HttpServerResponse response;

        CancellableOutputStream(OutputStream out, HttpServerResponse response) {
            super(out);
            this.response = response;
        }

        @Override
        public void write(int b) throws IOException {
            checkNotCancelled();
            out.write(b);
        }

        /**
         * Overridden so whole blocks reach the wrapped stream at once, instead of
         * FilterOutputStream's byte-by-byte default.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            checkNotCancelled();
            out.write(b, off, len);
        }

        /**
         * Checked before every write that reaches this stream, so a cancel takes effect at the
         * next buffer flush.
         */
        private void checkNotCancelled() throws IOException {
            if (response.closed()) {
                throw new IOException("The log export was cancelled");
            }
        }
    }

    @Override
    public void handle(Object e) {
        serve((RoutingContext) e);
    }
}
