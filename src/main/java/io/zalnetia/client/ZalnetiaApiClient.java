/*
 * Implements the record API by building each request with RollbackRequests and handing it to the
 * inherited invokeApi, which sends it and returns the typed response with HTTP info or throws
 * ZalnetiaException.
 */
package io.zalnetia.client;

import io.zalnetia.ClientHandle;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.client.model.RollbackInfoList;

public class ZalnetiaApiClient extends AuthenticatingClient implements RecordApi {
    /**
     * Package-private, so instances are created from within this package.
     */
    ZalnetiaApiClient(ApiClientOptions options, Authenticator authenticator, ClientHandle clientHandle) {
        super(options, authenticator, clientHandle);
    }

    @Override
    public ApiResponseWHttpInfo<Void> saveRecord(RollbackInfo rollbackInfo) throws ZalnetiaException {
        return invokeApi(RollbackRequests.buildCreateRollbackRequest(rollbackInfo));
    }

    @Override
    public ApiResponseWHttpInfo<RollbackInfoList> findRecord(String volumeId) throws ZalnetiaException {
        return invokeApi(RollbackRequests.buildListRollbacksRequest(volumeId));
    }
}
