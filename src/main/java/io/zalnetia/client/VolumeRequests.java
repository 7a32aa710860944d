/*
 * Builds the PATCH that updates one volume at /volumes/{volumeId}, with the change set sent as the
 * JSON body.
 */
package io.zalnetia.client;

import io.zalnetia.client.InvokeApiArgs.HTTPMethod;
import io.zalnetia.client.model.UpdateVolumeRequest;
import io.zalnetia.client.utils.ParameterEncoder;

import jakarta.ws.rs.core.GenericType;

class VolumeRequests {
    public static InvokeApiArgs<Void> buildUpdateVolumeRequest(UpdateVolumeRequest updateVolumeRequest, String volumeId) {
        // verify the required parameter 'body' is set
        if (updateVolumeRequest == null) {
            throw new IllegalArgumentException("Missing the required parameter 'body' when calling updateVolume");
        }
        // verify the required parameter 'volumeId' is set
        if (volumeId == null) {
            throw new IllegalArgumentException("Missing the required parameter 'volumeId' when calling updateVolume");
        }

        // replaceAll takes a regex, so the braces are escaped. The id goes through
        // ParameterEncoder.urlEncode before it is put into the path.
        String path = "/volumes/{volumeId}".replaceAll("\\{volumeId\\}", ParameterEncoder.urlEncode(volumeId));

        String[] contentType = {"application/json"};
        // Accept stays null for the default, and authentication stays on.
        return InvokeApiArgs.<Void>builder(new GenericType<Void>() {
                })
                .setPath(path)
                .setMethod(HTTPMethod.PATCH)
                .setQueryParams(null)
                .setBody(updateVolumeRequest)
                .setFormParams(null)
                .setAccept(null)
                .setContentType(contentType)
                .build();
    }
}
