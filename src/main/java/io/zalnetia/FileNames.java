/*
 * Builds and parses names of log and progress files, each a fixed prefix followed by a
 * separator-free timestamp down to nine fraction digits, formatted and parsed through TimeUtils.
 */
package io.zalnetia;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

public final class FileNames {

    private static final String logPrefix = "log-";
    private static final String progressPrefix = "progress-";
    /**
     * Fields run from year down to nanoseconds with no separators, so names with the same prefix
     * sort lexically in time order while years stay at four digits.
     */
    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSSSSSSSS");

    public static String logName(Instant instant) {
        return formatWithPrefix(logPrefix, instant);
    }

    public static String progressName(Instant instant) {
        return formatWithPrefix(progressPrefix, instant);
    }

    public static Instant parseLogInstant(String name) {
        return parseWithPrefix(logPrefix, name);
    }

    public static Instant parseProgressInstant(String name) {
        return parseWithPrefix(progressPrefix, name);
    }

    private static String formatWithPrefix(String prefix, Instant instant) {
        return prefix + io.zalnetia.common.util.TimeUtils.formatDateTime(instant, timestampFormat);
    }

    private static Instant parseWithPrefix(String prefix, String name) {
        // The prefix is removed by length alone and is not checked against the name, and a name
        // shorter than the prefix throws StringIndexOutOfBoundsException.
        return io.zalnetia.common.util.TimeUtils.parseDateTime(name.substring(prefix.length()), timestampFormat);
    }

    private FileNames() {
    }
}
