package org.dratania.rocksdb.api;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.AutoPtr;
import org.dratania.rocksdb.internal.util.MemUtil;

/**
 * Handle of one column family of an open RocksDB. The name and id are read from the native handle
 * once, when it is wrapped.
 */
public final class ColumnFamilyHandle extends AbstractImmutableNativeReference {

    private final String name;
    private final int id;

    ColumnFamilyHandle(final Pointer nativeHandle) {
        super(nativeHandle);
        this.name = readName(nativeHandle);
        this.id = LibRocksDB.INSTANCE.rocksdb_column_family_handle_get_id(nativeHandle);
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    @Override
    protected void disposeInternal(final Pointer nativeHandle) {
        LibRocksDB.INSTANCE.rocksdb_column_family_handle_destroy(nativeHandle);
    }

    /**
     * The native call returns a copy of the name, not zero-terminated, which is freed here.
     */
    private static String readName(final Pointer nativeHandle) {
        try (final AutoPtr nameLenP = new AutoPtr(MemUtil.size_tLength())) {
            final Pointer nameP = LibRocksDB.INSTANCE.rocksdb_column_family_handle_get_name(nativeHandle, nameLenP.p);
            try {
                final int nameLen = MemUtil.getSize_t(nameLenP.p, 0);
                return new String(MemUtil.getBytes(nameP, 0, nameLen), java.nio.charset.StandardCharsets.UTF_8);
            } finally {
                MemUtil.free(nameP);
            }
        }
    }
}
