package io.zalnetia.objectStorage.exceptions;

/**
 * Types of cloud exceptions.
 */
public enum StorageCloudExceptionType {

    /** The requested bucket was not found. */
    NO_SUCH_BUCKET,

    /** The requested key was not found. */
    NO_SUCH_KEY,

    /** Invalid credentials provided. */
    INVALID_CREDENTIALS,

    /** Cloud configuration error. */
    CLOUD_CONFIGURATION_ERROR,

    /** SDK client error. */
    SDK_CLIENT_EXCEPTION,

    /** Operation timed out. */
    TIMEOUT,

    /** Connection error. */
    CONNECTION_ERROR,

    /** Cloud service error. */
    CLOUD_SERVICE_EXCEPTION,

    /** Request was throttled. */
    THROTTLING,

    /** Other unspecified cloud exception. */
    OTHER_EXCEPTION

}
