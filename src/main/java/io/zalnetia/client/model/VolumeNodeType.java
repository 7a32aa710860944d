/*
 * Binds volume node kinds to JSON strings and carries a custom-node flag per constant; getValue
 * and toString give the string, isCustomNode the flag, and fromValue maps the string back.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum VolumeNodeType {
    /**
     * The second argument marks a custom node; only ZALNETIA is false.
     */
    ON_PREM("onPrem", true),
    PUBLIC_CLOUD("publicCloud", true),
    PRIVATE_CLOUD("privateCloud", true),
    ZALNETIA("zalnetia", false);

    private final String value;

    /**
     * Final and set per constant by the constructor.
     */
    private final boolean isCustomNode;

    VolumeNodeType(String value, boolean isCustomNode) {
        this.value = value;
        this.isCustomNode = isCustomNode;
    }

    public boolean isCustomNode() {
        return this.isCustomNode;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static VolumeNodeType fromValue(String text) {
        for (VolumeNodeType b : VolumeNodeType.values()) {
            // Case-sensitive match: "onPrem" gives ON_PREM, while "onprem" or null gives null.
            if (b.value.equals(text)) {
                return b;
            }
        }
        return null;
    }
}
