/*
 * Describes an operation the file system refuses by pairing a UserErrorType, which selects the
 * user-facing error, with a SubType that groups the refusal as file system, immutability,
 * permission, versioning, rehydration, download or rollback. The constructors are private, so
 * instances come only from the static factories. Each factory fixes both values, and some also
 * attach a path as detail. Callers can branch on getSubType instead of matching every single error
 * type.
 */
package io.zalnetia.core.general.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

public final class OperationNotAllowedException extends UserError {

    /**
     * The mount-point, volume, move, rollback-in-progress, writes-paused and multipart refusals
     * below all use FILE_SYSTEM and carry no detail.
     */
    public static OperationNotAllowedException forMountPointWrite() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOUNT_POINT_WRITE);
    }

    public static OperationNotAllowedException forMountPointRenameFrom() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOUNT_POINT_RENAME_FROM);
    }

    public static OperationNotAllowedException forMountPointRenameTo() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOUNT_POINT_RENAME_TO);
    }

    public static OperationNotAllowedException forMountPointDelete() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOUNT_POINT_DELETE);
    }

    public static OperationNotAllowedException forVolumeRename() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.VOLUME_RENAME);
    }

    public static OperationNotAllowedException forVolumeDelete() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.VOLUME_DELETE);
    }

    public static OperationNotAllowedException forMoveBetweenVolumes() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOVE_BETWEEN_VOLUMES);
    }

    public static OperationNotAllowedException forMoveInsideSource() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOVE_INSIDE_SOURCE);
    }

    public static OperationNotAllowedException forRollbackInProgress() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.ROLLBACK_IN_PROGRESS);
    }

    public static OperationNotAllowedException forVolumeNotAvailable() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.VOLUME_NOT_AVAILABLE);
    }

    public static OperationNotAllowedException forWritesPaused() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.WRITES_PAUSED);
    }

    public static OperationNotAllowedException forMoveInActivePath() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.MOVE_IN_ACTIVE_PATH);
    }

    /**
     * The only FILE_SYSTEM factory that attaches a path as detail.
     */
    public static OperationNotAllowedException forTrashActionInPathBeingMoved(String path) {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.TRASH_ACTION_IN_PATH_BEING_MOVED, path);
    }

    public static OperationNotAllowedException forRestoreInPathBeingCleaned() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.RESTORE_IN_PATH_BEING_CLEANED);
    }

    public static OperationNotAllowedException forFsWriteOnMultipart() {
        return new OperationNotAllowedException(SubType.FILE_SYSTEM, UserErrorType.FS_WRITE_ON_MULTIPART);
    }

    /**
     * Picks the file or folder variant from file.isFile(): a folder node yields
     * IMMUTABLE_FOLDER_DELETE, a file node IMMUTABLE_FILE_DELETE. The detail is the node's own
     * path, and true and 0 go to the UserError constructor's last two arguments. Rename and modify
     * below follow the same pattern, and all three need a non-null node.
     */
    public static OperationNotAllowedException forImmutableDelete(final FileNode file) {
        return new OperationNotAllowedException(SubType.IMMUTABILITY, file.isFile() ? UserErrorType.IMMUTABLE_FILE_DELETE : UserErrorType.IMMUTABLE_FOLDER_DELETE, file.getPath(), true, 0);
    }

    public static OperationNotAllowedException forImmutableRename(final FileNode file) {
        return new OperationNotAllowedException(SubType.IMMUTABILITY, file.isFile() ? UserErrorType.IMMUTABLE_FILE_RENAME : UserErrorType.IMMUTABLE_FOLDER_RENAME, file.getPath(), true, 0);
    }

    public static OperationNotAllowedException forImmutableModify(final FileNode file) {
        return new OperationNotAllowedException(SubType.IMMUTABILITY, file.isFile() ? UserErrorType.IMMUTABLE_FILE_MODIFY : UserErrorType.IMMUTABLE_FOLDER_MODIFY, file.getPath(), true, 0);
    }

    /**
     * Versioning refusals; the first two attach the given path, while the feature-disabled case
     * carries no detail.
     */
    public static OperationNotAllowedException forCannotChangeFileVersion(String path) {
        return new OperationNotAllowedException(SubType.VERSIONING, UserErrorType.CANNOT_CHANGE_FILE_VERSION, path);
    }

    public static OperationNotAllowedException forCannotTrashDeleteFileVersion(String path) {
        return new OperationNotAllowedException(SubType.VERSIONING, UserErrorType.CANNOT_TRASH_DELETE_FILE_VERSION, path);
    }

    public static OperationNotAllowedException forTrashDeleteVersionFeatureDisabled() {
        return new OperationNotAllowedException(SubType.VERSIONING, UserErrorType.CANNOT_TRASH_DELETE_VERSION_FEATURE_NOT_ENABLED);
    }

    /**
     * Rehydration refusals; only the opened-file case attaches a path.
     */
    public static OperationNotAllowedException forRehydrationNotSupported() {
        return new OperationNotAllowedException(SubType.REHYDRATION, UserErrorType.REHYDRATION_NOT_SUPPORTED);
    }

    public static OperationNotAllowedException forOpenedFileInRehydration(String path) {
        return new OperationNotAllowedException(SubType.REHYDRATION, UserErrorType.OPENED_FILE_IN_REHYDRATION, path);
    }

    public static OperationNotAllowedException forEmptyFolderRehydration() {
        return new OperationNotAllowedException(SubType.REHYDRATION, UserErrorType.ERROR_ON_EMPTY_FOLDER_REHYDRATION);
    }

    /**
     * Download refusals; a path is attached only when that path is unsupported.
     */
    public static OperationNotAllowedException forDownloadPathNotSupported(String path) {
        return new OperationNotAllowedException(SubType.DOWNLOAD, UserErrorType.DOWNLOAD_PATH_NOT_SUPPORTED, path);
    }

    public static OperationNotAllowedException forDownloadInProgress() {
        return new OperationNotAllowedException(SubType.DOWNLOAD, UserErrorType.DOWNLOAD_IN_PROGRESS);
    }

    /**
     * Permission refusals; each of the seven factories from here on attaches the given path as
     * detail.
     */
    public static OperationNotAllowedException forNoWritePermission(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_WRITE_PERMISSION, path);
    }

    public static OperationNotAllowedException forNoReadPermission(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_READ_PERMISSION, path);
    }

    public static OperationNotAllowedException forNoImmutabilityPermission(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_IMMUTABILITY_PERMISSION, path);
    }

    public static OperationNotAllowedException forNoRecursiveImmutabilityPermission(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_RECURSIVE_IMMUTABILITY_PERMISSION, path);
    }

    public static OperationNotAllowedException forNoWritePermissionInSubfolders(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_WRITE_PERMISSION_IN_SUBFOLDERS, path);
    }

    public static OperationNotAllowedException forNoTrashDeleteActionPermission(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_TRASH_DELETE_ACTION_PERMISSION, path);
    }

    public static OperationNotAllowedException forNoWritePermissionRestoreNameChange(String path) {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.NO_WRITE_PERMISSION_RESTORE_NAME_CHANGE, path);
    }

    /**
     * Rollback refusals carry no detail.
     */
    public static OperationNotAllowedException forRollbackNotAllowedNoTrash() {
        return new OperationNotAllowedException(SubType.ROLLBACK, UserErrorType.ROLLBACK_NOT_ALLOWED_NO_TRASH);
    }

    public static OperationNotAllowedException forRollbackDateOutOfRange() {
        return new OperationNotAllowedException(SubType.ROLLBACK, UserErrorType.ROLLBACK_DATE_OUT_OF_RANGE);
    }

    /**
     * Grouped under PERMISSION rather than IMMUTABILITY and carries no path, so a check for
     * getSubType() == IMMUTABILITY does not match it.
     */
    public static OperationNotAllowedException forImmutabilityCannotBeOverridden() {
        return new OperationNotAllowedException(SubType.PERMISSION, UserErrorType.IMMUTABILITY_CANNOT_BE_OVERRIDDEN);
    }

    /**
     * Coarse group that each factory records next to the finer UserErrorType; getSubType exposes
     * it.
     */
    public enum SubType {
        FILE_SYSTEM,
        IMMUTABILITY,
        PERMISSION,
        VERSIONING,
        REHYDRATION,
        DOWNLOAD,
        ROLLBACK,
    }

    /**
     * Final and set by every constructor, so it never changes after creation.
     */
    private final SubType subType;

    /**
     * The four constructors mirror the UserError constructors: type only; type with debugMode and
     * limit; type with detail; and type with detail, debugMode and limit.
     */
    private OperationNotAllowedException(SubType subType, UserErrorType type) {
        super(type);
        this.subType = subType;
    }

    private OperationNotAllowedException(SubType subType, UserErrorType type, boolean debugMode, int limit) {
        super(type, debugMode, limit);
        this.subType = subType;
    }

    private OperationNotAllowedException(SubType subType, UserErrorType type, String detail) {
        super(type, detail);
        this.subType = subType;
    }

    /**
     * Used by the immutability factories, which pass the node's path, true and 0.
     */
    private OperationNotAllowedException(SubType subType, UserErrorType type, String detail, boolean debugMode, int limit) {
        super(type, detail, debugMode, limit);
        this.subType = subType;
    }

    public SubType getSubType() {
        return subType;
    }
}
