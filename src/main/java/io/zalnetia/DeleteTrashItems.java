/*
 * Deletes chosen trash items in two passes. The first pass validates every path before anything
 * starts, so one rejected path stops the whole request with nothing deleted. The second pass
 * records a progress entry per path and asks the trash store to delete that item.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteTrashProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.util.List;

public class DeleteTrashItems extends VolumeOperation {
    private final DefaultUserActionApi userActions;
    private final FolderProvider trashStore;
    private final List<String> paths;

    public DeleteTrashItems(
            FileSystemCore core,
            DefaultUserActionApi userActions,
            FolderProvider trashStore,
            List<String> paths) {
        super(core);
        this.userActions = userActions;
        this.trashStore = trashStore;
        this.paths = paths;
    }

    @Override
    public OperationResult execute() throws WrappedUserErrorException {
        assertPathsAccessible(paths);
        // Checks work on the object-key form of each path, with a trailing slash added for the
        // restore and cleanup checks. For example, a key "a/b" is checked as "a/b/".
        var normalizedPaths = paths.stream().map(TrashInodes::toObjectKey).toList();
        for (var path : normalizedPaths) {
            if (isVolumeInaccessible(path)) {
                throw new WrappedUserErrorException(UserErrorType.VOLUME_NOT_ACCESSIBLE);
            }
            var directoryPath = path.endsWith("/") ? path : path + "/";
            if (trashStore.isInRestore(directoryPath) || trashStore.isInCleanup(directoryPath)) {
                throw new WrappedUserErrorException(UserErrorType.TRASH_DELETE_IN_PATH_BEING_RESTORED);
            }
        }

        // This loop uses the paths as given, not the normalized keys. A failure on one path clears
        // only that path's progress; items submitted before it stay submitted. A path whose
        // progress cannot be inserted is skipped silently.
        for (var path : paths) {
            var progress = new DeleteTrashProgress(path, null);
            var inserted = userActions.insertProgress(progress);
            if (inserted) {
                try {
                    this.trashStore.deleteTrashItem(path);
                } catch (RuntimeException | Error e) {
                    userActions.clearProgress(UserActionProgressType.DELETE_TRASH, path);
                    throw e;
                }
            }
        }
        return new OperationResult(App2FAOperationEnum.TRASH_DELETE);
    }
}
