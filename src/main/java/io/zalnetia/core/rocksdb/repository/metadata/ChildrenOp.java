/*
 * Describes one pending block change: either a PUT that carries a value or a DELETE that carries
 * none. Each constructed op is stamped with a sequence number from a static counter, and equals
 * and hashCode use only the type and that number, never the value. Two puts of the same block are
 * therefore told apart.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

class ChildrenOp<T> {
    private static final AtomicLong counter = new AtomicLong(0);
    /**
     * One shared DELETE instance: every delete() returns it, so all deletes carry the same
     * sequence number and are equal to each other.
     */
    private static final ChildrenOp<?> deleteOp = new ChildrenOp<>(null, ChildrenOpType.DELETE);

    private final T value;
    private final ChildrenOpType type;
    private final long seq;

    static <T> ChildrenOp<T> put(T value) {
        return new ChildrenOp<>(Objects.requireNonNull(value), ChildrenOpType.PUT);
    }

    @SuppressWarnings("unchecked")
    static <T> ChildrenOp<T> delete() {
        // The unchecked cast holds because the shared op has a null value, so no T is ever read
        // from it.
        return (ChildrenOp<T>)deleteOp;
    }

    private ChildrenOp(T value, ChildrenOpType type) {
        this.value = value;
        this.type = Objects.requireNonNull(type);
        this.seq = counter.getAndIncrement();
    }

    T getValue() {
        return value;
    }

    ChildrenOpType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, seq);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ChildrenOp<?> otherOp)) {
            return false;
        }
        return type.equals(otherOp.type) && seq == otherOp.seq;
    }
}
