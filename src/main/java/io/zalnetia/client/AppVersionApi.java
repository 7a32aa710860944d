/*
 * Client call that fetches the server's app version.
 */
package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.AppVersion;

public class AppVersionApi extends AuthenticatingClient {

    public AppVersionApi(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    public ApiResponseWHttpInfo<AppVersion> getAppVersion() throws ZalnetiaException {
        // The request is built with authentication off, so this call needs no token.
        return invokeApi(AppVersionRequests.buildAppVersionRequest());
    }
}
