/*
 * Latency aggregate for one stats type, holding the minimum, maximum, sum and count as longs. The
 * explicit constructor sets all five fields, and Lombok adds accessors, equality and toString.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class LatencyStats {
    @JsonProperty("type")
    private LatencyStatsType type;
    @JsonProperty("min")
    private long min;
    @JsonProperty("max")
    private long max;
    @JsonProperty("sum")
    private long sum;
    @JsonProperty("count")
    private long count;

    public LatencyStats(LatencyStatsType type, long min, long max, long sum, long count) {
        this.type = type;
        this.min = min;
        this.max = max;
        this.sum = sum;
        this.count = count;
    }
}
