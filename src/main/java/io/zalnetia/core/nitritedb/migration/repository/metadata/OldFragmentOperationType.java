/*
 * Lists the three fragment operation kinds, each paired with the string stored in the database and
 * the matching newer operation type.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;

import java.util.Objects;

/**
 *
 * This is the type of operation applied
 * to the Fragment objects
 *
 *
 */
public enum OldFragmentOperationType {

    CREATE("create", FragmentOperationType.CREATE),
    DELETE("delete", FragmentOperationType.DELETE),
    MOVE("move", FragmentOperationType.MOVE);

    private final String value;
    private final FragmentOperationType newOpType;

    OldFragmentOperationType(final String v, final FragmentOperationType newOpType) {
        this.value = Objects.requireNonNull(v);
        this.newOpType = Objects.requireNonNull(newOpType);
    }

    public String asString() {
        return value;
    }

    /**
     * Compares ignoring case and returns null for unknown or null input, so "Move" gives MOVE and
     * "rename" gives null.
     */
    public static OldFragmentOperationType fromString(final String src) {
        for (final OldFragmentOperationType opType: OldFragmentOperationType.values()) {
            if (opType.asString().equalsIgnoreCase(src)) {
                return opType;
            }
        }
        return null;
    }

    public FragmentOperationType toNewOpType() {
        return newOpType;
    }

}
