/*
 * Maps the platform's error code strings to constants for JSON binding: asString writes the code
 * and fromString reads it back, ignoring case.
 */
package io.zalnetia.client.exceptions.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum PlatformErrorCode {
    TWO_FA_DISABLED("2FADisabled"),
    INVALID_2FA_CODE("Invalid2FACode"),
    TWO_FA_REQUIRED("2FARequired");

    private String code;

    PlatformErrorCode(String code) {
        this.code = code;
    }

    @JsonCreator
    public static PlatformErrorCode fromString(String code) {
        for (PlatformErrorCode b : PlatformErrorCode.values()) {
            if (b.code.equalsIgnoreCase(code)) {
                return b;
            }
        }
        // Unknown codes and null input give null rather than an exception.
        return null;
    }

    @JsonValue
    public String asString() {
        return code;
    }
}
