package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

/**
 * No extra state over ZalnetiaServerException; the type alone marks this case.
 */
public class ZalnetiaInternalServerErrorException extends ZalnetiaServerException {
    public ZalnetiaInternalServerErrorException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }
}
