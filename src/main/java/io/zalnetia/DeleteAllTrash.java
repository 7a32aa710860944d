/*
 * Starts permanent deletion of all trash versions of one volume. execute checks that the volume is
 * editable and accessible, records a progress entry, and only then submits the deletion to the
 * deletion service. When the entry cannot be inserted, nothing is submitted.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteAllTrashVersionsProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

public class DeleteAllTrash extends VolumeOperation {
    private final String volumeId;
    private final DeletionService trashService;
    private final DefaultUserActionApi userActions;

    public DeleteAllTrash(
            FileSystemCore core,
            DeletionService trashService,
            DefaultUserActionApi userActions,
            String volumeId) {
        super(core);
        this.trashService = trashService;
        this.userActions = userActions;
        this.volumeId = volumeId;
    }

    @Override
    public OperationResult execute() throws OperationNotAllowedException, MetadataNotFoundException, WrappedUserErrorException, VolumeNotFoundException, UserFacingException, FileSystemNotRunningException {
        assertVolumeEditable(volumeId);
        if (isVolumeInaccessible(volumeId)) {
            throw new WrappedUserErrorException(UserErrorType.VOLUME_NOT_ACCESSIBLE);
        }
        var progress = new DeleteAllTrashVersionsProgress(volumeId, null);
        // When insertProgress returns false, no submit happens, yet the method still returns a
        // TRASH_DELETE result without an error.
        var inserted = userActions.insertProgress(progress);
        if (inserted) {
            try {
                this.trashService.submitTrashVersionDelete(volumeId);
            } catch (RuntimeException | Error e) {
                // Removes the progress entry when submission fails, so a later attempt can insert
                // it again. The original exception is rethrown unchanged.
                userActions.clearProgress(UserActionProgressType.DELETE_ALL_TRASH_VERSIONS, volumeId);
                throw e;
            }
        }
        return new OperationResult(App2FAOperationEnum.TRASH_DELETE);
    }
}
