package io.zalnetia.objectStorage.exceptions;

/**
 * Access error raised by a driver; handled as an {@link AccessDeniedException}.
 */
public class StorageAccessDeniedException extends AccessDeniedException {

    public StorageAccessDeniedException(String message) {
        super(message);
    }
}
