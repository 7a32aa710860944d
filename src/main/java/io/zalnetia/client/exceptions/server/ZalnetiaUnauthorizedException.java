package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * Adds no fields to ZalnetiaServerException; the separate type lets callers catch this case alone.
 */
public class ZalnetiaUnauthorizedException extends ZalnetiaServerException {
    public ZalnetiaUnauthorizedException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
