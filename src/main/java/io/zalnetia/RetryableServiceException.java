/*
 * A ServiceException2 subtype built from a message and a cause.
 */
package io.zalnetia;

public class RetryableServiceException extends ServiceException2 {
    public RetryableServiceException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
