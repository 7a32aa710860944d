package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An interface a volume can be reached through, in the platform's JSON form.
 */
public enum VolumeInterface {
    FILE_SYSTEM("fileSystem"),
    S3("s3");

    private final String value;

    VolumeInterface(String value) {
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
    public static VolumeInterface fromValue(String value) {
        for (VolumeInterface item : VolumeInterface.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
