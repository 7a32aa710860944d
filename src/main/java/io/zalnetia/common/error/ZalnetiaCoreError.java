package io.zalnetia.common.error;

/**
 * Errors the core reports to the tray and other clients, each shown by its own pop-up.
 */
public enum ZalnetiaCoreError {
	NO_CONNECTION,
	NO_LOCK,
	SUSPENDED,
	NOT_ALLOWED,
	NO_DISK_SPACE_ON_READ,
	NO_DISK_SPACE_ON_WRITE,
	STORAGE_LIMIT,
	DOWNLOAD_QUOTA,
	S3_INITIALISATION_ERROR,
	FS_INITIALISATION_ERROR,
	VOLUME_MOUNT_POINT_ERROR,
	INVALID_OBJECT_STATE
}
