package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * The local volume list does not match the one the path or object needs.
 */
public class InconsistentVolumeListException extends UserError {

	public InconsistentVolumeListException() {
		super(UserErrorType.INCONSISTENT_VOLUME_LIST);
	}

	public InconsistentVolumeListException(String detail) {
		super(UserErrorType.INCONSISTENT_VOLUME_LIST, detail);
	}
}
