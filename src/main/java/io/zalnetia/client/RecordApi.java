package io.zalnetia.client;

import io.zalnetia.ZalnetiaException;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.client.model.RollbackInfoList;

/**
 * Rollback records kept by the platform.
 */
public interface RecordApi {
    ApiResponseWHttpInfo<Void> saveRecord(RollbackInfo rollbackInfo) throws ZalnetiaException;

    ApiResponseWHttpInfo<RollbackInfoList> findRecord(String volumeId) throws ZalnetiaException;
}
