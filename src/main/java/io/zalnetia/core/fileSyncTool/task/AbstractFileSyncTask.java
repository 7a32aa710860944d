/*
 * Base for file-sync job tasks: execute runs the subclass's process step, then releases a one-shot
 * latch so awaitFinished callers wake whether process returns or throws. finish separately
 * completes the shared completion future with the stop origin and then runs the onFinish hook.
 * Static helpers check the job's source path and build a named ForkJoinPool for walking.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.InternalErrorException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.JobConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractFileSyncTask {

    /**
     * Completed only through finish; a second finish leaves the first origin in place, but
     * onFinish still runs again.
     */
    protected final CompletableFuture<JobStoppedException.Origin> completion =
            new CompletableFuture<>();

    private final CountDownLatch finishedLatch = new CountDownLatch(1);

    public final void execute(JobConfig config) {
        try {
            process(config);
        } finally {
            // releases awaitFinished() even if process() throws.
            finishedLatch.countDown();
        }
    }

    protected abstract void process(JobConfig config);

    /**
     * Only the two caught exceptions from checkPath map to false; any other exception propagates
     * to the caller.
     */
    protected static boolean runOperationSafely(JobConfig jobConfig, FileSystemCore fs) {
        try {
            fs.checkPath(jobConfig.getSourcePath(), false, RequestOrigin.DS);
            return true;
        } catch (InternalErrorException e) {
            return false;
        } catch (OperationNotAllowedException e) {
            return false;
        }
    }

    protected static ForkJoinPool createWalkPool(JobConfig config) {
        String prefix = "FSync-" + config.getJobName() + "-walk-";
        // Shared by every thread the factory makes, so names count up in creation order from 1,
        // e.g. "FSync-<job>-walk-1", then "-walk-2".
        AtomicLong tnum = new AtomicLong(1);

        ForkJoinPool.ForkJoinWorkerThreadFactory factory =
                pool -> {
                    ForkJoinWorkerThread t =
                            ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                    t.setName(prefix + tnum.getAndIncrement());
                    return t;
                };

        int parallelism = Math.max(1, Runtime.getRuntime().availableProcessors());

        // The maximum of parallelism + 1 lets the pool add one thread beyond its target, e.g. 5 on
        // 4 processors; idle threads may be retired after 1 second.
        return new ForkJoinPool(
                parallelism,
                factory,
                null,
                false,
                0, // corePoolSize
                parallelism + 1, // maximumPoolSize
                1, // minimumRunnable
                p -> true, // saturate => continue instead of rejecting when no thread can be added
                1,
                TimeUnit.SECONDS);
    }

    public final void finish(JobStoppedException.Origin jsOrigin) {
        completion.complete(jsOrigin);
        onFinish();
    }

    protected void onFinish() {} // default no-op

    public final void awaitFinished() throws InterruptedException {
        finishedLatch.await();
    }
}
