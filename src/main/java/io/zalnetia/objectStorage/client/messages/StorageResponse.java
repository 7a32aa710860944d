/*
 * Carries the outcome of one storage call. A result type, an object key and a status code are
 * fixed at construction, and the producer attaches an optional payload, metadata in one of seven
 * formats and call details through chained setters. Callers classify the result through predicates
 * over the type. A second set of accessors exposes several of the same fields under other names,
 * so a value written through one setter is read back through both. Nothing is validated: unset
 * references stay null and unset numbers stay zero.
 */
package io.zalnetia.objectStorage.client.messages;

import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.cloudObjects.CloudObject;
import io.zalnetia.objectStorage.cloudObjects.CloudObjectEnvelope;
import io.zalnetia.objectStorage.cloudObjects.LegacyCloudObject;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.cloudObjects.SignedBlock;
import io.zalnetia.objectStorage.cloudObjects.WriterStamp;

import java.time.Duration;

public class StorageResponse {

    /**
     * Fixed at construction; every predicate below reads only type, so a response's classification
     * never changes.
     */
    private final ResponseType type;
    private final String objectKey;
    private final int statusCode;

    /**
     * Optional parts, all starting as null, zero or false; each setter overwrites one field and
     * returns this so calls chain, e.g. new StorageResponse(ResponseType.OK, key,
     * code).setData(bytes).setTimestamp(now).
     */
    private byte[] data;
    /**
     * One slot per metadata format; the setters are independent, so any combination may be set and
     * each getter returns only its own slot.
     */
    private LegacyCloudObject metadataV0;
    private CloudObject metadataV1;
    private CloudObjectEnvelope metadataV2;
    private ObjectHeader metadataV3;
    private ObjectHeader2 metadataV4;
    private WriterStamp metadataV5;
    private SignedBlock metadataV6;
    /**
     * Read back both by getAttempts and by getCloudId.
     */
    private int attempts;
    private long timestamp;
    /**
     * Written by setCloudInfo and setRehydrationStatus alike.
     */
    private RehydrationStatus cloudInfo;
    /**
     * Read back both by isCached and by isRehydrated.
     */
    private boolean cached;
    private Operation context;
    private Integer errorCode;
    /**
     * Read back both by getPriority and by getDataSize.
     */
    private int priority;
    /**
     * Read back both by getTimeout and by getDuration.
     */
    private Duration timeout;

    /**
     * No argument is checked; with a null type, isFailure and toString throw NullPointerException,
     * while the == predicates such as isOk just return false.
     */
    public StorageResponse(ResponseType type, String key, int statusCode) {
        this.type = type;
        this.objectKey = key;
        this.statusCode = statusCode;
    }

    public StorageResponse setData(byte[] data) {
        this.data = data;
        return this;
    }

    public StorageResponse setMetadataV0(LegacyCloudObject metadata) {
        this.metadataV0 = metadata;
        return this;
    }

    public StorageResponse setMetadataV1(CloudObject metadata) {
        this.metadataV1 = metadata;
        return this;
    }

    public StorageResponse setMetadataV2(CloudObjectEnvelope backupMetadata) {
        this.metadataV2 = backupMetadata;
        return this;
    }

    public StorageResponse setMetadataV3(ObjectHeader metadata) {
        this.metadataV3 = metadata;
        return this;
    }

    public StorageResponse setMetadataV4(ObjectHeader2 metadata) {
        this.metadataV4 = metadata;
        return this;
    }

    public StorageResponse setMetadataV5(WriterStamp metadataV5) {
        this.metadataV5 = metadataV5;
        return this;
    }

    public StorageResponse setMetadataV6(SignedBlock metadataV6) {
        this.metadataV6 = metadataV6;
        return this;
    }

    public StorageResponse setContext(Operation operation) {
        this.context = operation;
        return this;
    }

    public StorageResponse setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public StorageResponse setAttempts(int attempts) {
        this.attempts = attempts;
        return this;
    }

    public StorageResponse setCloudInfo(RehydrationStatus cloudInfo) {
        this.cloudInfo = cloudInfo;
        return this;
    }

    public StorageResponse setCached(boolean cached) {
        this.cached = cached;
        return this;
    }

