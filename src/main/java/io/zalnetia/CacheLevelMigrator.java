/*
 * Moves cached block files between folder levels on a single background thread, for both local
 * disk and SMB locations. A caller first claims the run with requestMigration, which sets the
 * shared migrating flag and the static status, and then calls migrateAsync; without that claim
 * migrateAsync does nothing. The worker walks every cache and asks its location to migrate files,
 * passing a predicate that refuses blocks with an open file descriptor. Unfinished caches are
 * retried every five seconds until all succeed. The static moveLocalBlock and moveSmbBlock helpers
 * each move one block and report a skipped block through a shared retry flag.
 */
package io.zalnetia;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.storageService.cache.CacheFile;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.CachedBlock;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;
import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

public class CacheLevelMigrator {
  private final ExecutorService executor;
  private final AtomicBoolean migrating = new AtomicBoolean(false);
  private final FileEventNotifier fileEventNotifier;
  private final CacheManager cache;

  /**
   * Static, so all migrators share one status and it can be read without an instance; volatile, so
   * other threads see the latest value. It is null when no run has been claimed.
   */
  private static volatile CacheMigrationStatus currentMigration;

  public CacheLevelMigrator(FileEventNotifier fileEventNotifier, CacheManager cache) {
    this.executor = createExecutor();
    this.fileEventNotifier = fileEventNotifier;
    this.cache = cache;
    // Building a migrator resets the shared status, even one set by another instance.
    currentMigration = null;
  }

  private static ExecutorService createExecutor() {
    // A single named thread runs tasks in submission order, so two migration tasks never overlap
    // on this executor.
    return Executors.newSingleThreadExecutor(
        runnable -> new Thread(runnable, "CacheLevelMigration")
    );
  }

  public boolean isMigrating() {
    return migrating.get();
  }

  /**
   * Only the target level is checked against 0..4. For example, requestMigration(1, 5) returns
   * invalidLevel before the flag is touched, and requestMigration(2, 2) returns alreadyRunning
   * while a run is active and sameLevel otherwise.
   */
  public MigrationStartResult requestMigration(int from, int to) {
    if (to < 0 || to > 4) {
      return MigrationStartResult.invalidLevel();
    }
    if (from == to) {
      return isMigrating() ? MigrationStartResult.alreadyRunning() : MigrationStartResult.sameLevel();
    }
    // getAndSet makes the claim atomic: of two concurrent callers exactly one sees false and
    // starts, and the other gets alreadyRunning.
    boolean started = !migrating.getAndSet(true);
    if (!started) {
      return MigrationStartResult.alreadyRunning();
    } else {
      currentMigration = new CacheMigrationStatus(from, to);
      return MigrationStartResult.started();
    }
  }

  public static CacheMigrationStatus getCurrentMigration() {
    return currentMigration;
  }

  /**
   * This must follow a successful requestMigration; if the flag is not set, the call returns
   * without scheduling anything.
   */
  public void migrateAsync(int from, int to) {
    if (!migrating.get()) {
      return;
    }
    executor.submit(
        () -> {
          try {
            Loggers.systemLogger.info("Starting cache level migration from level {} to level {}", from, to);

            // Short delay before the migration starts
            TimeUnit.SECONDS.sleep(1);

            migrateCaches(from, to, cache);
            // The new level is recorded only after migrateCaches returns, and that happens once
            // every cache has migrated.
            BlockDataSource.setFolderLevels(to);
            Loggers.systemLogger.info("Cache level migration from level {} to level {} finished!", from, to);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          } finally {
            // This runs on success and on failure alike, releasing the claim so a later
            // requestMigration can start.
            currentMigration = null;
            migrating.set(false);
          }
        }
    );
  }

  /**
   * A cache whose sync state is null counts as already migrated and is skipped. On success the
   * cache's sync state is cleared and persisted, so a later run skips it.
   */
  private void migrateCaches(int from, int to, CacheManager cache) throws InterruptedException {
    Set<CacheInstance> retryCaches = new HashSet<>();
    List<CacheInstance> caches = cache.getCaches();

    Predicate<String> fileAlreadyOpen = createOpenFdPredicate();

    for (CacheInstance cacheInstance : caches) {
      boolean retry = true;
      if (cacheInstance.getSyncState() == null) {
        Loggers.systemLogger.info("Cache {} is already migrated!", cacheInstance.getPath());
        continue;
      } else {
        Loggers.systemLogger.info("Migrating cache {} from level {} to level {}...", cacheInstance.getPath(), from, to);
      }
      try {
        // The continue inside try still runs finally with retry left true, so an evicting cache
        // goes to the retry set instead of being dropped, and the log line after the try is
        // skipped for it.
        if (cacheInstance.isEvicting()) {
          continue;
        } else {
          // migrateFiles returns true when files were left behind; a thrown exception is handled
          // the same way.
          retry = cacheInstance.getLocation().migrateFiles(cache, from, to, fileAlreadyOpen);
        }
      } catch (Throwable ex) {
        Loggers.systemLogger.error("Something went wrong during migration, retrying...", ex);
        retry = true;
      } finally {
        if (retry) {
          retryCaches.add(cacheInstance);
        } else {
          cacheInstance.setSyncState(null);
          cache.persistCache(cacheInstance);
        }
      }
      Loggers.systemLogger.info("Finished migrating cache {} - All done? {}", cacheInstance.getPath(), !retry);
    }
    if (!retryCaches.isEmpty()) {
      retryFailedCaches(from, to, cache, retryCaches, fileAlreadyOpen);
    }
  }

