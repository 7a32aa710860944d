package io.zalnetia.objectStorage.exceptions;

/**
 * Cloud service error.
 */
public class StorageCloudServiceException extends StorageCloudException {

    private static final long SERIAL_ID = -5291832656552305091L;

    /**
     * Creates a cloud service exception.
     */
    public StorageCloudServiceException(String message) {
        // The type is fixed, so callers that branch on getExceptionType see this class as
        // CLOUD_SERVICE_EXCEPTION.
        super(StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION, message);
    }
}
