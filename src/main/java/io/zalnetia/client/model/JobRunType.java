/*
 * Names job run kinds by their JSON strings: asString, also used by toString, writes the string
 * and fromString matches it without regard to case.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum JobRunType {
    REGULAR("regular"),
    ACTIVE_INITIAL("activeInitial"),
    ACTIVE_SYNC("activeSync"),
    ACTIVE_RECONCILIATION("activeReconciliation");

    private final String value;

    JobRunType(String value) {
        this.value = value;
    }

    @JsonValue
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static JobRunType fromString(String input) {
        for (var item : JobRunType.values()) {
            if (item.value.equalsIgnoreCase(input)) {
                return item;
            }
        }

        // Unknown or null input returns null; for example "activeSync" gives ACTIVE_SYNC but
        // "sync" gives null.
        return null;
    }
}
