/*
 * Records a requested create or delete on an aggregation along with the time it was put. Jackson
 * stores only the type and time, under keys 1 and 2, and the key is restored through setKey.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.Objects;

public class AggregationOperation extends KeyBearing {

    /**
     * Not final so setKey can fill it in after the JSON constructor runs.
     */
    private String key;
    private final AggregationOperationType type;
    private final long putTime;

    public AggregationOperation(String key, AggregationOperationType opType, long putTime) {
        this.key = Objects.requireNonNull(key);
        this.type = Objects.requireNonNull(opType);
        this.putTime = putTime;
    }

    /**
     * Used for JSON; key stays null until setKey sets it, and a missing type throws.
     */
    public AggregationOperation(@JsonProperty("1") AggregationOperationType type, @JsonProperty("2") long putTime) {
        this.type = Objects.requireNonNull(type);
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
    public long getPutTime() {
        return putTime;
    }

    @Override
    protected void setKey(Object key) {
        this.key = Objects.requireNonNull((String) key);
    }

    @Override
    public String toString() {
        return "AggregationOperationType [key=" + key + ", opType=" + type + ", putTime=" + putTime + "]";
    }
}
