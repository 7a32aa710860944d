/*
 * Models the entries of a block version log as either a delete or a write of one key, serialized
 * through Jackson with numeric property names. Property "0" carries the type code, which Jackson
 * reads to pick the subclass, and "1" carries the key, which both kinds require to be non-null.
 * Delete entries add a label, tag and size, while write entries add only a label.
 */
package io.zalnetia.core.rocksdb.repository.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * EXISTING_PROPERTY means the type id is not written separately: Jackson takes it from getType,
 * whose enum values serialize as "d" and "w", matching the subtype names below.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "0")
@JsonSubTypes({
    @JsonSubTypes.Type(value = BlockVersionLogOperation.DeleteOperation.class, name = "d"),
    @JsonSubTypes.Type(value = BlockVersionLogOperation.WriteOperation.class, name = "w")
})
public sealed abstract class BlockVersionLogOperation
        permits BlockVersionLogOperation.DeleteOperation, BlockVersionLogOperation.WriteOperation {
    public static enum Type {
        @JsonProperty("d") DELETE,
        @JsonProperty("w") WRITE;
    }

    @JsonProperty("0")
    public abstract Type getType();

    @JsonProperty("1")
    public abstract String getKey();

    // Both methods are final and keep Object identity, so two operations with the same fields are
    // never equal, and no subclass can change that.
    @Override
    public final boolean equals(final Object obj) {
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    public static final class DeleteOperation extends BlockVersionLogOperation {
        private final String key;
        private final String label;
        private final String tag;
        private final int size;

        @JsonCreator
        public DeleteOperation(
                @JsonProperty("1") final String key,
                @JsonProperty("2") final String label,
                @JsonProperty("3") final String tag,
                @JsonProperty("4") final int size) {
            // A null key throws NullPointerException, so deserializing an entry that lacks
            // property "1" fails; a missing size simply becomes 0.
            this.key = Objects.requireNonNull(key);
            this.label = label;
            this.tag = tag;
            this.size = size;
        }

        @Override
        public Type getType() {
            return Type.DELETE;
        }

        @Override
        public String getKey() {
            return key;
        }

        @JsonProperty("2")
        public String getLabel() {
            return label;
        }

        @JsonProperty("3")
        public String getTag() {
            return tag;
        }

        @JsonProperty("4")
        public int getSize() {
            return size;
        }
    }

    public static final class WriteOperation extends BlockVersionLogOperation {
        private final String key;
        private final String label;

        @JsonCreator
        public WriteOperation(
                @JsonProperty("1") final String key,
                @JsonProperty("2") final String label) {
            // Same non-null key rule as for deletes.
            this.key = Objects.requireNonNull(key);
            this.label = label;
        }

        @Override
        public Type getType() {
            return Type.WRITE;
        }

        @Override
        public String getKey() {
            return key;
        }

        @JsonProperty("2")
        public String getLabel() {
            return label;
        }
    }
}
