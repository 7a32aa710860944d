/*
 * Wraps the future that PriorityExecutor.newTaskFor builds while keeping the submitted Runnable,
 * so the executor's priority queue can read that Runnable's priority and sequence. Running,
 * cancelling and waiting all pass straight to the wrapped future.
 */
package io.zalnetia;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Retains access to the priority of submitted tasks */
public final class PriorityFuture<T> implements Comparable, RunnableFuture<T> {
    private final Runnable task;
    private final RunnableFuture<T> future;

    public PriorityFuture(Runnable task, RunnableFuture<T> future) {
        Objects.requireNonNull(task);
        Objects.requireNonNull(future);
        this.task = task;
        this.future = future;
    }

    Runnable getTask() {
        return task;
    }

    /**
     * Uses the same order as the executor's queue: higher priority first, then lower sequence. A
     * Runnable that is not a PriorityTask counts as priority Integer.MAX_VALUE with sequence 0.
     */
    public int comparePriority(PriorityFuture other) {
        return PriorityExecutor.priorityOrder.compare(task, other.task);
    }

    @Override
    public void run() {
        future.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not a PriorityFuture throws ClassCastException.
        return comparePriority((PriorityFuture) o);
    }
}
