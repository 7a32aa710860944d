/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import jnr.ffi.Pointer;

/**
 * A WinFsp file system whose requests answer STATUS_INVALID_DEVICE_REQUEST until a subclass
 * overrides them. Mounting needs the WinFsp driver of a Windows host, which this stand-in does not
 * have: mountLocalDrive always fails with a MountException.
 */
public abstract class WinFspStubFS {

    private static final int STATUS_INVALID_DEVICE_REQUEST = 0xC0000010;

    private volatile String mountPoint;

    public void mountLocalDrive(Path mountPoint, MountOptions options) throws MountException {
        throw new MountException("WinFsp is not available on this host: " + mountPoint);
    }

    public void unmountLocalDrive() {
        mountPoint = null;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public VolumeInfo getVolumeInfo() throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public VolumeInfo setVolumeLabel(String volumeLabel) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public Optional<SecurityResult> getSecurityByName(String fileName) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public OpenResult create(String fileName, Set<CreateOptions> createOptions, int grantedAccess,
            Set<FileAttributes> fileAttributes, byte[] securityDescriptor, long allocationSize,
            ReparsePoint reparsePoint) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public OpenResult open(String fileName, Set<CreateOptions> createOptions, int grantedAccess) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public FileInfo overwrite(OpenContext ctx, Set<FileAttributes> fileAttributes, boolean replaceFileAttributes,
            long allocationSize) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void cleanup(OpenContext ctx, Set<CleanupFlags> flags) {
    }

    public void close(OpenContext ctx) {
    }

    public long read(OpenContext ctx, Pointer pBuffer, long offset, int length) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public WriteResult write(OpenContext ctx, Pointer pBuffer, long offset, int length, boolean writeToEndOfFile,
            boolean constrainedIo) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public FileInfo flush(OpenContext ctx) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public FileInfo getFileInfo(OpenContext ctx) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public FileInfo setBasicInfo(OpenContext ctx, Set<FileAttributes> fileAttributes, WinSysTime creationTime,
            WinSysTime lastAccessTime, WinSysTime lastWriteTime, WinSysTime changeTime) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public FileInfo setFileSize(OpenContext ctx, long newSize, boolean setAllocationSize) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void canDelete(OpenContext ctx) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void rename(OpenContext ctx, String oldFileName, String newFileName, boolean replaceIfExists)
            throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public byte[] getSecurity(OpenContext ctx) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void setSecurity(OpenContext ctx, byte[] securityDescriptor) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void readDirectory(OpenContext ctx, String pattern, String marker, Predicate<FileInfo> consumer)
            throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public FileInfo getDirInfoByName(OpenContext parentDirCtx, String fileName) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public byte[] getReparsePointData(OpenContext ctx) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void setReparsePoint(OpenContext ctx, byte[] reparseData, int reparseTag) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }

    public void deleteReparsePoint(OpenContext ctx) throws NTStatusException {
        throw new NTStatusException(STATUS_INVALID_DEVICE_REQUEST);
    }
}
