package io.zalnetia;

/**
 * Thrown when the cache reaches a state in which a request cannot be served, such as a space wait
 * that outlasts the cleanup interval.
 */
public class InternalStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public InternalStateException() {
        super("Cache is in an unexpected state");
    }
}
