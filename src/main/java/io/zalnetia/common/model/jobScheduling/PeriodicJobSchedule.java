/*
 * A schedule that repeats between fromTime and toTime on the listed week days at a fixed
 * frequency; JSON reading and writing go through PeriodicJobScheduleConverter, and formatWeekDays
 * renders the days for display.
 */
package io.zalnetia.common.model.jobScheduling;

import io.zalnetia.common.model.FeWeekDay;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

@DataObject(generateConverter = true, inheritConverter = true)
public final class PeriodicJobSchedule extends FeJobSchedule {

    /**
     * Held as an unparsed string, as is toTime; describeReconciliation prints both exactly as
     * stored.
     */
    private String fromTime;

    private String toTime;

    /**
     * describeReconciliation reads this as seconds and shows whole hours, so 5400 displays as 1.
     */
    private int frequency;

    private List<FeWeekDay> weekDays;

    public PeriodicJobSchedule(String fromTime, String toTime, int frequency, List<FeWeekDay> weekDays, boolean enabled) {
        super(FeJobSchedulingType.PERIODIC, enabled);
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.frequency = frequency;
        this.weekDays = weekDays;
    }

    /**
     * Constructor from JSON object
     *
     * @param json JSON object
     */
    public PeriodicJobSchedule(JsonObject json) {
        super(json);
        PeriodicJobScheduleConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        var ret = new JsonObject();
        PeriodicJobScheduleConverter.writeJson(this, ret);
        return ret;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public List<FeWeekDay> getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(List<FeWeekDay> weekDays) {
        this.weekDays = weekDays;
    }

    /**
     * Joins each day's getValue with single spaces; an empty list gives an empty string, and a
     * null list throws NullPointerException.
     */
    public String formatWeekDays() {
        return weekDays.stream().map(FeWeekDay::getValue).collect(Collectors.joining(" "));
    }

}
