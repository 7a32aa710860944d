/*
 * Keeps a crash-safe upload queue in RocksDB. enqueue writes a block under a sequence-keyed order
 * entry, and dequeue walks that order index through a caller's filter and moves the chosen block
 * into the sending store in one batch. Success calls drop a block from sending and lower its
 * namespace counters. Status calls mark it active instead, and once the retry window ends dequeue
 * puts each active block back into the queue. One fair lock guards all state, and its conditions
 * coordinate waiting consumers, pause and resume, and retry windows.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.BlockVersionId;
import io.zalnetia.DbInitException;
import io.zalnetia.QueuedItem;
import io.zalnetia.BlockInfo;
import io.zalnetia.NamespaceRegistry;
import io.zalnetia.BatchWriter;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksValueIterator;
import io.zalnetia.Codec;
import io.zalnetia.TypedStore;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.PersistentWatermark;
import io.zalnetia.Aggregation;
import io.zalnetia.UploadCandidate;
import io.zalnetia.UsageCount;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.object.FeObjectTransitState;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.storageService.cache.CachedBlock;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

public class DataUploadQueue {

   /**
    * Subdirectory under the repositories directory. The constructor deletes it when called with
    * reset, so the database opens empty.
    */
   private static final String             queueDirName = "dataUploadQueue";
   /**
    * Length of the retry window. While it runs, dequeue takes no blocks. When it ends, active
    * sending blocks are returned to the queue.
    */
   private static final Duration           retryDelay   = Duration.ofSeconds(3);

   // Queue lock and its conditions
   private final Lock                      lock;
   /**
    * Signalled by enqueue and by status updates, and awaited by blocking dequeue calls, with a
    * timeout while a retry window runs.
    */
   private final Condition                 notEmpty;
   /**
    * Signalled whenever a sending entry finishes or changes state; pause waits on it.
    */
   private final Condition                 stateChanged;
   /**
    * Signalled by resume to release dequeue calls parked while paused.
    */
   private final Condition                 resumed;

   // RocksDB
   private final PersistentWatermark       versionSequence;
   private final RocksDatabase             db;
   /**
    * Sequence id to block key. Iterating it gives the hand-out order, and each entry's key is also
    * stored as the block's source path.
    */
   private final TypedStore<String,String> orderIndex;
   /**
    * Order key of the last block taken from the head. Searches seek from here instead of the first
    * entry. It is cleared when a block is put back at an earlier position.
    */
   private String                          lastOrderKey;
   private final TypedStore<String, BlockInfo> objectStore;
   /**
    * Holds a single registry under queueInfoKey. The in-memory queueInfo is written back in the
    * same batch as each counter change.
    */
   private final TypedStore<Byte, NamespaceRegistry> queueInfoStore;
   private final NamespaceRegistry queueInfo;
   /**
    * Block key to QueuedItem for blocks handed out by dequeue and not yet confirmed or returned.
    */
   private final TypedStore<String, QueuedItem> sendingBlocks;

   /**
    * Zero means no retry window; otherwise a System.nanoTime deadline.
    */
   private long                          pauseUntilNanos;
   private boolean                       paused;

   private static final byte queueInfoKey = 0;
   private static final long forceCountKey = 1;

   /**
    * The order of steps matters: sendingBlocks and versionSequence must be open before
    * resetSendingBlocks and countQueueBlocks run. Running reset first lets the returned blocks be
    * included in the count.
    */
   public DataUploadQueue(boolean reset) throws DbInitException {
      try {
         // A fair lock hands the lock to waiting threads roughly in arrival order.
         lock = new ReentrantLock(true);
         notEmpty = lock.newCondition();
         resumed = lock.newCondition();
         stateChanged = lock.newCondition();

         final Path dir = AppDirs.getRepositoriesDir().resolve(queueDirName);
         if (reset) {
            Loggers.systemLogger.warn("Resetting upload queue repository!");
            CommonUtils.deleteRecursively(dir);
         }

         db = new RocksDatabase.Builder(dir.toString(), RocksOptionsFactory.createOptions())
               .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
               .build();
         orderIndex = db.openStringStore("order");
         lastOrderKey = null;
         objectStore = db.openStringKeyStore("object", BlockInfo.class);
         queueInfoStore = db.openStore("queueInfo", Codec.singleByte(), Codec.json(NamespaceRegistry.class));
         queueInfo = loadQueueInfo();
         sendingBlocks = db.openStringKeyStore("blockVersionBeingSent", QueuedItem.class);
         versionSequence = PersistentWatermark.open(db, "_dataUploadVersion_");
         resetSendingBlocks();
         countQueueBlocks();

         pauseUntilNanos = 0;
         paused = false;
      } catch (RocksDBException|IOException|RuntimeException e) {
         // Any RocksDB, I/O or runtime failure during setup surfaces as DbInitException.
         throw new DbInitException(e);
      }
   }

   /**
    * Rebuilds per-namespace counts from the blocks in objectStore. Only namespaces present in the
    * snapshot are counted, because computeIfPresent ignores other names. For example, with a
    * snapshot of {a, b} and stored blocks named a, a and c, a gains 2, b gains nothing and c is
    * skipped.
    */
   private void countQueueBlocks() {
      final boolean forceCount = versionSequence.isBehind(forceCountKey);
      final Map<String, Integer> queueCount = queueInfo.snapshotCounts(forceCount);
      // With nothing to count, the scan is skipped, but a forced recount is still recorded so it
      // is not repeated.
      if (queueCount.isEmpty()) {
         if (forceCount) {
            versionSequence.update(forceCountKey);
         }
         return;
      }
      Loggers.systemLogger.info("Initialize counting queue number of blocks...");
      try (final RocksValueIterator<BlockInfo> iterator = objectStore.valueIterator()) {
         iterator.forEachRemaining(obj ->
            queueCount.computeIfPresent(obj.getName(), (path, count) -> count + 1));
      }

      for (Map.Entry<String, Integer> entry: queueCount.entrySet()) {
         final String path = entry.getKey();
         final int count = entry.getValue();
         Loggers.systemLogger.info("Queue elements = {} | {} - Force count? {}", path, count, forceCount);
         queueInfo.applyCount(path, count);
      }
      // The recount is persisted before the watermark moves, so a crash in between repeats the
      // recount rather than skipping it.
      queueInfoStore.put(queueInfoKey, queueInfo);
      Loggers.systemLogger.info("...Finished counting number of blocks in queue");
      if (forceCount) {
         versionSequence.update(forceCountKey);
      }
   }

   /**
    * On a first run the registry is absent, so an empty one is created and stored at once.
    */
   private NamespaceRegistry loadQueueInfo() {
      NamespaceRegistry queueInfo = queueInfoStore.get(queueInfoKey);
      if (queueInfo == null) {
         queueInfo = new NamespaceRegistry();
         queueInfoStore.put(queueInfoKey, queueInfo);
      }
      return queueInfo;
   }

   /**
    * Every block still in sending after the last run is returned to its old order position,
    * because retryable is forced on. The lock is held because finishSending signals a condition,
    * and signalling without the lock throws IllegalMonitorStateException.
    */
   private void resetSendingBlocks() {
      lock.lock();
      try (final RocksValueIterator<QueuedItem> iterator = sendingBlocks.valueIterator()) {
         iterator.forEachRemaining(obj -> {
            obj.setRetryable(true);
            finishSending(obj);
         });
      } finally {
         lock.unlock();
      }
   }

   /**
    * With prevKey, iterates from that key. Without it, iterates from lastOrderKey, or takes the
    * first entry when lastOrderKey is unset. Returns null when no entry follows.
    */
   private Map.Entry<String, String> findNextOrder(String prevKey) {
      if (prevKey != null) {
         try (final RocksMapIterator<String, String> iterator = orderIndex.entryIterator(prevKey, false)) {
            return iterator.hasNext() ? iterator.next() : null;
         }
      } else if (lastOrderKey == null) {
         return orderIndex.firstEntry();
      } else {
         try (final RocksMapIterator<String, String> iterator = orderIndex.entryIterator(lastOrderKey, false)) {
            return iterator.hasNext() ? iterator.next() : null;
         }
      }
   }

   private void setLastOrderKey(String nextKey) {
      lastOrderKey = nextKey;
   }

   /**
    * Checks only from lastOrderKey onward. This relies on entries put back before it clearing
    * lastOrderKey.
    */
   private boolean isOrderQueueEmpty() {
      if (lastOrderKey == null) {
         return orderIndex.isEmpty();
      } else {
         try (final RocksMapIterator iterator = orderIndex.entryIterator(lastOrderKey, false)) {
            return !iterator.hasNext();
         }
      }
   }

   /**
    * The key of a queued block: its block version id and its volume, as two volumes give out the
    * same block names. It starts with the block's inode prefix.
    */
   public static String keyOf(String path, String namespace) {
      // For example, keyOf("p", "ns") gives "p/ns". prefixKeys depends on the key starting with
      // the path part.
      return path + "/" + namespace;
   }

   /**
    * The block's path fills the first slot and its name fills the namespace slot.
    */
   private static String keyOf(BlockInfo block) {
      return keyOf(block.getPath(), block.getName());
   }

   // Blocks waiting in the queue
   public boolean containsObject(String name) {
      // The argument is a full key as built by keyOf.
      return objectStore.containsKey(name);
   }

   // Blocks reserved for sending
   public boolean isBlockSending(String name) {
      return sendingBlocks.containsKey(name);
   }

   /**
    * The block's source path is set to its sequence id, so later removal and retry can find its
    * order entry. The order entry, object and counters are written in one batch. signalAll wakes
    * every waiting dequeue, since each may filter for other blocks.
    */
   public void enqueue(final BlockInfo block) {
      lock.lock();
      try {
         // Next sequence id for the order index, and count the block
         final String seq = queueInfo.nextSequenceId();
         // The counter changes in memory first and is stored by the same batch as the order entry
         // and object, so both are saved together or not at all.
         queueInfo.recordIncrement(block.getName(), block.getSize());
         block.setSourcePath(seq);
         db
            .newBatch()
            .onCommit(orderIndex.putOperation(seq, keyOf(block)))
            .onCommit(objectStore.putOperation(keyOf(block), block))
            .onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo))
            .commit();
         notEmpty.signalAll();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Hands out the next block accepted by candidate.filter() and moves it atomically from the
    * queue into sendingBlocks. A blocking call waits while paused. A non-blocking call (an
    * aggregation is open) returns null while paused, so the open aggregation is committed and
    * pause() does not wait for its blocks forever; it also returns null when no block qualifies or
    * a retry window is pending. A
    * blocking call waits until a block is taken.
    */
   public BlockInfo dequeue(boolean blocking, final UploadCandidate candidate) throws InterruptedException {
      lock.lockInterruptibly();
      try {
         while (true) {
            while (paused) {
               if (!blocking) {
                  return null;
               }
               resumed.await();
            }
            // A null delay means no retry window. A zero or negative delay means the window has
            // ended and the sending blocks are due to return.
            final Duration delay;
            if (pauseUntilNanos == 0) {
               delay = null;
            } else {
               // For example, if a failure set the deadline 3 s ahead and 1 s has passed, delay is
               // 2 s and a blocking caller waits up to 2 s on notEmpty.
               delay = Duration.ofNanos(pauseUntilNanos - System.nanoTime());
            }
            // Blocks are only taken while no retry delay is pending
            if (null == delay) {
               final String lastStartKey = candidate.startKey();
               // A caller with no start key, or one resuming from lastOrderKey, is reading at the
               // queue head. Only then may a taken block advance lastOrderKey.
               final boolean pullHeadOrder = lastStartKey == null || lastStartKey.equals(lastOrderKey);
               final Map.Entry<String, String> entry = findNextOrder(lastStartKey);
               if (entry == null) {
                  // No blocks in queue
                  // Wait then retry
               } else {
                  // Retrieve block data from crash-safe ordering
                  final BlockInfo obj = objectStore.get(entry.getValue());
                  // An order entry without its object is dropped and the search restarts from the
                  // new position.
                  if (obj == null) {
                     // This ordering object was crashed, it should be removed
                     dropCrashedOrder(entry.getKey(), entry.getValue());
                     continue;
                  }
                  final BlockInfo nextBlock;
                  // Filter block with preference to the first eligible object
                  final boolean fromHead;
                  if (candidate.filter().test(obj)) {
                     // Fast path
                     nextBlock = obj;
                     fromHead = true;
                  } else {
                     // Fall back to slow path
                     fromHead = false;
                     // The slow path tries at most candidate.limit() entries from the head entry's
                     // key onward, dropping any without an object, and keeps the first one the
                     // filter accepts.
                     try (final RocksMapIterator<String, String> iterator = orderIndex.entryIterator(entry.getKey(), false)) {
                        nextBlock = iterator
                           .stream()
                           .limit(candidate.limit())
                           .map(kv -> {
                              final BlockInfo nextObj = objectStore.get(kv.getValue());
                              if (nextObj == null) {
                                 // This ordering object was crashed, it should be removed
                                 dropCrashedOrder(kv.getKey(), kv.getValue());
                                 return null;
                              }
                              return nextObj;
                           })
                           .filter(Objects::nonNull)
                           .filter(candidate.filter())
                           .findFirst()
                           .orElse(null);
                     }
                  }
                  if (nextBlock != null) {
                     // Matching working entry
                     final String nextSeq = nextBlock.getSourcePath();
                     final String path = keyOf(nextBlock);
                     // One batch moves the block, so after a crash it sits in either the queue or
                     // sending, never in both or neither.
                     db.newBatch()
                        .onCommit(sendingBlocks.putOperation(path, new QueuedItem(nextBlock)))
                        .onCommit(objectStore.deleteOperation(path))
                        .onCommit(orderIndex.deleteOperation(nextSeq))
                        .commit();
                     // lastOrderKey moves only when the true head was taken. With order keys 1, 2
                     // and 3, if the filter rejects 1 and takes 2, moving the key to 2 would make
                     // later searches skip 1.
                     if (pullHeadOrder && fromHead) {
                        setLastOrderKey(nextSeq);
                     }
                     return nextBlock;
                  }
               }
            } else if (delay.isNegative() || delay.isZero()) {
               // Delay expired: return the active sending blocks to the queue
               try (final RocksValueIterator<QueuedItem> iterator = sendingBlocks.valueIterator()) {
                  iterator.forEachRemaining(item -> {
                     if (item.isActive()) {
                        finishSending(item);
                     }
                  });
               }
               pauseUntilNanos = 0;
               continue;
            }

            // While a window runs, a blocking call waits only for the remaining time. Otherwise it
            // waits until an enqueue or status change signals. A non-blocking call leaves with
            // null.
            if (blocking) {
               if (delay != null && delay.isPositive()) {
                  awaitCondition(notEmpty, delay);
               } else {
                  notEmpty.await();
               }
            } else {
               break;
            }
         }
         return null;
      } finally {
         lock.unlock();
      }
   }

   /**
    * Counters are left unchanged, because a block keeps its count while sending and loses it only
    * on confirmation.
    */
   private void finishSending(QueuedItem item) {
      final boolean retryable = item.isRetryable();
      final BlockInfo obj = item.getItem();
      final String path = keyOf(obj);
      if (retryable) {
         // Put the block back at its previous order position
         final String vid = obj.getSourcePath();
         db.newBatch()
            .onCommit(orderIndex.putOperation(vid, path))
            .onCommit(objectStore.putOperation(path, obj))
            .onCommit(sendingBlocks.deleteOperation(path))
            .commit();
         // The restored key may lie before lastOrderKey, so the head search restarts from the
         // first entry.
         setLastOrderKey(null);
      } else {
         // Write block into queue
         final String vid = queueInfo.nextSequenceId();
         obj.setSourcePath(vid);
         db.newBatch()
            .onCommit(orderIndex.putOperation(vid, path))
            .onCommit(objectStore.putOperation(path, obj))
            .onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo))
            .onCommit(sendingBlocks.deleteOperation(path))
            .commit();
      }
      // Wakes pause, since the item has left sending.
      stateChanged.signalAll();
   }

   /**
    * Returns on a signal, a timeout or a spurious wakeup. Callers loop and recheck their state.
    */
   private void awaitCondition(Condition condition, Duration duration) throws InterruptedException {
      condition.await(duration.toNanos(), TimeUnit.NANOSECONDS);
   }

   /**
    * Counters drop only if the key is still in sending, so a repeated confirmation does not count
    * twice. Waiters are signalled either way.
    */
   public void recordSentBlock(String path, String namespace, long size) {
      lock.lock();
      try {
         if (sendingBlocks.containsKey(keyOf(path, namespace))) {
            queueInfo.recordDecrement(namespace, size, 1);
            db.newBatch()
                  .onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo))
                  .onCommit(sendingBlocks.deleteOperation(keyOf(path, namespace)))
                  .commit();
         }
         stateChanged.signalAll();
      } finally {
         lock.unlock();
      }
   }

   /** Mark the success after backing up the object. */
   public void markObjectSent(BlockInfo obj) {
      lock.lock();
      try {
         final String path = keyOf(obj);
         if (sendingBlocks.containsKey(path)) {
            // The block's name is the namespace whose counters drop by one block of its size.
            queueInfo.recordDecrement(obj.getName(), obj.getSize(), 1);
            db.newBatch()
               .onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo))
               .onCommit(sendingBlocks.deleteOperation(path))
               .commit();
         }
         stateChanged.signalAll();
      } finally {
         lock.unlock();
      }
   }

   /** Mark the success after backing up the aggregation. */
   public void removeSentBlocks(Aggregation aggregation) {
      lock.lock();
      try {
         final BatchWriter batch = db.newBatch();
         int totalBytes = 0;
         int count = 0;

         for (CachedBlock item: aggregation.getBlocks()) {
            final String path = keyOf(item.getName(), aggregation.getName());
            if (sendingBlocks.containsKey(path)) {
               totalBytes += item.getBlockSize();
               count++;
               batch.onCommit(sendingBlocks.deleteOperation(path));
            }
         }
         queueInfo.recordDecrement(aggregation.getName(), totalBytes, count);
         batch.onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo))
              .commit();

         stateChanged.signalAll();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Every block of the aggregation still in sending is marked active with the given retryable
    * flag. A retry window starts only if none is pending. For example, failures at 0 s and 2 s
    * both leave the deadline at 3 s.
    */
   public void updateBlocksStatus(Aggregation aggregation, boolean retryable) {
      lock.lock();
      try {
         boolean changed = false;
         for (CachedBlock item: aggregation.getBlocks()) {
            final String path = keyOf(item.getName(), aggregation.getName());

            final QueuedItem queuedObj = sendingBlocks.get(path);
            if (queuedObj != null) {
               changed = true;
               queuedObj.activate();
               queuedObj.setRetryable(retryable);
               sendingBlocks.put(path, queuedObj);
            }
         }
         if (changed) {
            if (pauseUntilNanos == 0) {
               pauseUntilNanos = System.nanoTime() + retryDelay.toNanos();
            }
            // notEmpty makes blocked dequeue calls recompute their wait, and stateChanged lets
            // pause recheck, because active items no longer count as unfinished.
            notEmpty.signalAll();
            stateChanged.signalAll();
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * The path is a full key as built by keyOf.
    */
   public void setBlockStatus(String path, boolean retryable) {
      updateBlockStatus(path, retryable, false);
   }

   /**
    * The compressed flag is only ever set here, never cleared. A missing key leaves state
    * unchanged and signals nothing.
    */
   public void updateBlockStatus(String path, boolean retryable, boolean compressed) {
      lock.lock();
      try {
         final QueuedItem queuedObj = sendingBlocks.get(path);
         if (queuedObj != null) {
            queuedObj.activate();
            queuedObj.setRetryable(retryable);
            if (compressed) {
               queuedObj.getItem().setCompressed(true);
            }
            sendingBlocks.put(path, queuedObj);
            if (pauseUntilNanos == 0) {
               pauseUntilNanos = System.nanoTime() + retryDelay.toNanos();
            }
            notEmpty.signalAll();
            stateChanged.signalAll();
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * The path argument fills the namespace slot of keyOf, and counters drop under it. If any named
    * block is not queued, the method returns without committing, so deletions already added to the
    * batch are discarded.
    */
   public void removeObjects(final String path, Set<String> blocks) {
      lock.lock();
      try {
         final BatchWriter batch = db.newBatch();
         long totalBytes = 0;
         int count = 0;

         for (String blockName: blocks) {
            final BlockInfo obj = objectStore.get(keyOf(blockName, path));
            if (obj == null) {
               // Do not count or flush garbage data!!
               return;
            }
            totalBytes += obj.getSize();
            count++;

            // Remove traces of object & block version
            batch.onCommit(objectStore.deleteOperation(keyOf(blockName, path)));
            batch.onCommit(orderIndex.deleteOperation(obj.getSourcePath()));
         }
         if (count > 0) {
            queueInfo.recordDecrement(path, totalBytes, count);
            batch.onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo))
                  .commit();
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * Deletes every queued block whose path starts with the inode prefix, together with its order
    * entry. Sending blocks are left as they are. An AtomicBoolean is used because a lambda cannot
    * assign a local variable.
    */
   public void removeObjectsForTimestamp(final long timestamp) {
      lock.lock();
      try {
         final AtomicBoolean found = new AtomicBoolean(false);
         final BatchWriter batch = db.newBatch();
         try (Stream<BlockInfo> stream = objectsForTimestamp(timestamp)) {
            stream.forEach(obj -> {
               found.set(true);
               batch.onCommit(objectStore.deleteOperation(keyOf(obj)));
               batch.onCommit(orderIndex.deleteOperation(obj.getSourcePath()));
               queueInfo.recordDecrement(obj.getName(), obj.getSize(), 1);
            });
         }
         if (found.get()) {
            batch.onCommit(queueInfoStore.putOperation(queueInfoKey, queueInfo));
            batch.commit();
         }
      } finally {
         lock.unlock();
      }
   }

   public long getObjectCount() {
      lock.lock();
      try {
         long totalQueuedBlocks = queueInfo.totalQueued();

         return totalQueuedBlocks;
      } finally {
         lock.unlock();
      }
   }

   /**
    * With reset, the namespace count is drained and the registry is stored right away. Without it,
    * the count is only read.
    */
   public long getBlockObjectCount(String namespace, boolean reset) {
      lock.lock();
      try {
         final long count;

         if (! reset) {
            count = queueInfo.drainCount(namespace, false);
         } else {
            count = queueInfo.drainCount(namespace, true);
            queueInfoStore.put(queueInfoKey, queueInfo);
         }
         return count;
      } finally {
         lock.unlock();
      }
   }

   public UsageCount getQueueInfo(String namespace) {
      lock.lock();
      try {
         return queueInfo.getStats(namespace);
      } finally {
         lock.unlock();
      }
   }

   /**
    * Looks only at waiting blocks; blocks in sending are ignored.
    */
   public boolean isQueueEmpty() {
      lock.lock();
      try {
         return isOrderQueueEmpty();
      } finally {
         lock.unlock();
      }
   }

   /**
    * True only when nothing is waiting and nothing is being sent.
    */
   public boolean isDrained() {
      lock.lock();
      try {
         return isOrderQueueEmpty() && sendingBlocks.isEmpty();
      } finally {
         lock.unlock();
      }
   }

   /**
    * The argument is a full key, checked in the queue first and then in sending.
    */
   public boolean contains(String path) {
      lock.lock();
      try {
         return containsObject(path) || isBlockSending(path);
      } finally {
         lock.unlock();
      }
   }

   public boolean hasObjectsForTimestamp(final long timestamp) {
      lock.lock();
      try {
         try (Stream<String> queuedKeys = prefixKeys(timestamp, objectStore)) {
            if (queuedKeys.findAny().isPresent()) {
               return true;
            }
         }
         try (Stream<String> sendingKeys = prefixKeys(timestamp, sendingBlocks)) {
            return sendingKeys.findAny().isPresent();
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * Sending takes precedence over queued. Null means no block for that prefix is in either store.
    */
   public FeObjectTransitState getTransitState(final long timestamp) {
      lock.lock();
      try {
         try (Stream<String> sendingKeys = prefixKeys(timestamp, sendingBlocks)) {
            if (sendingKeys.findAny().isPresent()) {
               return FeObjectTransitState.UPLOADING;
            }
         }
         try (Stream<String> queuedKeys = prefixKeys(timestamp, objectStore)) {
            if (queuedKeys.findAny().isPresent()) {
               return FeObjectTransitState.UPLOAD_ENQUEUED;
            }
         }
         return null;
      } finally {
         lock.unlock();
      }
   }

   public Set<String> getKeysForTimestamp(final long timestamp) {
      lock.lock();
      try {
         HashSet<String> paths = new HashSet<>();
         try (Stream<String> queuedKeys = prefixKeys(timestamp, objectStore)) {
            queuedKeys.forEach(paths::add);
         }
         try (Stream<String> sendingKeys = prefixKeys(timestamp, sendingBlocks)) {
            sendingKeys.forEach(paths::add);
         }
         return paths;
      } finally {
         lock.unlock();
      }
   }

   public List<BlockInfo> getObjectsForTimestamp(final long timestamp) {
      lock.lock();
      try {
         try (Stream<BlockInfo> stream = objectsForTimestamp(timestamp)) {
            return stream.collect(Collectors.toList());
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * Closes the database without taking the lock.
    */
   public void close() {
      db.close();
   }

   /**
    * Seeks to the inode prefix and stops at the first key that no longer starts with it. This
    * depends on the store's sorted key order.
    */
   private Stream<String> prefixKeys(final long inode, final TypedStore<String, ?> map) {
      final String startKey = BlockVersionId.formatInodePrefix(inode);
      return map.keyIterator(startKey, true).stream().takeWhile(key -> key.startsWith(startKey));
   }

   /**
    * Does the same as prefixKeys but over stored blocks, matching on each block's path.
    */
   private Stream<BlockInfo> objectsForTimestamp(final long timestamp) {
      final String startKey = BlockVersionId.formatInodePrefix(timestamp);
      return objectStore.valueIterator(startKey, true).stream().takeWhile(o -> o.getPath().startsWith(startKey));
   }

   /**
    * Removes the order entry directly rather than through a batch, so it takes effect immediately.
    */
   private void dropCrashedOrder(String key, String value) {
      Loggers.systemLogger.warn("Deleting order object (ts = {}, id = {}) from {} due to crash", key, value, queueDirName);
      orderIndex.remove(key);
   }

   /**
    * Returns the inodes of the queued and the sending versions of the given block.
    */
   public Set<Long> getTimestampsForBlock(final String blockName) {
      // Scans both stores in full, matching on block name, and merges the inodes from each block's
      // key.
      lock.lock();
      try (Stream<BlockInfo> activeStream = objectStore.valueIterator().stream();
           Stream<QueuedItem> sendingStream = sendingBlocks.valueIterator().stream()) {
         final Set<Long> inodes = activeStream.filter(obj -> obj.getName().equals(blockName))
                                              .map(obj -> obj.toKey().getInode())
                                              .collect(Collectors.toSet());
         final Set<Long> moreInodes = sendingStream.filter(obj -> obj.getItem().getName().equals(blockName))
                                                   .map(obj -> obj.getItem().toKey().getInode())
                                                   .collect(Collectors.toSet());
         inodes.addAll(moreInodes);
         return inodes;
      }  finally {
         lock.unlock();
      }
   }

   // This is O(n) anyway
   private boolean hasUnfinishedBlocks() {
      try (Stream<QueuedItem> stream = sendingBlocks.valueIterator().stream()) {
         return stream.anyMatch(item -> !item.isActive());
      }
   }

   /**
    * The paused flag is set first so no new blocks are handed out. The call then waits until every
    * sending item is active or gone. If interrupted, paused stays set.
    */
   public void pause() throws InterruptedException {
      lock.lockInterruptibly();
      try {
         paused = true;
         while (hasUnfinishedBlocks()) {
            stateChanged.await();
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * Wakes dequeue calls parked while paused. A pending retry window is left unchanged.
    */
   public void resume() {
      lock.lock();
      try {
         paused = false;
         resumed.signalAll();
      } finally {
         lock.unlock();
      }
   }
}
