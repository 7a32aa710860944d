/*
 * The response for one volume's queue analytics, carrying a MultiStatusResponse for each of the
 * three series instead of data points, with Lombok accessors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** QueueAnalyticsResponse represents the response for queue analytics data. */
@Data
public class QueueAnalyticsResponse {
  @JsonProperty("volumeId")
  private String volumeId;

  @JsonProperty("dataToUpload")
  private MultiStatusResponse dataToUpload;

  @JsonProperty("dataToDownload")
  private MultiStatusResponse dataToDownload;

  @JsonProperty("dataToUploadCount")
  private MultiStatusResponse dataToUploadCount;
}
