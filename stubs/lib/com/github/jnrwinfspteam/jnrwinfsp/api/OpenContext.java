/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** The path and handle of an open file or directory, as passed to each request. */
public class OpenContext {

    private final String path;
    private final long fileHandle;
    private final boolean file;

    public OpenContext(String path, long fileHandle, boolean file) {
        this.path = path;
        this.fileHandle = fileHandle;
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public long getFileHandle() {
        return fileHandle;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDirectory() {
        return !file;
    }
}
