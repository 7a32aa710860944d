/*
 * Maps each operation to its JSON string: asString writes the string and fromString finds the
 * constant by case-insensitive match, so "ROLLBACK" and "rollback" both give ROLLBACK.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum App2FAOperationEnum {
    REMOVE_IMMUTABILITY("removeImmutability"),
    SET_IMMUTABILITY("setImmutability"),
    TRASH_DELETE("trashDelete"),
    ROLLBACK("rollback"),
    SET_AIR_GAP("setAirGap");

    private final String type;

    App2FAOperationEnum(String type) {
        this.type = type;
    }

    @JsonCreator
    public static App2FAOperationEnum fromString(String type) {
        for (App2FAOperationEnum b : App2FAOperationEnum.values()) {
            if (b.type.equalsIgnoreCase(type)) {
                return b;
            }
        }
        // No match, null included, gives null.
        return null;
    }

    @JsonValue
    public String asString() {
        return this.type;
    }
}
