/*
 * Stores two second counts, one for when immutability starts and one for how long it lasts, each
 * with a TimeUnit used only for display. The Duration helpers convert the raw seconds and ignore
 * the units.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@Data
public class ImmutabilityPolicyConfiguration {
    @JsonProperty("displayUnit")
    private TimeUnit immutabilityAfterDisplayUnit;

    @JsonProperty("seconds")
    private long immutabilityAfterSeconds;

    @JsonProperty("durationDisplayUnit")
    private TimeUnit immutabilityDurationDisplayUnit;

    @JsonProperty("durationSeconds")
    private long immutabilityDurationSeconds;

    @JsonIgnore
    public Duration toDuration() {
        return Duration.ofSeconds(immutabilityAfterSeconds);
    }

    @JsonIgnore
    public Duration toDurationSpan() {
        return Duration.ofSeconds(immutabilityDurationSeconds);
    }

    @JsonIgnore
    public boolean isConfigured() {
        // A start delay of zero counts as configured, while a start of -1 with a duration of 0
        // gives false.
        return immutabilityAfterSeconds >= 0 || immutabilityDurationSeconds > 0;
    }
}
