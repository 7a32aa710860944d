package io.zalnetia.common.userErrors;

import io.zalnetia.common.UserMessages;

/**
 * The kinds of error shown to the user. Each constant holds its message format from
 * UserMessages; a %s in it takes the error's detail.
 */
public enum UserErrorType {

	INTERNAL_ERROR(UserMessages.internalError),
	IO_ERROR(UserMessages.ioErrorsOccurred),
	BAD_VALUE(UserMessages.badValue),
	OUTDATED_APP(UserMessages.appOutOfDate),
	DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL(UserMessages.appOutOfDate),
	INVALID_USER_PWD(UserMessages.invalidCredentials),
	CANNOT_INITIALIZE_DB(UserMessages.dbInitFailed),
	ACCOUNT_IS_SUSPENDED_ERROR_MESSAGE(UserMessages.accountSuspended),
	NO_INTERNET_CONNECTION(UserMessages.offline),
	NO_LOCK_AVAILABLE(UserMessages.folderBusy),
	NO_SPACE_LEFT_FOR_FRAGMENT(UserMessages.driveLowSpace),
	METADATA_SERIALIZATION_OUTDATED(UserMessages.metadataModuleOutdated),
	PATH_NOT_EXIST(UserMessages.pathNotExist),
	NOT_A_CONTAINER(UserMessages.notFolderOrVolume),
	NOT_EMPTY_DIRECTORY(UserMessages.deleteNotEmptyDirFailed),
	ACTION_NOT_FOUND(UserMessages.actionNotFound),
	ACTION_ALREADY_FINISHED(UserMessages.actionAlreadyFinished),
	CRASH_RECOVERY_ABORT(UserMessages.actionAbortedCrashRecovery),
	ACTION_ABORTED_BY_USER(UserMessages.actionAbortedByUser),
	PORT_ALREADY_USED(UserMessages.portInUse),
	VOLUME_NOT_ACCESSIBLE(UserMessages.volumeDisabledAirGapped),
	VOLUME_NOT_FOUND(UserMessages.volumeAccessConfigNotFound),
	INCONSISTENT_VOLUME_LIST(UserMessages.inconsistentVolumeList),
	FILE_SYSTEM_NOT_RUNNING(UserMessages.fileSystemDisabled),
	OPERATION_NOT_ALLOWED(UserMessages.operationNotAllowedDetail),
	STORAGE_LIMIT_EXCEEDED(UserMessages.storageLimitReached),
	DOWNLOAD_QUOTA_EXCEEDED(UserMessages.downloadQuotaReached),

	// Caches
	CACHE_ALREADY_EXISTS(UserMessages.cacheLocationAlreadyConfigured),
	CACHE_ALREADY_EXISTS_RECOVERING(UserMessages.cacheLocationConfiguredRecovering),
	CACHE_CANNOT_CREATE_FOLDER(UserMessages.cacheFolderCreateFailed),
	CACHE_CANNOT_RECOVER_FOLDER(UserMessages.cacheFolderRecoverFailed),
	CACHE_CANNOT_REMOVE_DEFAULT(UserMessages.defaultCacheCannotBeRemoved),
	CACHE_CANNOT_SIZE_LOCATION_FOLDER(UserMessages.cacheSizeFailed),
	CACHE_DISK_ALREADY_USED(UserMessages.cacheExistsOnDisk),
	CACHE_DISK_ALREADY_USED_BEING_RECOVERED(UserMessages.cacheExistsOnDiskRecovering),
	CACHE_LOCATION_IN_DRIVE(UserMessages.cacheDriveVolumeCreateFailed),
	CACHE_LOCATION_IN_MOUNT_POINT(UserMessages.cacheMountPointCreateFailed),
	CACHE_RECOVER_ALREADY_RUNNING(UserMessages.cacheRecoveryAlreadyRunning),
	CACHE_SIZE_NOT_AVAILABLE(UserMessages.diskSpaceTooFew),
	CACHE_SIZE_OCCUPIED(UserMessages.cacheSizeTooLarge),
	NOT_PHYSICAL_DRIVE(UserMessages.pathNotPhysicalNetworkDrive),
	CACHE_MIGRATION_INVALID_LEVEL(UserMessages.cacheLevelOutOfRange),
	CACHE_MIGRATION_SAME_LEVEL(UserMessages.cacheLevelAlreadySet),
	CACHE_MIGRATION_IN_PROGRESS(UserMessages.cacheLevelChangeDuringMigration),

