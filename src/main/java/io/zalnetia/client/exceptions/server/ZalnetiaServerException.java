/*
 * Abstract base for server errors that turns a parsed error body into the message, status code,
 * error code and timestamp, with Lombok generating getters for the last two.
 */
package io.zalnetia.client.exceptions.server;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public abstract class ZalnetiaServerException extends ZalnetiaHttpException {
    private final String error;
    private final Instant timestamp;

    public ZalnetiaServerException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response.getMessage(), response.getStatus(), headers, body);
        this.error = response.getError();
        this.timestamp = response.getTimestamp();
    }
}
