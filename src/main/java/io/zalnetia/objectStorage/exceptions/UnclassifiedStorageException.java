package io.zalnetia.objectStorage.exceptions;

/**
 * Unclassified storage error.
 */
public class UnclassifiedStorageException extends Exception {

    /**
     * Creates an unclassified storage exception without message.
     */
    public UnclassifiedStorageException() {
    }

    /**
     * Creates an unclassified storage exception with message.
     */
    public UnclassifiedStorageException(String message) {
        // The no-argument constructor leaves getMessage returning null; this one sets the detail
        // text.
        super(message);
    }
}
