/*
 * Message-only exception type within the ConfigException hierarchy.
 */
package io.zalnetia;

public class ApiErrorException extends ConfigException {

    public ApiErrorException(String message) {
        super(message);
    }

}
