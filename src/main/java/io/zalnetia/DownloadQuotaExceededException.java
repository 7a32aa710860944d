package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A read needs more download quota than the volume has left; the detail names the volume.
 */
public class DownloadQuotaExceededException extends UserError {

	public DownloadQuotaExceededException(String volumeName) {
		super(UserErrorType.DOWNLOAD_QUOTA_EXCEEDED, volumeName);
	}
}
