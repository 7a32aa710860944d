/*
 * A UserError for an unsupported protocol version. The caller picks the error type, and the
 * message includes the version number.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;

public class ProtocolVersionException extends UserError {
    public ProtocolVersionException(final UserErrorType type, final int protocolVersion) {
        super(type, null, "Invalid ZeroKnowledge Protocol version (" + protocolVersion + ")");
    }
}
