package io.zalnetia;

import java.util.Objects;

/**
 * Thread-safe holder for a protocol handle.
 */
public final class ClientHandle {
    private final Object lock;
    private Protocol2 protocol;
    private CallbackQueue callbacks;

    public ClientHandle() {
        this(Protocol2.defaultProtocol());
    }

    public ClientHandle(Protocol2 initialProtocol) {
        this.lock = new Object();
        this.protocol = Objects.requireNonNullElse(initialProtocol, Protocol2.defaultProtocol());
        this.callbacks = null;
    }

    public void setProtocol(Protocol2 protocol) {
        synchronized (lock) {
            this.protocol = Objects.requireNonNullElse(protocol, Protocol2.defaultProtocol());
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
