package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.ClientPreLoginWhiteLabel;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

/**
 * Branding shown before login: GET /white-label/{rebrandId}, without a token.
 */
public class WhiteLabelApi extends AuthenticatingClient {

    public WhiteLabelApi(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    public ApiResponseWHttpInfo<ClientPreLoginWhiteLabel> getWhiteLabel(String rebrandId) throws ZalnetiaException {
        if (rebrandId == null) {
            throw new IllegalArgumentException("Missing the required parameter 'rebrandId' when calling getWhiteLabel");
        }
        return invokeApi(InvokeApiArgs.<ClientPreLoginWhiteLabel>builder(new GenericType<ClientPreLoginWhiteLabel>() {
                })
                .setPath("/white-label/" + ParameterEncoder.urlEncode(rebrandId))
                .setMethod(HTTPMethod.GET)
                .setAccept(new String[]{"application/json"})
                .setAuthenticateRequest(false)
                .build());
    }
}
