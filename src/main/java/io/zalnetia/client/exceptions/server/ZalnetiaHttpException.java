/*
 * Base for errors from an HTTP response, keeping the status code, response headers and raw body
 * next to the message; ZalnetiaServerException fills these from a parsed error body.
 */
package io.zalnetia.client.exceptions.server;

import io.zalnetia.ZalnetiaException;

import java.util.List;
import java.util.Map;

public class ZalnetiaHttpException extends ZalnetiaException {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    public ZalnetiaHttpException(String message, int statusCode, Map<String, List<String>> headers, String body) {
        super(message);
        this.statusCode = statusCode;
        // The map is stored as given, without a copy.
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    public String getBody() {
        return this.body;
    }
}
