/*
 * Hands out PooledBytes and keeps released arrays, grouped by array length, for reuse by later
 * requests of equal or smaller size. A released array is kept only if its length is within
 * maxCapacityBytes and fewer than maxCount arrays are pooled. A daemon timer thread shared by
 * every allocator runs a one-shot cleanup that drops entries past the expiration time, and the
 * cleanup reschedules itself while any remain. The lock guards all pool state.
 */
package io.zalnetia.objectStorage.ec.util;

import java.time.Duration;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class PooledBytesAllocator {

  private static final Duration DEFAULT_POOLED_BYTES_EXPIRATION_TIME =
      Duration.ofMinutes(15);
  /**
   * maxCount 0 turns pooling off, so this instance always allocates fresh arrays and release keeps
   * nothing.
   */
  private static final PooledBytesAllocator UNPOOLED =
      new PooledBytesAllocator(0, 0, DEFAULT_POOLED_BYTES_EXPIRATION_TIME);

  private static final int MAX_MEMORY_RATIO = 16;

  private static final Duration POOLED_BYTES_EXPIRATION_CHECK_FREQUENCY = Duration.ofMinutes(1);
  private static final ScheduledExecutorService POOLED_BYTES_EXPIRATION_TIMER =
      Executors.newSingleThreadScheduledExecutor(
          Thread.ofPlatform().name("PooledBytesAllocatorExpirationTimer").daemon().factory());

  public static PooledBytesAllocator unpooled() {
    return UNPOOLED;
  }

  public static PooledBytesAllocator pooled(int maxCapacityBytes) {
    if (maxCapacityBytes > 0) {
      // maxCount is a sixteenth of the heap limit divided by the array size. For example, a 1 GiB
      // heap with 65536-byte arrays gives 1073741824 / 16 / 65536 = 1024 arrays.
      return pooled(
          maxCapacityBytes, Runtime.getRuntime().maxMemory() / MAX_MEMORY_RATIO / maxCapacityBytes);
    } else {
      return pooled(maxCapacityBytes, 0);
    }
  }

  public static PooledBytesAllocator pooled(int maxCapacityBytes, long maxCount) {
    return pooled(maxCapacityBytes, maxCount, DEFAULT_POOLED_BYTES_EXPIRATION_TIME);
  }

  public static PooledBytesAllocator pooled(
      int maxCapacityBytes, long maxCount, Duration pooledEntriesExpirationTime) {
    // Only the pair (0, 0) maps to the shared UNPOOLED instance. pooled(0, n) with n > 0 builds an
    // allocator that pools only zero-length arrays, and negative arguments throw in the
    // constructor.
    return maxCapacityBytes == 0 && maxCount == 0
        ? UNPOOLED
        : new PooledBytesAllocator(maxCapacityBytes, maxCount, pooledEntriesExpirationTime);
  }

  private final Object lock;
  /**
   * Keys are array lengths. Each deque holds released arrays of exactly that length, with the
   * newest first.
   */
  private final NavigableMap<Integer, Deque<PooledEntry>> arrayPool;
  private final int maxCapacityBytes;
  private final long maxCount;
  private final Duration pooledEntriesExpirationTime;
  private long count;
  /**
   * Holds the pending cleanup task, or null when none is scheduled; release checks it so that only
   * one cleanup is scheduled at a time.
   */
  private ScheduledFuture<?> timerFuture;

  private PooledBytesAllocator(
      int maxCapacityBytes, long maxCount, Duration pooledEntriesExpirationTime) {
    if (maxCapacityBytes < 0) {
      throw new IllegalArgumentException("negative maxCapacityBytes");
    }
    if (maxCount < 0) {
      throw new IllegalArgumentException("negative maxCount");
    }

    this.lock = new Object();
    this.arrayPool = new TreeMap<>();
    this.maxCapacityBytes = maxCapacityBytes;
    this.maxCount = maxCount;
    this.pooledEntriesExpirationTime =
        Objects.requireNonNull(pooledEntriesExpirationTime, "pooledEntriesExpirationTime");
    this.count = 0;
    this.timerFuture = null;
  }

  public boolean isUsingPooledData() {
    return this.maxCount > 0;
  }

  public PooledBytes allocate(int capacityBytes) {
    if (capacityBytes < 0) {
      throw new NegativeArraySizeException("negative capacity bytes %d".formatted(capacityBytes));
    } else if (capacityBytes <= this.maxCapacityBytes && isUsingPooledData()) {
      synchronized (this.lock) {
        // ceilingEntry picks the smallest pooled length not below the request. For example, a
        // 100-byte request can reuse a 128-byte array, exposed as offset 0 and size 100.
        Map.Entry<Integer, Deque<PooledEntry>> entry = this.arrayPool.ceilingEntry(capacityBytes);
        if (entry == null) {
          return new PooledBytes(this, new byte[capacityBytes]);
        } else if (entry.getValue().isEmpty()) {
          this.arrayPool.remove(entry.getKey());
          return new PooledBytes(this, new byte[capacityBytes]);
        } else {
          var pooledEntry = entry.getValue().pop();
          decrementCount();
          return new PooledBytes(this, pooledEntry.array(), 0, capacityBytes);
        }
      }
    } else {
      return new PooledBytes(this, new byte[capacityBytes]);
    }
  }

  void release(byte[] array, int offset, int size) {
    // Pooling is keyed on the full array length, not on size, so a reused larger array returns to
    // the deque it came from.
    int capacityBytes = array.length;
    if (capacityBytes <= this.maxCapacityBytes && isUsingPooledData()) {
      synchronized (this.lock) {
        // When the pool already holds maxCount arrays, the array is not kept and is left to the
        // garbage collector.
        if (this.count < this.maxCount) {
          var arrayList =
              this.arrayPool.computeIfAbsent(
                  capacityBytes, (_k) -> new LinkedList<>()); // make sure there is a deque
          arrayList.push(PooledEntry.ofZeroed(array, offset, size));
          this.count += 1;
          // The first pooled entry starts the one-shot cleanup timer. Cleanup clears timerFuture
          // and reschedules only while entries remain.
          if (this.timerFuture == null) {
            this.timerFuture = scheduleExpirationCleanup();
          }
        }
      }
    }
  }

  private ScheduledFuture<?> scheduleExpirationCleanup() {
    return POOLED_BYTES_EXPIRATION_TIMER.schedule(
        this::cleanupExpiredPooledEntries,
        POOLED_BYTES_EXPIRATION_CHECK_FREQUENCY.toNanos(),
        TimeUnit.NANOSECONDS);
  }

  /**
   * Runs on the shared timer thread one minute after being scheduled, so an entry can outlive the
   * expiration time by up to about a minute.
   */
  private void cleanupExpiredPooledEntries() {
    synchronized (this.lock) {
      this.timerFuture = null;

      Iterator<Deque<PooledEntry>> poolValuesIterator = this.arrayPool.values().iterator();
      while (poolValuesIterator.hasNext()) {
        var arrayList = poolValuesIterator.next();
        var listIterator = arrayList.iterator();
        while (listIterator.hasNext()) {
          var entry = listIterator.next();
          if (entry.isExpired(this.pooledEntriesExpirationTime)) {
            listIterator.remove(); // remove from deque
            decrementCount();
          }
        }
        if (arrayList.isEmpty()) {
          poolValuesIterator.remove(); // remove deque from pool
        }
      }

      if (this.count > 0) {
        this.timerFuture = scheduleExpirationCleanup();
      }
    }
  }

  private void decrementCount() {
    if (this.count > 0) {
      this.count -= 1;
    }
  }

  private record PooledEntry(byte[] array, long lastUsedNanoTime) {

    /**
     * Zeroes only the range from offset to offset+size and records the release time that isExpired
     * compares against.
     */
    static PooledEntry ofZeroed(byte[] array, int offset, int size) {
      Arrays.fill(array, offset, offset + size, (byte) 0);
      return new PooledEntry(array, System.nanoTime());
    }

    boolean isExpired(Duration expirationTime) {
      return System.nanoTime() - this.lastUsedNanoTime >= expirationTime.toNanos();
    }
  }
}
