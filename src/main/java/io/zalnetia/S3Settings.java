package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One multipart upload as kept in MultipartRepository: the upload id (the database key), the file
 * key of the object it builds, its object lock settings and the retry counter that numbers its
 * writes. The stream id of the open file stream is runtime-only.
 */
public class S3Settings extends MultipartUploadMetadata {
    private final AtomicInteger retryCounter;
    @JsonIgnore
    private boolean expirable = true;

    public S3Settings(String uploadId, String fileKey, ObjectLockConfiguration lockConfiguration) {
        super(uploadId, fileKey, lockConfiguration);
        this.retryCounter = new AtomicInteger();
    }

    @JsonCreator
    public S3Settings(
            @JsonProperty("1") long modifiedAt,
            @JsonProperty("2") String bucketName,
            @JsonProperty("3") Map<Integer, Long> partSizes,
            @JsonProperty("4") Set<Integer> partNumbers,
            @JsonProperty("5") boolean finalized,
            @JsonProperty("6") boolean legalHold,
            @JsonProperty("7") boolean retentionEnabled,
            @JsonProperty("8") String retentionMode,
            @JsonProperty("9") Long retentionUntil,
            @JsonProperty("10") int retryCounter
    ) {
        super(modifiedAt, bucketName, partSizes, partNumbers, finalized, legalHold, retentionEnabled, retentionMode,
                retentionUntil);
        this.retryCounter = new AtomicInteger(retryCounter);
    }

    @JsonProperty("10")
    private int getRetryCount() {
        return retryCounter.get();
    }

    /** The upload id. */
    @JsonIgnore
    public String getName() {
        return getObjectKey();
    }

    /** The file key (bucket path and object key) that the upload writes. */
    @JsonIgnore
    public String getBucket() {
        return getBucketName();
    }

    @JsonIgnore
    public String getFileKey() {
        return getBucketName();
    }

    /** A finalized upload counts as unknown. */
    @JsonIgnore
    public boolean isEnabled() {
        return !getFinalized();
    }

    @JsonIgnore
    public AtomicInteger getRetryCounter() {
        return retryCounter;
    }

    @JsonIgnore
    public AtomicInteger getSequenceStart() {
        return retryCounter;
    }

    @JsonIgnore
    public long getLastSync() {
        return getSequenceNumber();
    }

    @JsonIgnore
    public void setLastSync(long streamId) {
        setSequenceNumber(streamId);
    }

    @JsonIgnore
    public long getStreamId() {
        return getSequenceNumber();
    }

    @JsonIgnore
    public void setStreamId(long streamId) {
        setSequenceNumber(streamId);
    }

    @JsonIgnore
    public void setExpirable(boolean expirable) {
        this.expirable = expirable;
    }

    @JsonIgnore
    public boolean hasLegalHold() {
        return getLegalHold();
    }

    @JsonIgnore
    public boolean hasRetention() {
        return getRetentionEnabled();
    }

    @JsonIgnore
    public Long getRetainUntil() {
        return getRetentionUntil();
    }

    /**
     * The listing entry of this upload, its key relative to the bucket.
     */
    @JsonIgnore
    public MultipartUploadInfo toUploadEntry(AuthContext ac, String bucket, String implicitBucket) {
        MultipartUploadInfo info = toStorageObject(ac);
        String bucketPath = bucket != null ? "/" + bucket + "/" + implicitBucket + "/" : "/" + implicitBucket + "/";
        if (info.key.startsWith(bucketPath)) {
            info.key = info.key.substring(bucketPath.length());
        }
        return info;
    }
}
