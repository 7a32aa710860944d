/*
 * Builds a pool of worker threads of one type that share an operation slot queue, a lock task
 * queue, a timer and a counter of active workers. submitOperation wires each operation to those
 * shared parts before queuing it, submitLock withdraws pending work for one object, and shutdown
 * stops the timer, the queue and every worker.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.objectStorage.LockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class ObjectStorageBuilder {

    /**
     * Shared by every builder in the process and created once, by whichever builder is constructed
     * first.
     */
    public static Semaphore memorySemaphore = null;
    private final WorkerSlots operationQueue;
    private final TaskQueue lockQueue;
    private final Timer timer;
    private final CallbackExecutor callbackExecutor;
    private final ConcurrentMap<String, LockManager> operationMap;
    private final List<ObjectStorageWorker> workers;

    public ObjectStorageBuilder(WorkerType type, int totalWorkers, int preWorkers, AnalyticsReporter analyticsReporter, ConcurrentMap<String, LockManager> operationMap, CallbackExecutor callbackExecutor) {
        this.operationQueue = new WorkerSlots(preWorkers);
        this.lockQueue = new TaskQueue();
        this.timer = new Timer("TimerObjSt-" + type.asString());
        this.callbackExecutor = Objects.requireNonNull(callbackExecutor);
        this.operationMap = Objects.requireNonNull(operationMap);
        this.workers = new ArrayList<ObjectStorageWorker>(totalWorkers);

        // Synchronizing on the interned literal makes all builders, and any other code locking the
        // same string, share one monitor for the lazy creation. The fair semaphore gets max(1,
        // preWorkers) permits, so preWorkers of 0 still gives 1.
        synchronized ("MEMORY_USAGE_SYNCHRONIZER".intern()) {
            if (memorySemaphore == null) {
                memorySemaphore = new Semaphore(Math.max(1, preWorkers), true);
            }
        }

        AtomicInteger activeCounter = new AtomicInteger(0);

        for (int i = 1; i <= totalWorkers; i++) {
            // Every worker gets the same preWorkers limit, and i only names the thread.
            this.workers.add(new ObjectStorageWorker(type, preWorkers, i, this.operationQueue, this.lockQueue, analyticsReporter, this.workers, activeCounter));
        }

        // Each worker holds this list before any has started; starting only after the loop means
        // no worker reads a partly built list.
        for (ObjectStorageWorker worker : this.workers) {
            worker.start();
        }
    }

    public void submitOperation(StorageOperation operation) {
        operation.init(this.operationQueue, this.lockQueue, this.timer, this.callbackExecutor, this.operationMap);
        this.operationQueue.submit(operation);
    }

    /**
     * Cancels queued operations for the object, then removes from the lock queue every non-null
     * operation whose data unit belongs to it.
     */
    public void submitLock(ObjectRef lock) {
        this.operationQueue.cancelFor(lock);
        this.lockQueue.removeMatching(2, op -> !op.isNull() && op.getDataUnit().getOwner().equals(lock));
    }

    /**
     * Interrupts the workers without waiting for them to finish.
     */
    public void shutdown() {
        this.timer.cancel();
        this.operationQueue.shutdown();

        for (ObjectStorageWorker worker : this.workers) {
            worker.stopWorker();
        }
    }

    public enum WorkerType {
        DATA("Data"),
        METADATA("Metadata"),
        GC("GC");
        private final String typeName;

        WorkerType(String tipo) {
            this.typeName = Objects.requireNonNull(tipo);
        }

        public String asString() {
            return this.typeName;
        }
    }
}
