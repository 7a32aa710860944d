package io.zalnetia.objectStorage.exceptions;

/**
 * SDK client error.
 */
public class StorageSdkClientException extends StorageCloudException {

    private static final long SERIAL_ID = 4397259267921890534L;

    /**
     * Creates an SDK client exception.
     */
    public StorageSdkClientException(String message) {
        // The type is fixed, so callers that branch on getExceptionType see this class as
        // SDK_CLIENT_EXCEPTION.
        super(StorageCloudExceptionType.SDK_CLIENT_EXCEPTION, message);
    }
}
