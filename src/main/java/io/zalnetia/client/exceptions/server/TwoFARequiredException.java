/*
 * A server exception for the two-factor-required case that also keeps the data part of the 2FA
 * error body, taken from it once at construction and replaceable through the setter.
 */
package io.zalnetia.client.exceptions.server;

import java.util.List;
import java.util.Map;

public class TwoFARequiredException extends GenericServerException {
    private Zalnetia2FAExceptionResponseBodyData data;

    public TwoFARequiredException(Zalnetia2FAExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
        data = response.getData();
    }

    public Zalnetia2FAExceptionResponseBodyData getData() {
        return data;
    }

    public void setData(Zalnetia2FAExceptionResponseBodyData data) {
        this.data = data;
    }
}
