/*
 * Binds job run outcomes to JSON strings; asString and toString both give the string, and
 * fromString matches it ignoring case.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum JobRunFeedback {
    SUCCESS("success"),
    PARTIAL_SUCCESS("partialSuccess"),
    ERROR("error"),
    CANCELLED("cancelled");

    private String value;

    JobRunFeedback(String value) {
        this.value = value;
    }

    @JsonValue
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static JobRunFeedback fromString(String value) {
        for (var item : JobRunFeedback.values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }

        // Unknown or null input returns null, so the result may be null.
        return null;
    }
}
