package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * No accessibility configuration was found for the volume.
 */
public class VolumeNotFoundException extends UserError {

	public VolumeNotFoundException() {
		super(UserErrorType.VOLUME_NOT_FOUND);
	}
}
