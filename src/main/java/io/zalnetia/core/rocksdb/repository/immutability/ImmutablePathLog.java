package io.zalnetia.core.rocksdb.repository.immutability;

import java.util.List;
import java.util.Objects;

/**
 * The logged immutability operations of an object path, in log order.
 */
public class ImmutablePathLog {

    /** One logged operation and the path it applies to. */
    public static final class Entry {
        private final String path;
        private final ImmutablePathOperation operation;

        public Entry(String path, ImmutablePathOperation operation) {
            this.path = Objects.requireNonNull(path);
            this.operation = Objects.requireNonNull(operation);
        }

        public String getPath() {
            return path;
        }

        public ImmutablePathOperation getOperation() {
            return operation;
        }
    }

    private final List<Entry> entries;

    public ImmutablePathLog(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
