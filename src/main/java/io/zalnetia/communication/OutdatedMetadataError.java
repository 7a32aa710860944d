/*
 * A user error of type METADATA_SERIALIZATION_OUTDATED that may carry a Boolean. The no-argument
 * constructor leaves it null, so getValue can return null.
 */
package io.zalnetia.communication;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class OutdatedMetadataError extends UserError {
    private final Boolean value;

    public OutdatedMetadataError(boolean b) {
        super(UserErrorType.METADATA_SERIALIZATION_OUTDATED);
        value = b;
    }

    public OutdatedMetadataError() {
        super(UserErrorType.METADATA_SERIALIZATION_OUTDATED);
        this.value = null;
    }

    public Boolean getValue() {
        return value;
    }
}
