package io.zalnetia.client.exceptions.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How the platform sends a two-factor code. toString gives the JSON value, which the CLI
 * matches to choose its prompt.
 */
public enum TFAMethod {
    EMAIL("email"),
    TOTP("totp");

    private final String value;

    TFAMethod(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Ignores case; an unknown or null value gives null.
     */
    @JsonCreator
    public static TFAMethod fromValue(String value) {
        for (TFAMethod method : TFAMethod.values()) {
            if (method.value.equalsIgnoreCase(value)) {
                return method;
            }
        }
        return null;
    }
}
