package io.zalnetia;

/**
 * Thrown to a writer waiting for cache space when the wait is cancelled so that the cache can be
 * synced and cleaned.
 */
public class ForcedSyncException extends Exception {
    private static final long serialVersionUID = 1L;

    public ForcedSyncException() {
        super("Cache space wait cancelled for a forced sync");
    }
}
