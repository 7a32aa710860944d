/*
 * Defines the counted progress snapshot stored under type key "r", which is also the class Jackson
 * falls back to when a record has no "t". On top of the storage and ratio logic in
 * CountedProgress, it adds getDisplayPhase, which relabels a failed run as partial success when
 * some actions were done.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

public final class RegularProgress extends CountedProgress {
    /**
     * Positional constructor taking parsed instants, with successMessage placed before
     * errorMessage.
     */
    public RegularProgress(final JobPhase status, final long discoveredFileCount, final long discoveredByteCount, final long syncedFileCount, final long syncedByteCount, final long failedFileCount,
        final long failedByteCount, final long skippedFileCount, final long skippedByteCount, final long doneFileCount, final long doneByteCount, final long totalByteCount, final String successMessage,
        final String errorMessage, final Instant queuedTime, final Instant startTime, final Instant endTime, final JobStartReason startReason, final JobPerformanceData details) {
      super(status, discoveredFileCount, discoveredByteCount, syncedFileCount, syncedByteCount, failedFileCount, failedByteCount, skippedFileCount, skippedByteCount, doneFileCount, doneByteCount,
          totalByteCount, successMessage, errorMessage, queuedTime, startTime, endTime, startReason, details);
    }

    /**
     * Binds each parameter to the key that CountedProgress writes. A missing "H" becomes UNKNOWN
     * rather than failing the positional constructor's check, while a missing phase still throws.
     * Time strings pass through parseInstant, so nulls stay null.
     */
    @JsonCreator
    public RegularProgress(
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
      return Type.REGULAR;
    }
    
    /**
     * Return the phase, where a job that finished with error but has skipped data counts as a partial success.
     * 
     * @return the phase
     */
    @JsonIgnore
    public JobPhase getDisplayPhase() {
      // Only the done actions count here. FINISHED_WITH_ERROR with 10 actions done shows as
      // partial success, but none done leaves it an error. Other phases pass through unchanged.
      if (getPhase() == JobPhase.FINISHED_WITH_ERROR && getSkippedByteCount() > 0) {
        return JobPhase.FINISHED_WITH_PARTIAL_SUCCESS;
      }
      // Only this view changes; the stored phase is untouched, so key "1" still reads
      // FINISHED_WITH_ERROR.
      return getPhase();
    }
  }
