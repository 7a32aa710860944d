package org.dratania.rocksdb.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.api.callbacks.CompactionFilter;
import org.dratania.rocksdb.internal.lib.CompactionFilterCallbacks;
import org.dratania.rocksdb.internal.lib.LibRocksDB;
import org.dratania.rocksdb.internal.util.AutoPtr;

import static org.dratania.rocksdb.internal.util.ErrorUtil.checkNull;
import static org.dratania.rocksdb.internal.util.MemUtil.allocate;
import static org.dratania.rocksdb.internal.util.MemUtil.bool;
import static org.dratania.rocksdb.internal.util.MemUtil.free;
import static org.dratania.rocksdb.internal.util.MemUtil.fromString;
import static org.dratania.rocksdb.internal.util.MemUtil.getBytes;
import static org.dratania.rocksdb.internal.util.MemUtil.putSize_t;

/**
 * Native compaction filter that calls a Java CompactionFilter for each entry seen by a compaction.
 * The options it is set on do not own it; it is closed after them.
 */
public class InternalCompactionFilter extends AbstractImmutableNativeReference
{
    private static final String TYPE = "RocksDB.CompactionFilter";
    private final FilterFunctions ff;

    public static InternalCompactionFilter create(CompactionFilter filter)
    {
        return new InternalCompactionFilter(new FilterFunctions(filter));
    }

    private InternalCompactionFilter(FilterFunctions ff)
    {
        super(createCompactionFilter(ff));
        this.ff = ff;
    }

    public CompactionFilter getCompactionFilter()
    {
        return ff.getCompactionFilter();
    }

    @Override
    protected void disposeInternal(Pointer nativeHandle)
    {
        // The native filter is destroyed before the name buffer it hands out is freed.
        LibRocksDB.INSTANCE.rocksdb_compactionfilter_destroy(nativeHandle);
        ff.close();
    }

    private static Pointer createCompactionFilter(FilterFunctions ff)
    {
        return checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_compactionfilter_create(
                null,
                ff.getDestructor(),
                ff.getFilter(),
                ff.getNamer()));
    }

    private static final class FilterFunctions implements AutoCloseable
    {
        private final AutoPtr nameP;
        private final CompactionFilter filter;
        private final CompactionFilterCallbacks.Destructor destructor;
        private final CompactionFilterCallbacks.Filter filterCallback;
        private final CompactionFilterCallbacks.Namer namer;
        // Native code copies a changed value right after the callback returns but never frees it,
        // so each compaction thread's last buffer is freed on its next call, or in close().
        private final ThreadLocal<Pointer> lastNewValue = new ThreadLocal<>();
        private final Set<Pointer> liveNewValues = ConcurrentHashMap.newKeySet();

        FilterFunctions(CompactionFilter filter)
        {
            this.nameP = fromString(filter.name());
            this.filter = filter;
            this.destructor = this::destroy;
            this.filterCallback = this::filter;
            this.namer = this::name;
        }

        CompactionFilter getCompactionFilter()
        {
            return filter;
        }

        CompactionFilterCallbacks.Destructor getDestructor()
        {
            return destructor;
        }

        CompactionFilterCallbacks.Filter getFilter()
        {
            return filterCallback;
        }

        CompactionFilterCallbacks.Namer getNamer()
        {
            return namer;
        }

        @Override
        public void close()
        {
            nameP.close();
            for (Pointer p : liveNewValues)
            {
                free(p);
            }
            liveNewValues.clear();
        }

        @SuppressWarnings("unused")
        private Pointer name(Pointer ignored)
        {
            return nameP.p;
        }

        @SuppressWarnings("unused")
        private void destroy(Pointer ignored)
        {
            // nothing to release here; the name buffer is freed in close()
        }

        /**
         * Returns 1 to drop the entry. A changed value is handed back through newValueP and
         * newValueLengthP with valueChangedP set to 1.
         */
        @SuppressWarnings("unused")
        private byte filter(
                Pointer ignored,
                int level,
                Pointer keyP,
                long keyLen,
                Pointer valueP,
                long valueLen,
                Pointer newValueP,
                Pointer newValueLengthP,
                Pointer valueChangedP)
        {
            Pointer previous = lastNewValue.get();
            if (previous != null)
            {
                lastNewValue.remove();
                liveNewValues.remove(previous);
                free(previous);
            }
            try
            {
                byte[] key = getBytes(keyP, 0, keyLen);
                byte[] value = valueP == null ? new byte[0] : getBytes(valueP, 0, valueLen);
                CompactionFilter.Result res = filter.filter(level, key, value);
                if (res.isToFilterOut())
                {
                    return bool(true);
                }
                byte[] newValue = res.getNewValue();
                if (newValue != null)
                {
                    Pointer buffer = allocate(Math.max(newValue.length, 1));
                    buffer.put(0, newValue, 0, newValue.length);
                    lastNewValue.set(buffer);
                    liveNewValues.add(buffer);
                    newValueP.putPointer(0, buffer);
                    putSize_t(newValueLengthP, 0, newValue.length);
                    valueChangedP.putByte(0, bool(true));
                }
                return bool(false);
            }
            catch (Throwable t)
            {
                // Nothing may propagate back through the native call; the entry is kept.
                System.err.println(Thread.currentThread().getName() +
                        " - ERROR: compaction filter failed!");
                t.printStackTrace();
                return bool(false);
            }
        }
    }
}
