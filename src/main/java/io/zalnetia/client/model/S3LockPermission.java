package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An S3 object-lock operation an S3 credential may perform, in the platform's JSON form.
 */
public enum S3LockPermission {
    OBJECT_LOCK("objectLock"),
    LEGAL_HOLD("legalHold"),
    BYPASS_GOVERNANCE("bypassGovernance");

    private final String value;

    S3LockPermission(String value) {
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
    public static S3LockPermission fromValue(String value) {
        for (S3LockPermission item : S3LockPermission.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
