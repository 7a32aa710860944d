/*
 * Creates native write options with default settings and destroys them on disposal. The handle
 * from the native create call is passed through ErrorUtil.checkNull along with the type name.
 */
package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.ErrorUtil;

public class WriteOptions extends AbstractImmutableNativeReference {

    private static final String TYPE = "RocksDB.WriteOptions";

    public static WriteOptions defaultOptions() {
        return new WriteOptions.Builder().build();
    }

    /**
     * Has no setters, so every built instance carries the native defaults, the same as
     * defaultOptions.
     */
    public static final class Builder {

        /**
         * @return A new {@link WriteOptions} instance.
         */
        public WriteOptions build() {
            return new WriteOptions();
        }
    }

    private WriteOptions() {
        super(createOptions());
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        LibRocksDB.INSTANCE.rocksdb_writeoptions_destroy(nativeHandle);
    }

    private static Pointer createOptions() {
        return ErrorUtil.checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_writeoptions_create());
    }
}
