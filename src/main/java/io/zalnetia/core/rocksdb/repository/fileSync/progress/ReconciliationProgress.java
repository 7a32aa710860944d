/*
 * Holds an immutable snapshot of a reconciliation pass for JSON storage, with its own key layout.
 * The positional constructor checks phase and start reason; the @JsonCreator constructor parses
 * the two time strings with parseInstant and delegates to it, so both paths share the same checks.
 * Each field has a keyed getter for output, with @JsonIgnore overrides serving the JobProgress
 * accessors. The getters from getCopiedFiles on expose what the key-named fields hold, and no
 * progress ratio is reported.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.OptionalDouble;

/**
 * Written with type key "ar". It has no skipped counts and no details, so getDetails always
 * returns JobPerformanceData.EMPTY. Its keys "5" to "D" mean different fields than in the other
 * progress types.
 */
public final class ReconciliationProgress extends JobProgress {
    /**
     * Both instants may be null here, unlike in SyncProgress; parseInstant and formatInstant carry
     * nulls through unchanged.
     */
    private final JobPhase phase;
    private final JobStartReason startReason;
    private final Instant startInstant;
    private final Instant endInstant;

    /**
     * The names follow the other types' layout; the meaning of each is fixed by the getters from
     * getCopiedFiles on.
     */
    private final long discoveredFileCount;
    private final long discoveredByteCount;
    private final long syncedFileCount;
    private final long syncedByteCount;
    private final long failedFileCount;
    private final long failedByteCount;
    private final long totalByteCount;

    private final String successMessage;
    private final String errorMessage;

    /**
     * successMessage comes before errorMessage here, the reverse of keys "C" and "D".
     */
    public ReconciliationProgress(final JobPhase phase, final JobStartReason startReason, final Instant startInstant, final Instant endInstant,
        final long discoveredFileCount, final long discoveredByteCount, final long syncedFileCount, final long syncedByteCount, final long failedFileCount, final long failedByteCount,
        final long totalByteCount, final String successMessage, final String errorMessage) {
      super();
      this.phase = Objects.requireNonNull(phase);
      this.startReason = Objects.requireNonNull(startReason);
      this.startInstant = startInstant;
      this.endInstant = endInstant;
      this.discoveredFileCount = discoveredFileCount;
      this.discoveredByteCount = discoveredByteCount;
      this.syncedFileCount = syncedFileCount;
      this.syncedByteCount = syncedByteCount;
      this.failedFileCount = failedFileCount;
      this.failedByteCount = failedByteCount;
      this.totalByteCount = totalByteCount;
      this.successMessage = successMessage;
      this.errorMessage = errorMessage;
    }

    /**
     * Unlike the counted types, a missing "2" key is not defaulted: the null reaches
     * Objects.requireNonNull and reading fails. Missing times become null through parseInstant,
     * while malformed ones throw DateTimeParseException.
     */
    @JsonCreator
    public ReconciliationProgress(
      @JsonProperty("1") final JobPhase phase,
      @JsonProperty("2") final JobStartReason startReason, 
      @JsonProperty("3") final String startInstant,
      @JsonProperty("4") final String endInstant,
      @JsonProperty("5") final long discoveredFileCount,
      @JsonProperty("6") final long discoveredByteCount,
      @JsonProperty("7") final long syncedFileCount,
      @JsonProperty("8") final long syncedByteCount,
      @JsonProperty("9") final long failedFileCount,
      @JsonProperty("A") final long failedByteCount,
      @JsonProperty("B") final long totalByteCount,
      @JsonProperty("C") final String errorMessage,
      @JsonProperty("D") final String successMessage) {
      // Puts the two messages back into positional order, so key "C" ends up in errorMessage and
      // "D" in successMessage.
      this(phase, startReason, parseInstant(startInstant), parseInstant(endInstant), discoveredFileCount, discoveredByteCount, syncedFileCount, syncedByteCount,
          failedFileCount, failedByteCount, totalByteCount, successMessage, errorMessage);
    }

    @Override
    public Type getType() {
      return Type.ACTIVE_RECONCILIATION;
    }

    /**
     * Each field is written by its keyed getter, while the matching JobProgress override is
     * ignored, so every value appears once.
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

    /**
     * A null start time is written as null and comes back as null.
     */
    @JsonProperty("3")
    public String getSerializedStartTime() {
      return formatInstant(startInstant);
    }

    @Override
    @JsonIgnore
    public Instant getStartTime() {
      return startInstant;
    }

    @JsonProperty("4")
    public String getSerializedEndTime() {
      return formatInstant(endInstant);
    }

    @Override
    @JsonIgnore
    public Instant getEndTime() {
      return endInstant;
    }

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
    public long getTotalByteCount() {
      return totalByteCount;
    }

    /**
     * Key "C" is the error message here but a count in SyncProgress and CountedProgress, so a
     * record's keys can only be read with the class its "t" names.
     */
    @JsonProperty("C")
    public String getErrorMessage() {
      return errorMessage;
    }

    @JsonProperty("D")
    public String getSuccessMessage() {
      return successMessage;
    }

    /*
     * The counts by what the pass did, in the order the keys store them: files copied ("5"),
     * folders created ("6"), targets deleted ("7") and renamed ("8"), actions done ("9"), bytes
     * copied ("A"), errors ("B").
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
    public long getFailedFiles() {
      return totalByteCount;
    }

    @JsonIgnore
    @Override
    public OptionalDouble getProgressRatio() {
      // Always empty whatever the counts, so callers get no percentage for this type.
      return OptionalDouble.empty();
    }

    @Override
    @JsonIgnore
    public String getLogMessage(final JobProgress.LogType type) {
      // Either message may be null. The switch has no default, so any new LogType must be added
      // here.
      final String message;
      message = switch (type) {
        case SUCCESS -> successMessage;
        case ERROR -> errorMessage;
      };
      return message;
    }
}
