/*
 * Holds the stored state of one block: version, reference count, a dirty flag, a time and an
 * optional fragment id, serialized under keys 0 to 4. The key is never written and is restored
 * through setKey. AggregationHandle changes the other fields through the setters, which Jackson
 * ignores.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.Objects;

/**
 * A null fragment is left out of the JSON, so the JSON constructor then receives null, which
 * hasFragment reports as absent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlockVersion extends KeyBearing {

    private String key;

    private long version; // 0

    /**
     * Volatile so readers see the latest count; AggregationHandle still locks around its
     * read-then-write updates.
     */
    private volatile int count; // 1

    private boolean dirty; // 2

    private long time; // 3

    private String fragment; // 4

    /**
     * Creates a new block marked dirty, with time 0 and no fragment.
     */
    public BlockVersion(String key, long version, int count) {
        this.key = key;
        this.version = version;
        this.count = count;
        this.dirty = true;
        this.time = 0;
        this.fragment = null;
    }

    /**
     * Loads a block with a known time as clean; the arguments here are in the order version, time,
     * count, unlike the other constructor.
     */
    public BlockVersion(String key, long version, long time, int count) {
        this.key = key;
        this.version = version;
        this.dirty = false;
        this.time = time;
        this.count = count;
        this.fragment = null;
    }

    @JsonCreator
    public BlockVersion(@JsonProperty("0") long version, @JsonProperty("1") int count, @JsonProperty("2") boolean dirty,
            @JsonProperty("3") long time, @JsonProperty("4") String fragment) {
        this.version = version;
        this.count = count;
        this.dirty = dirty;
        this.time = time;
        this.fragment = fragment;
    }

    @JsonProperty("0")
    public long getVersion() {
        return version;
    }

    @JsonProperty("1")
    public int getCount() {
        return count;
    }

    @JsonProperty("2")
    public boolean isDirty() {
        return dirty;
    }

    @JsonProperty("3")
    public long getTime() {
        return time;
    }

    @JsonProperty("4")
    public String getFragment() {
        return fragment;
    }

    @JsonIgnore
    public void setVersion(long version) {
        this.version = version;
    }

    @JsonIgnore
    public void setCount(int count) {
        this.count = count;
    }

    @JsonIgnore
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @JsonIgnore
    public void setTime(long time) {
        this.time = time;
    }

    @JsonIgnore
    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    @Override
    protected void setKey(Object key) {
        this.key = Objects.requireNonNull((String) key);
    }

    @JsonIgnore
    public boolean hasFragment() {
        return this.getFragment() != null;
    }
}
