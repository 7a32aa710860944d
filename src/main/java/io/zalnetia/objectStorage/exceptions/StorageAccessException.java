package io.zalnetia.objectStorage.exceptions;

/**
 * Access error raised by a driver; handled as an {@link AccessDeniedException}.
 */
public class StorageAccessException extends AccessDeniedException {

    public StorageAccessException(String message) {
        super(message);
    }
}
