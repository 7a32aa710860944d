package io.zalnetia;

import io.zalnetia.common.model.cache.FeCache;
import io.zalnetia.common.model.cache.FeCacheState;
import io.zalnetia.common.model.cache.RecoveryReport;
import io.zalnetia.common.model.location.CacheLocation;
import io.zalnetia.common.model.location.LocalCacheLocation;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.zalnetia.core.rocksdb.repository.cache.BlockMetadata;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;
import io.vertx.core.json.JsonArray;

import java.util.List;

/**
 * Turns the core's caches and cache recovery records into the API models.
 */
public final class CacheMapper
{
  private CacheMapper()
  {
  }

  /**
   * A negative limit means the cache may use the whole disk; its total is then the size the
   * session reports for it.
   */
  public static FeCache buildCacheInfo(final ZalnetiaSession session, final CacheInstance cache)
  {
    final boolean wholeDisk = cache.getLimit() < 0;
    final long totalSpace = wholeDisk ? session.getCacheSize(cache) : cache.getLimit();

    return new FeCache(cache.getId(), toCacheState(cache.isEvicting(), cache.isFrozen()), toLocation(cache.getLocation()),
        cache.getDiskUsed(), totalSpace, wholeDisk);
  }

  /**
   * A frozen cache is being removed; an evicting one has lost its location.
   */
  public static FeCacheState toCacheState(final boolean evicting, final boolean frozen)
  {
    if (frozen)
    {
      return FeCacheState.REMOVING;
    }

    return evicting ? FeCacheState.DISCONNECTED : FeCacheState.ACTIVE;
  }

  /**
   * The SMB password is not sent back.
   */
  public static CacheLocation toLocation(final CacheDiskLocation location)
  {
    if (location instanceof SmbCacheDiskLocation smb)
    {
      return new SmbCacheLocation(smb.getHostname(), smb.getDomain(), smb.getShareName(), smb.getUserName(), null, smb.getPath());
    }

    if (location instanceof io.zalnetia.core.storageService.cache.location.LocalCacheLocation local)
    {
      return new LocalCacheLocation(local.getPathString(), local.getCacheKey());
    }

    return null;
  }

  /**
   * A recovery record keeps the cache path as its key, the block count as its offset, the
   * recovered bytes as its size, the start and end as its creation and access times, the abort
   * flag as its compressed flag and the error report file as its checksum.
   */
  public static JsonArray toJsonArray(final List<BlockMetadata> history)
  {
    final JsonArray result = new JsonArray();

    for (final BlockMetadata record : history)
    {
      result.add(new RecoveryReport(record.getKey(), record.getOffset(), record.getSize(), record.getCreatedAt(),
          record.getLastAccess(), record.isCompressed(), record.getChecksum()).toJson());
    }

    return result;
  }
}
