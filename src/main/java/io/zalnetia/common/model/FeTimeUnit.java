/*
 * Gives four time units a lowercase string form for JSON and maps them from
 * java.util.concurrent.TimeUnit. Only seconds through days are represented.
 */
package io.zalnetia.common.model;

import java.util.concurrent.TimeUnit;

public enum FeTimeUnit {
    SECONDS("seconds"),
    MINUTES("minutes"),
    HOURS("hours"),
    DAYS("days");

    private final String value;

    FeTimeUnit(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Null or empty input throws IllegalArgumentException. A non-empty string that matches no
     * constant, such as "weeks", still returns null. The match ignores case, so "Hours" gives
     * HOURS.
     */
    public static FeTimeUnit fromValue(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("FeTimeUnit value cannot be null or empty");
        }
        for (FeTimeUnit t : FeTimeUnit.values()) {
            if (t.value.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return null;
    }

    public static String serialize(FeTimeUnit timeUnit) {
        return timeUnit.toString();
    }

    /**
     * Shares fromValue's contract: it throws on null or empty input and returns null on an
     * unmatched string.
     */
    public static FeTimeUnit deserialize(String value) {
        return FeTimeUnit.fromValue(value);
    }

    /**
     * Only SECONDS, MINUTES, HOURS and DAYS have counterparts. NANOSECONDS, MICROSECONDS and
     * MILLISECONDS reach the default branch and yield null, so callers must handle a null result
     * for sub-second units.
     */
    public static FeTimeUnit fromTimeUnit(java.util.concurrent.TimeUnit timeUnit) {
        if (timeUnit == null) {
            throw new IllegalArgumentException("TimeUnit cannot be null");
        }
        return switch (timeUnit) {
            case SECONDS  -> SECONDS;
            case MINUTES  -> MINUTES;
            case HOURS    -> HOURS;
            case DAYS     -> DAYS;
            default       -> null;
        };
    }
}
