/*
 * One retention setting with the epoch-millisecond time it took effect, plus a check of whether an
 * item has outlived it.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

@Data
public class TrashConfigurationRecord {
    @JsonProperty("effectiveTimestamp")
    private long effectiveTimestamp;
    @JsonProperty("retentionDays")
    private int retentionDays;
    @JsonProperty("applyForAllObjects")
    private boolean applyForAllObjects;

    @JsonIgnore
    public boolean isExpiredAt(long instant) {
        // True when instant lies strictly before now minus retentionDays; with 30 days, a time 31
        // days ago is expired and one 29 days ago is not.
        return Instant.now().minus(retentionDays, ChronoUnit.DAYS).isAfter(Instant.ofEpochMilli(instant));
    }
}
