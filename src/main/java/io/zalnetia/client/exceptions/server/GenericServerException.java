/*
 * Chooses the exception type for a parsed server error: when the error code equals the
 * two-factor-required code, the raw body is read again as the 2FA body and wrapped in
 * TwoFARequiredException; otherwise a plain GenericServerException is returned.
 */
package io.zalnetia.client.exceptions.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import io.zalnetia.client.utils.JsonMapperProvider;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GenericServerException extends ZalnetiaServerException {
    public GenericServerException(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body) {
        super(response, headers, body);
    }

    public static GenericServerException fromResponse(ZalnetiaExceptionResponseBody response, Map<String, List<String>> headers, String body){
        if (Objects.equals(response.getError(), PlatformErrorCode.TWO_FA_REQUIRED.asString())){
            try {
                var mapper = JsonMapperProvider.getObjectMapper();
                // The raw text is parsed again because the base body type has no data field.
                var data = mapper.readValue(body, Zalnetia2FAExceptionResponseBody.class);
                return new TwoFARequiredException(data, headers, body);
            } catch (JsonProcessingException e) {
                System.err.println("Error deserializing 2FARequired error exception");
                e.printStackTrace();
            }
        }

        return new GenericServerException(response, headers, body);
    }
}