	// Certificates
	CANNOT_DECODE_CERTIFICATE(UserMessages.certDecodeFailed),
	CANNOT_INITIALIZE_KEYSTORE(UserMessages.keystoreInitFailed),
	CANNOT_REMOVE_CERTIFICATE(UserMessages.certRemoveFailed),
	CANNOT_SAVE_CERTIFICATE(UserMessages.certSaveFailed),

	// Interfaces and mounting
	CANNOT_LAUNCH_FILESYSTEM(UserMessages.fileSystemMountFailed),
	CANNOT_MOUNT_AS_DRIVE(UserMessages.diskDriveConfigFailed),
	CUSTOM_MOUNTING_ERROR(UserMessages.customMountPointCreateFailed),
	NO_VOLUME_TO_LAUNCH_INTERFACE(UserMessages.interfaceNoVolumeAssigned),

	// Proxy
	INVALID_PROXY_ADDRESS(UserMessages.proxyAddressInvalid),
	BOTH_PROXY_HOST_AND_PORT_MUST_BE_SET(UserMessages.proxyHostPortRequired),
	PROXY_CREDENTIALS_CONFIGURED_WITHOUT_ADDRESS(UserMessages.proxyCredentialsWithoutHostPort),
	BOTH_PROXY_USER_AND_PASSWORD_MUST_BE_SET(UserMessages.proxyUserPasswordRequired),

	// Two-factor authentication
	COULD_NOT_GENERATE_OTP(UserMessages.twoFactorCodeGenerationFailed),
	INVALID_OTP_CODE(UserMessages.twoFactorCodeIncorrect),
	EXPIRED_OPT_CODE_OPERATION(UserMessages.twoFactorExpired),
	COULD_NOT_VERIFY_OTP(UserMessages.twoFactorCodeValidationFailed),
	OPT_DISABLED(UserMessages.twoFactorRequired),

	// On-prem nodes
	ON_PREM_TEST_FAILED(UserMessages.onPremTestFailed),
	ON_PREM_LOCATION_ALREADY_USED(UserMessages.nodeLocationInUse),

	// Migration
	MIGRATION_ERROR_UNSUPPORTED_VOLUME_VERSION(UserMessages.volumesTooOldToMigrate),
	MIGRATION_ERROR_NAMESPACE_METADATA(UserMessages.volumeFolderMigrationFailed),
	MIGRATION_ERROR_FOLDER_STRUCTURE(UserMessages.dataFolderMigrationFailed),
	MIGRATION_ERROR_CACHE(UserMessages.cacheMigrationFailed),
	MIGRATION_ERROR_FILE_SYNC(UserMessages.dataSyncJobMigrationFailed),
	MIGRATION_ERROR_DATA_QUEUE(UserMessages.uploadQueueMigrationFailed),

	// Restore, rehydrate and file versions
	RESTORE_FAILED_DESTINATION(UserMessages.restoreDestinationNotFound),
	RESTORE_FAILED_BUILD_TRASH_TREE(UserMessages.restorePathBuildFailed),
	RESTORE_FAILED_ABORTED_OPERATION(UserMessages.restoreAborted),
	REHYDRATE_FAILED_ABORTED_OPERATION(UserMessages.rehydrateAborted),
	FILE_VERSION_RESTORE_FAILED_ABORTED_OPERATION(UserMessages.restoreVersionAborted),
	FOLDER_EXISTS_ON_RESTORE(UserMessages.restoreAlreadyExistingPaths),
	NO_DOWNLOAD_QUOTA_FOR_REHYDRATE(UserMessages.rehydrateQuotaInsufficient),
	INVALID_ARCHIVAL_OBJECT_STATE(UserMessages.fileNotFetched),
	PATH_NOT_IMMUTABLE_BY_ACTION(UserMessages.immutabilityRemoveNotImmutable),

