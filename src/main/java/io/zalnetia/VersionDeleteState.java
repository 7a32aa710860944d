/*
 * Holds the running tally of one job that marks all trashed versions under a path: the root path,
 * how many versions were marked, their summed size, and any error. Jackson maps the fields to the
 * keys "0" to "3" in both the creator and the getters, so a saved tally reads back with the same
 * values.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

public class VersionDeleteState {
    private String path;
    private long versionCount;
    private long totalSize;
    private UserActionError error;

    @JsonCreator
    public VersionDeleteState(@JsonProperty("0") String path,
                              @JsonProperty("1") long versionCount,
                              @JsonProperty("2") long totalSize,
                              @JsonProperty("3") UserActionError error) {
        this.path = path;
        this.versionCount = versionCount;
        this.totalSize = totalSize;
        this.error = error;
    }

    /**
     * Starts a fresh tally with zero count and size and no error; the job grows it through
     * incrementVersionCount and addSize.
     */
    public VersionDeleteState(String path) {
        this.path = path;
    }

    @JsonProperty("0")
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @JsonProperty("1")
    public long getVersionCount() {
        return versionCount;
    }

    public void setVersionCount(long versionCount) {
        this.versionCount = versionCount;
    }

    @JsonProperty("2")
    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @JsonProperty("3")
    public UserActionError getError() {
        return error;
    }

    public void setError(UserActionError error) {
        this.error = error;
    }

    public void incrementVersionCount() {
        this.versionCount = this.versionCount + 1;
    }

    /**
     * Called once for each marked version, so totalSize ends as the sum of the sizes of all
     * versions counted in versionCount.
     */
    public void addSize(long size) {
        this.totalSize = this.totalSize + size;
    }

}
