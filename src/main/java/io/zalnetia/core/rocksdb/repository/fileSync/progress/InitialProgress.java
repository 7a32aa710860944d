/*
 * Defines the counted progress snapshot stored under type key "ai". It differs from
 * RegularProgress only in that key and in lacking getDisplayPhase; all storage and computation
 * come from CountedProgress.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

public final class InitialProgress extends CountedProgress {
    /**
     * Takes already-parsed instants, with successMessage placed before errorMessage.
     */
    public InitialProgress(final JobPhase status, final long discoveredFileCount, final long discoveredByteCount, final long syncedFileCount, final long syncedByteCount, final long failedFileCount,
        final long failedByteCount, final long skippedFileCount, final long skippedByteCount, final long doneFileCount, final long doneByteCount, final long totalByteCount, final String successMessage,
        final String errorMessage, final Instant queuedTime, final Instant startTime, final Instant endTime, final JobStartReason startReason, JobPerformanceData details) {
      super(status, discoveredFileCount, discoveredByteCount, syncedFileCount, syncedByteCount, failedFileCount, failedByteCount, skippedFileCount, skippedByteCount, doneFileCount, doneByteCount,
          totalByteCount, successMessage, errorMessage, queuedTime, startTime, endTime, startReason, details);
    }

    /**
     * Jackson's entry point: each parameter is bound to the key that CountedProgress writes, so
     * keys and getters must stay in step. A missing start reason is read as UNKNOWN instead of
     * failing, while a missing phase still throws. Time strings go through parseInstant, which
     * keeps nulls and rejects malformed text with DateTimeParseException.
     */
    @JsonCreator
    public InitialProgress(
      @JsonProperty("1") final JobPhase status,
      @JsonProperty("2") final long discoveredFileCount,
      @JsonProperty("3") final long discoveredByteCount,
      @JsonProperty("4") final long syncedFileCount,
      @JsonProperty("5") final long syncedByteCount,
      @JsonProperty("6") final long failedFileCount,
      @JsonProperty("7") final long failedByteCount,
      @JsonProperty("8") final long skippedFileCount,
      @JsonProperty("9") final long skippedByteCount,
      @JsonProperty("A") final long doneFileCount,
      @JsonProperty("B") final long doneByteCount,
      @JsonProperty("C") final long totalByteCount,
      @JsonProperty("D") final String errorMessage,
      @JsonProperty("E") final String queuedTime,
      @JsonProperty("F") final String startTime,
      @JsonProperty("G") final String endTime,
      @JsonProperty("H") final JobStartReason startReason,
      @JsonProperty("I") final String successMessage,
      @JsonProperty("J") final JobPerformanceData details) {
      this(Objects.requireNonNull(status), discoveredFileCount, discoveredByteCount, syncedFileCount, syncedByteCount, failedFileCount, failedByteCount,
          skippedFileCount, skippedByteCount, doneFileCount, doneByteCount, totalByteCount, successMessage, errorMessage, parseInstant(queuedTime),
          parseInstant(startTime), parseInstant(endTime), startReason != null ? startReason : JobStartReason.UNKNOWN, details);
    }
    
    @Override
    public Type getType() {
      return Type.ACTIVE_INITIAL;
    }

  }
