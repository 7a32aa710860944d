/*
 * Forms the root of a closed set of five schedule kinds that are stored as JSON and asked when a
 * job should run. Subclasses supply nextRunAfter, isDueAt, upcomingRuns, isCatchUp and getType.
 * The final helpers here read Instant.now() and pass it to those methods; callers that need a
 * fixed clock should use the Instant-taking forms directly. equals and hashCode are redeclared
 * abstract so that each subclass must define value equality.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.schedule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "t")
@JsonSubTypes({
        @JsonSubTypes.Type(value = NoneSchedule.class, name = "n"),
        @JsonSubTypes.Type(value = OnceSchedule.class, name = "o"),
        @JsonSubTypes.Type(value = WeeklySchedule.class, name = "w"),
        @JsonSubTypes.Type(value = PeriodicSchedule.class, name = "p"),
        @JsonSubTypes.Type(value = ActiveSyncSchedule.class, name = "a")
})
public abstract sealed class JobSchedule
        permits NoneSchedule, OnceSchedule, WeeklySchedule, PeriodicSchedule, ActiveSyncSchedule {
    @JsonProperty("t")
    public abstract Type getType();

    @JsonIgnore
    public final Duration durationUntilNext() {
        return this.durationUntil(Instant.now());
    }

    @JsonIgnore
    public final Duration durationUntil(final Instant now) {
        // The result is zero when the next run is now itself, as OnceSchedule gives when now
        // equals runAt.
        final var nextRun = this.nextRunAfter(now);
        if (nextRun != null) {
            return Duration.between(now, nextRun);
        } else {
            return null;
        }
    }

    @JsonIgnore
    public final Instant nextRunTime() {
        return this.nextRunAfter(Instant.now());
    }

    @JsonIgnore
    public final boolean isDueWithin(final Duration margin) {
        return this.isDueAt(Instant.now(), margin);
    }

    @JsonIgnore
    public abstract Instant nextRunAfter(final Instant now);

    @JsonIgnore
    public abstract boolean isCatchUp();

    @JsonIgnore
    public abstract boolean isDueAt(final Instant now, final Duration margin);

    @JsonIgnore
    public abstract List<ZonedDateTime> upcomingRuns();

    public enum Type {
        @JsonProperty("n") NONE,
        @JsonProperty("o") ONCE,
        @JsonProperty("w") WEEKLY,
        @JsonProperty("p") PERIODIC,
        @JsonProperty("a") ACTIVE_SYNC,
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(final Object obj);
}
