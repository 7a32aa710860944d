/*
 * Converts Instants to and from raw epoch numbers and formatted strings, and floors them to time
 * buckets, reading wall-clock fields in UTC. The epoch helpers guess milliseconds or nanoseconds
 * from magnitude and clamp nanosecond results to the range of a long. Parsing and formatting go
 * through LocalDateTime or LocalDate at UTC, so formatters need no zone. The truncate helpers
 * floor to a multiple of a step, counted from the start of the enclosing minute, hour or day.
 */
package io.zalnetia.common.util;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Utilities about time management in software, from Instant to Duration and
 * formatting.
 */
public class TimeUtils {
    /**
     * Inclusive lower bound for "millisecond epoch" conversion.
     * <p>
     * When false, epoch is assumed to be in nanoseconds.
     */
    private static final long minEpochMillis = -9_999_999_999_999L;

    /**
     * Inclusive upper bound for "millisecond epoch" conversion.
     * <p>
     * When false, epoch is assumed to be in nanoseconds.
     */
    private static final long maxEpochMillis = 9_999_999_999_999L;

    /**
     * This is 1,000,000,000, so Long.MAX_VALUE divided by it gives 9,223,372,036 whole seconds for
     * the bounds below.
     */
    private static final long nanosPerSecond = Duration.ofSeconds(1).toNanos();

    private static final Instant minInstant = Instant.EPOCH
            // Earliest instant whose epoch nanoseconds still fit in a long
            .minusSeconds(Long.MAX_VALUE / nanosPerSecond);

    private static final Instant maxInstant = Instant.EPOCH
            // Latest instant whose epoch nanoseconds still fit in a long
            .plusSeconds(Long.MAX_VALUE / nanosPerSecond);

    private static final Duration oneNano = Duration.ofNanos(1);

    private static final Duration oneSecond = Duration.ofSeconds(1);

    private static final Duration oneMinute = Duration.ofMinutes(1);

    private static final Duration oneHour = Duration.ofHours(1);

    private static final Duration oneDay = Duration.ofDays(1);

    public static Instant instantFromEpoch(final long epoch) {
        if (epoch >= minEpochMillis && epoch <= maxEpochMillis) {
            // Non-zero millisecond epochs land on the last nanosecond of their millisecond, so
            // 1500 becomes 1.500999999 s after the epoch, while 0 stays exactly at the epoch.
            final int nano = epoch == 0 ? 0 : 999_999;
            return Instant.ofEpochMilli(epoch).plusNanos(nano);
        }

        // Values beyond 13 digits are read as nanoseconds: 10,000,000,000,000 becomes 10,000 s
        // after the epoch.
        return Instant.ofEpochSecond(0, epoch);
    }

    public static long epochNanosClamped(final Instant instant) {
        // Clamping stops until(..., NANOS) from overflowing a long, which it would report as an
        // ArithmeticException.
        if (instant.isBefore(minInstant)) {
            return Instant.EPOCH.until(minInstant, ChronoUnit.NANOS);
        }

        if (instant.isAfter(maxInstant)) {
            return Instant.EPOCH.until(maxInstant, ChronoUnit.NANOS);
        }

        return Instant.EPOCH.until(instant, ChronoUnit.NANOS);
    }

    public static Instant parseDateTime(
            final String dateTime,
            final DateTimeFormatter dateTimeFormatter) {
        // The formatter must supply both date and time fields for LocalDateTime::from, and the
        // result is read as UTC.
        return dateTimeFormatter
                .parse(dateTime, LocalDateTime::from)
                .toInstant(ZoneOffset.UTC);
    }

