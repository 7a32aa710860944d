/*
 * Describes one run per scheduled weekday at a fixed local time, read in the JVM default time
 * zone. It is stored as time text, weekday numbers 1 (Monday) to 7 (Sunday) and a catch-up flag
 * under keys "1" to "3". nextRunAfter first checks today's run and otherwise uses nextOccurrences,
 * which places atTime on the next later date of each scheduled weekday. upcomingRuns returns that
 * same list, built from the current clock.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import io.zalnetia.common.Loggers;

public final class WeeklySchedule extends JobSchedule {
    private final boolean catchUp;
    private final LocalTime atTime;
    private final Set<DayOfWeek> daysOfWeek;

    public WeeklySchedule(final LocalTime atTime, final Set<DayOfWeek> daysOfWeek, final boolean catchUp) {
        this.atTime = Objects.requireNonNull(atTime);
        this.daysOfWeek = Set.copyOf(daysOfWeek);
        this.catchUp = catchUp;
    }

    @JsonCreator
    public WeeklySchedule(final @JsonProperty("1") String atTime, final @JsonProperty("2") Set<Integer> daysOfWeek,
                          final @JsonProperty("3") boolean catchUp) {
        this(LocalTime.parse(atTime), daysOfWeek.stream().map(DayOfWeek::of).collect(Collectors.toSet()), catchUp);
    }

    @JsonProperty("1")
    public String getAtTimeText() {
        return this.atTime.toString();
    }

    @JsonProperty("2")
    public Set<Integer> getDaysOfWeekValues() {
        return this.daysOfWeek.stream().map(DayOfWeek::getValue).collect(Collectors.toSet());
    }

    @JsonProperty("3")
    public boolean getCatchUpFlag() {
        return this.catchUp;
    }

    @Override
    public Type getType() {
        return Type.WEEKLY;
    }

    @Override
    public Instant nextRunAfter(final Instant nowInstant) {
        if (this.daysOfWeek.isEmpty()) {
            return null;
        }
        final var now = nowInstant.atZone(ZoneId.systemDefault());
        final var atDaytime = now.with(this.atTime);
        // Today's slot still counts when now equals it exactly.
        if (this.daysOfWeek.contains(atDaytime.getDayOfWeek()) && !atDaytime.isBefore(now)) {
            return atDaytime.toInstant();
        }

        // Example: days Monday and Wednesday at 09:00, now Monday 10:00. Today's 09:00 has passed,
        // so nextOccurrences gives Wednesday 09:00 and then the following Monday 09:00, and
        // Wednesday is returned. Each candidate lies on a later date than now, so the first one is
        // returned; the log below records the state if none is.
        for (final var candidate : this.nextOccurrences(atDaytime)) {
            if (!candidate.isBefore(now)) {
                return candidate.toInstant();
            }
        }
        Loggers.systemLogger.error("Impossible error on weekly schedule! now = {}, atDaytime = {}, daysOfWeek = {}", now, atDaytime,
                this.nextOccurrences(atDaytime));
        return null;
    }

    @JsonIgnore
    public LocalTime getAtTime() {
        return this.atTime;
    }

    @JsonIgnore
    public Set<DayOfWeek> getDaysOfWeek() {
        return this.daysOfWeek;
    }

    @Override
    public boolean isCatchUp() {
        return this.catchUp;
    }

    @Override
    public boolean isDueAt(final Instant nowInstant, final Duration margin) {
        if (margin.isNegative()) {
            throw new IllegalArgumentException("margin cannot be negative");
        }

        final var now = nowInstant.atZone(ZoneId.systemDefault());
        final var atDaytime = now.with(this.atTime);
        // Only the run on now's own calendar day is checked: it is due when that day is scheduled
        // and now is at atTime or at most margin after it. With 09:00 and a margin of 5 min, 09:03
        // is due, while 09:06 and 08:59 are not.
        return this.daysOfWeek.contains(atDaytime.getDayOfWeek()) &&
                (now.equals(atDaytime) || now.isAfter(atDaytime) && Duration.between(atDaytime, now).compareTo(margin) <= 0);
    }

    @Override
    public List<ZonedDateTime> upcomingRuns() {
        // TemporalAdjusters.next in nextOccurrences skips to later dates, so today's run is not in
        // this list even while it is still ahead.
        final var day = Instant.now().atZone(ZoneId.systemDefault()).with(this.atTime);
        return this.nextOccurrences(day);
    }

    // Next occurrence of each scheduled weekday after the given day, in order
    private List<ZonedDateTime> nextOccurrences(final ZonedDateTime day) {
        return this.daysOfWeek.stream().map(d -> day.with(TemporalAdjusters.next(d))).sorted().collect(Collectors.toList());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.atTime, this.daysOfWeek, this.catchUp);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof WeeklySchedule that
                && this.atTime.equals(that.atTime)
                && this.daysOfWeek.equals(that.daysOfWeek)
                && this.catchUp == that.catchUp;
    }
}
