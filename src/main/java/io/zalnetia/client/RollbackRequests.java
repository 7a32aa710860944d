/*
 * Builds the two rollback calls. One creates a rollback by POSTing a JSON RollbackInfo to
 * /rollbacks with no response data. The other lists one volume's rollbacks with GET /rollbacks and
 * a volumeId query. Both keep authentication at its default of on.
 */
package io.zalnetia.client;

import io.zalnetia.NetworkException;
import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.client.model.RollbackInfoList;
import io.zalnetia.client.utils.Parameter;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

import java.util.ArrayList;

class RollbackRequests {
    /**
     * The Void type argument marks a call whose reply has no data to decode into an object.
     */
    public static InvokeApiArgs<Void> buildCreateRollbackRequest(RollbackInfo rollbackInfo) {
        // verify the required parameter 'body' is set
        if (rollbackInfo == null) {
            throw new IllegalArgumentException("Missing the required parameter 'body' when calling updateVolume");
        }

        String path = "/rollbacks";

        String[] contentType = {"application/json"};
        // Accept stays null, so InvokeApiArgs fills in its default.
        return InvokeApiArgs.<Void>builder(new GenericType<Void>() {
                })
                .setPath(path)
                .setMethod(HTTPMethod.POST)
                .setQueryParams(null)
                .setBody(rollbackInfo)
                .setFormParams(null)
                .setAccept(null)
                .setContentType(contentType)
                .build();
    }

    /**
     * Uses the same path as create; the method and the query parameter tell the two apart.
     */
    public static InvokeApiArgs<RollbackInfoList> buildListRollbacksRequest(String volumeId) throws NetworkException {
        // verify the required parameter 'volumeId' is set
        if (volumeId == null) {
            throw new IllegalArgumentException("Missing the required parameter 'volumeId' when calling listRollbacks");
        }

        String path = "/rollbacks";

        var queryParams = new ArrayList<Parameter>();
        // volumeId is sent as a query parameter, not as a path segment. A null value is rejected
        // above, but an empty one is not.
        queryParams.addAll(ParameterEncoder.parameterToPairs(null, "volumeId", volumeId, false));

        String[] accept = {"application/json"};
        // Content type is null here, so the empty-array default applies, and no body or form data
        // is sent.
        return InvokeApiArgs.<RollbackInfoList>builder(new GenericType<RollbackInfoList>() {
                })
                .setPath(path)
                .setMethod(HTTPMethod.GET)
                .setQueryParams(queryParams)
                .setBody(null)
                .setFormParams(null)
                .setAccept(accept)
                .setContentType(null)
                .build();
    }
}
