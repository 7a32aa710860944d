/*
 * Rebuilds cache entries from each volume's durability database, then backs that database up. For
 * each volume it opens a NodeDataInfoDurability keyed by a UUID derived from the namespace id,
 * then walks every local cache location. When the cache is unavailable or its volume folder is
 * absent, entries come from the database's block rows. Otherwise each file in the folder is
 * matched to a block row and is either registered or deleted. Every entry goes to the
 * FileEventNotifier through addEntry, and any IOException aborts the run, is reported through
 * ClientEventHooks and is rethrown as MigrationCacheException.
 */
package io.zalnetia;

import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.MigrationBackup;
import io.zalnetia.core.general.migration.MigrationStep;
import io.zalnetia.core.rocksdb.repository.cache.CacheEntry;
import io.zalnetia.core.storageService.cache.CacheInstance;
import io.zalnetia.core.storageService.cache.location.LocalCacheLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class CacheMigration {

    public static void migrateCache(SessionInfo sessionInfo, FileEventNotifier cacheManager, ZalnetiaSettings settings) throws MigrationCacheException {
        
        Path durabilityPath = settings.getDurabilityDbPath();
        
        // A missing durability DB path means there is nothing to migrate, so the method returns
        // before logging, notifying hooks or backing anything up.
        if(!Files.exists(durabilityPath)) {
            // nothing to do
            return;
        }
        
        try {
        
            Loggers.systemLogger.info("[MIGRATION] Start cache db migration");
    
            List<Volume> volumes = sessionInfo.getVolumes();
            // With no volumes only a progress message is sent, and execution still reaches the
            // backup below.
            if(volumes.isEmpty()) {
                ClientEventHooks.getInstance().onMigrationStep(MigrationStep.CACHE, "Migrating cache. No volume found");
                
            } else {
                
                for (Volume volume : volumes) {
    
                    String volumeId = volume.getNamespaceId();
                    // The database is opened by the UUID form of the namespace id, whereas the
                    // cache folder further down is resolved with getVolumeId; these are two
                    // separate lookups.
                    String volumeUuid = CommonUtils.uuidFromString(volumeId);
                    
                    String message = "Migrating cache for volume '%s'".formatted(volume.getName());
                    ClientEventHooks.getInstance().onMigrationStep(MigrationStep.CACHE, message);
    
                    // One database is opened per volume and shared by every cache of that volume.
                    // When the constructor fails on a SQL error it has already shut its own
                    // database down, so nothing here needs closing.
                    NodeDataInfoDurability dd = new NodeDataInfoDurability(volumeUuid);
    
                    try {
                        // The cache list is fetched again for each volume. Only caches whose
                        // location is a LocalCacheLocation are migrated; other locations are
                        // skipped.
                        List<CacheInstance> caches = cacheManager.getService().getCaches();
    
                        for (CacheInstance cache : caches) {
    
                            if(cache.getLocation() instanceof LocalCacheLocation local) {
    
                                // For example, a cache folder /c with volume id v gives /c/v, the
                                // folder whose file names are block version ids.
                                Path path = local.getFolder().resolve(volume.getVolumeId());
    
                                // importing cache based on HSQL instead of disk
                                if(!cache.isAvailable() || !path.toFile().exists()) {
                                    
                                    Loggers.systemLogger.info("[MIGRATION] Migrating cache '{}' from HSQL", cache.getPath());
                                    
                                    // Every block row in the volume's database becomes an entry.
                                    // Its id is built from inode, block number and version, and
                                    // the row's SIZE is passed to setRefCount.
                                    dd.forEachNodeBlock((inode, block, versionId, size, encrypted) -> {
                                        // add entry to cache
                                        String id = BlockVersionId.formatVersionId(inode, block, versionId); 
                                        CacheEntry cacheEntry = new CacheEntry(id, volume.getNamespaceId(), cache, encrypted);
                                        cacheEntry.setRefCount(size);
                                        cacheManager.addEntry(cacheEntry);
                                    });
                            
                                // importing cache based on disk
                                } else {
                                    
                                    Loggers.systemLogger.info("[MIGRATION] Migrating volume cache '{}' from disk", path);
                                    
                                    // try-with-resources closes the directory stream. Each file
                                    // name is parsed as a block version id, and the same name is
                                    // reused unchanged as the entry id.
                                    try(Stream<Path> stream = Files.list(path)) {
                                        for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext();) {
                                            Path next = iterator.next();
                                            String id = next.getFileName().toString();
                                            
                                            BlockVersionId versionId = BlockVersionId.parseVersionId(id);
                                            
                                            Boolean encrypted = dd.findBlockEncrypted(versionId.getInode(), versionId.getBlockNumber());
                                            
                                            // null means the database has no row for this inode
                                            // and block, so the file is removed. A failed delete
                                            // throws IOException and aborts the whole migration.
                                            if(encrypted == null) {
                                                // to be deleted
                                                Loggers.systemLogger.warn("[MIGRATION] Deleting cache block id '{}'", next);
                                                Files.delete(next);
                                            } else {
                                            
                                                // Here the file's length on disk, not the database
                                                // SIZE column, is what goes to setRefCount.
                                                long size = next.toFile().length();
                                                
                                                CacheEntry cacheEntry = new CacheEntry(id, volume.getNamespaceId(), cache, encrypted);
                                                cacheEntry.setRefCount((int)size);
                                                cacheManager.addEntry(cacheEntry);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                    } finally {
                        // This runs even when listing or deleting fails, so the per-volume
                        // database is shut down before the exception reaches the outer handler.
                        dd.close();
                    }
                }
            }
    
            ///////////////////////////////////////
            // back up the durability DB
            ///////////////////////////////////////
            
            try {
                // The backup is reached only after every volume was processed without an
                // IOException.
                MigrationBackup.backupFolder("durability DB", durabilityPath, durabilityPath.getParent(), "durability_backup_before_3.0");
            } catch (IOException e) {
                Loggers.systemLogger.error("[MIGRATION] Could not backup durability folder", e);
                ClientEventHooks.getInstance().onMigrationStep(MigrationStep.CACHE, "Cache migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/");
                // The failure is reported through the same hook message and exception type that
                // the outer handler uses.
                throw new MigrationCacheException(e);
            }
                
            Loggers.systemLogger.info("[MIGRATION] Cache db migration completed");
            
        } catch (IOException e) {
            Loggers.systemLogger.error("[MIGRATION] Cache DB migration failed", e);
            ClientEventHooks.getInstance().onMigrationStep(MigrationStep.CACHE, "Cache migration failed.\nPlease contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/");
            
            throw new MigrationCacheException(e);
        }
    }
}
