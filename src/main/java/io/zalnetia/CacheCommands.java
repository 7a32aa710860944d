package io.zalnetia;

import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.cache.CacheLocationInfo;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.cache.RecoveryStatus;
import io.zalnetia.common.model.cache.ShareMountConfig;
import io.zalnetia.common.model.location.CacheLocation;
import io.zalnetia.common.model.location.LocalCacheLocation;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.core.rocksdb.repository.cache.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.userActions.progress.CleanCacheProgress;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;

import java.nio.file.Path;
import java.util.List;

/**
 * The cache operations behind the caches API. A user error of the core becomes a 400 whose message
 * is the error's text.
 */
public final class CacheCommands
{
  private CacheCommands()
  {
  }

  private static CacheManager cacheManager(final ZalnetiaSession session)
  {
    return session.getStorageController().getVolume().getCacheManager();
  }

  /**
   * Runs in the background. An active CLEAN_CACHE record named after the cache is stored first, so
   * the progress can be polled at once; the record is finished when the clean ends.
   */
  public static void cleanCache(final ZalnetiaSession session, final CacheInstance cache)
  {
    final DefaultUserActionApi userActions = session.getStorageController().getVolume().getDiskStatus();

    userActions.insertProgress(new CleanCacheProgress(cache.getId(), 0, null));
    cacheManager(session).scheduleCleanup(cache, userActions::removeProgress);
  }

  /**
   * Without a total, or with useAllAvailableSpace, the cache may use the whole disk.
   */
  public static CacheInstance createCache(final ZalnetiaSession session, final FeCacheSettings settings)
  {
    if (settings.getLocation() == null)
    {
      throw ApiError.newSimpleException(400, "A cache location is required");
    }

    final long size = settings.isUseAllAvailableSpace() || settings.getTotalSpace() == null ? -1L : settings.getTotalSpace();

    try
    {
      return session.createCacheEntry(toLocation(session, settings.getLocation(), true), size);
    } catch (UserError e)
    {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  public static void deleteCache(final ZalnetiaSession session, final CacheInstance cache)
  {
    try
    {
      session.removeCacheEntry(cache);
    } catch (UserError e)
    {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  /**
   * A share host in the body gives an SMB cache its new credentials and path; a size or
   * useAllAvailableSpace resizes it.
   */
  public static void updateCache(final ZalnetiaSession session, final CacheInstance cache, final ShareMountConfig body)
  {
    try
    {
      if (body.getHostname() != null && cache.getLocation() instanceof SmbCacheDiskLocation old)
      {
        // no password keeps the current one; the share is connected with the new credentials before they are kept
        final SmbCacheDiskLocation location = new SmbCacheDiskLocation(body.getHostname(), body.getDomain(), body.getShareName(),
            body.getUsername(), body.getPassword() != null ? body.getPassword() : old.getPassword(), body.getRelativePath());
        session.removeCacheLocationConfig(old);
        session.addCacheLocationConfig(location);
        session.setCacheLocation(cache, location);
      }

      if (Boolean.TRUE.equals(body.getUseAllAvailableSpace()))
      {
        session.setCacheSize(cache, -1L);
      } else if (body.getTotalSpace() != null)
      {
        session.setCacheSize(cache, body.getTotalSpace());
      }
    } catch (UserError e)
    {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  /**
   * Starts recovering the blocks an existing cache folder holds; the recovered cache may use the
   * whole disk.
   */
  public static void recoverCache(final ZalnetiaSession session, final CacheLocationInfo body)
  {
    if (body.getLocation() == null)
    {
      throw ApiError.newSimpleException(400, "A cache location is required");
    }

    try
    {
      cacheManager(session).startRecovery(toLocation(session, body.getLocation(), false), -1L, null, body.isWasEncryptionEnabled());
    } catch (UserError e)
    {
      throw ApiError.newSimpleException(400, e.getFormattedMessage());
    }
  }

  public static RecoveryStatus getRecoveryStatus(final ZalnetiaSession session)
  {
    return cacheManager(session).getRecoveryStatus();
  }

  public static List<BlockMetadata> getRecoveryHistory(final ZalnetiaSession session)
  {
    return session.listCacheRepositories();
  }

  public static void abortRecovery(final ZalnetiaSession session)
  {
    if (!getRecoveryStatus(session).isRunning())
    {
      throw ApiError.newSimpleException(409, "Cache recovery not running");
    }
    cacheManager(session).resetDefaultCache();
  }

  /**
   * A new local cache folder is created when missing; a recovered one must exist.
   */
  private static CacheDiskLocation toLocation(final ZalnetiaSession session, final CacheLocation location, final boolean create)
      throws UserError
  {
    if (location instanceof SmbCacheLocation smb)
    {
      return create
          ? session.createCacheLocation(smb.getHostname(), smb.getDomain(), smb.getShareName(), smb.getRelativePath(), smb.getUsername(), smb.getPassword())
          : session.findCacheLocation(smb.getHostname(), smb.getDomain(), smb.getShareName(), smb.getRelativePath(), smb.getUsername(), smb.getPassword());
    }

    final Path path = Path.of(((LocalCacheLocation) location).getPath());

    return create
        ? session.createCacheLocationFromPath(path, true)
        : cacheManager(session).recoverLocalCache(path, ZalnetiaApp.defaultSettings.getMountPoint(), session.getVolumeProperties().keySet());
  }
}
