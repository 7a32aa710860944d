package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One throttling interval of a day: the limit that applies between start and end (HH:mm).
 */
public class ScheduleEntry {

    @JsonProperty("throttleValue")
    private final Long throttleValue;
    @JsonProperty("startTime")
    private final String startTime;
    @JsonProperty("endTime")
    private final String endTime;

    @JsonCreator
    public ScheduleEntry(@JsonProperty("throttleValue") Long throttleValue,
                         @JsonProperty("startTime") String startTime,
                         @JsonProperty("endTime") String endTime) {
        this.throttleValue = throttleValue;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getThrottleValue() {
        return throttleValue;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
