package io.zalnetia.objectStorage.proxy;

import io.zalnetia.Selection;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Defers actions until it is released.
 */
public final class DeferredRunner {

    private final ProxySettings context;
    private final Selection client;
    private final Object lock;
    /**
     * Insertion order is kept, so queued tasks run in the order they were added; re-adding an
     * equal Runnable does not queue it twice.
     */
    private final Set<Runnable> pendingTasks;
    /**
     * Only ever goes from false to true, and only under the lock.
     */
    private boolean ready;

    /**
     * Creates a deferred runner for a selected client.
     */
    DeferredRunner(ProxySettings context, Selection client) {
        this.context = Objects.requireNonNull(context);
        this.client = Objects.requireNonNull(client);
        this.lock = new Object();
        this.pendingTasks = new LinkedHashSet<>();
        this.ready = false;
    }

    /**
     * Returns the context.
     */
    public ProxySettings getContext() {
        return context;
    }

    /**
     * Runs an action immediately if ready, otherwise queues it.
     */
    public void whenReady(Runnable runnable) {
        // Tasks run on the calling thread while the lock is held, so a slow task also blocks
        // release and other whenReady callers.
        synchronized (lock) {
            if (ready) {
                runnable.run();
            } else {
                pendingTasks.add(runnable);
            }
        }
    }

    /**
     * Returns the selected client.
     */
    Selection getClient() {
        return client;
    }

    /**
     * Releases the runner and executes queued actions.
     */
    void release() {
        synchronized (lock) {
            // A second release does nothing, so queued tasks run at most once.
            if (!ready) {
                // Set before the tasks run, so a task that calls whenReady on this thread
                // re-enters the lock and runs at once instead of adding to the set being iterated.
                ready = true;
                pendingTasks.forEach(Runnable::run);
                pendingTasks.clear();
            }
        }
    }
}
