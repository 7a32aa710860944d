/*
 * Maps the three old operation kinds to their stored lowercase names and to their
 * `NodeOperationType` equivalents. `fromString` scans the constants case-insensitively and returns
 * null for an unknown or null name, because `equalsIgnoreCase(null)` is false.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;

import java.util.Objects;

public enum OldNodeOperationType {
    CREATE("create", NodeOperationType.CREATE),
    DELETE("delete", NodeOperationType.DELETE),
    RENAME("rename", NodeOperationType.RENAME);

    private final String value;
    private final NodeOperationType newOpType;

    OldNodeOperationType(String value, NodeOperationType newOpType) {
        this.value = Objects.requireNonNull(value);
        this.newOpType = Objects.requireNonNull(newOpType);
    }

    public String asString() {
        return value;
    }

    public static OldNodeOperationType fromString(String value) {
        for (OldNodeOperationType opType : OldNodeOperationType.values()) {
            if (opType.asString().equalsIgnoreCase(value)) {
                return opType;
            }
        }
        return null;
    }

    public NodeOperationType toNewOpType() {
        return newOpType;
    }
}
