/*
 * Holds an old weekly schedule, made of a time of day, a set of weekdays and an enabled flag, and
 * copies them into a new WeeklySchedule.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.zalnetia.JsonUtils;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.WeeklySchedule;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;

public final class OldJobScheduleWeekly extends OldJobSchedule {
    /**
     * LocalTime uses JsonUtils' own serializer and deserializer, so its JSON form is theirs and
     * must match on both sides.
     */
    @JsonSerialize(using = JsonUtils.LocalTimeSerializer.class)
    @JsonDeserialize(using = JsonUtils.LocalTimeDeserializer.class)
    private final LocalTime daytime;

    private final Set<DayOfWeek> weekDays;

    private final boolean enabled;

    @JsonCreator
    public OldJobScheduleWeekly(
            @JsonProperty("daytime") LocalTime daytime,
            @JsonProperty("weekDays") Set<DayOfWeek> weekDays,
            @JsonProperty("enabled") boolean enabled) {
        // daytime is required, and a null throws NullPointerException.
        this.daytime = Objects.requireNonNull(daytime);
        // Set.copyOf makes an unmodifiable set and throws NullPointerException on a null set or a
        // null day. Its iteration order is unspecified.
        this.weekDays = Set.copyOf(weekDays);
        this.enabled = enabled;
    }

    @Override
    public Type getType() {
        return Type.WEEKLY;
    }

    @JsonProperty("daytime")
    public LocalTime getDaytime() {
        return daytime;
    }

    @JsonProperty("weekDays")
    public Set<DayOfWeek> getWeekDays() {
        return weekDays;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public JobSchedule toSchedule() {
        // Passes the copied, unmodifiable set on, so the new schedule sees the same days.
        return new WeeklySchedule(daytime, weekDays, enabled);
    }

}
