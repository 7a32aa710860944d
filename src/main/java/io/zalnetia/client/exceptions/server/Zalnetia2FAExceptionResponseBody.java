/*
 * Extends the generic error body with the JSON data object sent when two-factor authentication is
 * required; GenericServerException reads the raw body into this type.
 */
package io.zalnetia.client.exceptions.server;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Zalnetia2FAExceptionResponseBody extends ZalnetiaExceptionResponseBody {
    @JsonProperty("data")
    private Zalnetia2FAExceptionResponseBodyData data;

    public Zalnetia2FAExceptionResponseBodyData getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(Zalnetia2FAExceptionResponseBodyData value) {
        this.data = value;
    }
}
