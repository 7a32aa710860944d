/*
 * Builds the request description for sending analytics: a JSON POST to /analytics that carries the
 * given request as its body.
 */
package io.zalnetia.client;

import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.AnalyticsRequest;
import io.zalnetia.client.model.SendAnalyticsResponse;

import jakarta.ws.rs.core.GenericType;

class AnalyticsRequests {
    public static InvokeApiArgs<SendAnalyticsResponse> buildSendAnalyticsRequest(AnalyticsRequest analyticsRequest) {
        // verify the required parameter 'body' is set
        if (analyticsRequest == null) {
            throw new IllegalArgumentException("Missing the required parameter 'body' when calling sendAnalytics");
        }

        String path = "/analytics";

        String[] contentType = {"application/json"};
        // The anonymous GenericType subclass keeps SendAnalyticsResponse as a type argument at
        // runtime for decoding. Accept stays null, so InvokeApiArgs picks its default.
        // Authentication stays on because it is never switched off.
        return InvokeApiArgs.<SendAnalyticsResponse>builder(new GenericType<SendAnalyticsResponse>() {
                })
                .setPath(path)
                .setMethod(HTTPMethod.POST)
                .setQueryParams(null)
                .setBody(analyticsRequest)
                .setFormParams(null)
                .setAccept(null)
                .setContentType(contentType)
                .build();
    }
}
