/*
 * Every two seconds, backs off a polling task by two minutes, repeating until the task reports it
 * is stopped.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.PollingTask;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PeriodicChecker {

    private static final Duration shortDelay = Duration.ofSeconds(2);
    private static final Duration longDelay = Duration.ofMinutes(2);

    public static void schedule(PollingTask pollingTask, ScheduledExecutorService scheduler) {
        // Checked here too, so a task that is already stopped schedules nothing.
        if (pollingTask.isStopped()){
            return;
        }
        scheduler.schedule(() ->
                checkAndReschedule(pollingTask, scheduler),
                shortDelay.toNanos(),
                TimeUnit.NANOSECONDS);
    }

    private static void checkAndReschedule(PollingTask pollingTask, ScheduledExecutorService scheduler) {
        if (pollingTask.isStopped()){
            return;
        }
        // Each run schedules the next one, so the chain ends only when one of the two stopped
        // checks sees the task stopped.
        pollingTask.backoff(longDelay);
        schedule(pollingTask, scheduler);
    }

    private PeriodicChecker() { }
}
