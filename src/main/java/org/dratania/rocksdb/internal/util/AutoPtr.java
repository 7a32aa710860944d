/*
 * Owns a natively allocated memory block, exposed through p, and frees it on close.
 */
package org.dratania.rocksdb.internal.util;

import java.util.concurrent.atomic.AtomicBoolean;

import jnr.ffi.Pointer;

/**
 * Auto close wrapper for memory pointers
 */
public final class AutoPtr implements AutoCloseable{
    public final Pointer p;

    private final AtomicBoolean closed;

    public AutoPtr(int size) {
        var p = MemUtil.allocate(size);
        try{
            this.p = p;
            closed = new AtomicBoolean(false);
        } catch (Throwable t){
            MemUtil.free(p);
            throw t;
        }
    }

    @Override
    public void close(){
        // compareAndSet lets only the first of several close calls, from any thread, free the
        // block.
        if(closed.compareAndSet(false, true)){
            MemUtil.free(p);
        }
    }
}
