/*
 * Gives keyed analytics classes null-tolerant instant formatting and parsing, plus a Guava range
 * builder spanning a stored instant and a current time.
 */
package io.zalnetia;

import com.google.common.collect.Range;

import java.time.Instant;

abstract class TimeRangeSupport extends KeyBearing {
    protected static String formatInstant(Instant instant) {
        return (instant == null) ? null : SequencedInstant.formatInstant(instant);
    }

    protected static Instant parseInstant(String instantString) {
        return (instantString == null) ? null : SequencedInstant.parseInstant(instantString);
    }

    protected static Range<Instant> rangeBetween(Instant start, Instant end) {
        // Example: start 10s and end 5s give (10s, +inf), and start null with end null gives all
        // instants.
        var result = (start == null)
                ? ((end == null) ? Range.<Instant>all() : Range.lessThan(end))
                : (((end == null) || end.isBefore(start) || end.equals(start)) ? Range.greaterThan(start) : Range.open(start, end));
        return result;
    }
}
