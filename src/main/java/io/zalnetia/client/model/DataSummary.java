/*
 * Adds min and max of the same type to a timestamped value; equality and hash codes cover the
 * inherited fields as well as these bounds.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.time.Instant;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DataSummary<T> extends DataPoint<T>{

    @JsonProperty("min")
    private T min;
    @JsonProperty("max")
    private T max;

    /**
     * Passes the timestamp and value to the parent's all-args constructor, so the inherited fields
     * are set before the bounds.
     */
    public DataSummary(Instant timestamp, T value, T min, T max) {
        super(timestamp, value);
        this.min = min;
        this.max = max;
    }

}
