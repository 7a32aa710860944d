/*
 * Holds an immutable snapshot of a sync run for JSON storage under type key "as", with its own key
 * layout and performance details under "F". Both constructors end in the positional one, which
 * requires phase, trigger and both instants; the @JsonCreator first parses the time strings with
 * Instant.parse. Keyed getters write each field once, while the @JsonIgnore overrides serve
 * JobProgress callers. The getters from getCopiedFiles on give the fields their actual meanings,
 * and no progress ratio is ever reported.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.OptionalDouble;

/**
 * Written with type key "as". Keys "B" and "C" hold the pending changes and errors here, whereas
 * ReconciliationProgress stores the errors and error message under them.
 */
public final class SyncProgress extends JobProgress {
    /**
     * Neither instant can be null after construction, so getDuration always returns a value for
     * this type.
     */
    private final JobPhase phase;
    private final JobStartReason startReason;
    private final Instant startInstant;
    private final Instant endInstant;

    private final long discoveredFileCount;
    private final long discoveredByteCount;
    private final long syncedFileCount;
    private final long syncedByteCount;
    private final long failedFileCount;
    private final long failedByteCount;
    private final long skippedFileCount;
    private final long skippedByteCount;

    private final String successMessage;
    private final String errorMessage;

    /**
     * Written under key "F", not "J" as in the counted types.
     */
    private final JobPerformanceData details;

    /**
     * Both times are required, unlike the other types, which lets the serialized getters call
     * toString without a null check. Null details become JobPerformanceData.EMPTY.
     */
    public SyncProgress(final JobPhase phase, final JobStartReason trigger, final Instant startInstant, final Instant endInstant,
        final long discoveredFileCount, final long discoveredByteCount, final long syncedFileCount, final long syncedByteCount, final long failedFileCount, final long failedByteCount,
        final long skippedFileCount, final long skippedByteCount, final String successMessage, final String errorMessage, final JobPerformanceData details) {
      super();
      this.phase = Objects.requireNonNull(phase);
      // trigger is the start reason. A null value throws here, and the JSON creator passes it
      // through without a default.
      this.startReason = Objects.requireNonNull(trigger);
      this.startInstant = Objects.requireNonNull(startInstant);
      this.endInstant = Objects.requireNonNull(endInstant);
      this.discoveredFileCount = discoveredFileCount;
      this.discoveredByteCount = discoveredByteCount;
      this.syncedFileCount = syncedFileCount;
      this.syncedByteCount = syncedByteCount;
      this.failedFileCount = failedFileCount;
      this.failedByteCount = failedByteCount;
      this.skippedFileCount = skippedFileCount;
      this.skippedByteCount = skippedByteCount;
      this.successMessage = successMessage;
      this.errorMessage = errorMessage;
      this.details = details == null ? JobPerformanceData.EMPTY : details;
    }

    /**
     * A missing "3" or "4" key makes reading fail, since Instant.parse is called directly rather
     * than through parseInstant; malformed text throws DateTimeParseException. A missing "2" fails
     * at requireNonNull.
     */
    @JsonCreator
    public SyncProgress(
      @JsonProperty("1") final JobPhase phase,
      @JsonProperty("2") final JobStartReason trigger, 
      @JsonProperty("3") final String startInstant,
      @JsonProperty("4") final String endInstant,
      @JsonProperty("5") final long discoveredFileCount,
      @JsonProperty("6") final long discoveredByteCount,
      @JsonProperty("7") final long syncedFileCount,
      @JsonProperty("8") final long syncedByteCount,
      @JsonProperty("9") final long failedFileCount,
      @JsonProperty("A") final long failedByteCount,
      @JsonProperty("B") final long skippedFileCount,
      @JsonProperty("C") final long skippedByteCount,
      @JsonProperty("D") final String errorMessage,
      @JsonProperty("E") final String successMessage,
      @JsonProperty("F") final JobPerformanceData details) {
      // Reorders the messages into positional order, so key "D" becomes errorMessage and "E"
      // becomes successMessage.
      this(phase, trigger, Instant.parse(startInstant), Instant.parse(endInstant), discoveredFileCount, discoveredByteCount, syncedFileCount, syncedByteCount, failedFileCount, failedByteCount,
          skippedFileCount, skippedByteCount, successMessage, errorMessage, details);
    }

