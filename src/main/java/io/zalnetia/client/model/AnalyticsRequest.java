/*
 * Carries four lists of analytics records (volumes, throughputs, queues and caches) under the JSON
 * keys named on each field. An instance can come from the no-argument constructor and Lombok
 * setters, from the all-arguments constructor, or from the builder.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AnalyticsRequest {

    @JsonProperty("volumes") List<VolumeAnalytics> volumes;

    @JsonProperty("throughputs") List<ThroughputAnalytics> throughputs;

    @JsonProperty("queues") List<QueueAnalytics> queues;

    @JsonProperty("caches") List<CacheAnalytics> caches;

    /**
     * The builder's setters are written by hand, so Lombok does not generate its own. Each stores
     * its list as given and returns the same builder so calls chain, and any list never set stays
     * null in the built object.
     */
    @SuppressWarnings("unused")
    public static class AnalyticsRequestBuilder {
        @JsonProperty("volumes")
        public AnalyticsRequestBuilder setVolumes(List<VolumeAnalytics> volumes) {
            this.volumes = volumes;
            return this;
        }

        @JsonProperty("throughputs")
        public AnalyticsRequestBuilder setThroughputs(List<ThroughputAnalytics> throughputs) {
            this.throughputs = throughputs;
            return this;
        }

        @JsonProperty("queues")
        public AnalyticsRequestBuilder setQueues(List<QueueAnalytics> queues) {
            this.queues = queues;
            return this;
        }

        @JsonProperty("caches")
        public AnalyticsRequestBuilder setCaches(List<CacheAnalytics> caches) {
            this.caches = caches;
            return this;
        }
    }
}
