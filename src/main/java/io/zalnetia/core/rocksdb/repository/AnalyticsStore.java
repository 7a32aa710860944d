/*
 * Persists timestamped long samples for the volume, volumeForPlatform, cache and cloudNode groups
 * in one RocksDB database under the repositories directory, along with per-name counter objects
 * for volumes and caches. Each prefix, name and type triple maps to its own named store, with
 * formatted-instant keys and long values that pack a sample with a sequence flag. BucketGroup
 * keeps these stores as TimeSeriesBucket objects and opens them on demand. Recording, querying and
 * counter access share the read lock and may overlap. Deletes and purges take the write lock, drop
 * emptied stores and remove the matching counters through deleteBucket.
 */
package io.zalnetia.core.rocksdb.repository;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.common.primitives.UnsignedBytes;

import io.zalnetia.CacheAnalytics;
import io.zalnetia.Codec;
import io.zalnetia.DbInitException;
import io.zalnetia.InstantTimeline;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.SequencedInstant;
import io.zalnetia.VolumeCounter;
import io.zalnetia.common.AppDirs;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsType;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCloudNode;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

public class AnalyticsStore {

  /**
   * Subdirectory of AppDirs.getRepositoriesDir() that holds the database files.
   */
  private static final String analyticsDirName = "analytics";

  /**
   * Every volume type; deleteVolume and purgeBefore pass it so that all of a name's volume buckets
   * are reached.
   */
  public static final Set<AnalyticsTypeForVolume> VOLUME_TYPES =
      Collections.unmodifiableSet(EnumSet.allOf(AnalyticsTypeForVolume.class));

  /**
   * Every cache type, used by deleteCache and purgeBefore in the same way.
   */
  public static final Set<AnalyticsTypeForCache> CACHE_TYPES =
      Collections.unmodifiableSet(EnumSet.allOf(AnalyticsTypeForCache.class));

  /**
   * Every cloud node type; this group has no counter store, so deletes and purges pass null for
   * it.
   */
  public static final Set<AnalyticsTypeForCloudNode> CLOUD_NODE_TYPES =
      Collections.unmodifiableSet(EnumSet.allOf(AnalyticsTypeForCloudNode.class));

  public static final Set<AnalyticsTypeForVolume> UPLOAD_COUNT_VOLUME_TYPES =
      Collections.unmodifiableSet(EnumSet.of(AnalyticsTypeForVolume.UPLOAD_COUNT));

  /**
   * Read lock for recording, queries and counters, which may run in parallel; write lock for
   * deletes and purges, so no bucket is written or reopened while its store is dropped.
   */
  private final ReadWriteLock lock;
  private final RocksDatabase database;
  private final BucketGroup<AnalyticsTypeForVolume, VolumeCounter> volumeStores;
  private final BucketGroup<AnalyticsTypeForVolume, VolumeCounter> volumeForPlatformStores;
  /**
   * The counter type is left open because no counter store is tied to cloud nodes.
   */
  private final BucketGroup<AnalyticsTypeForCloudNode, ?> cloudNodeStores;
  /**
   * Volume counters keyed by volume name; both volume groups pass this store on delete, so either
   * group may remove a counter.
   */
  private final io.zalnetia.TypedStore<String, VolumeCounter> volumeCounters;
  private final BucketGroup<AnalyticsTypeForCache, CacheAnalytics> cacheStores;
  /**
   * Cache counters keyed by cache name, removed alongside the cache buckets.
   */
  private final io.zalnetia.TypedStore<String, CacheAnalytics> cacheCounters;

  /**
   * Opens the database and the two counter stores; a RocksDBException from any of them is rethrown
   * as DbInitException. Constructing the groups touches no store, because buckets open lazily.
   */
  public AnalyticsStore() throws DbInitException {
    try {
      lock = new ReentrantReadWriteLock();
      var path = AppDirs.getRepositoriesDir().resolve(analyticsDirName);
      database =
          new RocksDatabase.Builder(path.toString(), RocksOptionsFactory.createOptions())
              .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
              .build();
      volumeStores = new BucketGroup<>(database, "volume");
      volumeForPlatformStores = new BucketGroup<>(database, "volumeForPlatform");
      cloudNodeStores = new BucketGroup<>(database, "cloudNode");
      volumeCounters = database.openStringKeyStore("volumePointer", VolumeCounter.class);
      cacheStores = new BucketGroup<>(database, "cache");
      cacheCounters = database.openStringKeyStore("cachePointer", CacheAnalytics.class);
    } catch (RocksDBException e) {
      throw new DbInitException(e);
    }
  }

