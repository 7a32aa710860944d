/*
 * Serves the analytics endpoints of a Vert.x web API service by reading from the session. Every
 * public method first runs checkAnalyticsAccess, which throws before any data is read. Volume ids
 * are then mapped to namespace ids through resolveVolumeId, the date strings become a time range,
 * and samples of one analytics type are fetched from the session's volume statistics. Results
 * reach the handler only as a succeeded future carrying JSON, so errors surface as exceptions
 * thrown from the call itself, never as a failed future.
 */
package io.zalnetia;

import io.zalnetia.backend.service.AnalyticsApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

public class AnalyticsApiImpl implements AnalyticsApi {
    /**
     * Shared by all endpoints: access flags, volume nodes and the statistics store are all read
     * through it on each call.
     */
    private final ZalnetiaSession session;

    public AnalyticsApiImpl(ZalnetiaSession session) {
        this.session = session;
    }

    @Override
    public void volumeCurrentValues(String volumeId, ServiceRequest serviceRequest,
            Handler<AsyncResult<ServiceResponse>> resultHandler) {
        // Must run before resolveVolumeId, so a caller who is not logged in, or whose session is
        // locked, gets the access error rather than a 404 for an unknown volume.
        checkAnalyticsAccess();

        // A null volumeId resolves to a null cloudId and is passed to AnalyticsUtils as is. An unknown
        // id yields a 404.
        var cloudId = resolveVolumeId(volumeId);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(
                        AnalyticsUtils.volumeAnalytics(session, cloudId).toJson())));
    }

    @Override
    public void cacheCurrentValues(String cacheId, ServiceRequest serviceRequest,
            Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // Unlike the volume endpoints, the cache id goes to AnalyticsUtils unresolved, so no
        // lookup or 404 happens here.
        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(
                        AnalyticsUtils.cacheAnalytics(session, cacheId).toJson())));
    }

    @Override
    public void listCacheFreeAnalytics(
            String cacheId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // The range is built from the raw date strings by AnalyticsUtils.
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        // With a cache id, getSamples filters FREE_SPACE samples to that id. With null,
        // getSamplesInRange is queried without an id filter. The cache id is used as given,
        // without the lookup that volume ids go through.
        var entries = cacheId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForCache.FREE_SPACE, cacheId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForCache.FREE_SPACE, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listCacheUsedAnalytics(
            String cacheId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        // Same selection as the free-space endpoint, but for USED_SPACE samples.
        var entries = cacheId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForCache.USED_SPACE, cacheId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForCache.USED_SPACE, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listZalnetiaThroughputReadAnalytics(
            String volumeId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // A volume id is replaced by its namespace id, which is the key passed to the per-volume
        // sample query. A null id stays null and selects the unfiltered query below.
        var cloudId = resolveVolumeId(volumeId);
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        var entries = cloudId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForVolume.ZALNETIA_READ, cloudId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForVolume.ZALNETIA_READ, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listZalnetiaThroughputWriteAnalytics(
            String volumeId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // Same id resolution and sample selection as the read-throughput endpoint, for the
        // ZALNETIA_WRITE type.
        var cloudId = resolveVolumeId(volumeId);
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        var entries = cloudId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForVolume.ZALNETIA_WRITE, cloudId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForVolume.ZALNETIA_WRITE, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listBandwidthUsageReadAnalytics(
            String volumeId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // Same pattern for BANDWIDTH_READ. An unknown volume id ends the request with a 404 before
        // the date strings are parsed.
        var cloudId = resolveVolumeId(volumeId);
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        var entries = cloudId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForVolume.BANDWIDTH_READ, cloudId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForVolume.BANDWIDTH_READ, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listBandwidthUsageWriteAnalytics(
            String volumeId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // Same pattern for BANDWIDTH_WRITE samples.
        var cloudId = resolveVolumeId(volumeId);
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        var entries = cloudId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForVolume.BANDWIDTH_WRITE, cloudId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForVolume.BANDWIDTH_WRITE, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listDownloadQueueAnalytics(
            String volumeId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // Same pattern for DOWNLOAD_SIZE samples.
        var cloudId = resolveVolumeId(volumeId);
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        var entries = cloudId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForVolume.DOWNLOAD_SIZE, cloudId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForVolume.DOWNLOAD_SIZE, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    @Override
    public void listUploadQueueAnalytics(
            String volumeId, String fromDate, String toDate,
            ServiceRequest serviceRequest, Handler<AsyncResult<ServiceResponse>> resultHandler) {
        checkAnalyticsAccess();

        // Same pattern for UPLOAD_SIZE samples.
        var cloudId = resolveVolumeId(volumeId);
        var timeRange = AnalyticsUtils.parseTimeRange(fromDate, toDate);

        var entries = cloudId != null
                ? session.getVolumeStats().getSamples(AnalyticsTypeForVolume.UPLOAD_SIZE, cloudId, timeRange)
                : session.getVolumeStats().getSamplesInRange(AnalyticsTypeForVolume.UPLOAD_SIZE, timeRange);

        resultHandler.handle(
                Future.succeededFuture(ServiceResponse.completedWithJson(AnalyticsUtils.toJsonArray(entries.getSamples()))));
    }

    /**
     * Returns null for null, otherwise the namespace id of the matching volume node. For example,
     * an id with no node throws a 404 ApiError whose message embeds that id, which ends the
     * request before any sample query.
     */
    private String resolveVolumeId(String volumeId) {
        // not all methods expect a volumeId
        if (volumeId == null) {
            return null;
        }

        // However, a non-null must be found
        var volume = session.getVolumeNode(volumeId);
        if (volume == null) {
            throw ApiError.newSimpleException(404, "Volume id not found '%s'", volumeId);
        }

        // The namespace id, not the id the caller sent, is what the sample queries and
        // AnalyticsUtils receive.
        return volume.getNamespaceId();
    }

    /**
     * Checks run in a fixed order, and the first failing one wins. Diagnostics mode reports a
     * migration in progress even for a logged-out session; after that comes login, then the
     * session lock.
     */
    private void checkAnalyticsAccess() {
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
