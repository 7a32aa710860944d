package io.zalnetia;

import java.util.Objects;

/**
 * Thread-safe holder for a protocol handle.
 */
public final class ClientHandle {
    private final Object lock;
    private PlatformProxy protocol;
    private CallbackQueue callbacks;

    public ClientHandle() {
        this(PlatformProxy.direct());
    }

    public ClientHandle(PlatformProxy initialProtocol) {
        this.lock = new Object();
        this.protocol = Objects.requireNonNullElse(initialProtocol, PlatformProxy.direct());
        this.callbacks = null;
    }

    public void setProtocol(PlatformProxy protocol) {
        synchronized (lock) {
            this.protocol = Objects.requireNonNullElse(protocol, PlatformProxy.direct());
            if (callbacks != null) {
                callbacks.markReady();
                callbacks = null;
            }
        }
    }

    public CallbackQueue getCallbacks() {
        synchronized (lock) {
            if (this.callbacks == null) {
                this.callbacks = new CallbackQueue(protocol);
            }
            return this.callbacks;
        }
    }

    public boolean isReady() {
        synchronized (lock) {
            return protocol.isReady();
        }
    }
}
