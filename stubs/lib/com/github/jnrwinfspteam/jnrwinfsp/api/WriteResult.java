/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** The bytes written and the file info after a write. */
public class WriteResult {

    private final long bytesTransferred;
    private final FileInfo fileInfo;

    public WriteResult(long bytesTransferred, FileInfo fileInfo) {
        this.bytesTransferred = bytesTransferred;
        this.fileInfo = fileInfo;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
