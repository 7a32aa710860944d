/*
 * Serves three volume-rollback API operations over one shared session: listing usage changes
 * within a time range, listing earlier snapshots, and starting a rollback. Each runs
 * checkVolumeState first, then validates its input, hands off to UsageRanges or
 * VolumeRollbackService, and completes the Vert.x handler with a JSON result. Failures are thrown
 * as ApiError exceptions rather than passed to the handler as failed futures, so the handler is
 * only ever given a succeeded future.
 */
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

    /**
     * The same session is used for state checks and volume lookups, and is passed on to the helper
     * services.
     */
    private final ZalnetiaSession session;

    public RollbackApiImpl(ZalnetiaSession session) {
        this.session = session;
    }

    @Override
    public void listRollbackChanges(String volumeId, String since, String until, ServiceRequest request,
                              Handler<AsyncResult<ServiceResponse>> handler) {
        // This runs before parameter validation, so a locked or logged-out session is reported
        // even when volumeId is also missing.
        checkVolumeState();
        if (volumeId == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing parameter '%s'", "volumeId");
        }

        Volume volume = session.getVolumeNode(volumeId);
        if (volume == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_NOT_FOUND, "Volume id not found '%s'", volumeId);
        }

        // The since and until strings are passed through as received, and UsageRanges decides how
        // they bound the range.
        List<TimestampedValue> changes = UsageRanges.listUsage(session, volume, since, until);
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

        Volume volume = session.getVolumeNode(volumeId);
        if (volume == null) {
            throw ApiError.newSimpleException(HttpURLConnection.HTTP_NOT_FOUND, "Volume id not found '%s'", volumeId);
        }

        List<VolumeSnapshot> sources;
        try {
            sources = UsageRanges.listSnapshots(session, volumeId);
        } catch (ZalnetiaException e) {
            // The ZalnetiaException's detail is dropped, so the client only gets a generic 500
            // message.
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
        // Both fields are checked on the JSON form before VolumeRollbackService is called.
        RequiredParamsValidator.requireParameters(json, "volumeId", "rollbackDate");
        JsonObject entity = VolumeRollbackService.rollbackVolume(session, rollbackOptions).toJson();
        ServiceResponse response = ServiceResponse.completedWithJson(entity);
        handler.handle(Future.succeededFuture(response));
    }

    /**
     * The checks are ordered: isDiagnosticsEnabled comes first, then login, then lock, so a
     * session in several of these states reports only the first matching error.
     */
    private void checkVolumeState() {
        if (session.isDiagnosticsEnabled()) {
            throw ApiError.migrationInProgress();
        } else if (!session.isLoggedIn()) {
            throw ApiError.notLoggedIn();
        } else if (session.isLocked()) {
            throw ApiError.sessionLocked();
        }
    }
}
