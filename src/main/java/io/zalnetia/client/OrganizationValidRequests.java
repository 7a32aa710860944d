/*
 * Builds the unauthenticated GET to /sso/organization-valid, with the organization name sent as
 * the "name" query parameter.
 */
package io.zalnetia.client;

import io.zalnetia.NetworkException;
import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.SsoOrganizationValid;
import io.zalnetia.client.utils.Parameter;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

import java.util.ArrayList;

class OrganizationValidRequests {
    public static InvokeApiArgs<SsoOrganizationValid> buildOrganizationValidRequest(String orgName) throws NetworkException {
        // verify the required parameter 'orgName' is set
        if (orgName == null) {
            throw new IllegalArgumentException("Missing the required parameter 'orgName' when calling checkOrganizationValid");
        }

        String path = "/sso/organization-valid";

        var queryParams = new ArrayList<Parameter>();
        // parameterToPairs gets no collection format. A null orgName never reaches it because of
        // the check above, but an empty one does.
        queryParams.addAll(ParameterEncoder.parameterToPairs(null, "name", orgName, false));

        String[] accept = {"application/json"};
        // Content type is null, so the constructor's empty-array default applies. Authentication
        // is off, and the anonymous GenericType keeps SsoOrganizationValid for decoding the JSON
        // reply.
        return InvokeApiArgs.<SsoOrganizationValid>builder(new GenericType<SsoOrganizationValid>() {
                })
                .setPath(path)
                .setMethod(HTTPMethod.GET)
                .setQueryParams(queryParams)
                .setBody(null)
                .setFormParams(null)
                .setAccept(accept)
                .setContentType(null)
                .setAuthenticateRequest(false)
                .build();
    }

}
