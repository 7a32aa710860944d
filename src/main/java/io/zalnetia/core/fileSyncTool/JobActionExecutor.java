/*
 * Runs job actions on a fixed pool of worker threads fed by a bounded, fair queue. Callers block
 * in submit while the queue is full. Shutdown sets a flag, then interrupts every waiting submitter
 * and every worker, so blocked submitters raise a job-stopped exception and workers exit at their
 * next take.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JobActionExecutor {

    private static final AtomicLong threadCounter = new AtomicLong(1);

    private final BlockingQueue<Runnable> queue;

    private final Set<Thread> activeSubmitters;

    private volatile boolean shuttingDown;

    private final List<Thread> workers;

    public JobActionExecutor(int queueCapacity, int workerCount) {
        // Fair ordering gives blocked submitters free queue slots in arrival order; a full queue
        // makes put in submit wait.
        queue = new ArrayBlockingQueue<>(queueCapacity, true);
        activeSubmitters = ConcurrentHashMap.newKeySet();
        shuttingDown = false;
        workers = startWorkers(workerCount, queue);
    }

    private static List<Thread> startWorkers(int workerCount, BlockingQueue<Runnable> queue) {
        List<Thread> workers = new ArrayList<>(workerCount);

        for (int i = 0; i < workerCount; i++) {
            workers.add(new Thread(createWorkerTask(queue), "FSyncActWorker-" + threadCounter.getAndIncrement()));
        }

        for (Thread t : workers) {
            t.start();
        }
        return workers;
    }

    private static Runnable createWorkerTask(BlockingQueue<Runnable> queue) {
        return () -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Runnable act = queue.take();
                    // A throwing action is logged and swallowed, so one bad action does not end
                    // its worker thread.
                    try {
                        act.run();
                    } catch (Throwable t) {
                        Loggers.systemLogger.error("FILE-SYNC: UNEXPECTED ERROR IN JOB ACTION WORKER", t);
                    }
                }
            } catch (InterruptedException e) {
                // worker is shutting down
                return;
            }
        };
    }

    public int getWorkerCount() {
        return workers.size();
    }

    public void submit(CompletableFuture<JobStoppedException.Origin> stopFuture, Runnable act) {
        try {
            // Registering before the shutdown check lets shutdown interrupt this thread if it then
            // blocks in put.
            activeSubmitters.add(Thread.currentThread());
            if (shuttingDown) {
                throw new JobStoppedException(JobStoppedException.Origin.SHUTDOWN_CANCELLATION);
            }

            JobStoppedException.throwIfDone(stopFuture);
            queue.put(act);

        } catch (InterruptedException e) {

            // Restores the interrupt flag before turning the interruption into an exception
            // derived from the stop future.
            Thread.currentThread().interrupt();
            throw JobStoppedException.fromFuture(stopFuture);

        } finally {
            // Deregistering keeps a later shutdown from interrupting this thread after it has left
            // submit.
            activeSubmitters.remove(Thread.currentThread());
        }
    }

    public void shutdown() {
        shuttingDown = true;
        for (Thread submitter : activeSubmitters) {
            submitter.interrupt();
        }
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }
}
