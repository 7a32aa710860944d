package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Versioning state of a volume's bucket as the platform reports it. fromValue ignores case and
 * returns null for an unknown or null value.
 */
public enum BucketVersioningState {
    DISABLED("disabled"),
    ACTIVE("active"),
    SUSPENDED("suspended");

    private final String value;

    BucketVersioningState(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    @JsonCreator
    public static BucketVersioningState fromValue(String value) {
        for (BucketVersioningState state : BucketVersioningState.values()) {
            if (state.value.equalsIgnoreCase(value)) {
                return state;
            }
        }
        return null;
    }
}
