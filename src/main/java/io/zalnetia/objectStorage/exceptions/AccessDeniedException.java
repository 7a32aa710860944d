package io.zalnetia.objectStorage.exceptions;

/**
 * The cloud refused the request (credentials or permissions). Operations catch this type and
 * report ACCESS_DENIED; the drivers' own access errors extend it.
 */
public class AccessDeniedException extends StorageException2 {

    public AccessDeniedException(String message) {
        super(message);
    }
}
