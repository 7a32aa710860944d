/*
 * Queue analytics for one volume ID as three lists of Long data points, mapped by Jackson under
 * their field names; Lombok adds accessors, both constructors and a builder.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** QueueAnalytics object representing queue analytics data. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class QueueAnalytics {
  @JsonProperty("volumeId")
  private String volumeId;

  @JsonProperty("dataToUpload")
  private List<DataPoint<Long>> dataToUpload;

  @JsonProperty("dataToUploadCount")
  private List<DataPoint<Long>> dataToUploadCount;

  @JsonProperty("dataToDownload")
  private List<DataPoint<Long>> dataToDownload;
}
