/*
 * Tracks one multipart upload: bucket, object key, part numbers and part values, a finalized flag
 * and object-lock settings taken from a lock configuration. Jackson stores it under numeric
 * property names "1" to "9", so these numbers must stay stable for stored data to remain readable.
 * The object key is not among them and is filled in through setKey; the sequence number is not
 * stored at all. The part collections are concurrent, so single updates from several threads need
 * no outside locking.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MultipartUploadMetadata extends KeyBearing {

    /**
     * Not final because after deserialization it is only assigned through setKey.
     */
    private String objectKey;
    private long modifiedAt;
    private final String bucketName;
    /**
     * Keyed by part number.
     */
    private final Map<Integer, Long> partSizes;
    private final Set<Integer> partNumbers;
    private boolean finalized;
    private boolean legalHold;
    private boolean retentionEnabled;
    private String retentionMode;
    private Long retentionUntil;
    @JsonIgnore
    private long sequenceNumber;

    public MultipartUploadMetadata(String objectKey, String bucketName, ObjectLockConfiguration lockConfig) {
        // A new upload is stamped with the current wall-clock time in milliseconds.
        this.modifiedAt = System.currentTimeMillis();
        this.partSizes = new ConcurrentHashMap<>();
        //thread safe set
        this.partNumbers = ConcurrentHashMap.newKeySet();
        this.objectKey = objectKey;
        this.bucketName = bucketName;
        // The lock settings are copied once, at creation. A null configuration means no legal
        // hold, no retention, and a null mode and expiry.
        applyObjectLockConfig(lockConfig);
    }

    @JsonCreator
    public MultipartUploadMetadata(
            @JsonProperty("1") long modifiedAt,
            @JsonProperty("2") String bucketName,
            @JsonProperty("3") Map<Integer, Long> partSizes,
            @JsonProperty("4") Set<Integer> partNumbers,
            @JsonProperty("5") boolean finalized,
            @JsonProperty("6") boolean legalHold,
            @JsonProperty("7") boolean retentionEnabled,
            @JsonProperty("8") String retentionMode,
            @JsonProperty("9") Long retentionUntil
    ) {
        this.modifiedAt = modifiedAt;
        this.bucketName = bucketName;
        // The incoming map and set are copied into concurrent collections. Both properties must be
        // present, because the map constructor and addAll both reject null.
        this.partSizes = new ConcurrentHashMap<>(partSizes);
        this.partNumbers = ConcurrentHashMap.newKeySet();
        this.partNumbers.addAll(partNumbers);
        this.finalized = finalized;
        this.legalHold = legalHold;
        this.retentionEnabled = retentionEnabled;
        this.retentionMode = retentionMode;
        this.retentionUntil = retentionUntil;
    }

    @JsonIgnore
    private void applyObjectLockConfig(ObjectLockConfiguration lockConfig) {
        if (lockConfig == null) {
            this.legalHold = false;
            this.retentionEnabled = false;
            this.retentionMode = null;
            this.retentionUntil = null;
        } else {
            this.legalHold = lockConfig.isLegalHold();
            this.retentionEnabled = lockConfig.isObjectRetention();
            S3RetentionMode mode = lockConfig.getRetentionMode();
            // The mode is kept as its string form, so it is null when the configuration has no
            // retention mode.
            this.retentionMode = mode != null ? mode.asString() : null;
            this.retentionUntil = lockConfig.getExpirationDate();
        }
    }

    @JsonIgnore
    public String getObjectKey() {
        return objectKey;
    }


    @JsonProperty("1")
    public long getModifiedAt() {
        return modifiedAt;
    }

    @JsonIgnore
    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    @JsonProperty("2")
    public String getBucketName() {
        return bucketName;
    }

    @JsonProperty("3")
    public Map<Integer, Long> getPartSizes() {
        return partSizes;
    }

    @JsonProperty("4")
    public Set<Integer> getPartNumbers() {
        return partNumbers;
    }

    @JsonProperty("5")
    public boolean getFinalized() {
        return finalized;
    }

    @JsonIgnore
    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    @JsonProperty("6")
    public boolean getLegalHold() {
        return legalHold;
    }

    @JsonProperty("7")
    public boolean getRetentionEnabled() {
        return retentionEnabled;
    }

    @JsonProperty("8")
    public String getRetentionMode() {
        return retentionMode;
    }

    @JsonProperty("9")
    public Long getRetentionUntil() {
        return retentionUntil;
    }

    @Override
    @JsonIgnore
    protected void setKey(Object key) {
        // Any key that is not a String throws ClassCastException.
        this.objectKey = (String) key;
    }


    @JsonIgnore
    public MultipartUploadInfo toStorageObject(AuthContext ac) {
        // Passes the caller's user id twice, a fixed "STANDARD" value, and modifiedAt formatted by
        // ExpiryCalculator.
        return new MultipartUploadInfo(bucketName, objectKey, ac.getUserId(), ac.getUserId(), "STANDARD",
                ExpiryCalculator.format(modifiedAt));
    }

    /**
     * Not stored by Jackson, so after deserialization it reads 0 until it is set again.
     */
    @JsonIgnore
    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @JsonIgnore
    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
