/*
 * Generic timestamped value holder, serialized under the JSON keys ts and value; Lombok supplies
 * accessors, equality and both constructors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataPoint<T> {
    @JsonProperty("ts")
    private Instant ts;
    @JsonProperty("value")
    private T value;
}
