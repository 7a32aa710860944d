/*
 * Holds one fragment of a block aggregation: its AES key, its position among total fragments, the
 * set of block indexes added so far, and upload settings. Callers add block indexes one at a time
 * and check isComplete to learn when the set has reached total. Jackson stores the fragment under
 * numeric property names, with the key written as encoded text. The aggregation id is never
 * serialized and is restored through setKey.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.AesEncryption;
import io.zalnetia.DayEpoch;
import io.zalnetia.KeyBearing;
import io.zalnetia.objectStorage.client.UploadMode;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;

public class AggregationFragment extends KeyBearing {

    /**
     * Not final because the JSON constructor leaves it null until setKey fills it in.
     */
    private String aggregationId;

    private final SecretKey secretKey; // 0

    private final int index; // 1

    private final int total; // 2

    private final Set<Short> blockIndexes; // 3

    private final UploadMode uploadMode; // 5

    private final int partSize; // 6

    private final int partCount; // 7

    /**
     * Builds a fresh fragment with an empty block set. partCount is taken from
     * DayEpoch.instantToDay of now, and a null now or uploadMode throws.
     */
    public AggregationFragment(String key, SecretKey secretKey, int fragmentIndex, int totalCount, UploadMode uploadMode,
            int partSize, Instant now) {
        this.aggregationId = key;
        this.secretKey = secretKey;
        this.index = fragmentIndex;
        this.total = totalCount;
        this.blockIndexes = new HashSet<>();
        this.uploadMode = Objects.requireNonNull(uploadMode, "uploadMode");
        this.partSize = partSize;
        this.partCount = DayEpoch.instantToDay(Objects.requireNonNull(now));
    }

    /**
     * Rebuilds a fragment from stored parts and decodes the key text with AesEncryption.
     * blockIndexes is kept as given, not copied, so later addBlockIndex calls change the caller's
     * set.
     */
    public AggregationFragment(String key, String aesKeyAsString, int index, int total, Set<Short> blockIndexes,
            UploadMode uploadMode, int partSize, int partCount) {
        this.aggregationId = key;
        this.secretKey = AesEncryption.aesKeyFromString(aesKeyAsString);
        this.index = index;
        this.total = total;
        this.blockIndexes = blockIndexes;
        this.uploadMode = Objects.requireNonNull(uploadMode, "uploadMode");
        this.partSize = partSize;
        this.partCount = partCount;
    }

    @JsonCreator
    public AggregationFragment(@JsonProperty("0") String aesKeyAsString, @JsonProperty("1") int index,
            @JsonProperty("2") int total, @JsonProperty("3") Set<Short> blockIndexes,
            @JsonProperty("5") UploadMode uploadMode, @JsonProperty("6") int partSize,
            @JsonProperty("7") int partCount) {
        this.secretKey = AesEncryption.aesKeyFromString(aesKeyAsString);
        // Falls back to the default mode so a record without key 5 still loads, whereas the other
        // two constructors reject a null mode.
        this.uploadMode = uploadMode != null ? uploadMode : UploadMode.getDefault();
        this.index = index;
        this.total = total;
        this.blockIndexes = blockIndexes;
        this.partSize = partSize;
        this.partCount = partCount;
    }

    /**
     * Written as encoded text so the JSON constructor can decode it back into a SecretKey.
     */
    @JsonGetter("0")
    public String getEncodedKey() {
        return AesEncryption.encodeKey(this.secretKey);
    }

    @JsonProperty("1")
    public int getIndex() {
        return index;
    }

    @JsonProperty("2")
    public int getTotal() {
        return total;
    }

    @JsonProperty("3")
    public Set<Short> getBlockIndexes() {
        return blockIndexes;
    }

    @JsonProperty("5")
    public UploadMode getUploadMode() {
        return uploadMode;
    }

    @JsonProperty("6")
    public int getPartSize() {
        return partSize;
    }

    @JsonProperty("7")
    public int getPartCount() {
        return partCount;
    }

    @JsonIgnore
    public SecretKey getSecretKey() {
        return this.secretKey;
    }

    @JsonIgnore
    public void addBlockIndex(Short index) {
        this.blockIndexes.add(index);
    }

    /**
     * Because blockIndexes is a set, the same index added twice counts once: with total 3, adding
     * 0, 1, 1 and 2 gives size 3 and the fragment is complete.
     */
    @JsonIgnore
    public boolean isComplete() {
        return this.total == this.blockIndexes.size();
    }

    @JsonIgnore
    public String getAggregationId() {
        return aggregationId;
    }

    @Override
    protected void setKey(Object key) {
        this.aggregationId = Objects.requireNonNull((String) key);
    }

}
