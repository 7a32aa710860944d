/*
 * Holds one immutable snapshot of a counted file-sync run, shared by RegularProgress and
 * InitialProgress, and maps each field to a one-character JSON key. Each field has a keyed getter
 * that Jackson writes; where JobProgress declares an abstract accessor, a second @JsonIgnore
 * getter returns the same field, so each value is written once. Instants are stored as ISO-8601
 * strings through formatInstant and parsed back by the subclass creators. The key-named fields are
 * reused: the getters from getTotalFiles on read them with other meanings, and getProgressRatio
 * and toString compute from those meanings.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.zalnetia.common.util.Optionals;

import java.time.Instant;
import java.util.Objects;
import java.util.OptionalDouble;

abstract sealed class CountedProgress extends JobProgress permits RegularProgress, InitialProgress {

  private final JobPhase phase;
  /**
   * Field names follow the keys "2" to "C". What each field holds is given by the getters from
   * getTotalFiles on, not by its name.
   */
  private final long discoveredFileCount;
  private final long discoveredByteCount;
  private final long syncedFileCount;
  private final long syncedByteCount;
  private final long failedFileCount;
  private final long failedByteCount;
  private final long skippedFileCount;
  private final long skippedByteCount;
  private final long doneFileCount;
  private final long doneByteCount;
  private final long totalByteCount;
  private final String successMessage;
  private final String errorMessage;
  /**
   * queuedTime is what the inherited getStartTime override returns, so JobProgress.getDuration
   * measures from queueing to the end time. The startTime field, exposed by getStartInstant and
   * key "F", is what getProgressRatio checks.
   */
  private final Instant queuedTime;
  private final Instant startTime;
  private final Instant endTime;
  private final JobStartReason startReason;

  private final JobPerformanceData details;

  /**
   * Phase and start reason must be non-null. The three times and both messages may be null. Null
   * details become JobPerformanceData.EMPTY, so getDetails never returns null.
   */
  protected CountedProgress(final JobPhase status, final long discoveredFileCount, final long discoveredByteCount, final long syncedFileCount, final long syncedByteCount,
      final long failedFileCount, final long failedByteCount, final long skippedFileCount, final long skippedByteCount, final long doneFileCount, final long doneByteCount,
      final long totalByteCount, final String successMessage, final String errorMessage,
      final Instant queuedTime, final Instant startTime, final Instant endTime, final JobStartReason startReason, final JobPerformanceData details) {
    this.phase = Objects.requireNonNull(status);
    this.discoveredFileCount = discoveredFileCount;
    this.discoveredByteCount = discoveredByteCount;
    this.syncedFileCount = syncedFileCount;
    this.syncedByteCount = syncedByteCount;
    this.failedFileCount = failedFileCount;
    this.failedByteCount = failedByteCount;
    this.skippedFileCount = skippedFileCount;
    this.skippedByteCount = skippedByteCount;
    this.doneFileCount = doneFileCount;
    this.doneByteCount = doneByteCount;
    this.totalByteCount = totalByteCount;
    this.successMessage = successMessage;
    this.errorMessage = errorMessage;
    this.queuedTime = queuedTime;
    this.startTime = startTime;
    this.endTime = endTime;
    this.startReason = Objects.requireNonNull(startReason);
    this.details = details == null ? JobPerformanceData.EMPTY : details;
  }

  /**
   * Writes the phase under "1". getPhase returns the same field but is ignored, so the key appears
   * once.
   */
  @JsonProperty("1")
  public JobPhase getSerializedPhase() {
    return phase;
  }

  @Override
  @JsonIgnore
  public JobPhase getPhase() {
    return phase;
  }

  @JsonProperty("2")
  public long getDiscoveredFileCount() {
    return discoveredFileCount;
  }

  @JsonProperty("3")
  public long getDiscoveredByteCount() {
    return discoveredByteCount;
  }

  @JsonProperty("4")
  public long getSyncedFileCount() {
    return syncedFileCount;
  }

  @JsonProperty("5")
  public long getSyncedByteCount() {
    return syncedByteCount;
  }

  @JsonProperty("6")
  public long getFailedFileCount() {
    return failedFileCount;
  }

  @JsonProperty("7")
  public long getFailedByteCount() {
    return failedByteCount;
  }

  @JsonProperty("8")
  public long getSkippedFileCount() {
    return skippedFileCount;
  }

  @JsonProperty("9")
  public long getSkippedByteCount() {
    return skippedByteCount;
  }

  @JsonProperty("A")
  public long getDoneFileCount() {
    return doneFileCount;
  }

  @JsonProperty("B")
  public long getDoneByteCount() {
    return doneByteCount;
  }

  @JsonProperty("C")
  public long getTotalByteCount() {
    return totalByteCount;
  }

  /**
   * Key "D" holds the error message and "I" the success message, the reverse of the constructor's
   * argument order. A change to either key must be matched in both subclass creators.
   */
  @JsonProperty("D")
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * A null time is written as null and read back as null by parseInstant in the subclass creators.
   */
  @JsonProperty("E")
  public String getQueuedTimeString() {
    return formatInstant(queuedTime);
  }

  @JsonIgnore
  public Instant getQueuedTime() {
    return queuedTime;
  }

  /**
   * Returns the queued time, not the startTime field. Callers that want the run's own start use
   * getStartInstant.
   */
  @JsonIgnore
  @Override
  public Instant getStartTime() {
    return getQueuedTime();
  }

  @JsonProperty("F")
  public String getStartTimeString() {
    return formatInstant(startTime);
  }

  @JsonIgnore
  public Instant getStartInstant() {
    return startTime;
  }

  @JsonProperty("G")
  public String getEndTimeString() {
    return formatInstant(endTime);
  }

  @JsonIgnore
  @Override
  public Instant getEndTime() {
    return endTime;
  }

  @JsonProperty("H")
  public JobStartReason getSerializedStartReason() {
    return startReason;
  }

  @JsonIgnore
  @Override
  public JobStartReason getStartReason() {
    return startReason;
  }

  @JsonProperty("I")
  public String getSuccessMessage() {
    return successMessage;
  }

  @JsonProperty("J")
  public JobPerformanceData getSerializedDetails() {
    return details;
  }

  @JsonIgnore
  @Override
  public JobPerformanceData getDetails() {
    return details;
  }

  /*
   * The counts by what the run does, in the order the keys store them: files to copy and copied
   * ("2", "3"), folders to create and created ("4", "5"), targets to delete and deleted ("6",
   * "7"), actions planned and done ("8", "9"), bytes to copy and copied ("A", "B"), errors ("C").
   */
  @JsonIgnore
  public long getTotalFiles() {
    return discoveredFileCount;
  }

  @JsonIgnore
  public long getCopiedFiles() {
    return discoveredByteCount;
  }

  @JsonIgnore
  public long getFoldersToCreate() {
    return syncedFileCount;
  }

  @JsonIgnore
  public long getCreatedFolders() {
    return syncedByteCount;
  }

  @JsonIgnore
  public long getFilesToDelete() {
    return failedFileCount;
  }

  @JsonIgnore
  public long getDeletedFiles() {
    return failedByteCount;
  }

  @JsonIgnore
  public long getTotalActions() {
    return skippedFileCount;
  }

  @JsonIgnore
  public long getDoneActions() {
    return skippedByteCount;
  }

  @JsonIgnore
  public long getTotalBytes() {
    return doneFileCount;
  }

  @JsonIgnore
  public long getCopiedBytes() {
    return doneByteCount;
  }

  @JsonIgnore
  public long getFailedFiles() {
    return totalByteCount;
  }

  @JsonIgnore
  @Override
  public OptionalDouble getProgressRatio() {
    // Before the run has a start instant, the result is Optionals.zero whatever the counts hold.
    if (startTime == null) {
      return Optionals.zero;
    } else if (skippedFileCount == 0) {
      // With no planned actions, the result is Optionals.one even if bytes remain. It also keeps
      // the division below from running with a zero action total.
      return Optionals.one;
    }
    // Weighs bytes and actions together: (copied bytes + done actions) / (total bytes + total
    // actions). With 300 of 900 bytes copied and 20 of 100 actions done, this gives 320 / 1000 =
    // 0.32.
    return OptionalDouble.of(((double) (doneByteCount + skippedByteCount)) / (doneFileCount + skippedFileCount));
  }

  @JsonIgnore
  @Override
  public String getLogMessage(final JobProgress.LogType type) {
    // The switch lists both LogType constants and has no default, so a new constant stops
    // compilation until it is handled here. Either message may be null.
    final String message;
    message = switch (type) {
      case SUCCESS -> successMessage;
      case ERROR -> errorMessage;
    };
    return message;
  }

  @Override
  public String toString() {
    // Exhaustive over JobPhase with no default, so every new phase needs a label here.
    final String status = switch (phase) {
      case STARTED -> "Started";
      case DISCOVERING_AND_SYNCHRONIZING -> "Discovering & Synchronizing";
      // Only this phase shows a percentage. A ratio of 0.329 becomes " 32%" because the int cast
      // truncates, and an empty ratio leaves just "Synchronizing".
      case SYNCHRONIZING -> "Synchronizing" + Optionals.<String>mapOptionalDoubleToObject(getProgressRatio(), ratio -> " %d%%".formatted((int) (ratio * 100))).orElse("");
      case FINISHED_WITH_SUCCESS -> "Finished with success";
      case FINISHED_WITH_PARTIAL_SUCCESS -> "Finished with partial success";
      case FINISHED_WITH_ERROR -> "Finished with error";
      case CANCELLED_BY_USER -> "Cancelled by user";
    };
    return status;
  }
}
