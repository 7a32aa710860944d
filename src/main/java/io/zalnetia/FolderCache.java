package io.zalnetia;

import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for {@link FileNode} by {@code "<namespaceId>_<inode>"}, made of two LRU pools and a map of ready folders:
 *
 * <ul>
 * <li><b>Ephemeral</b> ({@link #PROBATION_LIMIT}={@code 100}): entries hold a
 * {@link RefCountedFolder}; eviction skips entries that are still referenced.</li>
 * <li><b>Persistent</b> ({@link #PERSISTENT_LIMIT}={@code 10000}): folders for which
 * {@link FileNode#isPersistent()} holds; a hit promotes to MRU.</li>
 * <li><b>Ready</b>: folders for which {@link FileNode#isReady()} holds; never evicted.</li>
 * </ul>
 *
 * Thread-safe: every public method that touches the pools synchronizes on {@link #lock}.
 */
public class FolderCache {

    /**
     * Soft limit: eviction skips referenced entries, so the pool exceeds 100 when every entry is
     * held by an open handle.
     */
    private static final int PROBATION_LIMIT = 100;
    private static final int PERSISTENT_LIMIT = 10000;

    /**
     * Holds only HandleEntry; the casts below depend on it.
     */
    private final KeyedDeque<String> ephemeralCache;
    /**
     * Holds only FolderEntry; the casts below depend on it.
     */
    private final KeyedDeque<String> persistentCache;

    /**
     * Ready {@link FileNode}s keyed by {@code "<namespaceId>_<inode>"}. Separate from the two LRU pools so they are
     * never evicted by capacity pressure. An entry is removed only on explicit invalidation.
     */
    private final Map<String, FileNode> readyFolders;

    private final Object lock;

    public FolderCache() {
        this.ephemeralCache = new KeyedDeque<>();
        this.persistentCache = new KeyedDeque<>();
        this.readyFolders = new HashMap<>();
        this.lock = new Object();
    }

    /** Returns null if not cached. */
    public FileNode lookup(
            DirectoryNamespace namespace,
            long inode,
            boolean peekOnly) {
        synchronized (this.lock) {
            // Lookup order is persistent, then ephemeral, then ready; the first pool holding the
            // key wins.
            String key = CacheKeys.cacheKey(namespace, inode);
            if (!peekOnly) {
                // Check persistent pool first (promotes to MRU).
                FolderEntry pe = (FolderEntry) this.persistentCache.removeByKey(key);
                if (pe != null) {
                    this.persistentCache.addLast(pe);
                    return pe.getFolder();
                }
                // Check ephemeral pool (promotes to MRU within ephemeral, or moves ready folders out).
                HandleEntry ee = (HandleEntry) this.ephemeralCache.removeByKey(key);
                if (ee != null) {
                    FileNode folder = ee.getFolder();
                    // A ready hit leaves the ephemeral pool for readyFolders. Handles already open
                    // keep their old holder, which the cache no longer tracks.
                    if (folder.isReady()) {
                        this.readyFolders.put(key, folder);
                    } else {
                        this.ephemeralCache.addLast(ee);
                    }
                    return folder;
                }

                // Check readyFolders.
                return this.readyFolders.get(key);
            } else {
                // Peek: do NOT change LRU order, but still find from both pools.
                FolderEntry pe = (FolderEntry) this.persistentCache.getByKey(key);
                if (pe != null) {
                    return pe.getFolder();
                }

                // A ready folder found here stays in the ephemeral pool; only the non-peek path
                // moves it.
                HandleEntry ee = (HandleEntry) this.ephemeralCache.getByKey(key);
                if (ee != null) {
                    return ee.getFolder();
                }

                return this.readyFolders.get(key);
            }
        }
    }

    /** Sets the cloud version of the cached folder, wherever it is held; nothing when not cached. */
    public void updateLastModified(long inode, String namespaceId, long cloudVersion) {
        synchronized (this.lock) {
            String key = CacheKeys.cacheKey(namespaceId, inode);
            FolderEntry pe = (FolderEntry) this.persistentCache.getByKey(key);
            HandleEntry ee = (HandleEntry) this.ephemeralCache.getByKey(key);
            FileNode folder = pe != null ? pe.getFolder() : ee != null ? ee.getFolder() : this.readyFolders.get(key);
            if (folder != null) {
                folder.setCloudVersion(cloudVersion);
            }
        }
    }

    /** Remove a folder from both pools and the ready folders. Safe to call for missing entries. */
    public void invalidate(DirectoryNamespace namespace, long inode) {
        synchronized (this.lock) {
            String key = CacheKeys.cacheKey(namespace, inode);

            this.persistentCache.removeByKey(key);
            this.ephemeralCache.removeByKey(key);
            this.readyFolders.remove(key);
        }
    }

    /**
     * Store a ready folder in {@link #readyFolders} if none is stored there yet, and drop it from the ephemeral pool.
     * Folders that are not ready are ignored.
     */
    public void cacheIfAbsent(FileNode folder) {
        synchronized (this.lock) {
            // Only ready folders are handled here.
            if (!folder.isReady()) {
                return;
            }

            // Only ready folders reach here; an existing readyFolders entry is kept, not replaced
            // by this folder.
            String key = CacheKeys.cacheKey(folder.getNamespaceId(), folder.getInode());

            // Drop from the ephemeral pool
            this.ephemeralCache.removeByKey(key);

            // Ensure in readyFolders
            if (!this.readyFolders.containsKey(key)) {
                this.readyFolders.put(key, folder);
            }
        }
    }

    /**
     * The persistent pool is not consulted, so a folder cached only there, or not at all, yields
     * null.
     */
    public FolderHandle acquireHandle(
            DirectoryNamespace namespace,
            long inode) {
        synchronized (this.lock) {
            String cacheKey = CacheKeys.cacheKey(namespace, inode);

            // Check the ephemeral pool first
            HandleEntry existing = (HandleEntry) this.ephemeralCache.removeByKey(cacheKey);
            if (existing != null) {
                FileNode folder = existing.getFolder();
                if (folder.isReady()) {
                    // Promote to readyFolders
                    this.readyFolders.put(cacheKey, folder);
                    // A fresh holder outside the cache, so this handle keeps no cache entry alive.
                    return new RefCountedFolder(folder).acquire();
                } else {
                    // Re-added at the MRU end with the same holder, so the new handle counts
                    // against this entry and eviction skips it.
                    this.ephemeralCache.addLast(existing);
                    return existing.getHolder().acquire();
                }
            }

            // Not in the ephemeral pool: check readyFolders
            FileNode cached = this.readyFolders.get(cacheKey);
            if (cached != null) {
                // Create a temporary holder for the caller
                return new RefCountedFolder(cached).acquire();
            }

            return null;
        }
    }

    /**
     * Create a new handle to the folder. Ready folders get a handle on a holder outside the cache. Otherwise, if the
     * ephemeral pool already holds the folder, a handle on that holder is returned; else the given folder is inserted
     * into the ephemeral pool.
     */
    public FolderHandle newHandle(FileNode newFolder) {
        synchronized (this.lock) {
            // Built first to compute the cache key; it is stored only if the folder is not already
            // in the pool.
            var mutable = new HandleEntry(newFolder);

            if (newFolder.isReady()) {
                // If it's a READY folder, use a temporary RefCountedFolder (not in cache)
                return new RefCountedFolder(newFolder).acquire();
            } else {
                var existing = (HandleEntry) this.ephemeralCache.getByKey(mutable.getCacheKey());
                if (existing != null) {
                    // The given folder is dropped; the handle counts against the cached holder,
                    // and LRU order is unchanged.
                    return existing.getHolder().acquire();
                } else {
                    // Evict before adding, so the pool stays within PROBATION_LIMIT unless every
                    // entry is referenced.
                    this.evictEphemeral();
                    this.ephemeralCache.addLast(mutable);
                    return mutable.getHolder().acquire();
                }
            }
        }
    }

    /**
     * Creates a new {@link FolderHandle} for the given folder, bypassing the cache entirely, with a fresh, independent
     * reference count.
     */
    public FolderHandle createHandle(FileNode folder) {
        // Touches no shared state, so no lock is taken; eviction never sees this count.
        var holder = new RefCountedFolder(folder);
        return holder.acquire();
    }

    /**
     * Return the cached folder if one exists, otherwise cache the given folder and return it.
     */
    public FileNode getOrStore(FileNode newFolder) {
        synchronized (this.lock) {
            String cacheKey = CacheKeys.cacheKey(newFolder.getNamespaceId(), newFolder.getInode());
            // Persistence is checked first, so a folder that is both persistent and ready goes to
            // the persistent pool. getByKey hits below do not move entries to MRU.
            if (newFolder.isPersistent()) {
                var existing = (FolderEntry) this.persistentCache.getByKey(cacheKey);
                if (existing == null) {
                    this.evictPersistent();
                    this.persistentCache.addLast(new FolderEntry(cacheKey, newFolder));
                    return newFolder;
                } else {
                    return existing.getFolder();
                }
            } else if (!newFolder.isReady()) {
                var existing = (HandleEntry) this.ephemeralCache.getByKey(cacheKey);
                if (existing == null) {
                    this.evictEphemeral();
                    this.ephemeralCache.addLast(new HandleEntry(cacheKey, newFolder));
                    return newFolder;
                } else {
                    return existing.getFolder();
                }
            } else {
                // If it's a READY folder, drop it from the ephemeral pool and add to readyFolders
                this.ephemeralCache.removeByKey(cacheKey);
                this.readyFolders.put(cacheKey, newFolder);
                // The put above replaces any folder already stored under this key, unlike
                // cacheIfAbsent.
                return newFolder;
            }
        }
    }

    public void store(FileNode folder) {
        synchronized (this.lock) {
            String key = CacheKeys.cacheKey(folder.getNamespaceId(), folder.getInode());
            if (folder.isPersistent()) {
                // On a hit the cached FileNode is kept and only moved to MRU; the argument is not
                // stored.
                FolderEntry pe = (FolderEntry) this.persistentCache.removeByKey(key);
                if (pe != null) {
                    // Move the existing persistent entry to MRU
                    this.persistentCache.addLast(pe);
                } else {
                    // Make room and insert
                    this.evictPersistent();
                    this.persistentCache.addLast(new FolderEntry(key, folder));
                }
            } else {
                // Take it out of the ephemeral pool; a READY folder goes to readyFolders
                HandleEntry ee = (HandleEntry) this.ephemeralCache.removeByKey(key);
                // Update regardless of whether it was in ephemeral pool
                this.readyFolders.remove(key);
                // readyFolders was cleared just above, so a folder that is no longer ready does
                // not stay there.
                if (folder.isReady()) {
                    this.readyFolders.put(key, folder);
                } else {
                    if (ee != null) {
                        // The old entry goes back, not a new one, so open handles keep counting
                        // against its holder.
                        this.ephemeralCache.addLast(ee);
                    } else {
                        // Make room and insert
                        this.evictEphemeral();
                        this.ephemeralCache.addLast(new HandleEntry(key, folder));
                    }
                }
            }
        }
    }

    /**
     * Update the timestamp of a cached folder. Moves the entry to MRU of its pool, or to readyFolders if the folder is
     * ready.
     */
    public void updateTimestamp(long inode, String namespaceId, long timestamp) {
        synchronized (this.lock) {
            // The arguments come as inode then namespaceId, the reverse of CacheKeys.cacheKey.
            String key = CacheKeys.cacheKey(namespaceId, inode);
            FolderEntry pe = (FolderEntry) this.persistentCache.removeByKey(key);
            if (pe != null) {
                // The shared FileNode is updated in place, so every holder of this node sees the
                // new time.
                pe.getFolder().setTimestamp(timestamp);
                this.persistentCache.addLast(pe);
            } else {
                HandleEntry ee = (HandleEntry) this.ephemeralCache.removeByKey(key);
                if (ee != null) {
                    FileNode folder = ee.getFolder();
                    folder.setTimestamp(timestamp);
                    if (!folder.isReady()) {
                        this.ephemeralCache.addLast(ee);
                    } else {
                        this.readyFolders.put(key, folder);
                    }
                } else {
                    FileNode folder = this.readyFolders.remove(key);
                    if (folder != null) {
                        folder.setTimestamp(timestamp);
                        this.readyFolders.put(key, folder);
                    }
                }
            }
        }
    }

    /** Evict persistent LRU entries until there's room for one more insertion. */
    private void evictPersistent() {
        int size;
        // Stops at PERSISTENT_LIMIT - 1 entries, that is 9999, leaving room for exactly one
        // insertion.
        while ((size = this.persistentCache.size()) > 0 && size >= PERSISTENT_LIMIT) {
            this.persistentCache.pollFirst();
        }
    }

    /** Evict unreferenced ephemeral entries until there's room for one more insertion. */
    private void evictEphemeral() {
        if (this.ephemeralCache.size() < PROBATION_LIMIT) {
            return;
        }

        // Removes from the pool while iterating it, and stops as soon as one slot is free.
        for (Keyed item : this.ephemeralCache) {
            HandleEntry entry = (HandleEntry) item;
            var holder = entry.getHolder();
            // Entries with open handles are never evicted.
            if (!holder.isUnreferenced()) {
                continue;
            }
            this.ephemeralCache.removeByKey(entry.getCacheKey());
            // An evicted ready folder moves to readyFolders instead of being dropped.
            if (entry.getFolder().isReady()) {
                this.readyFolders.put(entry.getCacheKey(), entry.getFolder());
            }
            if (this.ephemeralCache.size() < PROBATION_LIMIT) {
                break;
            }
        }
    }

}
