/*
 * Uses the same JSON keys as ThroughputAnalytics, but each of the four series is a
 * MultiStatusResponse rather than a list of data points.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ThroughputAnalyticsResponse {

    @JsonProperty("volumeId")
    private String volumeId;
    @JsonProperty("zalnetiaReadThroughput")
    private MultiStatusResponse zalnetiaReadThroughput;
    @JsonProperty("zalnetiaWriteThroughput")
    private MultiStatusResponse zalnetiaWriteThroughput;
    @JsonProperty("bandwidthReadThroughput")
    private MultiStatusResponse bandwidthReadThroughput;
    @JsonProperty("bandwidthWriteThroughput")
    private MultiStatusResponse bandwidthWriteThroughput;
}