    @Override
    public Type getType() {
      return Type.ACTIVE_SYNC;
    }

    /**
     * Keyed getter for output. getPhase returns the same field but is ignored, so key "1" appears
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
    public JobStartReason getSerializedStartReason() {
      return startReason;
    }

    @Override
    @JsonIgnore
    public JobStartReason getStartReason() {
      return startReason;
    }

    @JsonProperty("3")
    public String getSerializedStartTime() {
      return startInstant.toString();
    }

    @JsonIgnore
    public Instant getStartInstant() {
      return startInstant;
    }

    /**
     * Returns the same instant as getStartInstant; this type has no separate queued time, unlike
     * CountedProgress.
     */
    @Override @JsonIgnore
    public Instant getStartTime() {
      return getStartInstant();
    }

    @JsonProperty("4")
    public String getSerializedEndTime() {
      return endInstant.toString();
    }

    @JsonIgnore
    public Instant getEndInstant() {
      return endInstant;
    }

    @Override @JsonIgnore
    public Instant getEndTime() {
      return getEndInstant();
    }

    /**
     * Keys "5" to "A" carry the same meanings as in ReconciliationProgress, through the getters
     * from getCopiedFiles on. From "B" on, the two layouts differ.
     */
    @JsonProperty("5")
    public long getDiscoveredFileCount() {
      return discoveredFileCount;
    }

    @JsonProperty("6")
    public long getDiscoveredByteCount() {
      return discoveredByteCount;
    }

    @JsonProperty("7")
    public long getSyncedFileCount() {
      return syncedFileCount;
    }

    @JsonProperty("8")
    public long getSyncedByteCount() {
      return syncedByteCount;
    }

    @JsonProperty("9")
    public long getFailedFileCount() {
      return failedFileCount;
    }

    @JsonProperty("A")
    public long getFailedByteCount() {
      return failedByteCount;
    }

    @JsonProperty("B")
    public long getSkippedFileCount() {
      return skippedFileCount;
    }

    @JsonProperty("C")
    public long getSkippedByteCount() {
      return skippedByteCount;
    }

    @JsonProperty("D")
    public String getErrorMessage() {
      return errorMessage;
    }

    @JsonProperty("E")
    public String getSuccessMessage() {
      return successMessage;
    }

    /**
     * The serialized form of details. getDetails returns the same object but is ignored for
     * output.
     */
    @JsonProperty("F")
    public JobPerformanceData getDetailsValue() {
      return details;
    }
    
    @JsonIgnore
    @Override
    public JobPerformanceData getDetails() {
      return details;
    }
    
    /*
     * The counts of the day's report, in the order the keys store them: files copied ("5"),
     * folders created ("6"), targets deleted ("7") and renamed ("8"), actions done ("9"), bytes
     * copied ("A"), changes still pending when it was saved ("B"), errors ("C").
     */
    @JsonIgnore
    public long getCopiedFiles() {
      return discoveredFileCount;
    }

    @JsonIgnore
    public long getCreatedFolders() {
      return discoveredByteCount;
    }

    @JsonIgnore
    public long getDeletedFiles() {
      return syncedFileCount;
    }

    @JsonIgnore
    public long getRenamedFiles() {
      return syncedByteCount;
    }

    @JsonIgnore
    public long getDoneActions() {
      return failedFileCount;
    }

    @JsonIgnore
    public long getCopiedBytes() {
      return failedByteCount;
    }

    @JsonIgnore
    public long getPendingChanges() {
      return skippedFileCount;
    }

    @JsonIgnore
    public long getFailedFiles() {
      return skippedByteCount;
    }

    @JsonIgnore
    @Override
    public OptionalDouble getProgressRatio() {
      // Always empty whatever the counts, so no percentage is derived for this type.
      return OptionalDouble.empty();
    }

    @Override
    @JsonIgnore
    public String getLogMessage(final JobProgress.LogType type) {
      // Either message may be null. The switch must list every LogType, as there is no default.
      final String message;
      message = switch (type) {
        case SUCCESS -> successMessage;
        case ERROR -> errorMessage;
      };
      return message;
    }

}
