/*
 * Holds a one-off old schedule, made of a run time and an enabled flag, which Jackson reads and
 * which is copied unchanged into a new OnceSchedule.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.zalnetia.JsonUtils;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.OnceSchedule;

import java.time.Instant;
import java.util.Objects;

public final class OldJobScheduleOnce extends OldJobSchedule {
    @JsonSerialize(using = JsonUtils.InstantSerializer.class)
    @JsonDeserialize(using = JsonUtils.InstantDeserializer.class)
    private final Instant runTime;

    private final boolean enabled;

    @JsonCreator
    public OldJobScheduleOnce(
            @JsonProperty("runTime") Instant runTime,
            @JsonProperty("enabled") boolean enabled) {
        // runTime is required, so a ONCE record without it throws NullPointerException on read.
        // With Jackson's default settings, a missing enabled flag reads as false.
        this.runTime = Objects.requireNonNull(runTime);
        this.enabled = enabled;
    }

    @Override
    public Type getType() {
        return Type.ONCE;
    }

    @JsonProperty("runTime")
    public Instant getRunTime() {
        return runTime;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public JobSchedule toSchedule() {
        return new OnceSchedule(runTime, enabled);
    }

}