  /**
   * Loops with no attempt limit, pausing five seconds before each pass, and returns only once
   * every cache has migrated cleanly. Unlike the first pass, this loop does not check for
   * eviction.
   */
  private void retryFailedCaches(int from, int to, CacheManager cache, Set<CacheInstance> retryCaches, Predicate<String> fileAlreadyOpen) throws InterruptedException {
    int tries = 1;
    while (!retryCaches.isEmpty()) {
      TimeUnit.SECONDS.sleep(5);
      Iterator<CacheInstance> retryIterator = retryCaches.iterator();
      while (retryIterator.hasNext()) {
        CacheInstance instance = retryIterator.next();
        // tries counts attempts across all caches, not per cache: with two caches pending, the
        // first pass logs attempts 1 and 2 and the next pass logs 3 and 4.
        Loggers.systemLogger.info("Migrating cache {} from level {} to level {}, attempt # {}...", instance.getPath(), from, to, tries++);
        boolean retry = true;
        try {
          retry = instance.getLocation().migrateFiles(cache, from, to, fileAlreadyOpen);
        } catch (Throwable ex) {
          Loggers.systemLogger.error("Something went wrong during migration, retrying...", ex);
          retry = true;
        } finally {
          if (!retry) {
            instance.setSyncState(null);
            cache.persistCache(instance);
            // Removing through the iterator lets the set shrink while it is being walked.
            retryIterator.remove();
          }
        }
        Loggers.systemLogger.info("Finished retry of cache {} - All done? {}", instance.getPath(), !retry);
      }
    }
  }

  // True when the block has no open file descriptor and may be moved
  private Predicate<String> createOpenFdPredicate() {
    return blockId -> {
      // The block id is parsed so that the owning file can be found by inode and the block by its
      // version string.
      BlockVersionId blockVersionId = BlockVersionId.parseVersionId(blockId);
      CacheFile cacheFile = fileEventNotifier.findCacheFile(blockVersionId.getInode());
      if (cacheFile == null) {
        return true;
      }
      CachedBlock block = cacheFile.findBlock(blockVersionId.toString());
      if (block == null) {
        return true;
      }
      return block.getOpenFile() == null;
    };
  }

  public static void moveLocalBlock(int from, int to, Predicate<String> fileAlreadyOpen, Path blockFile, String blockId, AtomicBoolean retry) throws IOException {
    Path destinationPath = BlockDataSource.getTargetPath(blockFile, blockId, from, to);
    if (destinationPath == null) {
      return;
    }
    // Parent folders are created only when moving to a higher level; a move to a lower level
    // expects the target folder to exist already.
    if (to > from) {
      Files.createDirectories(destinationPath.getParent());
    }
    // The interned string gives one lock per block file name in the JVM, so the open-descriptor
    // check and the move happen with no other migrating thread on the same name in between.
    synchronized (("cacheMig" + blockFile.getFileName()).intern()) {
      if (fileAlreadyOpen.test(blockId)) {
        try {
          Files.move(
              blockFile,
              destinationPath,
              StandardCopyOption.ATOMIC_MOVE
          );
        } catch (AtomicMoveNotSupportedException e) {
          // When the filesystem cannot rename atomically, a plain move that overwrites any
          // existing destination is used instead.
          Files.move(
              blockFile,
              destinationPath,
              StandardCopyOption.REPLACE_EXISTING
          );
        }
      } else {
        Loggers.systemLogger.debug("Skipping local block with open fd {}", blockId);
        // The block stays where it is, and the shared flag tells the caller this location needs
        // another pass.
        retry.set(true);
      }
    }
  }

  public static void moveSmbBlock(SmbCacheDiskLocation cacheLocation, CIFSContext cifsContext, String blockId, SmbFile blockFile, String cacheBaseDir, int from, int to, Predicate<String> fileAlreadyOpen, AtomicBoolean retry) throws IOException {
    String blockPath = blockFile.getParent();
    // The last character of the parent path is dropped before the target folder is derived from
    // it.
    String fullTargetPath = BlockDataSource.getTargetSmbPath(blockFile.getPath(), blockId, blockPath.substring(0, blockPath.length() - 1), from, to);
    // Stripping the base directory prefix gives a path relative to the cache location for
    // openSmbFile, so fullTargetPath must start with cacheBaseDir.
    String targetPath = fullTargetPath.substring(cacheBaseDir.length());
    if (to > from) {
      try (
          SmbFile smbFile = cacheLocation.openSmbFile(
              targetPath,
              cifsContext
          )
      ) {
        if (!smbFile.exists()) {
          smbFile.mkdirs();
        }
      }
    }
    // This lock is keyed on the block id, whereas the local helper keys its lock on the file name.
    synchronized (("cacheMig" + blockId).intern()) {
      if (fileAlreadyOpen.test(blockId)) {
        try (
            SmbFile targetFile = cacheLocation.openSmbFile(targetPath + blockId, cifsContext
            )
        ) {
          // The target is the relative folder followed by the block id.
          blockFile.renameTo(targetFile);
        }
      } else {
        Loggers.systemLogger.debug("Skipping smb block with open fd {}", blockId);
        retry.set(true);
      }
    }
  }

  /**
   * Waits up to 60 seconds for a running migration before interrupting it; if this thread is
   * interrupted while waiting, it forces the stop and restores its own interrupt status.
   */
  public void shutdown() {
    executor.shutdown();
    try {
      if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
