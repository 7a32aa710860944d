/*
 * Runs Runnables once after a delay or repeatedly on a single java.util.Timer thread named after
 * the scheduler. Because a cancelled Timer accepts no new tasks, resetTimer swaps in a fresh one,
 * while after cancelTimer alone any scheduling throws IllegalStateException.
 */
package io.zalnetia;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class TimerScheduler {

    private final String name;
    private Timer timer;

    public TimerScheduler(String name) {
        this.name = Objects.requireNonNull(name);
        this.timer = new Timer(name);
    }

    public TimerTask scheduleOnce(Runnable runnable, long delay) {
        var task = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        // Drops cancelled tasks from the timer's queue before adding another.
        timer.purge();
        timer.schedule(task, delay);
        return task;
    }

    public TimerTask scheduleRepeating(Runnable runnable, long delay, long timeout) {
        var task = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        timer.purge();
        // timeout is passed to Timer.schedule as the period between runs.
        timer.schedule(task, delay, timeout);
        return task;
    }

    public void purgeTimer() {
        timer.purge();
    }

    public void resetTimer() {
        timer.cancel();
        timer = new Timer(name);
    }

    public void cancelTimer() {
        timer.cancel();
    }
}
