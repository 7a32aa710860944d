package io.zalnetia.objectStorage.exceptions;

/**
 * A general checked storage error.
 */
public class StorageException2 extends Exception {

    /**
     * No constructor here accepts a cause, so the only failure detail this class carries is the
     * message text.
     */
    private static final long SERIAL_ID = -565203136567057924L;

    /**
     * Creates a storage exception with a message.
     */
    public StorageException2(String message) {
        // The message becomes the detail text returned by getMessage.
        super(message);
    }

}
