package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * Same data as ZalnetiaServerException; only the type differs, so callers can catch it by class.
 */
public class ZalnetiaBadRequestException extends ZalnetiaServerException {
    public ZalnetiaBadRequestException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
