package io.zalnetia;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {
    public static final Comparator<Runnable> priorityOrder = Comparator.comparingInt(PriorityExecutor::priorityOf)
            // higher priority numbers should be processed before lower priority numbers.  don't need to reverse the
            // order of the sequence since they monotonically increase.
            .reversed()
            .thenComparingLong(PriorityExecutor::sequenceOf);

    private static int priorityOf(Runnable task) {
        if (task instanceof PriorityFuture<?> future) {
            return priorityOf(future.getTask());
        }
        if (task instanceof PriorityTask) {
            return ((PriorityTask) task).getPriority();
        }

        // arbitrary non-task objects are considered to have the highest priority, so can jump the queue
        return Integer.MAX_VALUE;
    }

    private static long sequenceOf(Runnable task) {
        if (task instanceof PriorityFuture<?> future) {
            return sequenceOf(future.getTask());
        }
        if (task instanceof PriorityTask) {
            return ((PriorityTask) task).getSequence();
        }

        // arbitrary non-task objects are considered to have the earliest sequence, so can jump the queue.
        return 0;
    }

    public PriorityExecutor(int numThreads) {
        super(numThreads, numThreads,
                0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(11, priorityOrder),
                Thread.ofPlatform().name("storage-s3-worker-", 0).factory());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        RunnableFuture<T> future = super.newTaskFor(runnable, value);
        return new PriorityFuture<>(runnable, future);
    }
}
