/*
 * Two account lookups: the key-derivation parameters for an email, and whether an SSO organization
 * name is valid.
 */
package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.PreAuthResponse;
import io.zalnetia.client.model.SsoOrganizationValid;

public class OrganizationApi extends AuthenticatingClient {

    public OrganizationApi(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    public ApiResponseWHttpInfo<PreAuthResponse> getAccountKdfParams(String email) throws ZalnetiaException {
        // Returns the full response wrapper, unlike EmailAuthenticator.getAccountKdfParams, which
        // unwraps the data.
        return invokeApi(AuthRequests.getAuthParams(email));
    }

    public ApiResponseWHttpInfo<SsoOrganizationValid> checkOrganizationValid(String orgName) throws ZalnetiaException {
        // The request is built with authentication off, so it needs no token.
        return invokeApi(OrganizationValidRequests.buildOrganizationValidRequest(orgName));
    }
}
