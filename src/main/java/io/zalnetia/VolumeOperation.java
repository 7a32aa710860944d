/*
 * Base for commands that can be created, held until an OTP code is confirmed, and then run.
 * OtpManager stores the server nonce on the command with setOtpToken before caching it, and reads
 * it back for verification. Subclasses implement execute using the protected helpers, each of
 * which delegates to the FileSystemCore given at construction. Helpers that take a request origin
 * pass FE.
 */
package io.zalnetia;

import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.List;

/**
 * A command to execute a Volume operation.
 */
public abstract class VolumeOperation {

    private final FileSystemCore core;
    /**
     * Null until OtpManager stores the nonce; verifyOtp sends this value with the user's code.
     */
    private String otpToken;

    protected VolumeOperation(FileSystemCore core) {
        this.core = core;
    }

    /**
     * Execute the operation and return the result.
     *
     * @return result that can be returned to the user.
     * @throws UserFacingException If there's a user-facing exception
     */
    public abstract OperationResult execute() throws OperationNotAllowedException, MetadataNotFoundException, WrappedUserErrorException, VolumeNotFoundException, UserFacingException, FileSystemNotRunningException;

    public String getOtpToken() {
        return otpToken;
    }

    /**
     * Stores the OTP token for this operation.
     */
    public void setOtpToken(String otpToken) {
        this.otpToken = otpToken;
    }

    /* Common operations with core */

    protected FileNode getMetadata(String path) throws MetadataNotFoundException, OperationNotAllowedException {
        return core.getMetadata(path, RequestOrigin.FE);
    }

    /**
     * Throws when offline or when the account is suspended. RollbackVolume catches these checked
     * types to wrap them into a user error.
     */
    protected void checkAvailable() throws NoInternetConnectionException, AccountSuspendedException {
        core.ensureOnline();
    }

    protected void connectVolume(String volumePath) throws OutdatedMetadataError {
        core.verifyVolume(volumePath);
    }

    protected boolean isVolumeAvailable(String path) {
        return core.isAvailable(path);
    }

    protected boolean isRollbackRestricted(String path) {
        return core.isRestricted(path);
    }

    protected void assertPathsAccessible(List<String> paths) throws WrappedUserErrorException {
        core.checkPathsAccessible(paths);
    }

    protected void assertVolumeEditable(String path) throws OperationNotAllowedException {
        core.assertEditable(path);
    }

    /**
     * True means the directory is blocked for front-end requests, which callers treat as not
     * accessible.
     */
    protected boolean isDirectoryInaccessible(
            DirectoryNamespace directory) {
        return core.isDirectoryBlocked(directory, RequestOrigin.FE);
    }

    protected boolean isVolumeInaccessible(String path) {
        return core.isInaccessible(path, RequestOrigin.FE);
    }

    /**
     * Returns ids of jobs scheduled for the volume; callers treat an empty list as no warning
     * needed.
     */
    protected List<String> getScheduledJobIds(String volumeId) {
        return core.scheduledJobIds(volumeId);
    }
}
