/*
 * A ZalnetiaException for service errors, with a message and optionally a cause.
 */
package io.zalnetia;

public class ServiceException2 extends ZalnetiaException {
    public ServiceException2(final String msg) {
        super(msg);
    }

    public ServiceException2(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
