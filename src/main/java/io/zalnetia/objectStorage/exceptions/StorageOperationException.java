package io.zalnetia.objectStorage.exceptions;

/**
 * Storage operation error.
 */
public class StorageOperationException extends Exception {

    private static final long SERIAL_ID = -697652135896321458L;

    /**
     * Creates an operation exception with a message.
     */
    public StorageOperationException(String message) {
        // The message becomes the detail text returned by getMessage; no type or cause is
        // recorded.
        super(message);
    }

}
