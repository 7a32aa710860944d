/*
 * Holds submitted StorageOperations in a priority-level queue for worker threads, and indexes them
 * by owning object so one owner's operations can be raised together. submit records the operation
 * under its owner and enqueues it. acquire hands the next operation to a worker only while a fair
 * permit is free. cancelFor marks an owner's operations as executing and lifts them to priority 2.
 * unregister drops the owner entry, and shutdown closes the pool.
 */
package io.zalnetia.objectStorage.client;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import io.zalnetia.PriorityLevelQueue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Make the pending operations cancelable by their object. Pending operations stay in the {@link PriorityLevelQueue};
 * cancelling marks them as executing and moves the matching ones to priority 2.
 */
public class WorkerSlots {

  private final PriorityLevelQueue<StorageOperation> queue;
  private final Semaphore permits;
  private final Set<Thread> activeThreads;
  private final SetMultimap<ObjectRef, StorageOperation> keyedOps;
  /**
   * Once set, submit and cancelFor do nothing.
   */
  private volatile boolean closed;

  public WorkerSlots(int workerCount) {
    // For 4 workers the queue is sized 12 with 6 permits; for 3 workers, 4.5 truncates to 4
    // permits.
    final int size = workerCount * 3;
    final int permitCount = (int) (1.5 * workerCount);
    queue = new PriorityLevelQueue<>(size, true);
    permits = new Semaphore(permitCount, true);
    activeThreads = ConcurrentHashMap.newKeySet();
    keyedOps = MultimapBuilder.linkedHashKeys().linkedHashSetValues().build();
    closed = false;
  }

  public void submit(StorageOperation operation) {
    try {
      // Registered so that shutdown can interrupt a thread blocked in put.
      activeThreads.add(Thread.currentThread());
      if (closed) {
        return;
      }
      synchronized (keyedOps) {
        keyedOps.put(operation.getSettings().getOwner(), operation);
      }
      int priority = operation.isExecuting() ? 2 : 0;
      queue.put(operation, priority);
    } catch (InterruptedException ex) {
      unregister(operation);
      Thread.currentThread().interrupt();
    } finally {
      activeThreads.remove(Thread.currentThread());
    }
  }

  public void cancelFor(ObjectRef object) {
    if (closed) {
      return;
    }
    synchronized (keyedOps) {
      keyedOps.get(object).forEach(op -> op.setExecuting(true));
    }
    // Runs outside the keyedOps lock; the predicate matches on owner equality, the same test as
    // the map key.
    queue.raisePriority(2, op -> op.getSettings().getOwner().equals(object));
  }

  public StorageOperation acquire(ObjectStorageWorker worker) throws InterruptedException {
    // Zero-wait attempt: a worker gets null instead of blocking when every permit is held. The
    // permit is held only while waiting in take, which limits how many workers block there at
    // once.
    if (permits.tryAcquire(0, TimeUnit.NANOSECONDS)) {
      try {
        // The worker's state is set before take, which may block.
        worker.setState(ObjectStorageWorker.State.EXTERNAL);
        return queue.take();
      } finally {
        permits.release();
      }
    }
    return null;
  }

  public void unregister(StorageOperation operation) {
    synchronized (keyedOps) {
      keyedOps.remove(operation.getSettings().getOwner(), operation);
    }
  }

  public int size() {
    return queue.size();
  }

  public void shutdown() {
    closed = true;
    for (Thread thread : activeThreads) {
      thread.interrupt();
    }
    synchronized (keyedOps) {
      keyedOps.clear();
    }
  }
}
