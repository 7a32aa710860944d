package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One air-gap interval of a day, from start to end as HH:mm. 00:00 to 00:00 is the whole day,
 * and an end of 00:00 means midnight at the end of the day.
 */
public class AirGapInterval {

    @JsonProperty("start")
    private final String start;
    @JsonProperty("end")
    private final String end;

    @JsonCreator
    public AirGapInterval(@JsonProperty("start") String start, @JsonProperty("end") String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    @JsonIgnore
    public String getFromTime() {
        return start;
    }

    @JsonIgnore
    public String getToTime() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AirGapInterval other && Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
