package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Protocol of an on-prem node as the platform stores it.
 */
public enum OnPremNodeProtocol {
    S3("s3"),
    SMB("smb");

    private final String value;

    OnPremNodeProtocol(String value) {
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
    public static OnPremNodeProtocol fromValue(String value) {
        for (OnPremNodeProtocol item : OnPremNodeProtocol.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
