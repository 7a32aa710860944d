/*
 * Abstract base for a cache storage location that Jackson reads polymorphically by its "type"
 * property, mapping LOCAL and SMB to the two subclasses. Subclasses supply the path, directory
 * handling, an IO check, size and free-space queries, and per-file open, delete and exists
 * operations resolved through the given BlockDataSource. The base class derives a key from the
 * path string and caches the usable-space figure for one second unless space is low.
 */
package io.zalnetia.core.storageService.cache.location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.zalnetia.Base64Codec;
import io.zalnetia.BlockDataSource;
import io.zalnetia.Sha2562;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.util.structs.TimedLongCache;
import io.zalnetia.core.storageService.cache.CacheManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Predicate;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type"
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = LocalCacheLocation.class, name = "LOCAL"),
    @JsonSubTypes.Type(value = SmbCacheDiskLocation.class, name = "SMB")}
)
public abstract class CacheDiskLocation {

    // Lifetime of a cached usable-space value; after it passes, getUsableSpace queries again.
    private static final Duration timeout = Duration.ofSeconds(1L);
    // 1 GiB, that is 1,073,741,824 bytes; a space figure below this is not kept in the cache.
    private static final long lowSpaceThreshold = 1024L * 1024L * 1024L;

    private final CacheType cacheType;
    private final TimedLongCache spaceCache;

    protected CacheDiskLocation(CacheType cacheType) {
        this.cacheType = cacheType;
        this.spaceCache = new TimedLongCache(timeout);
    }

    // Written as "type", the existing property that @JsonTypeInfo reads back to pick the subclass.
    @JsonProperty("type")
    public CacheType getCacheType() {
        return cacheType;
    }

    public String getKey() {
        return toKey(getPathString());
    }

    // SHA-256 of the path string, Base64-encoded, so equal path strings always give equal keys.
    public String toKey(String pathString) {
        return Base64Codec.encodeBase64(Sha2562.sha256OfString(pathString));
    }

    @JsonIgnore
    public abstract String getPathString();

    public abstract void verifyIo(CacheManager cacheManager, Report report) throws IOException;

    /**
     * @param _for is null when the root of the cache folder needs to be ensured
     */
    public abstract void createDirectories(CacheManager cacheManager, String _for) throws IOException;

    public abstract void deleteFolder(CacheManager cacheManager) throws IOException;

    public abstract boolean isAvailable(CacheManager cacheManager);

    public abstract long computeSize(CacheManager cacheManager, Predicate<String> neededFiles) throws IOException;

    // Returns the cached value while it is under one second old, else calls queryUsableSpace. A
    // result under the threshold is still returned but evicted at once, so 500 MB free is
    // re-queried on every call while 5 GB free is reused for up to a second.
    public final long getUsableSpace(CacheManager cacheManager) {
        long space = spaceCache.getOrLoad(() -> queryUsableSpace(cacheManager));
        if (space < lowSpaceThreshold) {
            spaceCache.invalidate();
        }
        return space;
    }

    protected abstract long queryUsableSpace(CacheManager cacheManager);

    public abstract void deleteFile(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) throws IOException;

    public abstract boolean fileExists(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource);

    public abstract CacheLocation openForWrite(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) throws IOException;

    public abstract CacheLocation openForRead(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) throws IOException;

    public abstract boolean migrateFiles(CacheManager cacheManager, int fromIndex, int toIndex, Predicate<String> filterDebouncer);
}
