package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A write would pass the storage limit of the volume; the detail names the volume.
 */
public class StorageLimitExceededException extends UserError {

	public StorageLimitExceededException(String volumeName) {
		super(UserErrorType.STORAGE_LIMIT_EXCEEDED, volumeName);
	}
}
