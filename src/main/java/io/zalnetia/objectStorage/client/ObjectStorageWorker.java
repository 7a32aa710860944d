/*
 * Runs one pool thread that alternates between two sources: external operations acquired from the
 * shared slots, started in the PRE_WORK state, and operations taken from the shared lock queue,
 * executed against the cloud in the CLOUD_OP state. External work is tried when the lock queue
 * reports pending entries or after the worker took a null operation, and only while the number of
 * workers in PRE_WORK stays within a cap. Out-of-memory errors are retried after a pause, and each
 * state change is published through a volatile field so other workers can count states.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.FileSystemCore;

import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ObjectStorageWorker extends Thread {

    private final ObjectStorageBuilder.WorkerType workerType;
    private final int preWorkers;

    private final WorkerSlots operationSource;
    private final TaskQueue lockQueue;
    private final AnalyticsReporter analyticsReporter;
    private final List<ObjectStorageWorker> allWorkers;
    private final AtomicInteger activeCounter;

    /**
     * Written by this thread and read by every worker that counts states.
     */
    private volatile State state;

    public enum State {
        _STOPPED,
        EXTERNAL,
        PRE_WORK,
        INTERNAL,
        CLOUD_OP
    }

    public ObjectStorageWorker(ObjectStorageBuilder.WorkerType type, int preWorkers, int sequenceNumber, WorkerSlots operationSource, TaskQueue lockQueue, AnalyticsReporter analyticsReporter, List<ObjectStorageWorker> allWorkers, AtomicInteger actives) {
        super.setName(String.format("ObjStWorker-%s-%03d", type.asString(), sequenceNumber));
        this.workerType = Objects.requireNonNull(type);
        this.preWorkers = preWorkers;
        this.operationSource = Objects.requireNonNull(operationSource);
        this.lockQueue = Objects.requireNonNull(lockQueue);
        this.analyticsReporter = Objects.requireNonNull(analyticsReporter);
        this.allWorkers = Objects.requireNonNull(allWorkers);
        this.activeCounter = Objects.requireNonNull(actives);

        this.state = State._STOPPED;
    }

    public ObjectStorageBuilder.WorkerType getType() {
        return this.workerType;
    }

    private State getWorkerState() {
        return this.state;
    }

    /**
     * At trace level this also logs the active count, both queue sizes and a per-state tally
     * across all workers.
     */
    void setState(State state) {
        this.state = Objects.requireNonNull(state);

        if (Loggers.systemLogger.isTraceEnabled()) {
            EnumMap<State, Long> stateCounts = this.allWorkers.stream()
                    .collect(Collectors.groupingBy(ObjectStorageWorker::getWorkerState,
                            () -> new EnumMap<>(State.class),
                            Collectors.counting()));

            Loggers.systemLogger.trace("[{}] - INT-SIZE: {}; EXT-SIZE: {}; STATES ({}): {}", String.format("%03d", this.activeCounter.get()), this.lockQueue.size(), this.operationSource.size(), this.allWorkers.size(), stateCounts);
        }
    }

    /**
     * Locks the shared list while counting; states may change right after, so the count is only a
     * snapshot.
     */
    private int countPreWorkWorkers() {
        synchronized (this.allWorkers) {
            return (int) this.allWorkers.stream().filter((t) -> t.getWorkerState() == State.PRE_WORK).count();
        }
    }

    @Override
    public void run() {
        // Cap on workers allowed in PRE_WORK at once. For example preWorkers of 4 gives (int) 6.0 =
        // 6.
        int preWorkCap = (int) (this.preWorkers * 1.5);
        try {
            boolean tryExternalWork = false;
            mainLoop:
            while (!Thread.currentThread().isInterrupted()) {
                // A worker enters when the count is at most the cap, so with a cap of 6 a seventh
                // worker may still join.
                if ((tryExternalWork || this.lockQueue.hasPending()) && countPreWorkWorkers() <= preWorkCap) {
                    tryExternalWork = false;
                    // acquire may return null, and then the worker falls through to the lock
                    // queue.
                    StorageOperation op = this.operationSource.acquire(this);
                    if (op != null) {
                        this.activeCounter.getAndIncrement();
                        setState(State.PRE_WORK);
                        while (true) {
                            try {
                                op.execute();
                                this.lockQueue.complete(Operation.NULL_OP, 0);
                                break;
                            } catch (OutOfMemoryError ex) {
                                Loggers.systemLogger.error("OBJECT STORAGE WORKER - out-of-memory error while starting execution", ex);
                                // An out-of-memory failure retries the same operation after 30
                                // seconds, with no limit on attempts.
                                TimeUnit.SECONDS.sleep(30);
                            } catch (RuntimeException ex) {
                                Loggers.systemLogger.error("OBJECT STORAGE WORKER - unexpected error while starting execution", ex);
                                // Any other runtime error abandons the operation after logging and
                                // reporting it, and the worker restarts its loop after one second.
                                String template = op.toString();
                                Loggers.systemLogger.warn("OBJECT STORAGE WORKER - OPERATION WITH ERROR: {}", template);
                                FileSystemCore.instance.report("OBJECT STORAGE WORKER - OPERATION WITH ERROR: " + template);
                                TimeUnit.SECONDS.sleep(1);
                                continue mainLoop;
                            }
                        }
                    }
                }
                setState(State.INTERNAL);
                // Blocks until the lock queue yields an operation; an interrupt here ends the
                // thread quietly.
                Operation opUnit = this.lockQueue.take();
                if (opUnit.isNull()) {
                    // a null operation lets the next pass pick up external work
                    tryExternalWork = true;
                    continue;
                }
                setState(State.CLOUD_OP);
                while (true) {
                    try {
                        // Only out-of-memory errors are retried here; any other runtime error or
                        // error ends the thread through the outer handler.
                        opUnit.execute(this.analyticsReporter);
                        break;
                    } catch (OutOfMemoryError ex) {
                        Loggers.systemLogger.error("OBJECT STORAGE WORKER - out-of-memory error while executing cloud operation", ex);
                        TimeUnit.SECONDS.sleep(30);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        } catch (RuntimeException | Error e) {
            Loggers.systemLogger.error("OBJECT STORAGE WORKER - thread died due to unexpected error", e);
        } finally {
            // The stopped state is published even when the thread dies, so other workers no longer
            // count it as PRE_WORK.
            setState(State._STOPPED);
        }
    }

    /**
     * Interrupts the thread; the loop ends at its next check or when a sleep or take is
     * interrupted.
     */
    public void stopWorker() {
        this.interrupt();
    }
}
