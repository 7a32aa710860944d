package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * SendAnalyticsResponse represents the response for sending analytics data for volume, throughput,
 * queue, and cache.
 */
@Data
public class SendAnalyticsResponse {
  /**
   * Each analytics kind has its own list and response type, and a list is null when its key is
   * absent.
   */
  @JsonProperty("volumes")
  private List<VolumeAnalyticsResponse> volumes;

  @JsonProperty("throughputs")
  private List<ThroughputAnalyticsResponse> throughputs;

  @JsonProperty("queues")
  private List<QueueAnalyticsResponse> queues;

  @JsonProperty("caches")
  private List<CacheAnalyticsResponse> caches;
}
