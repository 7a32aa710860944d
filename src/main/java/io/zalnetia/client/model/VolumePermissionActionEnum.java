package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An action a user may take on a whole volume, in the platform's JSON form.
 */
public enum VolumePermissionActionEnum {
    ROLLBACK("rollback");

    private final String value;

    VolumePermissionActionEnum(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Ignores case; an unknown or null value gives null.
     */
    @JsonCreator
    public static VolumePermissionActionEnum fromValue(String value) {
        for (VolumePermissionActionEnum item : VolumePermissionActionEnum.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
