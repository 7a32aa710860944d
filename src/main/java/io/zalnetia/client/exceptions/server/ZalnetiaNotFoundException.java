package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * No extra state over ZalnetiaServerException; only the type tells this case apart.
 */
public class ZalnetiaNotFoundException extends ZalnetiaServerException {
    public ZalnetiaNotFoundException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
