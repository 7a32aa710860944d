package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How an immutable object may still be modified, in the platform's JSON form.
 */
public enum ImmutabilityModifyMode {
    OFF("off"),
    FULL("full"),
    APPEND_ONLY("appendOnly");

    private final String value;

    ImmutabilityModifyMode(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @JsonCreator
    public static ImmutabilityModifyMode fromValue(String value) {
        for (ImmutabilityModifyMode mode : ImmutabilityModifyMode.values()) {
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return null;
    }
}
