package org.dratania.rocksdb.api;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import jnr.ffi.Pointer;

/**
 * Owns one native handle, fixed at construction. The first close releases it through
 * disposeInternal; later closes do nothing. disOwnNativeHandle gives up ownership without
 * releasing, for handles whose ownership passed to another native object.
 */
public abstract class AbstractImmutableNativeReference implements AutoCloseable {

    protected final Pointer nativeHandle;

    private final AtomicBoolean owningHandle;

    protected AbstractImmutableNativeReference(final Pointer nativeHandle) {
        this.nativeHandle = Objects.requireNonNull(nativeHandle);
        this.owningHandle = new AtomicBoolean(true);
    }

    public boolean isOwningHandle() {
        return owningHandle.get();
    }

    /**
     * Stops owning the handle without releasing it.
     */
    protected void disOwnNativeHandle() {
        owningHandle.set(false);
    }

    @Override
    public void close() {
        if (owningHandle.compareAndSet(true, false)) {
            disposeInternal(nativeHandle);
        }
    }

    /**
     * Releases the native handle. Called at most once.
     */
    protected abstract void disposeInternal(Pointer nativeHandle);
}
