/*
 * Operation that carries only its kind, so its JSON holds just "t": "d".
 */
package io.zalnetia.core.rocksdb.repository.immutability;

public final class ImmutablePathDelete extends ImmutablePathOperation {

    @Override
    public Type getType() {
        return Type.DELETE;
    }

    @Override
    public String toString() {
        return "ImmutablePathDelete{}";
    }
}
