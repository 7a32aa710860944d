/*
 * Collects cache changes bound for the platform and sends them later in a batch. Enqueue methods
 * turn a CacheInstance into a client request model and store it under a single lock. An init
 * request sits in its own slot where only the latest survives, and all other requests sit in an
 * insertion-ordered map with one entry per key. flush, under the same lock, sends the init request
 * first and then the map in order. Each request is dropped only once it has been published, so
 * failed ones stay queued for the next flush.
 */
package io.zalnetia;

import io.zalnetia.client.model.CreateCacheRequest;
import io.zalnetia.client.model.InitCachesRequest;
import io.zalnetia.client.model.UpdateCacheRequest;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.concurrent.atomic.AtomicReference;

public final class CachePublisher {

    private final Object lock = new Object();
    private final AtomicReference<InitCachesPlatformRequest> pendingVolumeRequest = new AtomicReference<>();
    /**
     * LinkedHashMap keeps the send order, and putLast moves a re-queued key to the end, so a
     * replaced request is sent after those queued since.
     */
    private final SequencedMap<String, PlatformCacheRequest> pendingRequests = new LinkedHashMap<>();

    public void enqueueVolumes(List<CacheInstance> caches) {
        synchronized (lock) {

            InitCachesRequest req = new InitCachesRequest();
            req.setCaches(caches.stream().map(CachePublisher::toRequestModel).toList());

            // Replaces any init request still waiting; the map of per-cache requests is left
            // untouched.
            enqueue(new InitCachesPlatformRequest(req));
        }

    }

    public void enqueueBlock(CacheInstance cache) {
        synchronized (lock) {
            CreateCacheRequest req = toRequestModel(cache);
            enqueue(new CreateCachePlatformRequest(req));
        }
    }

    public void enqueueBlockUpdate(CacheInstance cache) {
        synchronized (lock) {
            UpdateCacheRequest req = new UpdateCacheRequest();
            req.setCacheSizeLimit(nonNegative(cache.getLimit()));
            enqueue(new UpdateCachePlatformRequest(req, cache.getId()));
        }
    }

    public void enqueueRemoval(String appCacheId) {
        synchronized (lock) {
            enqueue(new RemoveCachePlatformRequest(appCacheId));
        }
    }

    private void enqueue(PlatformCacheRequest request) {
        Objects.requireNonNull(request, "PlatformCacheRequest");

        Loggers.systemLogger.info("Adding cache request to be sent to the platform later: {}", request);

        switch (request) {
            case InitCachesPlatformRequest r -> {
                // only the latest init request is kept
                pendingVolumeRequest.set(r);
            }
            default -> {
                // one pending request per key, the latest one replaces the previous
                pendingRequests.putLast(request.key(), request);
            }
        }
    }

    private static CreateCacheRequest toRequestModel(CacheInstance cache) {
        CreateCacheRequest request = new CreateCacheRequest();
        request.setAppCacheId(cache.getId());
        request.setPath(cache.getPath());
        request.setDisk(locationName(cache.getLocation()));
        request.setCacheSizeLimit(nonNegative(cache.getLimit()));
        return request;
    }

    private static String locationName(CacheDiskLocation location) {
        if (location instanceof LocalCacheLocation local) {
            String key = local.getCacheKey();
            // An empty cache key is reported as "default", and any location that is not a
            // LocalCacheLocation falls through to "N.A.".
            return key.isEmpty() ? "default" : key;
        }
        return "N.A.";
    }

    private static long nonNegative(long value) {
        // Zero and negative limits both become 0; for example, -1 gives 0 and 500 stays 500.
        return value > 0 ? value : 0L;
    }

    public void flush() {

        synchronized (lock) {
            try {

                InitCachesPlatformRequest initCaches = pendingVolumeRequest.get();
                if (initCaches != null) {
                    // The init slot is cleared only after a successful publish. If publishing
                    // throws, the outer catch logs it, the map is not sent this round, and both
                    // stay queued.
                    publish(initCaches);
                    pendingVolumeRequest.set(null);
                }

                // Each request is removed only after publish returns. A ZalnetiaException leaves
                // it in the map, and the loop moves on to the next key.
                for (Iterator<PlatformCacheRequest> it = pendingRequests.sequencedValues().iterator(); it.hasNext();) {
                    try {
                        PlatformCacheRequest req = it.next();
                        publish(req);

                        it.remove();
                    } catch (ZalnetiaException e) {
                        Loggers.systemLogger.error("Could not publish cache request to platform! Will retry later",
                                e);
                    }
                }

            } catch (ZalnetiaException e) {
                Loggers.systemLogger.error("Could not publish cache request to platform! Will retry later", e);
            } catch (Throwable t) {
                Loggers.systemLogger.error("Unexpected error while publishing cache to platform", t);
            }
        }

    }

    private static void publish(PlatformCacheRequest request) throws ZalnetiaException {
        Loggers.systemLogger.info("Publishing cache request to platform: {}", request);

        // The switch has no default because the interface is sealed, so adding a permitted request
        // type fails to compile until a case is added here.
        switch (request) {
            case InitCachesPlatformRequest r -> ZalnetiaClientManager.getClient().initCaches(r.request());
            case CreateCachePlatformRequest r -> ZalnetiaClientManager.getClient().createCache(r.request());
            // For updates and removals, key() is passed to the client as the cache id.
            case UpdateCachePlatformRequest r -> ZalnetiaClientManager.getClient().updateCache(r.request(), r.key());
            case RemoveCachePlatformRequest r -> ZalnetiaClientManager.getClient().deleteCache(r.key());
        }
    }

}
