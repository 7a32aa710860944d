/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

import java.util.EnumSet;
import java.util.Set;

/** What the file system reports about one file or directory. */
public class FileInfo {

    private final String fileName;
    private final Set<FileAttributes> fileAttributes = EnumSet.noneOf(FileAttributes.class);
    private long allocationSize;
    private long fileSize;
    private WinSysTime creationTime;
    private WinSysTime lastAccessTime;
    private WinSysTime lastWriteTime;
    private WinSysTime changeTime;
    private int reparseTag;
    private long indexNumber;

    public FileInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Set<FileAttributes> getFileAttributes() {
        return fileAttributes;
    }

    public long getAllocationSize() {
        return allocationSize;
    }

    public void setAllocationSize(long allocationSize) {
        this.allocationSize = allocationSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setCreationTime(WinSysTime creationTime) {
        this.creationTime = creationTime;
    }

    public void setLastAccessTime(WinSysTime lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public void setLastWriteTime(WinSysTime lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    public void setChangeTime(WinSysTime changeTime) {
        this.changeTime = changeTime;
    }

    public int getReparseTag() {
        return reparseTag;
    }

    public void setReparseTag(int reparseTag) {
        this.reparseTag = reparseTag;
    }

    public long getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(long indexNumber) {
        this.indexNumber = indexNumber;
    }

    @Override
    public String toString() {
        return fileName + " " + fileAttributes + " size=" + fileSize;
    }
}
