/*
 * Gives a Runnable a priority and a sequence number from a counter shared by all instances, so
 * PriorityExecutor runs equal-priority tasks in creation order.
 */
package io.zalnetia;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityTask implements Runnable {
    private static final AtomicLong sequenceCounter = new AtomicLong(0);

    private final Runnable task;
    private final int priority;
    private final long sequence;

    public PriorityTask(int priority, Runnable task) {
        this.task = Objects.requireNonNull(task);
        this.priority = priority;
        // getAndIncrement keeps the numbers distinct even when tasks are built on several threads.
        this.sequence = sequenceCounter.getAndIncrement();
    }

    @Override
    public void run() {
        task.run();
    }

    public int getPriority() {
        return priority;
    }

    public long getSequence() {
        return sequence;
    }
}
