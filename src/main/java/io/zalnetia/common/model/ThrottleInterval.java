/*
 * Describes a time window given as start and end strings, plus an optional throttle value.
 * Instances sort by start time, which LocalTime parses from the stored strings on every
 * comparison. JSON mapping goes through ThrottleIntervalConverter.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.LocalTime;

@DataObject(generateConverter = true)
public class ThrottleInterval implements Comparable {

    private String startTime;

    private String endTime;

    private Long throttleValue;

    public ThrottleInterval(String startTime, String endTime, Long throttleValue) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.throttleValue = throttleValue;
    }

    public ThrottleInterval(JsonObject json) {
        ThrottleIntervalConverter.fromEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        ThrottleIntervalConverter.toJson(this, json);
        return json;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Long getThrottleValue() {
        return throttleValue;
    }

    public void setThrottleValue(Long throttleValue) {
        this.throttleValue = throttleValue;
    }

    /**
     * When both times equal "00:00" the result is "whole day"; otherwise it reads like "08:00 -
     * 17:30". startTime must be non-null, or the equals call throws.
     */
    @Override
    public String toString() {

        if (this.startTime.equals("00:00") && this.endTime.equals("00:00")) {
            return "whole day";
        }
        return this.startTime + " - " + this.endTime;
    }

    /**
     * Both strings must be in a form LocalTime.parse accepts, such as "08:00", or a
     * DateTimeParseException is thrown. endTime is ignored, so 08:00–09:00 and 08:00–12:00 compare
     * as equal.
     */
    public int compareByStartTime(ThrottleInterval other) {
        return LocalTime.parse(this.startTime).compareTo(LocalTime.parse(other.startTime));
    }

    /**
     * Because Comparable is raw, the argument is cast, and anything that is not a ThrottleInterval
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByStartTime((ThrottleInterval)o);
    }
}
