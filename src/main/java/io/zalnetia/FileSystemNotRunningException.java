package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The operation needs the file system interface, which is not running.
 */
public class FileSystemNotRunningException extends UserError {

	public FileSystemNotRunningException() {
		super(UserErrorType.FILE_SYSTEM_NOT_RUNNING);
	}
}
