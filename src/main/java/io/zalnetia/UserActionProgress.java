/*
 * Records progress of a user action: bytes done and total, files done and total, an optional
 * expected file count, a phase, a stage name and a completion flag. Counters grow through checked
 * methods that reject negative amounts and throw ArithmeticException on long overflow. Everything
 * except the label is serialized under keys "1" to "9". The label is required when an instance is
 * created directly, but it is null after deserialization until setKey supplies it.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

import java.util.Objects;

public final class UserActionProgress extends KeyBearing {
    private final boolean resumable;
    private long doneBytes;
    private long totalBytes;
    private UserActionError phase;
    private String stage;
    private long doneFiles;
    private long totalFiles;
    /**
     * Null means no expected count was given; hasExpectedFiles tests for this.
     */
    private Long expectedFiles;
    private boolean completed;
    private String label;

    public UserActionProgress(String label, boolean resumable) {
        this.resumable = resumable;
        this.doneBytes = 0;
        this.totalBytes = 0;
        this.phase = null;
        this.stage = null;
        this.doneFiles = 0;
        this.totalFiles = 0;
        this.expectedFiles = null;
        this.completed = false;
        this.label = Objects.requireNonNull(label);
    }

    @JsonCreator
    public UserActionProgress(@JsonProperty("1") boolean resumable,
                              @JsonProperty("2") long doneBytes,
                              @JsonProperty("3") long totalBytes,
                              @JsonProperty("4") UserActionError phase,
                              @JsonProperty("5") String stage,
                              @JsonProperty("6") long doneFiles,
                              @JsonProperty("7") long totalFiles,
                              @JsonProperty("8") Long expectedFiles,
                              @JsonProperty("9") boolean completed) {
        this.resumable = resumable;
        this.doneBytes = doneBytes;
        this.totalBytes = totalBytes;
        this.phase = phase;
        this.stage = stage;
        this.doneFiles = doneFiles;
        this.totalFiles = totalFiles;
        this.expectedFiles = expectedFiles;
        this.completed = completed;
        this.label = null;
    }

    @JsonProperty("1")
    public boolean isResumable() {
        return resumable;
    }

    @JsonProperty("2")
    public long getDoneBytes() {
        return doneBytes;
    }

    @JsonProperty("3")
    public long getTotalBytes() {
        return totalBytes;
    }

    @JsonProperty("4")
    public UserActionError getPhase() {
        return phase;
    }

    @JsonProperty("5")
    public String getStage() {
        return stage;
    }

    @JsonProperty("6")
    public long getDoneFiles() {
        return doneFiles;
    }

    @JsonProperty("7")
    public long getTotalFiles() {
        return totalFiles;
    }

    @JsonProperty("8")
    public Long getExpectedFiles() {
        return expectedFiles;
    }

    @JsonProperty("9")
    public boolean isCompleted() {
        return completed;
    }

    @JsonIgnore
    public long getRemainingFiles() {
        // Can go negative when more files are marked done than the total; for example, total 3 and
        // done 5 give -2.
        return totalFiles - doneFiles;
    }

    @JsonIgnore
    public boolean hasExpectedFiles() {
        return expectedFiles != null;
    }

    @JsonIgnore
    public boolean isBytesDone() {
        // True on a fresh instance, since 0 >= 0, and stays true for as long as no total has been
        // added.
        return doneBytes >= totalBytes;
    }

    @JsonIgnore
    public String getLabel() {
        return label;
    }

    @JsonIgnore
    public void addDoneBytes(long increment) {
        // A zero increment is allowed and leaves the count unchanged; a negative one throws
        // IllegalArgumentException before any change.
        doneBytes = Math.addExact(doneBytes, requirePositive(increment, "done bytes increment"));
    }

    @JsonIgnore
    public void addTotalBytes(long increment) {
        totalBytes = Math.addExact(totalBytes, requirePositive(increment, "total bytes increment"));
    }

    @JsonIgnore
    public void setPhase(UserActionError phase) {
        // Rejects null, so once a phase is set these setters cannot clear it again.
        this.phase = Objects.requireNonNull(phase);
    }

    @JsonIgnore
    public void setStage(String stage) {
        this.stage = Objects.requireNonNull(stage);
    }

    @JsonIgnore
    public void incrementDoneFiles() {
        // Files are counted one at a time, with no check against totalFiles.
        doneFiles = Math.incrementExact(doneFiles);
    }

    @JsonIgnore
    public void setTotalFiles(long totalFiles, long expectedFiles) {
        // Only totalFiles is range-checked; expectedFiles is stored as given, including negatives,
        // and setting it here makes hasExpectedFiles true.
        this.totalFiles = requirePositive(totalFiles, "total files");
        this.expectedFiles = expectedFiles;
    }

    @JsonIgnore
    public void markCompleted() {
        completed = true;
    }

    @Override
    protected void setKey(Object key) {
        this.label = (String) Objects.requireNonNull(key);
    }

    @JsonIgnore
    public String getPhaseName() {
        // Null when no phase has been set.
        return (phase != null) ? phase.toString() : null;
    }

    private static long requirePositive(long value, String description) {
        // Zero passes; only negative values throw, and the message names both the value and its
        // description.
        if (value >= 0) {
            return value;
        }
        throw new IllegalArgumentException(String.format("Invalid negative amount %d for %s", value, description));
    }
}
