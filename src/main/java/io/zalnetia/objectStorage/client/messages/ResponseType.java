/*
 * Lists every outcome a storage call can report, and maps the cloud layer's exception kinds onto
 * the matching constants.
 */
package io.zalnetia.objectStorage.client.messages;

import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;

public enum ResponseType {
    FAIL,
    OK,
    NOT_EXIST,
    ACCESS_DENIED,
    NO_CONNECTION,
    META_UPGRADE_REQUIRED,
    OUTDATED_SERIALIZATION,
    INVALID_OBJECT_ARCHIVE_STATE,
    CANCELLED_OPERATION,
    SIGNER_PENDING,
    NO_SUCH_BUCKET,
    INVALID_CREDENTIALS,
    CLOUD_CONFIGURATION_ERROR,
    NO_SUCH_KEY,
    SDK_CLIENT_EXCEPTION,
    TIMEOUT,
    CONNECTION_ERROR,
    OTHER_EXCEPTION,
    CLOUD_SERVICE_EXCEPTION,
    THROTTLING;

    /**
     * Maps each exception kind to the constant of the same name. The switch has no default, so it
     * must stay exhaustive over StorageCloudExceptionType: a new kind added there stops
     * compilation here until it is mapped, and a null argument throws NullPointerException.
     */
    public static ResponseType fromCloudExceptionType(StorageCloudExceptionType type) {
        return switch (type) {
            case NO_SUCH_BUCKET -> ResponseType.NO_SUCH_BUCKET;
            case INVALID_CREDENTIALS -> ResponseType.INVALID_CREDENTIALS;
            case CLOUD_CONFIGURATION_ERROR -> ResponseType.CLOUD_CONFIGURATION_ERROR;
            case NO_SUCH_KEY -> ResponseType.NO_SUCH_KEY;
            case SDK_CLIENT_EXCEPTION -> ResponseType.SDK_CLIENT_EXCEPTION;
            case TIMEOUT -> ResponseType.TIMEOUT;
            case CONNECTION_ERROR -> ResponseType.CONNECTION_ERROR;
            case OTHER_EXCEPTION -> ResponseType.OTHER_EXCEPTION;
            case CLOUD_SERVICE_EXCEPTION -> ResponseType.CLOUD_SERVICE_EXCEPTION;
            case THROTTLING -> ResponseType.THROTTLING;
        };
    }
}
