package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.UpdateVolumeRequest;

/**
 * Volumes
 */
public class VolumeApi extends AuthenticatingClient implements ItemApi {

    VolumeApi(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    /***
     * Update a volume
     * Update a volume
     * @throws ZalnetiaException If fail to make API call
     */
    @Override
    public ApiResponseWHttpInfo<Void> updateItem(UpdateVolumeRequest updateVolumeRequest, String volumeId) throws ZalnetiaException {
        // A null request or volumeId throws IllegalArgumentException in the builder before
        // invokeApi runs.
        return invokeApi(VolumeRequests.buildUpdateVolumeRequest(updateVolumeRequest, volumeId));
    }
}
