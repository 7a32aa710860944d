package io.zalnetia;

/**
 * Unchecked signal that ends a running cache recovery scan when it is cancelled.
 */
public class ZalnetiaRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ZalnetiaRuntimeException() {
        super("Operation cancelled");
    }
}
