package io.zalnetia;

import io.zalnetia.backend.service.RollbackApi;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.TimestampedValue;
import io.zalnetia.common.model.VolumeRollback;
import io.zalnetia.common.model.VolumeSnapshot;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

import java.net.HttpURLConnection;
import java.util.List;

public class RollbackApiImpl implements RollbackApi {

    private final ZalnetiaSession volumeManager;

    public RollbackApiImpl(ZalnetiaSession volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Override
    public void listRollbackChanges(String volumeId, String since, String until, ServiceRequest request,
                              Handler<AsyncResult<ServiceResponse>> handler) {
        checkVolumeState();
        if (volumeId == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing parameter '%s'", "volumeId");
        }

        Volume volume = volumeManager.getVolumeNode(volumeId);
        if (volume == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_NOT_FOUND, "Volume id not found '%s'", volumeId);
        }

        List<TimestampedValue> changes = UsageRanges.listUsage(volumeManager, volume, since, until);
        JsonArray array = new JsonArray();
        changes.forEach(value -> array.add(value.toJson()));
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
    }

    @Override
    public void listRollbacks(String volumeId, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        checkVolumeState();
        if (volumeId == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing parameter '%s'", "volumeId");
        }

        Volume volume = volumeManager.getVolumeNode(volumeId);
        if (volume == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_NOT_FOUND, "Volume id not found '%s'", volumeId);
        }

        List<VolumeSnapshot> sources;
        try {
            sources = UsageRanges.listSnapshots(volumeManager, volumeId);
        } catch (ZalnetiaException e) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Error fetching previous rollbacks from server");
        }

        JsonArray array = new JsonArray();

        sources.forEach(value -> array.add(value.toJson()));

        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(array)));
    }

    @Override
    public void rollback(VolumeRollback rollbackOptions, ServiceRequest request, Handler<AsyncResult<ServiceResponse>> handler) {
        checkVolumeState();
        JsonObject json = rollbackOptions.toJson();
        RequiredParamsValidator.requireParameters(json, "volumeId", "rollbackDate");
        JsonObject entity = VolumeRollbackService.rollbackVolume(volumeManager, rollbackOptions).toJson();
        ServiceResponse response = ServiceResponse.completedWithJson(entity);
        handler.handle(Future.succeededFuture(response));
    }

    private void checkVolumeState() {
        if (volumeManager.isDiagnosticsEnabled()) {
            throw ApiError.migrationInProgress();
        } else if (!volumeManager.isLoggedIn()) {
            throw ApiError.notLoggedIn();
        } else if (volumeManager.isLocked()) {
            throw ApiError.sessionLocked();
        }
    }
}
