/*
 * Pairs an Instant with a non-negative sequence number and a one-bit flag, and converts that pair
 * to and from a single long through pack and of. Instants are turned into fixed-width digit
 * strings, from year down to milliseconds, with the shared formatter. This lets fromKey and
 * fromEntry rebuild a value from a map entry whose key is such a string and whose value is the
 * packed long.
 */
package io.zalnetia;

import io.zalnetia.common.util.TimeUtils;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

public final class SequencedInstant {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    private static final int FLAG_LOW = 1;
    private static final int SIGN_SHIFT = 63;
    private static final long ZERO_VALUE = 0;
    private static final long ONE_VALUE = 1;
    private static final long ZERO_BOUND = 0;
    private static final long LONG_MAX = Long.MAX_VALUE;
    private static final int SIGN_SHIFT_ALT = 63;
    private static final long LONG_MIN = Long.MIN_VALUE;
    private static final long LONG_MAX_ALT = Long.MAX_VALUE;
    private final Instant instant;
    private final long sequence;
    private final long flags;

    public static String formatInstant(Instant instant) {
        return TimeUtils.formatDateTime(instant, FORMATTER);
    }

    public static Instant parseInstant(String instantString) {
        return TimeUtils.parseDateTime(instantString, FORMATTER);
    }

    public static SequencedInstant fromEntry(Map.Entry<String, Long> entry) {
        return fromKey(entry.getKey(), entry.getValue());
    }

    public static SequencedInstant fromKey(String key, long value) {
        return of(parseInstant(key), value);
    }

    public static SequencedInstant of(Instant instant, long encoded) {
        // Inverse of pack: passing the result of pack(7, 1) here yields sequence 7 and flags 1.
        return new SequencedInstant(instant, clearSignBit(encoded), extractSignBit(encoded));
    }

    // The flag occupies the sign bit, the sequence the lower 63 bits.
    public static long pack(long sequence, long flags) {
        // Negative sequences become 0 and flags outside 0..1 are clamped, so a flag of 5 packs as
        // 1; for example pack(5, 1) equals Long.MIN_VALUE | 5.
        long seq = clampNonNegative(sequence);
        long encodedFlags = clampFlag(flags);
        return encodedFlags << SIGN_SHIFT | seq;
    }

    public static long clearSignBit(long value) {
        return value & Long.MAX_VALUE;
    }

    public static long extractSignBit(long value) {
        // The unsigned shift moves bit 63 down to bit 0, giving 0 or 1 rather than -1.
        return (value & Long.MIN_VALUE) >>> SIGN_SHIFT;
    }

    public static long zeroSequence() {
        return ZERO_VALUE;
    }

    public static long flipFlag(long flag) {
        flag = clampFlag(flag);
        // Flag 0 becomes 1 and flag 1 becomes 0; because of the clamp, any negative input returns
        // 1 and any input above 1 returns 0.
        return (flag < ONE_VALUE) ? flag + ONE_VALUE : ZERO_VALUE;
    }

    private static long clampNonNegative(long value) {
        return Math.clamp(value, ZERO_BOUND, LONG_MAX);
    }

    private static long clampFlag(long value) {
        return Math.clamp(value, ZERO_VALUE, ONE_VALUE);
    }

    public SequencedInstant(Instant instant, long sequence, long flags) {
        this.instant = Objects.requireNonNull(instant);
        this.sequence = sequence;
        this.flags = flags;
    }

    public Instant getInstant() {
        return instant;
    }

    public long getSequence() {
        return sequence;
    }

    public long getFlags() {
        return flags;
    }
}
