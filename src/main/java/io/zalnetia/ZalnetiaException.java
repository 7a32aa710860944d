/*
 * Abstract checked base exception, built from a message and optionally an underlying cause.
 */
package io.zalnetia;

public abstract class ZalnetiaException extends Exception {

    public ZalnetiaException(String message) {
        super(message);
    }

    public ZalnetiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
