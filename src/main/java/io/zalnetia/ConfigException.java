/*
 * A ZalnetiaException for configuration errors, taking a message and optionally a cause.
 */
package io.zalnetia;

public class ConfigException extends ZalnetiaException {
    public ConfigException(final String message) {
        super(message);
    }

    public ConfigException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