    public static String formatDateTime(
            final Instant instant,
            final DateTimeFormatter dateTimeFormatter) {
        return dateTimeFormatter
                .format(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
    }

    public static Instant parseDate(
            final String date,
            final DateTimeFormatter dateTimeFormatter) {
        return dateTimeFormatter
                .parse(date, LocalDate::from)
                .atStartOfDay()
                .toInstant(ZoneOffset.UTC);
    }

    public static String formatDate(
            final Instant instant,
            final DateTimeFormatter dateTimeFormatter) {
        return dateTimeFormatter
                .format(LocalDate.ofInstant(instant, ZoneOffset.UTC));
    }

    public static Instant truncateSecondsStep(final Instant instant, final long seconds) {
        final var from = instant.atZone(ZoneOffset.UTC);

        // Floors to a multiple of the step within the current minute: at 12:34:47 with 15 s, 47 /
        // 15 = 3, giving 12:34:45. A zero step returns the whole minute.
        return from.truncatedTo(ChronoUnit.MINUTES)
                .plusSeconds(seconds == 0 ? 0 : seconds * (from.getSecond() / seconds))
                .toInstant();
    }

    public static Instant truncateMinutesStep(final Instant instant, final long minutes) {
        final var from = instant.atZone(ZoneOffset.UTC);

        // This applies the same flooring to minutes within the hour, so 12:34 with 10 gives 12:30.
        return from.truncatedTo(ChronoUnit.HOURS)
                .plusMinutes(minutes == 0 ? 0 : minutes * (from.getMinute() / minutes))
                .toInstant();
    }

    public static Instant truncate(final Instant instant, final Duration duration) {
        if (duration.isNegative()) {
            throw new IllegalArgumentException("Invalid duration for time truncation (is negative)");
        }

        if (duration.compareTo(oneDay) > 0) {
            throw new IllegalArgumentException("Invalid duration for time truncation (is more than one day)");
        }

        final var from = instant.atZone(ZoneOffset.UTC);
        final ChronoUnit chronoUnit;
        final long rem;

        // Durations of an hour or more are floored within the day, those of a minute or more
        // within the hour, those of a second or more within the minute, and smaller ones within
        // the second; rem is the nanoseconds elapsed in that frame. At 12:34:56.789 with 5 min,
        // rem is 2,096,789,000,000 ns, and 6 whole steps of 300,000,000,000 ns give 12:30.
        if (duration.compareTo(oneHour) >= 0) {
            chronoUnit = ChronoUnit.DAYS;
            rem = (from.getHour() * oneHour.toNanos()) +
                    (from.getMinute() * oneMinute.toNanos()) +
                    (from.getSecond() * oneSecond.toNanos()) +
                    from.getNano();
        } else if (duration.compareTo(oneMinute) >= 0) {
            chronoUnit = ChronoUnit.HOURS;
            rem = (from.getMinute() * oneMinute.toNanos()) +
                    (from.getSecond() * oneSecond.toNanos()) +
                    from.getNano();
        } else if (duration.compareTo(oneSecond) >= 0) {
            chronoUnit = ChronoUnit.MINUTES;
            rem = (from.getSecond() * oneSecond.toNanos()) +
                    from.getNano();
        } else if (duration.compareTo(oneNano) >= 0) {
            chronoUnit = ChronoUnit.SECONDS;
            rem = from.getNano();
        } else {
            // Only a zero duration gets here, because negative durations were already rejected;
            // the instant comes back unchanged.
            chronoUnit = ChronoUnit.NANOS;
            rem = 0;
        }

        final long nanos = duration.toNanos();

        return from.truncatedTo(chronoUnit)
                .plusNanos(nanos == 0 ? 0 : nanos * (rem / nanos))
                .toInstant();
    }

    public static boolean isWholeMinute(final Instant instant) {
        // Only the seconds field is checked, so 12:00:00.5 counts as a whole minute.
        return instant.atZone(ZoneOffset.UTC).getSecond() == 0;
    }

    public static String formatDuration(final Duration duration) {
        // Seconds are dropped first, so only days, hours and minutes are spelled out, and leading
        // and trailing zero units are left out.
        final Duration normalized = duration.truncatedTo(ChronoUnit.MINUTES);
        return DurationFormatUtils.formatDurationWords(normalized.toMillis(), true, true);
    }
}
