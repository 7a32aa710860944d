/*
 * Immutable record of whether an upload has completed, encoded as state 0 (not completed) or 1
 * (completed) with a completion time in epoch milliseconds, plus the CacheEntry upload settings.
 * Jackson stores it as properties "1" to "4" and flattens the settings into concurrency and upload
 * mode. The creator rebuilds the CacheEntry and substitutes UploadMode.getDefault() when the mode
 * is missing. withStatus returns a new instance and leaves this one unchanged.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.objectStorage.client.UploadMode;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;

import java.util.Objects;

public class UploadState {
    private final int state;
    private final long completedAt;
    private final CacheEntry uploadSettings;

    /**
     * State and time both come from the status. Settings must be non-null or requireNonNull
     * throws.
     */
    public UploadState(RehydrationStatus status, CacheEntry uploadSettings) {
        this.state = toStateCode(status);
        this.completedAt = toCompletedAtMillis(status);
        this.uploadSettings = Objects.requireNonNull(uploadSettings);
    }

    /**
     * Not completed, with completedAt 0.
     */
    public UploadState(CacheEntry uploadSettings) {
        this.state = 0;
        this.completedAt = 0L;
        this.uploadSettings = Objects.requireNonNull(uploadSettings);
    }

    /**
     * Marks the upload completed at the given time.
     */
    public UploadState(long completedAt, CacheEntry uploadSettings) {
        this.state = 1;
        this.completedAt = completedAt;
        this.uploadSettings = Objects.requireNonNull(uploadSettings);
    }

    @JsonCreator
    public UploadState(
            @JsonProperty("1") int state,
            @JsonProperty("2") long completedAt,
            @JsonProperty("3") short concurrency,
            @JsonProperty("4") UploadMode uploadMode
    ) {
        this.state = state;
        this.completedAt = completedAt;
        this.uploadSettings = new CacheEntry(concurrency, uploadMode != null ? uploadMode : UploadMode.getDefault());
    }

    @JsonProperty("1")
    public int getState() {
        return state;
    }

    @JsonProperty("2")
    public long getCompletedAt() {
        return completedAt;
    }

    @JsonProperty("3")
    public short getConcurrency() {
        return uploadSettings.getConcurrency();
    }

    @JsonProperty("4")
    public UploadMode getUploadMode() {
        return uploadSettings.getUploadMode();
    }

    @JsonIgnore
    public CacheEntry getSettings() {
        return uploadSettings;
    }

    @JsonIgnore
    public boolean isCompleted() {
        return state == 1;
    }

    @JsonIgnore
    public UploadState withStatus(RehydrationStatus newStatus) {
        return new UploadState(newStatus, uploadSettings);
    }

    private static int toStateCode(RehydrationStatus status) {
        // NOT_EXIST, UNDONE and IN_PROGRESS all collapse to 0, and only COMPLETED gives 1. Because
        // the switch lists every constant without a default, adding a status constant stops this
        // from compiling until it is mapped.
        return switch (status.getStatus()) {
            case NOT_EXIST, UNDONE -> 0;
            case IN_PROGRESS -> 0;
            case COMPLETED -> 1;
        };
    }

    private static long toCompletedAtMillis(RehydrationStatus status) {
        return switch (status.getStatus()) {
            case NOT_EXIST, UNDONE -> 0L;
            case IN_PROGRESS -> 0L;
            // For example, a COMPLETED status whose timestamp is 5000 ms after the epoch yields
            // completedAt 5000. For every other status the time is 0.
            case COMPLETED -> status.getTimestamp().toEpochMilli();
        };
    }
}
