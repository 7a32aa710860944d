/*
 * Binds the two outdated-version causes to JSON strings; asString and toString return the string
 * and fromString maps it back ignoring case.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OutdatedVersionCause {
    FORCED_VERSION("forcedVersion"),
    METADATA_SERIALIZATION_OUTDATED("metadataSerializationOutdated");

    private final String value;

    OutdatedVersionCause(String value) {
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
    public static OutdatedVersionCause fromString(String input) {
        for (var item : OutdatedVersionCause.values()) {
            if (item.value.equalsIgnoreCase(input)) {
                return item;
            }
        }

        // Anything else, null included, gives null; for example "FORCEDVERSION" gives
        // FORCED_VERSION but "forced" gives null.
        return null;
    }
}
