/*
 * Represents a single run at a fixed instant, stored as ISO-8601 text under key "1", with a
 * catch-up flag under key "2". Before that instant or exactly at it, the instant is reported as
 * the next run; afterwards there is none. The run counts as due from that instant up to the given
 * margin later.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

public final class OnceSchedule extends JobSchedule {
    private final boolean catchUp;
    private final Instant runAt;

    public OnceSchedule(final Instant runAt, final boolean catchUp) {
        this.runAt = Objects.requireNonNull(runAt);
        this.catchUp = catchUp;
    }

    @JsonCreator
    public OnceSchedule(final @JsonProperty("1") String runAt, final @JsonProperty("2") boolean catchUp) {
        // Instant.parse accepts the ISO-8601 form that getRunAtText writes and throws
        // DateTimeParseException on anything else.
        this(Instant.parse(runAt), catchUp);
    }

    @JsonProperty("1")
    public String getRunAtText() {
        return this.runAt.toString();
    }

    @JsonProperty("2")
    public boolean isCatchUpFlag() {
        return this.catchUp;
    }

    @Override
    public Type getType() {
        return Type.ONCE;
    }

    @Override
    public Instant nextRunAfter(final Instant now) {
        // The run instant itself still counts as upcoming, since only a strictly later now yields
        // null.
        if (now.isAfter(this.runAt)) {
            return null;
        } else {
            return this.runAt;
        }
    }

    @JsonIgnore
    public Instant getRunAt() {
        return this.runAt;
    }

    @Override
    public boolean isCatchUp() {
        return this.catchUp;
    }

    @Override
    public boolean isDueAt(final Instant now, final Duration margin) {
        if (margin.isNegative()) {
            throw new IllegalArgumentException("margin cannot be negative");
        }
        // && binds before ||, so this reads: exactly at runAt, or after it by no more than margin.
        // With a margin of 30 s, 30 s after runAt is due, 31 s after is not, and any time before
        // runAt is not.
        return now.equals(this.runAt) || now.isAfter(this.runAt) && Duration.between(this.runAt, now).compareTo(margin) <= 0;
    }

    @Override
    public List<ZonedDateTime> upcomingRuns() {
        final var nextTime = this.nextRunTime();
        if (nextTime == null) {
            return List.of();
        } else {
            // The single run is shown in the JVM default time zone.
            return List.of(nextTime.atZone(ZoneId.systemDefault()));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof OnceSchedule that
                && this.runAt.equals(that.runAt)
                && this.catchUp == that.catchUp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.runAt, this.catchUp);
    }
}
