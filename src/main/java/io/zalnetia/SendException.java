/*
 * Checked exception for a failed send or exhausted connect attempts, optionally wrapping the
 * cause.
 */
package io.zalnetia;

public class SendException extends Exception {
    public SendException() {
        super();
    }

    public SendException(Throwable cause) {
        super(cause);
    }
}
