/*
 * A ZalnetiaException for network failures that always takes a cause.
 */
package io.zalnetia;

public class NetworkException extends ZalnetiaException {
    public NetworkException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
