/*
 * Wraps a DbInitException in a RuntimeException; since the constructor accepts only that type, the
 * cast in getInitError holds.
 */
package io.zalnetia;

/**
 * Unchecked version of {@link DbInitException}.
 */
public class UncheckedDbInitException extends RuntimeException {

    public UncheckedDbInitException(DbInitException cause) {
        super(cause);
    }

    public synchronized DbInitException getInitError() {
        return (DbInitException) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getInitError();
    }
}
