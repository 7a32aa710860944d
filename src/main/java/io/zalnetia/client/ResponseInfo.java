package io.zalnetia.client;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import lombok.Data;

/**
 * Keeps only the response headers, in their string form; nothing else from the response is stored.
 */
@Data
public class ResponseInfo {
    private final MultivaluedMap<String, String> headers;

    public ResponseInfo(Response response) {
        this.headers = response.getStringHeaders();
    }
}
