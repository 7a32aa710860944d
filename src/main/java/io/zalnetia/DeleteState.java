/*
 * Holds the running tally of one recursive path delete: the root path, how many files and folders
 * were released, the summed file size, and an error if the delete ended with one. Jackson reads
 * and writes it under the short property names "0" to "4". The annotated constructor and the
 * getters use the same keys, so a stored tally reads back with the same field values.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

public class DeleteState {
    private String path;
    private long fileCount;
    private long folderCount;
    private long totalSize;
    private UserActionError error;

    @JsonCreator
    public DeleteState(@JsonProperty("0") String path,
                       @JsonProperty("1") long fileCount,
                       @JsonProperty("2") long folderCount,
                       @JsonProperty("3") long totalSize,
                       @JsonProperty("4") UserActionError error) {
        this.path = path;
        this.fileCount = fileCount;
        this.folderCount = folderCount;
        this.totalSize = totalSize;
        this.error = error;
    }

    /**
     * Starts a fresh tally in which counts and size are zero and the error is null until the
     * delete fills them in.
     */
    public DeleteState(String path) {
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
    public long getFileCount() {
        return fileCount;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    @JsonProperty("2")
    public long getFolderCount() {
        return folderCount;
    }

    public void setFolderCount(long folderCount) {
        this.folderCount = folderCount;
    }

    @JsonProperty("3")
    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @JsonProperty("4")
    public UserActionError getError() {
        return error;
    }

    public void setError(UserActionError error) {
        this.error = error;
    }
}
