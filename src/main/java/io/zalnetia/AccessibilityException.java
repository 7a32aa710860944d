package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * No accessibility configuration is stored for the volume.
 */
public class AccessibilityException extends UserError {
    public AccessibilityException() {
        super(UserErrorType.VOLUME_NOT_FOUND);
    }

    public AccessibilityException(String volumeId) {
        super(UserErrorType.VOLUME_NOT_FOUND, volumeId);
    }
}
