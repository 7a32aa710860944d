/*
 * Describes repeating runs on chosen weekdays. On each such day, slots start at fromTime and
 * repeat every frequencySeconds until just before toTime, all read in the JVM default time zone.
 * timesBetween builds one day's slots and underlies nextRunAfter, isDueAt and upcomingRuns.
 * upcomingRuns moves today's slot times onto the next date of each scheduled weekday. Times are
 * stored as text and weekdays as numbers 1 (Monday) to 7 (Sunday) under keys "1" to "5".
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
import org.apache.commons.collections4.list.TreeList;

public final class PeriodicSchedule extends JobSchedule {
    private final boolean catchUp;
    private final LocalTime fromTime;
    private final LocalTime toTime;
    private final int frequencySeconds;
    private final Set<DayOfWeek> daysOfWeek;

    public PeriodicSchedule(final LocalTime fromTime, final LocalTime toTime, final int frequencySeconds,
                            final Set<DayOfWeek> daysOfWeek, final boolean catchUp) {
        this.fromTime = Objects.requireNonNull(fromTime);
        this.toTime = Objects.requireNonNull(toTime);
        this.frequencySeconds = frequencySeconds;
        // Set.copyOf keeps an unmodifiable copy and rejects null elements, so getDaysOfWeek can
        // hand the field out directly.
        this.daysOfWeek = Set.copyOf(daysOfWeek);
        this.catchUp = catchUp;
    }

    @JsonCreator
    public PeriodicSchedule(final @JsonProperty("1") String fromTime, final @JsonProperty("2") String toTime,
                            final @JsonProperty("3") int frequencySeconds, final @JsonProperty("4") Set<Integer> daysOfWeek,
                            final @JsonProperty("5") boolean catchUp) {
        // DayOfWeek.of maps 1 to Monday through 7 to Sunday and throws DateTimeException outside
        // that range.
        this(LocalTime.parse(fromTime), LocalTime.parse(toTime), frequencySeconds,
                daysOfWeek.stream().map(DayOfWeek::of).collect(Collectors.toSet()), catchUp);
    }

    @JsonProperty("1")
    public String getFromTimeText() {
        return this.fromTime.toString();
    }

    @JsonProperty("2")
    public String getToTimeText() {
        return this.toTime.toString();
    }

    @JsonProperty("3")
    public int getFrequencySeconds() {
        return this.frequencySeconds;
    }

    @JsonProperty("4")
    public Set<Integer> getDaysOfWeekValues() {
        return this.daysOfWeek.stream().map(DayOfWeek::getValue).collect(Collectors.toSet());
    }

    @JsonProperty("5")
    public boolean getCatchUpFlag() {
        return this.catchUp;
    }

    @Override
    public Type getType() {
        return Type.PERIODIC;
    }

    @Override
    public Instant nextRunAfter(final Instant nowInstant) {
        if (this.daysOfWeek.isEmpty()) {
            return null;
        }
        final var now = nowInstant.atZone(ZoneId.systemDefault());
        // On a scheduled day, today's slots are scanned in order and the first one at or after now
        // wins. Example: from 08:00 to 10:00 every 3600 s gives 08:00 and 09:00. At 08:30 the
        // answer is 09:00; at 09:30 no slot is left, so the search moves on.
        if (this.daysOfWeek.contains(now.getDayOfWeek())) {
            for (final var candidate : this.timesBetween(now)) {
                if (!candidate.isBefore(now)) {
                    return candidate.toInstant();
                }
            }
        }

        // Otherwise the earliest slot on a later scheduled day is taken. upcomingRuns builds these
        // from the current clock, not from nowInstant. If toTime is not after fromTime there are
        // no slots at all, both loops find nothing, and the method logs its state and returns
        // null.
        for (final var candidate : this.upcomingRuns()) {
            if (!candidate.isBefore(now)) {
                return candidate.toInstant();
            }
        }

        Loggers.systemLogger.error("Impossible error on periodic schedule! now = {}, fromTime = {}, toTime = {}, frequency = {}, daysOfWeek = {}", now,
                this.fromTime, this.toTime, this.frequencySeconds, this.upcomingRuns());
        return null;
    }

    @JsonIgnore
    public LocalTime getFromTime() {
        return this.fromTime;
    }

    @JsonIgnore
    public LocalTime getToTime() {
        return this.toTime;
    }

    @JsonIgnore
    public int getFrequency() {
        return this.frequencySeconds;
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
    public List<ZonedDateTime> upcomingRuns() {
        final var firstTimesOfEveryDay = this.timesBetween(Instant.now().atZone(ZoneId.systemDefault()));
        // The set's weekday order is not fixed, so the list is sorted before it is returned.
        final var orderedTimes = new TreeList<ZonedDateTime>();
        for (final var dayOfWeek : this.daysOfWeek) {
            for (final var time : firstTimesOfEveryDay) {
                // TemporalAdjusters.next moves to a strictly later date and keeps the time of day,
                // so today's own slots never appear here.
                orderedTimes.add(time.with(TemporalAdjusters.next(dayOfWeek)));
            }
        }
        return orderedTimes.stream().sorted().collect(Collectors.toList());
    }

    @Override
    public boolean isDueAt(final Instant nowInstant, final Duration margin) {
        if (margin.isNegative()) {
            throw new IllegalArgumentException("margin cannot be negative");
        }

        final var now = nowInstant.atZone(ZoneId.systemDefault());
        for (final var candidate : this.timesBetween(now)) {
            if (this.daysOfWeek.contains(candidate.getDayOfWeek()) &&
                    (now.equals(candidate) || now.isAfter(candidate) && Duration.between(candidate, now).compareTo(margin) <= 0)) {
                return true;
            }
        }
        return false;
    }

    // Run times on the given day, from fromTime (inclusive) to toTime (exclusive), every frequencySeconds
    private List<ZonedDateTime> timesBetween(final ZonedDateTime now) {
        final var times = new TreeList<ZonedDateTime>();
        // now.with(LocalTime) keeps now's date and replaces only the time of day, so both bounds
        // fall on that same day.
        var current = now.with(this.fromTime);
        final var to = now.with(this.toTime);
        while (current.isBefore(to)) {
            times.add(current);
            // Example: fromTime 08:00, toTime 09:00 and 1200 s give 08:00, 08:20 and 08:40.
            current = current.plusSeconds(this.frequencySeconds);
        }
        return times;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.fromTime, this.toTime, this.frequencySeconds, this.daysOfWeek, this.catchUp);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PeriodicSchedule that
                && Objects.equals(this.fromTime, that.fromTime)
                && Objects.equals(this.toTime, that.toTime)
                && this.frequencySeconds == that.frequencySeconds
                && Objects.equals(this.daysOfWeek, that.daysOfWeek)
                && this.catchUp == that.catchUp;
    }
}
