/*
 * A schedule that runs at a fixed hour and minute on the listed week days; JSON conversion goes
 * through RecurrentJobScheduleConverter, and the format methods produce display text for the time
 * and the days.
 */
package io.zalnetia.common.model.jobScheduling;

import io.zalnetia.common.model.FeWeekDay;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

@DataObject(generateConverter = true, inheritConverter = true)
public final class RecurrentJobSchedule extends FeJobSchedule {

    private List<FeWeekDay> weekDays;

    /**
     * Stored as a primitive, so it defaults to 0 and its boxed getter never returns null; the same
     * holds for runMinutes.
     */
    private int runHours;

    private int runMinutes;

    public RecurrentJobSchedule(List<FeWeekDay> weekDays, int runHours, int runMinutes, boolean enabled) {
        super(FeJobSchedulingType.RECURRENT, enabled);
        this.weekDays = weekDays;
        this.runHours = runHours;
        this.runMinutes = runMinutes;
    }

    /**
     * Constructor from JSON object
     *
     * @param json JSON object
     */
    public RecurrentJobSchedule(JsonObject json) {
        super(json);
        RecurrentJobScheduleConverter.readEntries(json, this);
    }

    @Override
    public JsonObject toJson() {
        var ret = new JsonObject();
        RecurrentJobScheduleConverter.writeJson(this, ret);
        return ret;
    }

    public List<FeWeekDay> getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(List<FeWeekDay> weekDays) {
        this.weekDays = weekDays;
    }

    public Integer getRunHours() {
        return runHours;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException; setRunMinutes behaves the
     * same way.
     */
    public void setRunHours(Integer hours) {
        this.runHours = hours;
    }

    public Integer getRunMinutes() {
        return runMinutes;
    }

    public void setRunMinutes(Integer minutes) {
        this.runMinutes = minutes;
    }

    /**
     * Pads minutes to two digits but not hours: 9 and 5 give "9:05", while 14 and 30 give "14:30".
     */
    public String formatRunTime() {
        return String.format("%d:%02d", runHours, runMinutes);
    }

    /**
     * Space-joins each day's getValue and throws NullPointerException when weekDays is null.
     */
    public String formatWeekDays() {
        return weekDays.stream().map(FeWeekDay::getValue).collect(Collectors.joining(" "));
    }
}
