/*
 * Records a requested create or delete on a fragment along with a cloud version and the time it
 * was put. Jackson stores type, version and time under keys 1 to 3. The key is not serialized and
 * is restored through setKey.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.Objects;

public class FragmentOperation extends KeyBearing {

    private String key;

    private final AggregationOperationType type;

    private final long version;

    private final long putTime;

    /**
     * The cloudVersion argument is stored as version and serialized under key 2.
     */
    public FragmentOperation(String key, AggregationOperationType opType, long cloudVersion, long putTime) {
        this.key = Objects.requireNonNull(key);
        this.type = Objects.requireNonNull(opType);
        this.version = cloudVersion;
        this.putTime = putTime;
    }

    /**
     * Used for JSON; key stays null until setKey runs, and a null type throws.
     */
    public FragmentOperation(@JsonProperty("1") AggregationOperationType type, @JsonProperty("2") long version,
            @JsonProperty("3") long putTime) {
        this.type = Objects.requireNonNull(type);
        this.version = version;
        this.putTime = putTime;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    @JsonProperty("1")
    public AggregationOperationType getType() {
        return type;
    }

    @JsonProperty("2")
    public long getVersion() {
        return version;
    }

    @JsonProperty("3")
    public long getPutTime() {
        return putTime;
    }

    @Override
    protected void setKey(Object key) {
        this.key = Objects.requireNonNull((String) key);
    }

    @Override
    public String toString() {
        return "AggregationFragmentOperation [key=" + key + ", opType=" + type + ", cloudVersion=" + version
                + ", putTime=" + putTime + "]";
    }

}
