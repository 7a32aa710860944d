package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * Same data as ZalnetiaServerException; only the class differs, for catching this case.
 */
public class ZalnetiaTooManyRequestsException extends ZalnetiaServerException {
    public ZalnetiaTooManyRequestsException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
