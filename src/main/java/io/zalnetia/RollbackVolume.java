/*
 * Starts rolling a volume back to a past instant. execute refuses volumes that are unavailable,
 * restricted from rollback or inaccessible. It then records a progress entry holding a snapshot of
 * the requesting user, the volume and the target time. Only if that entry is new does it check
 * connectivity, verify the volume and hand off to the rollback service, which runs asynchronously.
 * Failures while starting clear the progress entry before propagating.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.general.rollback.RollbackSnapshot;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RollbackVolumeProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.time.Instant;

/**
 * A command that allows rolling back the volume by the given date.
 */
public class RollbackVolume extends VolumeOperation {
    private final DefaultUserActionApi userActions;
    private final RollbackService rollbackService;
    private final DirectoryNamespace volumeInfo;
    private final Instant rollbackDate;

    public RollbackVolume(FileSystemCore core, DefaultUserActionApi userActions, RollbackService rollbackService, DirectoryNamespace volumeInfo, Instant rollbackDate) {
        super(core);
        this.userActions = userActions;
        this.rollbackService = rollbackService;
        this.volumeInfo = volumeInfo;
        this.rollbackDate = rollbackDate;
    }

    @Override
    public OperationResult execute() throws WrappedUserErrorException {
        // A fresh 16-character id is drawn on every execution, so a retried request gets a new
        // snapshot id.
        var rollbackId = CommonUtils.randomString(16);

        var volumeId = volumeInfo.getNamespaceId();
        // The three checks run before any state changes, so a rejected request leaves no progress
        // entry behind.
        if (!isVolumeAvailable(volumeId)) {
            throw new WrappedUserErrorException(UserErrorType.VOLUME_NOT_AVAILABLE);
        }

        if (isRollbackRestricted(volumeId)) {
            throw new WrappedUserErrorException(UserErrorType.NO_ROLLBACK_PERMISSION, volumeInfo.getRootName());
        }

        if (isDirectoryInaccessible(volumeInfo)) {
            throw new WrappedUserErrorException(UserErrorType.VOLUME_NOT_ACCESSIBLE);
        }

        // The target date is stored as epoch milliseconds, alongside the current user's email and
        // the volume's root name.
        var rollbackSnapshot = new RollbackSnapshot(rollbackId, FileSystemCore.instance.getCurrentEmail(), volumeInfo.getRootName(), rollbackDate.toEpochMilli());
        var progress = new RollbackVolumeProgress(CommonUtils.uuidFromString(volumeId), rollbackSnapshot);
        if (userActions.insertProgress(progress)) {
            // Start the rollback only if the progress entry was inserted
            try {
                Loggers.systemLogger.info("Starting rollback for volume: {} | date={}", volumeId, rollbackDate);
                // Connectivity and the volume's metadata are checked only after the entry exists.
                // These failures are why the catch blocks below must clear the entry.
                checkAvailable();
                connectVolume(volumeId);
                rollbackService.rollbackAsync(volumeInfo, rollbackDate);
            } catch (OutdatedMetadataError | NoInternetConnectionException | AccountSuspendedException e) {
                userActions.clearProgress(UserActionProgressType.ROLLBACK_VOLUME, volumeId);
                throw new WrappedUserErrorException("Rollback error", e);
            } catch (RuntimeException | Error e) {
                userActions.clearProgress(UserActionProgressType.ROLLBACK_VOLUME, volumeId);
                throw e;
            }
        }
        return new OperationResult(App2FAOperationEnum.ROLLBACK);
    }
}
