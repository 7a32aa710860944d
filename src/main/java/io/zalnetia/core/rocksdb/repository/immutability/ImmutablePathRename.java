/*
 * Operation recording that a path is renamed to destinationPath, stored under key "1" with its
 * kind under "t".
 */
package io.zalnetia.core.rocksdb.repository.immutability;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class ImmutablePathRename extends ImmutablePathOperation {

    private final String destinationPath;

    @JsonCreator
    public ImmutablePathRename(@JsonProperty("1") String destinationPath) {
        // A null or absent destination is rejected, so reading a stored rename without key "1"
        // fails.
        this.destinationPath = Objects.requireNonNull(destinationPath);
    }

    @Override
    public Type getType() {
        return Type.RENAME;
    }

    @JsonProperty("1")
    public String getDestinationPath() {
        return destinationPath;
    }

    @Override
    public String toString() {
        return "ImmutablePathRename{" +
                "destinationPath='" + destinationPath + '\'' +
                '}';
    }
}
