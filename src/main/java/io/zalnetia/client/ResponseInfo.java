package io.zalnetia.client;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import lombok.Data;

import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;

/**
 * Keeps only the response headers, in their string form; nothing else from the response is stored.
 */
@Data
public class ResponseInfo {
    private final MultivaluedMap<String, String> headers;

    public ResponseInfo(Response response) {
        // HTTP header names are case-insensitive; callers ask for them in upper case.
        this.headers = new StringKeyIgnoreCaseMultivaluedMap<>();
        this.headers.putAll(response.getStringHeaders());
    }
}
