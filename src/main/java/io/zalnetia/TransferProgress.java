/*
 * Counts the finished and failed items and the bytes moved for a named transfer, and keeps a
 * status error. Jackson maps the fields to the short property names "0" to "4" in both directions:
 * the annotated constructor reads them and the annotated getters write them.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

public class TransferProgress {

    private String name;
    private long done;
    private long failed;
    private long bytes;
    private UserActionError status;

    @JsonCreator
    public TransferProgress(@JsonProperty("0") String name, @JsonProperty("1") long done, @JsonProperty("2") long failed,
                           @JsonProperty("3") long bytes, @JsonProperty("4") UserActionError status) {
        this.name = name;
        this.done = done;
        this.failed = failed;
        this.bytes = bytes;
        this.status = status;
    }

    /**
     * Starts with zero counters and a null status, for a transfer about to begin.
     */
    public TransferProgress(String name) {
        this.name = name;
    }

    @JsonProperty("0")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("1")
    public long getDone() {
        return done;
    }

    public void setDone(long done) {
        this.done = done;
    }

    @JsonProperty("2")
    public long getFailed() {
        return failed;
    }

    public void setFailed(long failed) {
        this.failed = failed;
    }

    @JsonProperty("3")
    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    @JsonProperty("4")
    public UserActionError getStatus() {
        return status;
    }

    public void setStatus(UserActionError status) {
        this.status = status;
    }

    /**
     * Plain increments with no locking; addBytes adds to the running total, while setBytes
     * replaces it.
     */
    public void incrementDone() {
        done++;
    }

    public void incrementFailed() {
        failed++;
    }

    public void addBytes(long bytes) {
        this.bytes += bytes;
    }
}
