/*
 * Common base for table format options, holding one immutable native handle.
 */
package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

public abstract class TableFormatOptions extends AbstractImmutableNativeReference {

    protected TableFormatOptions(final Pointer nativeHandle) {
        super(nativeHandle);
    }
}
