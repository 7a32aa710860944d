/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** The handle and file info of an opened or created file. */
public class OpenResult {

    private final long fileHandle;
    private final FileInfo fileInfo;

    public OpenResult(long fileHandle, FileInfo fileInfo) {
        this.fileHandle = fileHandle;
        this.fileInfo = fileInfo;
    }

    public long getFileHandle() {
        return fileHandle;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
