package io.zalnetia;

/**
 * Signals that a background delete stopped because an abort was requested for its path.
 */
public class DeleteAbortedException extends Exception {
    public DeleteAbortedException() {
        super("Delete aborted");
    }
}
