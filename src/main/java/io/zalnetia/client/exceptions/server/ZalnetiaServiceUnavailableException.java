package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * Same fields as ZalnetiaServerException; exists so callers can catch this case by type.
 */
public class ZalnetiaServiceUnavailableException extends ZalnetiaServerException {
    public ZalnetiaServiceUnavailableException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
