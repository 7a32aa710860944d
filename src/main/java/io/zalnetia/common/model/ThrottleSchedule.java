/*
 * Groups a list of ThrottleInterval windows under one FeWeekDay. Schedules are ordered only by
 * that day, using FeWeekDay's own compareTo. JSON mapping goes through ThrottleScheduleConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class ThrottleSchedule implements Comparable {

    private FeWeekDay weekDay;

    /**
     * The list is stored by reference; neither the constructor nor the setter makes a copy.
     */
    private List<ThrottleInterval> throttlingIntervals;

    public ThrottleSchedule(FeWeekDay weekDay, List<ThrottleInterval> throttlingIntervals) {
        this.weekDay = weekDay;
        this.throttlingIntervals = throttlingIntervals;
    }

    public ThrottleSchedule(JsonObject json) {
        ThrottleScheduleConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        ThrottleScheduleConverter.toJson(this, json);
        return json;
    }

    public FeWeekDay getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(FeWeekDay weekDay) {
        this.weekDay = weekDay;
    }

    public List<ThrottleInterval> getThrottlingIntervals() {
        return throttlingIntervals;
    }

    public void setThrottlingIntervals(List<ThrottleInterval> throttlingIntervals) {
        this.throttlingIntervals = throttlingIntervals;
    }

    /**
     * The intervals play no part, so two schedules for the same day compare as equal. this.weekDay
     * must be non-null.
     */
    public int compareToSchedule(ThrottleSchedule other) {
        return this.weekDay.compareTo(other.weekDay);
    }

    @Override
    public int compareTo(Object o) {
        return compareToSchedule((ThrottleSchedule)o);
    }
}
