package io.zalnetia.client;

import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.UpdateVolumeRequest;

/**
 * Volume updates on the platform.
 */
public interface ItemApi {
    ApiResponseWHttpInfo<Void> updateItem(UpdateVolumeRequest updateVolumeRequest, String volumeId) throws ZalnetiaException;
}
