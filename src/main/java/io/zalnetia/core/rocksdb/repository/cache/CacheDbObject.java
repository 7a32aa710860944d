/*
 * Keeps a running total size together with pending block version log operations, at most one per
 * key, and an optional migration status. Every accessor is synchronized on the instance, so
 * updates to size and operations from several threads are serialized. drainOperations hands out
 * and clears the pending set in one step. Null metadata is left out of the JSON.
 */
package io.zalnetia.core.rocksdb.repository.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.CacheMigrationStatus;
import io.zalnetia.common.Loggers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CacheDbObject {
    private long size;
    /* keyed by operation key, so each key only appears once */
    private final Map<String, BlockVersionLogOperation> operations;
    private CacheMigrationStatus metadata;

    public CacheDbObject(final long size) {
        this.size = size;
        this.operations = new HashMap<>();
        this.metadata = null;
    }

    @JsonCreator
    public CacheDbObject(
            @JsonProperty("1") final long size,
            @JsonProperty("2") final List<BlockVersionLogOperation> operations,
            @JsonProperty("3") final CacheMigrationStatus metadata) {
        this.size = size;
        // Collectors.toMap throws IllegalStateException if two operations share a key, and a null
        // list throws NullPointerException.
        this.operations = operations.stream().collect(Collectors.toMap(BlockVersionLogOperation::getKey, Function.identity()));
        this.metadata = metadata;
    }

    @JsonProperty("1")
    public synchronized long getSize() {
        return size;
    }

    @JsonIgnore
    public synchronized List<BlockVersionLogOperation> drainOperations() {
        // The copy is taken and the map cleared under the same lock, so no operation put in
        // between is lost or returned twice.
        final var copy = List.copyOf(operations.values());
        operations.clear();
        return copy;
    }

    @JsonProperty("2")
    public synchronized List<BlockVersionLogOperation> getOperations() {
        return List.copyOf(operations.values());
    }

    @JsonProperty("3")
    public synchronized CacheMigrationStatus getMetadata() {
        return metadata;
    }

    @JsonIgnore
    public synchronized void addSize(final long delta) {
        // Math.addExact throws ArithmeticException on long overflow instead of wrapping, leaving
        // size unchanged.
        this.size = Math.addExact(size, delta);
    }

    @JsonIgnore
    public synchronized void removeSize(final long delta) {
        final var diff = Math.subtractExact(size, delta);
        // Underflow is clamped, not thrown: size 100 minus delta 150 gives -50, which is logged,
        // and size becomes 0.
        if (diff >= 0) {
            size = diff;
        } else {
            Loggers.systemLogger
                .error("CacheDBObject - total size would be negative after decrement ({} - {} = {})", size, delta, diff);
            size = 0;
        }
    }

    @JsonIgnore
    public synchronized void putOperation(final BlockVersionLogOperation operation) {
        // A later operation for the same key replaces the earlier one, for example a delete
        // replacing a pending write.
        operations.put(operation.getKey(), operation);
    }

    @JsonIgnore
    public synchronized void removeOperation(final String key) {
        operations.remove(key);
    }

    @JsonIgnore
    public synchronized void setMetadata(final CacheMigrationStatus metadata) {
        this.metadata = metadata;
    }

    @JsonIgnore
    public synchronized boolean hasMetadata() {
        return this.metadata != null;
    }
}
