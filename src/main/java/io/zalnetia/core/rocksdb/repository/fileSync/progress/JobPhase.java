/*
 * Lists the phases of a sync job. JSON stores the key beside each constant, not its name, so keys
 * must stay fixed once data is written.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum JobPhase {
  @JsonProperty("0") STARTED,
  @JsonProperty("1") DISCOVERING_AND_SYNCHRONIZING,
  @JsonProperty("2") SYNCHRONIZING,
  @JsonProperty("3") FINISHED_WITH_SUCCESS,
  @JsonProperty("4") CANCELLED_BY_USER,
  @JsonProperty("5") FINISHED_WITH_ERROR,
  @JsonProperty("6") FINISHED_WITH_PARTIAL_SUCCESS;
}
