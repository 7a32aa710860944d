package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

/**
 * A volume mount request that cannot be carried out as asked, such as a drive letter or mount
 * point that cannot be used.
 */
public class MountException2 extends UserError {
    public MountException2(UserErrorType type) {
        super(type);
    }

    public MountException2(UserErrorType type, String detail) {
        super(type, detail);
    }
}
