/*
 * Holds two inner schedules, one for the initial run and one for reconciliation, together with two
 * catch-up flags, and serializes them under the short keys "1" to "4" with type id "a". It is a
 * container, not a timetable: nextRunAfter, isDueAt and upcomingRuns throw
 * UnsupportedOperationException. Callers must take getInitialRunSchedule or
 * getReconciliationSchedule and ask that schedule for run times. Each field has two readers, a
 * Jackson one and a @JsonIgnore one, and both return the same value. Equality and the hash code
 * cover all four fields.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

public final class ActiveSyncSchedule extends JobSchedule {
    private final boolean initialRunCatchUp;
    private final JobSchedule initialRun;
    private final JobSchedule reconciliation;
    private final boolean catchUp;

    @JsonCreator
    public ActiveSyncSchedule(final @JsonProperty("1") JobSchedule initialRun,
                              final @JsonProperty("2") JobSchedule reconciliation,
                              final @JsonProperty("3") boolean initialRunCatchUp,
                              final @JsonProperty("4") boolean catchUp) {
        // Both inner schedules are required, so a null from JSON or from code fails here with
        // NullPointerException. They are polymorphic JobSchedule values, so each one is written
        // and read with its own "t" type id.
        this.initialRun = Objects.requireNonNull(initialRun);
        this.reconciliation = Objects.requireNonNull(reconciliation);
        this.initialRunCatchUp = initialRunCatchUp;
        this.catchUp = catchUp;
    }

    @JsonProperty("1")
    public JobSchedule getInitialRun() {
        return this.initialRun;
    }

    @JsonProperty("2")
    public JobSchedule getReconciliation() {
        return this.reconciliation;
    }

    @JsonProperty("3")
    public boolean getInitialRunCatchUp() {
        return this.initialRunCatchUp;
    }

    @JsonProperty("4")
    public boolean getCatchUp() {
        return this.catchUp;
    }

    @Override
    public Type getType() {
        return Type.ACTIVE_SYNC;
    }

    @Override
    public Instant nextRunAfter(final Instant now) {
        // The inherited final helpers nextRunTime, durationUntil and durationUntilNext all call
        // this method, so they throw on this type as well.
        throw new UnsupportedOperationException("Call this method on initial run or reconciliation schedule only");
    }

    @JsonIgnore
    public JobSchedule getReconciliationSchedule() {
        return this.reconciliation;
    }

    @JsonIgnore
    public boolean isInitialRunCatchUp() {
        return this.initialRunCatchUp;
    }

    @JsonIgnore
    public JobSchedule getInitialRunSchedule() {
        return this.initialRun;
    }

    @Override
    public boolean isCatchUp() {
        return this.catchUp;
    }

    @Override
    public boolean isDueAt(final Instant now, final Duration margin) {
        // isDueWithin delegates here and therefore throws too.
        throw new UnsupportedOperationException("Call this method on initial run or reconciliation schedule only");
    }

    @Override
    public List<ZonedDateTime> upcomingRuns() {
        throw new UnsupportedOperationException("Call this method on initial run or reconciliation schedule only");
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ActiveSyncSchedule that
                && this.initialRun.equals(that.initialRun)
                && this.reconciliation.equals(that.reconciliation)
                && this.initialRunCatchUp == that.initialRunCatchUp
                && this.catchUp == that.catchUp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.initialRun, this.reconciliation, this.initialRunCatchUp, this.catchUp);
    }
}
