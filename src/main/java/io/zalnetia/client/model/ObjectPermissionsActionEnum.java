package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An action a user may take on the objects under a path prefix, in the platform's JSON form.
 */
public enum ObjectPermissionsActionEnum {
    OBJECTS_READ("objectsRead"),
    OBJECTS_WRITE("objectsWrite"),
    IMMUTABILITY_WRITE("immutabilityWrite"),
    TRASH_CLEAR("trashClear");

    private final String value;

    ObjectPermissionsActionEnum(String value) {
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
    public static ObjectPermissionsActionEnum fromValue(String value) {
        for (ObjectPermissionsActionEnum item : ObjectPermissionsActionEnum.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
