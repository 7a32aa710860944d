/*
 * Builds the GET for /v1/public/app-version that expects a JSON reply.
 */
package io.zalnetia.client;

import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.AppVersion;

import jakarta.ws.rs.core.GenericType;

class AppVersionRequests {
    public static InvokeApiArgs<AppVersion> buildAppVersionRequest() {
        String path = "/v1/public/app-version";

        String[] accept = {"application/json"};
        // Authentication is switched off here, and every other builder default applies, so there
        // is no body and no query. The anonymous GenericType keeps AppVersion for decoding.
        return InvokeApiArgs.<AppVersion>builder(new GenericType<AppVersion>() {
                })
                .setPath(path)
                .setMethod(HTTPMethod.GET)
                .setAccept(accept)
                .setAuthenticateRequest(false)
                .build();
    }
}
