package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How widely the platform spreads a volume's data, in the platform's JSON form.
 */
public enum VolumeDispersionType {
    WORLDWIDE("worldwide"),
    CONTINENT("continent"),
    COUNTRY("country");

    private final String value;

    VolumeDispersionType(String value) {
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
    public static VolumeDispersionType fromValue(String value) {
        for (VolumeDispersionType item : VolumeDispersionType.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
