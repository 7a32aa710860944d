/*
 * Wraps a NodeMetadata for JSON storage under property "1" and keeps its String key out of the
 * JSON. The key comes from the constructor or, after reading back, from setKey as called by the
 * map and value iterators.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class MetadataReference extends io.zalnetia.KeyBearing {

    
    private String key;
    private final io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata metadata;
  
    public MetadataReference(String key, io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata metadata) {
        this.key = key;
        this.metadata = metadata;
    }

    @JsonCreator
    public MetadataReference(@JsonProperty("1") io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata metadata) {
        this.metadata = metadata;
        this.key = null;
    }

    @JsonProperty("1") public io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata getMetadata() {
        return metadata;
    }

    @JsonIgnore public String getKey() {
        // Throws NullPointerException until a key has been set, e.g. straight after JSON decoding.
        return Objects.requireNonNull(key);
    }

    @JsonIgnore
    @Override
    protected void setKey(Object key) {
        // The key must be a String; any other type throws ClassCastException, and null throws
        // NullPointerException.
        this.key = Objects.requireNonNull((String) key);
    }

}
