/*
 * Exposes cache management over a service API for one session. Every handler first calls
 * checkState, then either resolves a cache by id through the session or delegates to
 * CacheCommands. It replies through resultHandler with JSON built by CacheMapper, or with a
 * bodiless 204. State and lookup failures are thrown as ApiError exceptions rather than passed to
 * resultHandler as failed futures. The session is the only shared state, and each handler reads it
 * fresh, so no cache data is kept here between calls.
 */
package io.zalnetia;

import io.zalnetia.backend.service.CachesApi;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.cache.CacheLocationInfo;
import io.zalnetia.common.model.cache.FeCache;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.cache.FeCacheState;
import io.zalnetia.common.model.cache.RecoveryStatus;
import io.zalnetia.common.model.cache.ShareMountConfig;
import io.zalnetia.common.model.cache.StateChange;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.api.service.ServiceRequest;
import io.vertx.ext.web.api.service.ServiceResponse;

import java.util.ArrayList;
import java.util.List;

public class CachesApiImpl implements CachesApi
{
  /**
   * The single session that all handlers consult for state checks, cache lookup and commands.
   */
  private final ZalnetiaSession session;

  /**
   * Constructor.
   *
   * @param session the session whose caches are managed
   */
  public CachesApiImpl(final ZalnetiaSession session)
  {
    this.session = session;
  }

  /**
   * Resolves a cache id to its front-end model. An unknown id raises a 404 ApiError instead of
   * returning null, so callers can serialise the result directly.
   */
  private FeCache findCache(final String cacheId)
  {
    final CacheInstance cache = this.session.getCacheEntry(cacheId);

    if (cache == null)
    {
      throw ApiError.newSimpleException(404, "Cache id not found '%s'", cacheId);
    }

    return CacheMapper.buildCacheInfo(this.session, cache);
  }

  /**
   * The checks run in a fixed order and only the first match is reported: with diagnostics enabled
   * the caller gets the migration error even when also logged out or locked. Returns normally only
   * when diagnostics are off, the user is logged in and the session is unlocked.
   */
  private void checkState()
  {
    if (this.session.isDiagnosticsEnabled())
    {
      throw ApiError.migrationInProgress();
    }
    else if (!this.session.isLoggedIn())
    {
      throw ApiError.notLoggedIn();
    }
    else if (this.session.isLocked())
    {
      throw ApiError.sessionLocked();
    }
  }

  @Override
  public void cleanCache(final String cacheId,
                         final ServiceRequest request,
                         final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final CacheInstance cacheInstance = this.session.getCacheEntry(cacheId);

    if (cacheInstance == null)
    {
      throw ApiError.newSimpleException(404, "Cache id not found '%s'", cacheId);
    }

    // The lookup above guarantees a non-null instance here; success is reported as status 204 with
    // no body.
    CacheCommands.cleanCache(this.session, cacheInstance);
    resultHandler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void createCache(final FeCacheSettings settings,
                          final ServiceRequest request,
                          final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final CacheInstance cacheInstance = CacheCommands.createCache(this.session, settings);

    // The response describes the instance that CacheCommands returned, mapped against the current
    // session.
    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(CacheMapper.buildCacheInfo(this.session, cacheInstance).toJson())));
  }

  @Override
  public void deleteCache(final String cacheId,
                          final ServiceRequest request,
                          final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final CacheInstance cacheInstance = this.session.getCacheEntry(cacheId);

    if (cacheInstance == null)
    {
      throw ApiError.newSimpleException(404, "Cache id not found '%s'", cacheId);
    }

    // The state is read before deleteCache runs, so the response reports whether the cache was
    // evicting or frozen when deletion was requested.
    final FeCacheState state = CacheMapper.toCacheState(cacheInstance.isEvicting(), cacheInstance.isFrozen());

    CacheCommands.deleteCache(this.session, cacheInstance);
    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(new StateChange(state).toJson())));
  }

  @Override
  public void getCacheById(final String cacheId,
                           final ServiceRequest request,
                           final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(findCache(cacheId).toJson())));
  }

  @Override
  public void listCaches(final ServiceRequest request,
                         final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final List<FeCache> response = new ArrayList<>();

    // A session with no caches yields an empty JSON array, not an error.
    this.session.listCacheEntries().forEach(cache -> response.add(CacheMapper.buildCacheInfo(this.session, cache)));
    final JsonArray results = new JsonArray();

    response.forEach(feCache -> results.add(feCache.toJson()));
    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(results)));
  }

  @Override
  public void updateCache(final String cacheId,
                          final ShareMountConfig body,
                          final ServiceRequest request,
                          final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final CacheInstance cacheInstance = this.session.getCacheEntry(cacheId);

    if (cacheInstance == null)
    {
      throw ApiError.newSimpleException(404, "Cache id not found '%s'", cacheId);
    }

    CacheCommands.updateCache(this.session, cacheInstance, body);
    // The cache is looked up again after the update so the response shows its settings afterwards;
    // findCache repeats the 404 check on that second read.
    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(findCache(cacheId).toJson())));
  }

  @Override
  public void recoverCache(final CacheLocationInfo body,
                           final ServiceRequest request,
                           final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    // Responds 204 once CacheCommands.recoverCache returns; the status is then read through
    // recoverCacheStatus.
    CacheCommands.recoverCache(this.session, body);
    resultHandler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }

  @Override
  public void recoverCacheStatus(final ServiceRequest request,
                                 final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final RecoveryStatus recoveryStatus = CacheCommands.getRecoveryStatus(this.session);

    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(recoveryStatus.toJson())));
  }

  @Override
  public void getAllCacheRecoveryHistory(final ServiceRequest request,
                                         final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    final JsonArray history = CacheMapper.toJsonArray(CacheCommands.getRecoveryHistory(this.session));

    resultHandler.handle(Future.succeededFuture(ServiceResponse.completedWithJson(history)));
  }

  @Override
  public void abortCacheRecover(final ServiceRequest request,
                                final Handler<AsyncResult<ServiceResponse>> resultHandler)
  {
    checkState();

    // Abort takes no cache id; it acts on the session's recovery as a whole and answers 204.
    CacheCommands.abortRecovery(this.session);
    resultHandler.handle(Future.succeededFuture(new ServiceResponse().setStatusCode(204)));
  }
}
