package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * Adds nothing to ZalnetiaServerException; the separate type lets callers catch this case alone.
 */
public class ZalnetiaPreconditionFailedException extends ZalnetiaServerException {
    public ZalnetiaPreconditionFailedException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
