package io.zalnetia.client;

import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.AnalyticsRequest;
import io.zalnetia.client.model.SendAnalyticsResponse;

/**
 * Sends the analytics batch and returns the platform's acknowledgements.
 */
public interface ExchangeApi {
    ApiResponseWHttpInfo<SendAnalyticsResponse> exchange(AnalyticsRequest analyticsRequest) throws ZalnetiaException;
}
