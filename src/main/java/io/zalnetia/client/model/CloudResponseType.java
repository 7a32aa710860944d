/*
 * Codes cloud response kinds as integers in JSON: getValue writes the number and fromValue scans
 * the constants for it.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum CloudResponseType {
    /**
     * The codes run 0 to 9 in declaration order.
     */
    ACCESS_DENIED(0),

    NO_SUCH_BUCKET(1),

    NO_SUCH_KEY(2),

    INVALID_CREDENTIALS(3),

    CLOUD_CONFIGURATION_ERROR(4),

    SDK_CLIENT_EXCEPTION(5),

    CONNECTION_ERROR(6),

    CLOUD_SERVICE_EXCEPTION(7),

    THROTTLING(8),

    OTHER_EXCEPTION(9);

    private final int value;

    private CloudResponseType(int value) {
        this.value = value;
    }

    @JsonValue
    public int getValue() {
        return value;
    }

    /**
     * A number with no constant, for example 10, returns null instead of failing.
     */
    @JsonCreator
    public static CloudResponseType fromValue(int value) {
        for (CloudResponseType item : CloudResponseType.values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
