/*
 * Operation recording that a path is created with the immutability properties to apply. Jackson
 * builds it from key "1" and reads its kind from the "t" property that getType writes.
 */
package io.zalnetia.core.rocksdb.repository.immutability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ImmutablePathCreate extends ImmutablePathOperation {

    private final ImmutabilityProperties properties;

    @JsonCreator
    public ImmutablePathCreate(
            @JsonProperty("1") ImmutabilityProperties properties) {
        this.properties = properties;
    }

    @Override
    public Type getType() {
        return Type.CREATE;
    }

    @JsonProperty("1")
    public ImmutabilityProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ImmutablePathCreate{" +
                "properties=" + properties +
                '}';
    }
}
