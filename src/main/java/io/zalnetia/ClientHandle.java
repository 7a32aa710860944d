/*
 * Holds the current platform proxy under one lock, replacing a null proxy with
 * PlatformProxy.direct(). getCallbacks lazily creates a queue bound to the proxy current at that
 * moment. The next setProxy marks that queue ready, running its queued callbacks while the lock is
 * held, and then drops it, so a later getCallbacks starts a new queue with the new proxy.
 */
package io.zalnetia;

import java.util.Objects;

/**
 * Thread-safe holder for a platform proxy.
 */
public final class ClientHandle {
    private final Object lock;
    private PlatformProxy proxy;
    private CallbackQueue callbacks;

    public ClientHandle() {
        this(PlatformProxy.direct());
    }

    public ClientHandle(PlatformProxy initialProxy) {
        this.lock = new Object();
        this.proxy = Objects.requireNonNullElse(initialProxy, PlatformProxy.direct());
        this.callbacks = null;
    }

    public void setProxy(PlatformProxy proxy) {
        synchronized (lock) {
            this.proxy = Objects.requireNonNullElse(proxy, PlatformProxy.direct());
            if (callbacks != null) {
                callbacks.markReady();
                callbacks = null;
            }
        }
    }

    public CallbackQueue getCallbacks() {
        synchronized (lock) {
            if (this.callbacks == null) {
                this.callbacks = new CallbackQueue(proxy);
            }
            return this.callbacks;
        }
    }

    public boolean isReady() {
        synchronized (lock) {
            return proxy.isReady();
        }
    }
}