	// Operations not allowed
	MOUNT_POINT_WRITE(UserMessages.createOnlyInVolume),
	MOUNT_POINT_RENAME_FROM(UserMessages.mountPointRenameForbidden),
	MOUNT_POINT_RENAME_TO(UserMessages.renameOnlyInVolume),
	MOUNT_POINT_DELETE(UserMessages.mountPointDeleteForbidden),
	VOLUME_RENAME(UserMessages.volumeRenameForbidden),
	VOLUME_DELETE(UserMessages.volumeDeleteForbidden),
	MOVE_BETWEEN_VOLUMES(UserMessages.moveBetweenVolumesForbidden),
	MOVE_INSIDE_SOURCE(UserMessages.destinationSubfolderOfSource),
	ROLLBACK_IN_PROGRESS(UserMessages.snapshotRollbackInteractionBlocked),
	VOLUME_NOT_AVAILABLE(UserMessages.volumeNotAvailable),
	WRITES_PAUSED(UserMessages.volumeReadOnlyVerifying),
	MOVE_IN_ACTIVE_PATH(UserMessages.moveFoldersWhileOperation),
	TRASH_ACTION_IN_PATH_BEING_MOVED(UserMessages.objectsWhileMoving),
	TRASH_DELETE_IN_PATH_BEING_RESTORED(UserMessages.deleteTrashWhileRestoring),
	RESTORE_IN_PATH_BEING_CLEANED(UserMessages.restoreTrashWhileCleaning),
	FS_WRITE_ON_MULTIPART(UserMessages.fileSystemWriteOnMultipart),
	IMMUTABLE_FILE_DELETE(UserMessages.immutableFileDeleteForbidden),
	IMMUTABLE_FILE_RENAME(UserMessages.immutableFileRenameForbidden),
	IMMUTABLE_FILE_MODIFY(UserMessages.immutableFileModifyForbidden),
	IMMUTABLE_FOLDER_DELETE(UserMessages.immutableFolderDeleteForbidden),
	IMMUTABLE_FOLDER_RENAME(UserMessages.immutableFolderRenameForbidden),
	IMMUTABLE_FOLDER_MODIFY(UserMessages.immutableFolderModifyForbidden),
	CANNOT_CHANGE_FILE_VERSION(UserMessages.fileVersionChangeFailed),
	CANNOT_TRASH_DELETE_FILE_VERSION(UserMessages.fileVersionDeleteFailed),
	CANNOT_TRASH_DELETE_VERSION_FEATURE_NOT_ENABLED(UserMessages.trashPolicyVersionsDisabled),
	REHYDRATION_NOT_SUPPORTED(UserMessages.volumeNoRehydration),
	OPENED_FILE_IN_REHYDRATION(UserMessages.fileInUseRehydrate),
	ERROR_ON_EMPTY_FOLDER_REHYDRATION(UserMessages.fetchFolderEmpty),
	DOWNLOAD_PATH_NOT_SUPPORTED(UserMessages.downloadPathUnsupported),
	DOWNLOAD_IN_PROGRESS(UserMessages.similarDownloadInProgress),
	NO_WRITE_PERMISSION(UserMessages.writePermissionMissing),
	NO_READ_PERMISSION(UserMessages.readPermissionMissing),
	NO_ROLLBACK_PERMISSION(UserMessages.rollbackPermissionMissing),
	NO_IMMUTABILITY_PERMISSION(UserMessages.immutabilityPermissionMissing),
	NO_RECURSIVE_IMMUTABILITY_PERMISSION(UserMessages.recursiveImmutabilityPermissionMissing),
	NO_WRITE_PERMISSION_IN_SUBFOLDERS(UserMessages.writeDataPermissionMissing),
	NO_TRASH_DELETE_ACTION_PERMISSION(UserMessages.trashDeletePermissionMissing),
	NO_WRITE_PERMISSION_RESTORE_NAME_CHANGE(UserMessages.trashRestorePermissionMissing),
	ROLLBACK_NOT_ALLOWED_NO_TRASH(UserMessages.rollbackTrashPolicyDisabled),
	ROLLBACK_DATE_OUT_OF_RANGE(UserMessages.rollbackOutsideWindow),
	IMMUTABILITY_CANNOT_BE_OVERRIDDEN(UserMessages.defaultImmutabilityNotOverridable),

