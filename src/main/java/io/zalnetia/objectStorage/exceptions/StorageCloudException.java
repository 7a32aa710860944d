package io.zalnetia.objectStorage.exceptions;

import java.io.Serializable;

/**
 * Base class for typed cloud storage failures.
 */
public class StorageCloudException extends Exception implements Serializable {

    private static final long SERIAL_ID = -7829165279303384881L;

    /**
     * Set once at construction and never changed; subclasses pin it to one value each.
     */
    private final StorageCloudExceptionType exceptionType;

    /**
     * Creates a storage cloud exception.
     */
    public StorageCloudException(StorageCloudExceptionType exceptionType, String message) {
        super(message);
        // No null check is made, so getExceptionType returns whatever the caller passed, including
        // null.
        this.exceptionType = exceptionType;
    }

    /**
     * Returns the cloud exception type.
     */
    public StorageCloudExceptionType getExceptionType() {
        return exceptionType;
    }

}
