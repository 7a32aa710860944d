package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * Carries nothing beyond ZalnetiaServerException; the distinct class is what callers catch on.
 */
public class ZalnetiaForbiddenException extends ZalnetiaServerException {
    public ZalnetiaForbiddenException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
