package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The file system could not be mounted; the detail names the mount point.
 */
public class MountFailedException extends UserError {

	public MountFailedException(String mountPoint) {
		super(UserErrorType.CANNOT_LAUNCH_FILESYSTEM, mountPoint);
	}

	public MountFailedException(String mountPoint, Throwable cause) {
		super(UserErrorType.CANNOT_LAUNCH_FILESYSTEM, mountPoint, cause);
	}
}
