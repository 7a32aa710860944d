package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.AnalyticsRequest;
import io.zalnetia.client.model.SendAnalyticsResponse;

public class AnalyticsApi extends AuthenticatingClient implements ExchangeApi {

    AnalyticsApi(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    /**
     * Send analytics
     * Send analytics data to the server
     *
     * @throws ZalnetiaException If fail to make API call
     */
    @Override
    public ApiResponseWHttpInfo<SendAnalyticsResponse> exchange(AnalyticsRequest analyticsRequest) throws ZalnetiaException {
        // A null request throws IllegalArgumentException in the builder before invokeApi runs.
        return invokeApi(AnalyticsRequests.buildSendAnalyticsRequest(analyticsRequest));
    }
}
