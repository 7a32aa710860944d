package io.zalnetia;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Dates as S3 writes them in XML bodies and object lock headers: ISO-8601 in UTC with
 * milliseconds, e.g. "2024-03-01T12:00:00.000Z". Epoch values are in milliseconds.
 */
public final class ExpiryCalculator {
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ExpiryCalculator() {
    }

    public static String format(long epochMillis) {
        return FORMATTER.format(Instant.ofEpochMilli(epochMillis));
    }

    public static String format(Instant instant) {
        return FORMATTER.format(instant);
    }

    /**
     * The retain-until date of an object lock; null when the lock has no date.
     */
    public static String formatExpiry(Long epochMillis) {
        return epochMillis == null ? null : format(epochMillis);
    }

    public static String formatDate(Long epochMillis) {
        return formatExpiry(epochMillis);
    }

    /**
     * Reads an ISO-8601 date with an offset, such as "2030-01-01T00:00:00Z". A malformed text
     * throws DateTimeParseException.
     */
    public static Instant parseDate(String text) {
        return OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }
}
