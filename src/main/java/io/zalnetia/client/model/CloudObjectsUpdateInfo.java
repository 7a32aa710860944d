/*
 * Jackson-mapped counters for one round of cloud object changes, covering added and removed
 * objects and sizes, errors, timeouts and latency statistics.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CloudObjectsUpdateInfo
{
    @JsonProperty("dataObjectsAdded")
    private Long dataObjectsAdded;

    @JsonProperty("dataSizeAdded")
    private Long dataSizeAdded;

    @JsonProperty("dataObjectsRemoved")
    private Long dataObjectsRemoved;

    @JsonProperty("dataSizeRemoved")
    private Long dataSizeRemoved;

    /**
     * Error counts keyed by CloudResponseType; Jackson turns each JSON key into an enum constant.
     */
    @JsonProperty("detailedErrors")
    private Map<CloudResponseType, Long> detailedErrors;

    @JsonProperty("errorsSize")
    private Long errorsSize;

    /**
     * The JSON key is newTimeouts, but the builder and accessors use the name timeouts.
     */
    @JsonProperty("newTimeouts")
    private Long timeouts;

    /**
     * Likewise mapped from newTimeoutsSize to timeoutsSize.
     */
    @JsonProperty("newTimeoutsSize")
    private Long timeoutsSize;

    @JsonProperty("latencyStats")
    private List<LatencyStats> latencyStats;
}