	// File sync
	FILE_SYNC_MISSING_JOB_NAME(UserMessages.jobNameRequired),
	FILE_SYNC_MISSING_SOURCE(UserMessages.sourcePathRequired),
	FILE_SYNC_MISSING_DESTINATION(UserMessages.destinationPathRequired),
	FILE_SYNC_MISSING_RULES(UserMessages.exclusionRulesRequired),
	FILE_SYNC_BAD_REGEX_RULE(UserMessages.exclusionRegexBad),
	FILE_SYNC_TIME_TOO_CLOSE(UserMessages.scheduledRunTooClose),
	FILE_SYNC_NO_JOB_TO_UPDATE(UserMessages.jobUpdateUnknown),
	FILE_SYNC_UPLOAD_ERROR(UserMessages.fileUploadFailed),
	FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS(UserMessages.jobSourceConfigDuplicate),
	FILE_SYNC_JOB_NAME_ALREADY_EXISTS(UserMessages.jobNameDuplicate),
	FILE_SYNC_SOURCE_NAME_ALREADY_EXISTS(UserMessages.sourceNameDuplicate),
	FILE_SYNC_SOURCE_LOCAL_NOT_REMOVABLE(UserMessages.localSourceRemoveForbidden),
	FILE_SYNC_UNKNOWN_SOURCE_ID(UserMessages.sourceNotFoundById),
	FILE_SYNC_MALFORMED_PERIOD(UserMessages.periodStartAfterEnd),
	FILE_SYNC_FREQUENCY_BIGGER_THAN_PERIOD(UserMessages.frequencyExceedsPeriod),
	FILE_SYNC_TO_TIME_OUTSIDE_RANGE(UserMessages.periodEndTooLate),
	FILE_SYNC_MALFORMED_FREQUENCY(UserMessages.frequencyNotHours),
	FILE_SYNC_RULE_ALREADY_EXISTS(UserMessages.exclusionRuleDuplicate),
	FILE_SYNC_CONFLICTING_RULE(UserMessages.conflictingRule),
	FILE_SYNC_DESTINATION_NOT_ACCESSIBLE(UserMessages.destinationNotAccessible),
	FILE_SYNC_SOURCE_IO_ERROR(UserMessages.jobSourceIoError),
	FILE_SYNC_SOURCE_CONNECTION_CLOSED_ERROR(UserMessages.jobSourceConnectionClosed),
	FILE_SYNC_CANNOT_RECOVER_FROM_LOW_SMB_CREDITS_ERROR(UserMessages.smbConnectionRecoveryFailed),
	PATH_DESTINATION_INCOMPLETE(UserMessages.destinationPathIncomplete),
	PATH_NO_VOLUME_FROM_DEST(UserMessages.destinationVolumeNotFound),
	PATH_SOURCE_FORMAT(UserMessages.sourcePathInvalidFormat),
	PATH_SOURCE_NOT_EXISTS(UserMessages.sourcePathMustExist),
	PATH_SOURCE_NOT_SUPPORTED(UserMessages.sourcePathUnsupported),
	PATH_SOURCE_LOCAL_CONTAINS_SHARED_PATH(UserMessages.sourcePathSharedUnsupported),
	PATH_DESTINATION_FORMAT(UserMessages.destinationPathInvalidFormat),
	PATH_DESTINATION_IS_MOUNT_POINT(UserMessages.destinationPathIsMountPoint),
	PATH_DESTINATION_INVALID_START(UserMessages.destinationPathMustStartWithSeparator),
	PATH_DESTINATION_INVALID_END(UserMessages.destinationPathMustNotEndWithSeparator),
	PATH_DESTINATION_NOT_EXISTS(UserMessages.destinationPathMustBeFolder);

	private final String value;

	UserErrorType(String value) {
		this.value = value;
	}

	/**
	 * The message format; a %s in it takes the detail.
	 */
	public String getValue() {
		return value;
	}
}
