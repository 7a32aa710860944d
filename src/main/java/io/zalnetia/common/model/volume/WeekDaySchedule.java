/*
 * Ties one FeWeekDay to the list of air-gap intervals that apply on it. It converts to JSON
 * through WeekDayScheduleConverter and sorts by day alone. The intervals inside a schedule are not
 * sorted here, though DisabledTimeRange is comparable by start time.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.model.FeWeekDay;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class WeekDaySchedule implements Comparable{
    private FeWeekDay weekDay;
    private List<DisabledTimeRange> airGapIntervals;


    public WeekDaySchedule(FeWeekDay weekDay, List<DisabledTimeRange> airGapIntervals) {
        this.weekDay = weekDay;
        // The interval list is kept by reference, not copied.
        this.airGapIntervals = airGapIntervals;
    }
    /**
     * With no weekDay key the day stays null, and comparing such a schedule throws
     * NullPointerException.
     */
    public WeekDaySchedule(JsonObject json) {
        WeekDayScheduleConverter.fromJson(json, this);
    }
    public JsonObject toJson(){
        JsonObject json = new JsonObject();
        WeekDayScheduleConverter.toJson(this,json);
        return json;
    }

    public FeWeekDay getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(FeWeekDay weekDay) {
        this.weekDay = weekDay;
    }

    public List<DisabledTimeRange> getAirGapIntervals() {
        return airGapIntervals;
    }

    public void setAirGapIntervals(List<DisabledTimeRange> airGapIntervals) {
        this.airGapIntervals = airGapIntervals;
    }

    public int compareWeekDay(WeekDaySchedule other){
        // Ordering follows FeWeekDay.compareTo. Two schedules for the same day compare as 0
        // whatever their intervals hold.
        return weekDay.compareTo(other.weekDay);
    }

    @Override
    public int compareTo(Object o) {
        // A non-WeekDaySchedule argument throws ClassCastException.
        WeekDaySchedule other = (WeekDaySchedule) o;
        return compareWeekDay(other);
    }
}
