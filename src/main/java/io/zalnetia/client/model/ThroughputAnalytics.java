/*
 * Holds four throughput series for one volume, a read and a write series for each of two sources,
 * each a list of DataPoint<Long>; Lombok adds a builder plus no-arg and all-args constructors, and
 * the no-arg one lets Jackson create it before setting fields.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThroughputAnalytics {

    @JsonProperty("volumeId")
    private String volumeId;
    @JsonProperty("zalnetiaReadThroughput")
    private List<DataPoint<Long>> zalnetiaReadThroughput;
    @JsonProperty("zalnetiaWriteThroughput")
    private List<DataPoint<Long>> zalnetiaWriteThroughput;
    @JsonProperty("bandwidthReadThroughput")
    private List<DataPoint<Long>> bandwidthReadThroughput;
    @JsonProperty("bandwidthWriteThroughput")
    private List<DataPoint<Long>> bandwidthWriteThroughput;
}
