package io.zalnetia;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Queues callbacks until marked ready, then runs them in insertion order.
 */
public final class CallbackQueue {
    private final PlatformProxy proxy;
    private final Object lock;
    private final Set<Runnable> pending;
    private boolean ready;

    CallbackQueue(final PlatformProxy proxy) {
        this.proxy = Objects.requireNonNull(proxy);
        this.lock = new Object();
        this.pending = new LinkedHashSet<>();
        this.ready = false;
    }

    public PlatformProxy getProxy() {
        return proxy;
    }

    /**
     * Runs {@code runnable} once this queue is marked ready; runs it immediately if it already is.
     */
    public void runWhenReady(final Runnable runnable) {
        synchronized (lock) {
            if (ready) {
                runnable.run();
            } else {
                pending.add(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                    }
                });
            }
        }
    }

    void markReady() {
        synchronized (lock) {
            if (!ready) {
                ready = true;
                pending.forEach(Runnable::run);
                pending.clear();
            }
        }
    }
}
