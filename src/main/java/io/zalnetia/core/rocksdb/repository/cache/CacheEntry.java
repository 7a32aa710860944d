/*
 * Describes one cached block: the volume id and block name that form its key, the cache file path,
 * the owning cache instance and its id, plus pin, reference count, dirty and compacted state. Of
 * the two constructors, the JSON one restores neither name nor storage cache, so name comes later
 * through setKey and the cache through setStorageCache. Dirty and compacted are written only when
 * true and are read back as false when absent. Path and the plain flags are not synchronized; only
 * the reference count is atomic.
 */
package io.zalnetia.core.rocksdb.repository.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.storageService.cache.CacheInstance;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CacheEntry extends KeyBearing {
    private String name;
    private final String id;
    private String path;
    private final String hash;
    private CacheInstance storageCache;
    private boolean pinned;
    private final AtomicInteger refCount;
    private boolean dirty;
    private boolean compacted;

    public CacheEntry(
            final String name,
            final String id,
            final CacheInstance storageCache,
            final boolean pinned) {
        // Path starts empty and hash is copied from the cache instance's id. A null name, id or
        // cache throws NullPointerException.
        this.name = Objects.requireNonNull(name);
        this.id = Objects.requireNonNull(id);
        this.path = "";
        this.storageCache = Objects.requireNonNull(storageCache);
        this.hash = storageCache.getId();
        this.pinned = pinned;
        this.refCount = new AtomicInteger(0);
        this.dirty = false;
    }

    @JsonCreator
    public CacheEntry(
            @JsonProperty("1") final String id,
            @JsonProperty("2") final String path,
            @JsonProperty("3") final String hash,
            @JsonProperty("4") final boolean pinned,
            @JsonProperty("5") final int refCount,
            @JsonProperty("6") final Boolean dirty,
            @JsonProperty("7") final Boolean compacted) {
        this.id = Objects.requireNonNull(id);
        this.path = Objects.requireNonNull(path);
        this.hash = hash;
        this.pinned = pinned;
        this.refCount = new AtomicInteger(refCount);
        // A missing "6" or "7" arrives as null and becomes false.
        this.dirty = toBoolean(dirty);
        this.compacted = toBoolean(compacted);
    }

    /**
     * The key of a block record: its volume's cache folder and the block name, the path of its
     * cache file under the cache root. Each volume gives out the same block names.
     */
    public static String keyOf(String volumeId, String blockName) {
        return CommonUtils.uuidFromString(volumeId) + "/" + blockName;
    }

    @JsonIgnore
    public String getKey() {
        // Rebuilt on each call; while name is still null, the block part reads "null".
        return keyOf(id, name);
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonProperty("1")
    public String getId() {
        return id;
    }

    @JsonProperty("2")
    public String getPath() {
        return path;
    }

    @JsonIgnore
    public CacheInstance getStorageCache() {
        return storageCache;
    }

    @JsonProperty("3")
    public String getHash() {
        return hash;
    }

    @JsonProperty("4")
    public boolean isPinned() {
        return pinned;
    }

    @JsonProperty("5")
    public int getRefCount() {
        return refCount.get();
    }

    @JsonProperty("6")
    public Boolean getDirty() {
        return trueOrNull(dirty);
    }

    @JsonIgnore
    public boolean isDirty() {
        return dirty;
    }

    @JsonProperty("7")
    public Boolean getCompacted() {
        return trueOrNull(compacted);
    }

    @JsonIgnore
    public boolean isCompacted() {
        return compacted;
    }

    /**
     * Exposes the counter itself so callers can update it atomically; the serialized value is read
     * through getRefCount.
     */
    @JsonIgnore
    public AtomicInteger getRefCounter() {
        return refCount;
    }

    @JsonIgnore
    public void setPath(final String path) {
        this.path = path;
    }

    @JsonIgnore
    public void setStorageCache(final CacheInstance storageCache) {
        this.storageCache = storageCache;
    }

    @JsonIgnore
    public void setPinned(final boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Overwrites the count outright, unlike atomic updates made through getRefCounter.
     */
    @JsonIgnore
    public void setRefCount(final int refCount) {
        this.refCount.set(refCount);
    }

    @JsonIgnore
    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    @JsonIgnore
    public void setCompacted(final boolean compacted) {
        this.compacted = compacted;
    }

    @Override
    @JsonIgnore
    protected void setKey(final Object key) {
        // Keeps the text after the last '/': key "v/blk7" gives name "blk7". A key with no slash
        // keeps the whole string, since lastIndexOf returns -1 and the substring starts at 0.
        this.name = ((String) key).substring(((String) key).lastIndexOf('/') + 1);
    }

    // null keeps false flags out of the serialized form
    private static Boolean trueOrNull(final boolean value) {
        return value ? Boolean.valueOf(true) : null;
    }

    /**
     * Inverse of trueOrNull when reading JSON: null and false both give false.
     */
    private static boolean toBoolean(final Boolean value) {
        return (value == null) ? false : value.booleanValue();
    }
}
