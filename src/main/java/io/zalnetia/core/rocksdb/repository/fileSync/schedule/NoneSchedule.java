package io.zalnetia.core.rocksdb.repository.fileSync.schedule;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Never due and lists no upcoming runs. All instances are interchangeable.
 */
public final class NoneSchedule extends JobSchedule {
    @Override
    public Type getType() {
        return Type.NONE;
    }

    /**
     * There is no next run, so durationUntil gives null as well.
     */
    @Override
    public Instant nextRunAfter(final Instant now) {
        return null;
    }

    @Override
    public boolean isCatchUp() {
        return false;
    }

    @Override
    public boolean isDueAt(final Instant now, final Duration margin) {
        return false;
    }

    @Override
    public List<ZonedDateTime> upcomingRuns() {
        return List.of();
    }

    @Override
    public int hashCode() {
        // All instances are equal, so they share one hash code
        return NoneSchedule.class.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NoneSchedule;
    }
}
