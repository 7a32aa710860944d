package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.ApiError;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base for the download handlers. It holds the session and shares response and file name helpers.
 */
public abstract class BaseHttpHandler {
    private static final int MAX_FILE_NAME_LENGTH = 120;
    /**
     * Characters forbidden in Windows file names, plus control characters. A run of them collapses
     * to one underscore.
     */
    private static final Pattern ILLEGAL_FILE_NAME_CHARS = Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1F]+");
    /**
     * Windows device names, matched against the whole name regardless of case. "con" matches,
     * "con.txt" does not.
     */
    private static final Set<String> RESERVED_FILE_NAMES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
    );
    protected final ZalnetiaSession session;

    protected BaseHttpHandler(ZalnetiaSession session) {
        this.session = session;
    }

    protected static void sendError(HttpServerResponse response, int code, String message, Object... args) {
        ApiError error = new ApiError(code, null, null, message, args);
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        response.setStatusCode(code);
        response.end(error.toJson().encode());
    }

    protected static void sendLogFile(RoutingContext rc, String path) {
        HttpServerResponse response = rc.response();
        response.putHeader(HttpHeaders.CONTENT_TYPE, "text/plain; charset=utf-8");

        // rc.fail hands a read failure to the route's failure handler, after the content type was
        // already set.
        response.sendFile(path, res -> {
            if (res.failed()) {
                Loggers.systemLogger.error("Cannot read log file", res.cause());
                rc.fail(new FileNotFoundException("Cannot read " + path));
            }
        });
    }

    protected static void sendAttachment(RoutingContext rc, String path, String filename, String contentType) {
        HttpServerResponse response = rc.response();
        response.putHeader(HttpHeaders.CONTENT_TYPE, contentType);
        response.putHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(filename));

        response.sendFile(path, res -> {
            if (res.failed()) {
                Loggers.systemLogger.error("Cannot read log file", res.cause());
                rc.fail(new FileNotFoundException("Cannot read " + path));
            }
        });
    }

    private static String contentDisposition(String filename) {
        // The plain filename keeps printable ASCII only, while filename* carries the full UTF-8
        // name. "résumé.txt" gives filename="r_sum_.txt" and
        // filename*=UTF-8''r%C3%A9sum%C3%A9.txt. The "+" for a space becomes "%20".
        String asciiName = filename.replaceAll("[^\\x20-\\x7E]", "_");
        String encodedName = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
        return "attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName;
    }

    protected static String sanitizeFileName(String fileName, String fallback) {
        if (fileName == null || fileName.isBlank()) {
            return fallback;
        }
        String sanitized = ILLEGAL_FILE_NAME_CHARS.matcher(fileName).replaceAll("_");
        // Trailing dots and spaces are stripped. This is repeated after truncation because the cut
        // can expose new ones.
        sanitized = sanitized.replaceAll("[.\\s]+$", "").trim();
        if (sanitized.length() > MAX_FILE_NAME_LENGTH) {
            // A 130-character name keeps its first 120 characters.
            sanitized = sanitized.substring(0, MAX_FILE_NAME_LENGTH).replaceAll("[.\\s]+$", "");
        }
        // An empty result, such as "..." after stripping, or a reserved name falls back to the
        // caller's default.
        if (sanitized.isEmpty() || RESERVED_FILE_NAMES.contains(sanitized.toUpperCase(Locale.ROOT))) {
            return fallback;
        }
        return sanitized;
    }
}