    public StorageResponse setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public StorageResponse setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public StorageResponse setTimeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public ResponseType getType() {
        return type;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LegacyCloudObject getMetadataV0() {
        return metadataV0;
    }

    public CloudObject getMetadataV1() {
        return metadataV1;
    }

    public CloudObjectEnvelope getMetadataV2() {
        return metadataV2;
    }

    public ObjectHeader getMetadataV3() {
        return metadataV3;
    }

    public ObjectHeader2 getMetadataV4() {
        return metadataV4;
    }

    public WriterStamp getMetadataV5() {
        return metadataV5;
    }

    public SignedBlock getMetadataV6() {
        return metadataV6;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * True for FAIL and for the ten types fromCloudExceptionType can return; ACCESS_DENIED,
     * NO_CONNECTION, NOT_EXIST, OK and the remaining state types reach default and count as not
     * failed.
     */
    public boolean isFailure() {
        return switch (type) {
            case FAIL,
                 NO_SUCH_BUCKET,
                 INVALID_CREDENTIALS,
                 CLOUD_CONFIGURATION_ERROR,
                 NO_SUCH_KEY,
                 SDK_CLIENT_EXCEPTION,
                 TIMEOUT,
                 CONNECTION_ERROR,
                 OTHER_EXCEPTION,
                 CLOUD_SERVICE_EXCEPTION,
                 THROTTLING -> true;
            default -> false;
        };
    }

    public boolean isAccessDenied() {
        return type == ResponseType.ACCESS_DENIED;
    }

    public boolean isNoConnection() {
        return type == ResponseType.NO_CONNECTION;
    }

    public boolean isNotExist() {
        return type == ResponseType.NOT_EXIST;
    }

    public boolean isOk() {
        return type == ResponseType.OK;
    }

    public boolean isMetaUpgradeRequired() {
        return type == ResponseType.META_UPGRADE_REQUIRED;
    }

    public boolean isOutdatedSerialization() {
        return type == ResponseType.OUTDATED_SERIALIZATION;
    }

    public boolean isSignerPending() {
        return type == ResponseType.SIGNER_PENDING;
    }

    public boolean isInvalidObjectArchiveState() {
        return type == ResponseType.INVALID_OBJECT_ARCHIVE_STATE;
    }

    public boolean isCancelledOperation() {
        return type == ResponseType.CANCELLED_OPERATION;
    }

    // Names the operations use for the same values.

    public boolean isSuccess() {
        return isOk();
    }

    public boolean isTimedOut() {
        // Only TIMEOUT counts; CONNECTION_ERROR and NO_CONNECTION do not.
        return type == ResponseType.TIMEOUT;
    }

    public boolean isUnreachable() {
        // Matches NO_CONNECTION only, so a CONNECTION_ERROR result is not reported as unreachable.
        return isNoConnection();
    }

    /**
     * Any outcome other than success, a timeout or no connection.
     */
    public boolean isError() {
        // Not the same set as isFailure: ACCESS_DENIED makes this true and isFailure false, while
        // TIMEOUT makes isFailure true and this false.
        return !isOk() && !isTimedOut() && !isUnreachable();
    }

    public ResponseType getResultType() {
        return type;
    }

    /**
     * The id of the cloud that answered, carried in the attempts field.
     */
    public Integer getCloudId() {
        // Autoboxes the int, so the result is never null; an unset value reads as 0.
        return attempts;
    }

    /**
     * The bytes moved, carried in the priority field.
     */
    public int getDataSize() {
        // Same value that setPriority writes and getPriority returns.
        return priority;
    }

    public Duration getDuration() {
        return timeout;
    }

    public boolean isRehydrated() {
        return cached;
    }

    public StorageResponse setRehydrationStatus(RehydrationStatus status) {
        // Delegates to setCloudInfo, so getCloudInfo and getRehydrationStatus always return the
        // same object.
        return setCloudInfo(status);
    }

    public RehydrationStatus getRehydrationStatus() {
        return cloudInfo;
    }

    public int getAttempts() {
        return attempts;
    }

    public RehydrationStatus getCloudInfo() {
        return cloudInfo;
    }

    public boolean isCached() {
        return cached;
    }

    public Operation getContext() {
        return context;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public int getPriority() {
        return priority;
    }

    public Duration getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        // Renders the type name followed by whether data and metadata versions 0 to 3 are set,
        // never their contents, e.g. "OK, data = not_null, metadataV0 = null, ...".
        return type.name().concat(", data = " + (data == null ? "null" : "not_null"))
                .concat(", metadataV0 = " + (metadataV0 == null ? "null" : "not_null"))
                .concat(", metadataV1 = " + (metadataV1 == null ? "null" : "not_null"))
                .concat(", metadataV2 = " + (metadataV2 == null ? "null" : "not_null"))
                .concat(", metadataV3 = " + (metadataV3 == null ? "null" : "not_null"));
    }
}
