/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** Size, free space and label of the mounted volume. */
public class VolumeInfo {

    private final long totalSize;
    private final long freeSize;
    private final String volumeLabel;

    public VolumeInfo(long totalSize, long freeSize, String volumeLabel) {
        this.totalSize = totalSize;
        this.freeSize = freeSize;
        this.volumeLabel = volumeLabel;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getFreeSize() {
        return freeSize;
    }

    public String getVolumeLabel() {
        return volumeLabel;
    }
}
