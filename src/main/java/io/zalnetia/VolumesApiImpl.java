package io.zalnetia;

import io.zalnetia.backend.service.VolumesApi;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.model.AirGapSchedules;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.VolumeConfig;
import io.zalnetia.common.model.VolumeReport;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

import java.util.List;

/**
 * Lists the session's volumes and changes a volume's configuration through VolumeConfigApplier.
 * Failures are thrown as ApiError.
 */
public class VolumesApiImpl implements VolumesApi {
    private final ZalnetiaSession session;

    public VolumesApiImpl(ZalnetiaSession session) {
        this.session = session;
    }

    @Override
    public void listVolumes(ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        JsonArray volumes = new JsonArray();
        session.listVolumeNodes().forEach(volume -> volumes.add(VolumeMapper.toVolume(session, volume).toJson()));
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(volumes)));
    }

    @Override
    public void getVolumeById(String volumeId, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        Volume volume = findVolume(volumeId);
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(VolumeMapper.toVolume(session, volume).toJson())));
    }

    /**
     * Answers the volume as it stands after the change, with the warnings of the change.
     */
    @Override
    public void updateVolume(String volumeId, VolumeConfig body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        if (body == null) {
            throw ApiError.newSimpleException(400, "Missing volume configuration");
        }
        var volume = VolumeMapper.toVolume(session, findVolume(volumeId));
        List<String> warnings = VolumeConfigApplier.applyChanges(session, volume, body);
        var updated = VolumeMapper.toVolume(session, findVolume(volumeId));
        handler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(new VolumeReport(updated, warnings).toJson())));
    }

    /**
     * Checks an air-gap schedule without applying it: 204 when every interval is valid, otherwise
     * the ApiError of the first bad interval.
     */
    @Override
    public void verifyVolume(String volumeId, AirGapSchedules body, ServiceRequest context, Handler<AsyncResult<ServiceResponse>> handler) {
        checkAccess();
        findVolume(volumeId);
        if (body != null && body.getSchedules() != null) {
            VolumeConfigApplier.validateAirGapIntervals(body.getSchedules());
        }
        handler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
    }

    private Volume findVolume(String volumeId) {
        Volume volume = volumeId == null ? null : session.getVolumeNodeById(volumeId);
        if (volume == null) {
            throw ApiError.newSimpleException(404, "Volume not found '%s'", volumeId);
        }
        return volume;
    }

    private void checkAccess() {
        if (session.isDiagnosticsEnabled()) {
            throw ApiError.migrationInProgress();
        }
        if (!session.isLoggedIn()) {
            throw ApiError.notLoggedIn();
        }
        if (session.isLocked()) {
            throw ApiError.sessionLocked();
        }
    }
}