  /**
   * openBucket opens the bucket even when none is cached or stored yet, so recording is how a new
   * name and type appear. add stamps the value with the sequence from loadLatest.
   */
  public void recordVolume(
      String name, AnalyticsTypeForVolume type, Instant instant, long value) {
    lock.readLock().lock();
    try {
      volumeStores.openBucket(name, type).add(instant, value);
    } finally {
      lock.readLock().unlock();
    }
  }

  public void recordVolumeForPlatform(
      String name, AnalyticsTypeForVolume type, Instant instant, long value) {
    lock.readLock().lock();
    try {
      volumeForPlatformStores.openBucket(name, type).add(instant, value);
    } finally {
      lock.readLock().unlock();
    }
  }

  public void recordCache(String name, AnalyticsTypeForCache type, Instant instant, long value) {
    lock.readLock().lock();
    try {
      cacheStores.openBucket(name, type).add(instant, value);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Uses addOverwrite, which packs sequence 0 and reads no earlier entries, unlike the other
   * record methods.
   */
  public void recordCloudNode(
      String secondaryKey, AnalyticsTypeForCloudNode type, Instant instant, long value) {
    lock.readLock().lock();
    try {
      cloudNodeStores.openBucket(secondaryKey, type).addOverwrite(instant, value);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * getBucket returns null for a name and type with no store and creates none, so a query about an
   * unknown name leaves the database unchanged.
   */
  public boolean hasVolumeSample(String name, AnalyticsTypeForVolume type, Instant instant) {
    lock.readLock().lock();
    try {
      var bucket = volumeStores.getBucket(name, type);
      return bucket != null && bucket.contains(instant);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Same lookup as hasVolumeSample, against the volumeForPlatform group.
   */
  public boolean hasVolumeForPlatformSample(
      String name, AnalyticsTypeForVolume type, Instant instant) {
    lock.readLock().lock();
    try {
      var bucket = volumeForPlatformStores.getBucket(name, type);
      return bucket != null && bucket.contains(instant);
    } finally {
      lock.readLock().unlock();
    }
  }

  public boolean hasCacheSample(String name, AnalyticsTypeForCache type, Instant instant) {
    lock.readLock().lock();
    try {
      var bucket = cacheStores.getBucket(name, type);
      return bucket != null && bucket.contains(instant);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * A missing bucket yields an empty InstantTimeline rather than null.
   */
  public InstantTimeline getVolumeSeries(
      String name, AnalyticsTypeForVolume type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return collectSeries(volumeStores.getBucket(name, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  public InstantTimeline getVolumeForPlatformSeries(
      String name, AnalyticsTypeForVolume type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return collectSeries(volumeForPlatformStores.getBucket(name, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  public InstantTimeline getCacheSeries(
      String name, AnalyticsTypeForCache type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return collectSeries(cacheStores.getBucket(name, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  public InstantTimeline getCloudNodeSeries(
      String secondaryKey, AnalyticsTypeForCloudNode type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return collectSeries(cloudNodeStores.getBucket(secondaryKey, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Returns the newest point strictly before the range's lower endpoint and ignores the upper
   * bound; with no lower bound the result is empty. For example, points at 09:30 and 10:00 with
   * range [10:00, 11:00] give 09:30.
   */
  public Optional<SequencedInstant> findVolumePoint(
      String name, AnalyticsTypeForVolume type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return findPointAtLower(volumeStores.getBucket(name, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  public Optional<SequencedInstant> findCachePoint(
      String name, AnalyticsTypeForCache type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return findPointAtLower(cacheStores.getBucket(name, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Unlike findVolumePoint, returns the newest point inside the range. For example, points at
   * 09:00 and 09:30 with range [09:00, 10:00) give 09:30.
   */
  public Optional<SequencedInstant> findCloudNodePoint(
      String secondaryKey, AnalyticsTypeForCloudNode type, Range<Instant> range) {
    lock.readLock().lock();
    try {
      return findFirstPoint(cloudNodeStores.getBucket(secondaryKey, type), range);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Synchronizing on the counter store makes the get-then-put atomic among callers of this method,
   * so a missing name is created and stored once rather than by each racing caller.
   */
  public VolumeCounter getVolumeCounter(String name) {
    lock.readLock().lock();
    try {
      synchronized (volumeCounters) {
        var counter = volumeCounters.get(name);
        if (counter == null) {
          counter = new VolumeCounter(name);
          volumeCounters.put(name, counter);
        }
        return counter;
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  public CacheAnalytics getCacheCounter(String name) {
    lock.readLock().lock();
    try {
      synchronized (cacheCounters) {
        var counter = cacheCounters.get(name);
        if (counter == null) {
          counter = new CacheAnalytics(name);
          cacheCounters.put(name, counter);
        }
        return counter;
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Writes only when a counter is already stored for the name, so an update for a name never
   * fetched through getVolumeCounter is dropped. An update that arrives after a delete or purge
   * removed the counter does not bring it back.
   */
  public void updateVolumeCounter(VolumeCounter analytics) {
    lock.readLock().lock();
    try {
      if (volumeCounters.containsKey(analytics.getName())) {
        volumeCounters.put(analytics.getName(), analytics);
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Same rule as updateVolumeCounter, applied to cache counters.
   */
  public void updateCacheCounter(CacheAnalytics analytics) {
    lock.readLock().lock();
    try {
      if (cacheCounters.containsKey(analytics.getName())) {
        cacheCounters.put(analytics.getName(), analytics);
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Drops every volume type's store in both volume groups; the shared counter is removed by
   * whichever call meets the rule described at deleteBucket.
   */
  public void deleteVolume(String name) {
    lock.writeLock().lock();
    try {
      volumeStores.deleteTypes(name, VOLUME_TYPES, volumeCounters);
      volumeForPlatformStores.deleteTypes(name, VOLUME_TYPES, volumeCounters);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void deleteCache(String name) {
    lock.writeLock().lock();
    try {
      cacheStores.deleteTypes(name, CACHE_TYPES, cacheCounters);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public void deleteCloudNode(String secondaryKey) {
    lock.writeLock().lock();
    try {
      cloudNodeStores.deleteTypes(secondaryKey, CLOUD_NODE_TYPES, null);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Removes samples older than before from every group and drops buckets left empty. The write
   * lock keeps any record from reopening a bucket that is being dropped.
   */
  public void purgeBefore(Instant before) {
    lock.writeLock().lock();
    try {
      volumeStores.purgeBefore(VOLUME_TYPES, before, volumeCounters);
      volumeForPlatformStores.purgeBefore(VOLUME_TYPES, before, volumeCounters);
      cacheStores.purgeBefore(CACHE_TYPES, before, cacheCounters);
      cloudNodeStores.purgeBefore(CLOUD_NODE_TYPES, before, null);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Takes neither lock, so closing is not ordered against records, queries or purges in flight.
   */
  public void close() {
    database.close();
  }

  /**
   * A null bucket means no store exists for that name and type.
   */
  private static Optional<SequencedInstant> findPointAtLower(
      TimeSeriesBucket bucket, Range<Instant> range) {
    if (bucket == null || !range.hasLowerBound()) {
      return Optional.empty();
    }
    return bucket.findAt(range.lowerEndpoint());
  }

  private static Optional<SequencedInstant> findFirstPoint(
      TimeSeriesBucket bucket, Range<Instant> range) {
    if (bucket == null) {
      return Optional.empty();
    }
    return bucket.findFirstInRange(range);
  }

  private static InstantTimeline collectSeries(TimeSeriesBucket bucket, Range<Instant> range) {
    if (bucket == null) {
      return new InstantTimeline();
    }
    return bucket.collectRange(range);
  }

  /**
   * Two-level in-memory map, from name to type ID, of the buckets under one prefix. It holds only
   * buckets opened in this process; existence on disk is checked through the database's column
   * families.
   */
  private static final class BucketGroup<T extends AnalyticsType, P> {

    private final RocksDatabase store;
    private final ConcurrentMap<String, StoreMap> buckets;
    /**
     * Prefix, such as volume or cache, that begins every store name in this group.
     */
    private final String name;

    BucketGroup(RocksDatabase store, String name) {
      this.store = Objects.requireNonNull(store);
      buckets = new ConcurrentHashMap<>();
      this.name = name;
    }

    /**
     * Checks the in-memory map first, then opens and caches a store only if its column family
     * exists; otherwise returns null. join throws UnsupportedOperationException if the type ID
     * contains the separator.
     */
    TimeSeriesBucket getBucket(String name, T type) {
      var sb = buckets.get(name);
      if (sb != null) {
        var store = sb.getOrDefault(type.getID(), null);
        if (store != null) {
          return store;
        }
      }
      if (existsInStore(StoreKey.join(this.name, name, type.getID()))) {
        return openBucket(name, type);
      } else {
        return null;
      }
    }

    /**
     * Skips the existence check that getBucket does; the record methods use it.
     */
    TimeSeriesBucket openBucket(String name, T type) {
      var key = StoreKey.of(this.name, name, type.getID());
      return bucketFor(key);
    }

    /**
     * computeIfAbsent at both levels makes concurrent callers for one key share a single
     * TimeSeriesBucket, so its sequence cache and purge marker exist once per store.
     */
    private TimeSeriesBucket bucketFor(StoreKey key) {
      return buckets
          .computeIfAbsent(key.getStoreName(), s -> new StoreMapImpl())
          .computeIfAbsent(key.getTypeId(), s -> new TimeSeriesBucket(store, key.toKey()));
    }

    /**
     * Deletes each listed type, whether or not it was ever opened in this process.
     */
    void deleteTypes(
        String name, Set<T> types, io.zalnetia.TypedStore<String, P> deleteWithCounterTo) {
      for (var type : types) {
        var key = StoreKey.of(this.name, name, type.getID());
        deleteBucket(key, deleteWithCounterTo);
      }
    }

    /**
     * Walks every column family, keeps the names that start with this group's prefix and end with
     * one of the given type IDs, then opens, purges and, if nothing remains, deletes each matching
     * bucket.
     */
    void purgeBefore(
        Set<T> types, Instant before, io.zalnetia.TypedStore<String, P> deleteIfEmptyFromCounters) {
      for (var key : listKeys()) {
        // listKeys returns the names of all groups, so this test keeps other groups' stores, and
        // names without this prefix, away from parse.
        if (!StoreKey.matchesPrefix(key, name)) {
          continue;
        }
        types.stream()
            .filter(type -> StoreKey.matchesType(key, type.getID()))
            .findAny()
            .ifPresent(
                type -> {
                  var key0 = StoreKey.parse(key);
                  // bucketFor caches the bucket, so deleteBucket below finds it in memory.
                  var bucket = bucketFor(key0);
                  bucket.purgeBefore(before);
                  if (bucket.isEmpty()) {
                    deleteBucket(key0, deleteIfEmptyFromCounters);
                  }
                });
      }
    }

    /**
     * A name's counter is removed when its last in-memory type is removed. A name with no bucket
     * in memory has its counter removed as well. The column family is dropped either way.
     */
    private void deleteBucket(StoreKey key, io.zalnetia.TypedStore<String, P> deleteFromCounters) {
      var sb = buckets.get(key.getStoreName());
      if (sb != null) {
        sb.remove(key.getTypeId());
        if (sb.isEmpty()) {
          buckets.remove(key.getStoreName());
          if (deleteFromCounters != null) {
            deleteFromCounters.remove(key.getStoreName());
          }
        }
      } else if (deleteFromCounters != null) {
        deleteFromCounters.remove(key.getStoreName());
      }
      dropStore(key.toKey());
    }

    private boolean existsInStore(String storeKey) {
      return store.hasColumnFamily(storeKey);
    }

    private Set<String> listKeys() {
      return store.columnFamilyNames();
    }

    /**
     * Wraps RocksDBException as an unchecked RuntimeException, which leaves delete and purge after
     * their finally blocks release the write lock.
     */
    private void dropStore(String storeKey) {
      try {
        store.dropColumnFamily(storeKey);
      } catch (RocksDBException e) {
        throw new RuntimeException(e);
      }
    }

    // Store names have the form prefix-name-typeId; the name part may itself contain separators.
    private static final class StoreKey {

      /**
       * Must not occur in a prefix or type ID; join, matchesType and matchesPrefix throw
       * otherwise, and parse depends on this to split at the first and last separator.
       */
      private static final String SEPARATOR = "-";

      private final String prefix;
      private final String storeName;
      private final String typeId;

      static StoreKey of(String prefix, String name, String typeId) {
        return new StoreKey(prefix, name, typeId);
      }

      /**
       * The first separator ends the prefix, the last separator of the remainder starts the type
       * ID, and everything between is the name. For example, cache-a-b-T gives prefix cache, name
       * a-b and type T. A key with fewer than two separators throws IllegalArgumentException.
       */
      static StoreKey parse(String key) {
        var i = key.indexOf(SEPARATOR);
        if (i < 0) {
          throw new IllegalArgumentException(
              String.format("Analytics store name has no first separator '%s'", SEPARATOR));
        }
        var j = i + SEPARATOR.length();
        var prefix = key.substring(0, i);

        var key0 = key.substring(j);
        var k = key0.lastIndexOf(SEPARATOR);
        if (k < 0) {
          throw new IllegalArgumentException(
              String.format("Analytics store name has no second separator '%s'", SEPARATOR));
        }
        var l = k + SEPARATOR.length();

        var name = key0.substring(0, k);
        var typeId = key0.substring(l);

        return new StoreKey(prefix, name, typeId);
      }

      /**
       * The name is not checked, because parse assigns every inner separator to it.
       */
      static String join(String prefix, String name, String typeId) {
        if (prefix.contains(SEPARATOR)) {
          throw new UnsupportedOperationException("Analytics prefix has unsupported characters");
        }
        if (typeId.contains(SEPARATOR)) {
          throw new UnsupportedOperationException("Analytics type ID has unsupported characters");
        }
        return prefix + SEPARATOR + name + SEPARATOR + typeId;
      }

      /**
       * The leading separator keeps a type ID from matching the tail of a longer one: T does not
       * match a key that ends -XT.
       */
      static boolean matchesType(String key, String typeId) {
        if (typeId.contains(SEPARATOR)) {
          throw new UnsupportedOperationException("Analytics type ID has unsupported characters");
        }
        return key.endsWith(SEPARATOR + typeId);
      }

      /**
       * The trailing separator keeps the prefix volume from matching stores whose names begin
       * volumeForPlatform-.
       */
      static boolean matchesPrefix(String key, String prefix) {
        if (prefix.contains(SEPARATOR)) {
          throw new UnsupportedOperationException("Analytics prefix has unsupported characters");
        }
        return key.startsWith(prefix + SEPARATOR);
      }

      private StoreKey(String prefix, String name, String typeId) {
        this.prefix = Objects.requireNonNull(prefix);
        this.storeName = Objects.requireNonNull(name);
        this.typeId = Objects.requireNonNull(typeId);
      }

      String getStoreName() {
        return storeName;
      }

      String getTypeId() {
        return typeId;
      }

      String toKey() {
        return join(prefix, storeName, typeId);
      }
    }

    /**
     * Named type for the per-name map from type ID to bucket.
     */
    private interface StoreMap extends ConcurrentMap<String, TimeSeriesBucket> {}

    private static class StoreMapImpl extends ConcurrentHashMap<String, TimeSeriesBucket>
        implements StoreMap {}
  }

  /**
   * One store of samples for a single name and type, keyed by SequencedInstant.formatInstant
   * strings in UTF-8. Range scans stop with takeWhile on instants, so they rely on key order
   * following time order.
   */
  private static final class TimeSeriesBucket {

    private static final Codec<String> CODEC = Codec.utf8();

    private final io.zalnetia.TypedStore<String, Long> store;

    /**
     * latestCache holds the sequence computed by loadLatest; once latestLoaded is set, the store
     * is not read again for it.
     */
    private final Object latestLock;
    private long latestCache;
    private boolean latestLoaded;

    private final Object purgeLock;
    // Key below which entries have already been purged; null before the first purge.
    private String purgeMarker;

    TimeSeriesBucket(RocksDatabase rocksDatabase, String storeName) {
      store = rocksDatabase.openStore(storeName, CODEC, Codec.bigEndianLong());
      latestLock = new Object();
      latestCache = SequencedInstant.zeroSequence();
      latestLoaded = false;
      purgeLock = new Object();
      purgeMarker = null;
    }

    /**
     * After a purge only keys at or after the marker are examined, since purgeBefore removed the
     * keys below it; before any purge the whole store is checked.
     */
    boolean isEmpty() {
      synchronized (purgeLock) {
        if (purgeMarker == null) {
          return this.store.isEmpty();
        }
        try (var it = this.store.keyIterator(purgeMarker, true)) {
          return !it.hasNext();
        }
      }
    }

    /**
     * Exact match on the formatted instant.
     */
    boolean contains(Instant time) {
      var timeKey = SequencedInstant.formatInstant(time);
      return store.containsKey(timeKey);
    }

    /**
     * loadLatest reads the store only on the first add to this bucket object; every later add
     * reuses that cached sequence, whatever time it carries.
     */
    void add(Instant time, long value) {
      var timeKey = SequencedInstant.formatInstant(time);
      var sequence = loadLatest(timeKey);
      var packed = SequencedInstant.pack(value, sequence);
      store.put(timeKey, packed);
    }

    void addOverwrite(Instant time, long value) {
      var timeKey = SequencedInstant.formatInstant(time);
      var sequence = 0L;
      var packed = SequencedInstant.pack(value, sequence);
      store.put(timeKey, packed);
    }

    /**
     * Takes the newest entry strictly before timeKey and uses the flipped form of its sign bit;
     * with no earlier entry it uses SequencedInstant.zeroSequence(). The lock stops concurrent
     * first adds from computing the sequence twice.
     */
    private long loadLatest(String timeKey) {
      synchronized (latestLock) {
        var sequence = latestCache;
        if (!latestLoaded) {
          try (var iterator = store.reverseValueIterator(timeKey, false)) {
            if (iterator.hasNext()) {
              var latestPacked = iterator.next();
              var latestSign = SequencedInstant.extractSignBit(latestPacked);
              sequence = SequencedInstant.flipFlag(latestSign);
            } else {
              sequence = SequencedInstant.zeroSequence();
            }
          }
          latestCache = sequence;
          latestLoaded = true;
        }
        return sequence;
      }
    }

    /**
     * The false flag excludes time itself, so a point exactly at time is skipped and the newest
     * earlier point is returned.
     */
    Optional<SequencedInstant> findAt(Instant time) {
      var timeKey = SequencedInstant.formatInstant(time);
      try (var iterator = store.reverseEntryIterator(timeKey, false)) {
        return iterator.hasNext()
            ? Optional.of(SequencedInstant.fromEntry(iterator.next()))
            : Optional.empty();
      }
    }

    /**
     * The first element of the descending stream is the newest point in the range.
     */
    Optional<SequencedInstant> findFirstInRange(Range<Instant> range) {
      try (var it = streamRangeDescending(range)) {
        return it.findFirst();
      }
    }

    /**
     * Points are not merged: two points with the same instant throw IllegalArgumentException.
     */
    InstantTimeline collectRange(Range<Instant> range) {
      try (var it = streamRange(range)) {
        return it.collect(
            Collectors.toMap(
                SequencedInstant::getInstant,
                Function.identity(),
                (p1, p2) -> {
                  throw new IllegalArgumentException("duplicate points");
                },
                InstantTimeline::new));
      }
    }

    /**
     * The lower bound sets the start key, and a closed bound makes that key inclusive. takeWhile
     * applies the upper bound and ends the scan at the first point past it. For example, [10:00,
     * 11:00) starts at 10:00 inclusive and stops at the first point at or after 11:00.
     */
    private Stream<SequencedInstant> streamRange(Range<Instant> range) {
      if (range.hasLowerBound() && range.hasUpperBound()) {
        var timeKey0 = SequencedInstant.formatInstant(range.lowerEndpoint());
        var inc0 = range.lowerBoundType().equals(BoundType.CLOSED);
        var time1 = range.upperEndpoint();
        var inc1 = range.upperBoundType().equals(BoundType.CLOSED);
        return store.entryIterator(timeKey0, inc0).stream()
            .map(SequencedInstant::fromEntry)
            .takeWhile(p -> isBeforeOrEqual(p.getInstant(), time1, inc1));
      }
      if (range.hasLowerBound()) {
        var timeKey0 = SequencedInstant.formatInstant(range.lowerEndpoint());
        var inc0 = range.lowerBoundType().equals(BoundType.CLOSED);
        return store.entryIterator(timeKey0, inc0).stream().map(SequencedInstant::fromEntry);
      }
      if (range.hasUpperBound()) {
        var time1 = range.upperEndpoint();
        var inc1 = range.upperBoundType().equals(BoundType.CLOSED);
        return store.entryIterator().stream()
            .map(SequencedInstant::fromEntry)
            .takeWhile(p -> isBeforeOrEqual(p.getInstant(), time1, inc1));
      }
      return store.entryIterator().stream().map(SequencedInstant::fromEntry);
    }

    /**
     * Mirror of streamRange: the upper bound positions the reverse iterator and the lower bound
     * ends the scan through takeWhile. With only a lower bound the scan starts at the newest
     * entry.
     */
    private Stream<SequencedInstant> streamRangeDescending(Range<Instant> range) {
      if (range.hasLowerBound() && range.hasUpperBound()) {
        var time0 = range.lowerEndpoint();
        var inc0 = range.lowerBoundType().equals(BoundType.CLOSED);
        var timeKey1 = SequencedInstant.formatInstant(range.upperEndpoint());
        var inc1 = range.upperBoundType().equals(BoundType.CLOSED);
        return store.reverseEntryIterator(timeKey1, inc1).stream()
            .map(SequencedInstant::fromEntry)
            .takeWhile(p -> isAfterOrEqual(p.getInstant(), time0, inc0));
      }
      if (range.hasLowerBound()) {
        var time0 = range.lowerEndpoint();
        var inc0 = range.lowerBoundType().equals(BoundType.CLOSED);
        return store.reverseEntryIterator().stream()
            .map(SequencedInstant::fromEntry)
            .takeWhile(p -> isAfterOrEqual(p.getInstant(), time0, inc0));
      }
      if (range.hasUpperBound()) {
        var timeKey1 = SequencedInstant.formatInstant(range.upperEndpoint());
        var inc1 = range.upperBoundType().equals(BoundType.CLOSED);
        return store.reverseEntryIterator(timeKey1, inc1).stream()
            .map(SequencedInstant::fromEntry);
      }
      return store.reverseEntryIterator().stream().map(SequencedInstant::fromEntry);
    }

    /**
     * inc decides whether equal instants pass; an upper bound of 11:00 admits an 11:00 point only
     * when the bound is closed.
     */
    private static boolean isBeforeOrEqual(Instant t1, Instant t2, boolean inc) {
      return t1.isBefore(t2) || (inc && t1.equals(t2));
    }

    private static boolean isAfterOrEqual(Instant t1, Instant t2, boolean inc) {
      return t1.isAfter(t2) || (inc && t1.equals(t2));
    }

    /**
     * The first purge walks downward from before and removes every older key. Later purges walk
     * upward from the previous marker, comparing UTF-8 bytes unsigned-lexicographically, and stop
     * at the first key not below before, so keys under the old marker are not revisited.
     */
    void purgeBefore(Instant before) {
      synchronized (purgeLock) {
        var beforeKey = SequencedInstant.formatInstant(before);
        var fromKey = purgeMarker;
        if (fromKey == null) {
          try (var iterator = store.reverseKeyIterator(beforeKey, false)) {
            while (iterator.hasNext()) {
              store.remove(iterator.next());
            }
          }
        } else {
          try (var iterator = store.keyIterator(fromKey, true)) {
            var beforeBytes = CODEC.serialise(beforeKey);
            while (iterator.hasNext()) {
              var key = iterator.next();
              var keyBytes = CODEC.serialise(key);
              if (UnsignedBytes.lexicographicalComparator().compare(keyBytes, beforeBytes) < 0) {
                store.remove(key);
              } else {
                break;
              }
            }
          }
        }
        // The marker always moves to before: if a purge before 12:00 follows one before 13:00, the
        // loop stops at its first key, removes nothing, and the marker becomes 12:00.
        this.purgeMarker = beforeKey;
      }
    }
  }
}
