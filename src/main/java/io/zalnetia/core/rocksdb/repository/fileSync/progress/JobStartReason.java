/*
 * Lists why a job started. The counted-progress creators substitute UNKNOWN when a record lacks
 * "H".
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum JobStartReason {
  @JsonProperty("1") UNKNOWN,
  @JsonProperty("2") MANUAL,
  @JsonProperty("3") SCHEDULED_ONCE,
  @JsonProperty("4") SCHEDULED_RECURRENT,
  @JsonProperty("5") STARTUP;
}
