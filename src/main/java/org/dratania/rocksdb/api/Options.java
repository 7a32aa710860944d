/*
 * Builds and owns a native RocksDB options object from a fluent Builder whose settings all start
 * as null, meaning the native default is left untouched. build() wraps a Java merge operator and
 * compaction filter in native references, then the constructor passes everything to newOptions.
 * newOptions creates the handle and applies only the non-null settings. Some getters read values
 * kept in Java fields, and others query the native handle. disposeInternal destroys the native
 * options and then releases the merge operator, compaction filter and table format options
 * attached to it.
 */
package org.dratania.rocksdb.api;

import java.util.OptionalLong;

import jnr.ffi.Pointer;

import org.dratania.rocksdb.api.callbacks.CompactionFilter;
import org.dratania.rocksdb.api.callbacks.MergeOperator;
import org.dratania.rocksdb.internal.lib.LibRocksDB;

import static org.dratania.rocksdb.internal.util.ErrorUtil.checkNull;
import static org.dratania.rocksdb.internal.util.MemUtil.bool;

public class Options extends AbstractImmutableNativeReference
{
    private static final String TYPE = "RocksDB.Options";

    public static Options defaultOptions()
    {
        return new Builder().build();
    }

    public static final class Builder
    {
        /**
         * 512 * 1024 * 1024 is 536,870,912 bytes, which still fits in int arithmetic before
         * widening to long.
         */
        private static final long DEFAULT_COMPACTION_MEMTABLE_MEMORY_BUDGET = 512 * 1024 * 1024;
        /**
         * Boxed types let null mean "not set", so newOptions can skip the matching native setter.
         */
        private Boolean createIfMissing = null;
        private Integer totalThreadsParallelism = null;
        private Long levelStyleCompactionMemoryBudget = null;
        private Long universalStyleCompactionMemoryBudget = null;
        private MergeOperator mergeOperator = null;
        private CompactionFilter compactionFilter = null;
        private Integer statsDumpPeriodSecs = null;
        private Long maxTotalWalSize = null;
        private Integer maxLogFileSize = null;
        private Integer keepLogFileNum = null;
        private TableFormatOptions tableFormatOptions = null;
        private Long maxBytesForLevelBase = null;

        public Builder setCreateIfMissing(boolean createIfMissing)
        {
            this.createIfMissing = createIfMissing;
            return this;
        }

        public Builder setIncreaseParallelism(int totalThreads)
        {
            this.totalThreadsParallelism = totalThreads;
            return this;
        }

        /**
         * The no-argument form uses the 512 MiB default budget.
         */
        public Builder optimizeLevelStyleCompaction()
        {
            return optimizeLevelStyleCompaction(DEFAULT_COMPACTION_MEMTABLE_MEMORY_BUDGET);
        }

        /**
         * If both level and universal style are requested, newOptions applies the level call first
         * and then the universal call on the same handle.
         */
        public Builder optimizeLevelStyleCompaction(long memoryBudgetInBytes)
        {
            this.levelStyleCompactionMemoryBudget = memoryBudgetInBytes;
            return this;
        }

        public Builder optimizeUniversalStyleCompaction()
        {
            return optimizeUniversalStyleCompaction(DEFAULT_COMPACTION_MEMTABLE_MEMORY_BUDGET);
        }

        public Builder optimizeUniversalStyleCompaction(long memoryBudgetInBytes)
        {
            this.universalStyleCompactionMemoryBudget = memoryBudgetInBytes;
            return this;
        }

        public Builder setMergeOperator(MergeOperator mergeOperator)
        {
            this.mergeOperator = mergeOperator;
            return this;
        }

        public Builder setCompactionFilter(CompactionFilter compactionFilter)
        {
            this.compactionFilter = compactionFilter;
            return this;
        }

        public Builder setStatsDumpPeriodSec(int dumpPeriodSecs)
        {
            this.statsDumpPeriodSecs = dumpPeriodSecs;
            return this;
        }

        /**
         * Unlike the other setters this takes a Long, so passing null clears an earlier value and
         * leaves the native default.
         */
        public Builder setMaxTotalWalSize(Long maxTotalWalSize)
        {
            this.maxTotalWalSize = maxTotalWalSize;
            return this;
        }

        public Builder setMaxLogFileSize(int maxLogFileSize)
        {
            this.maxLogFileSize = maxLogFileSize;
            return this;
        }

        public Builder setKeepLogFileNum(int keepLogFileNum)
        {
            this.keepLogFileNum = keepLogFileNum;
            return this;
        }

        public Builder setTableFormatOptions(TableFormatOptions tableFormatOptions)
        {
            this.tableFormatOptions = tableFormatOptions;
            return this;
        }

        public Builder setMaxBytesForLevelBase(long maxBytesForLevelBase)
        {
            this.maxBytesForLevelBase = maxBytesForLevelBase;
            return this;
        }

        public Options build()
        {
            // Each build() creates new native wrappers for the merge operator and compaction
            // filter, while tableFormatOptions is passed on as the same object.
            InternalMergeOperator mergeOperator = this.mergeOperator != null ?
                    InternalMergeOperator.create(this.mergeOperator) : null;
            InternalCompactionFilter compactionFilter = this.compactionFilter != null ?
                    InternalCompactionFilter.create(this.compactionFilter) : null;
            return new Options(
                    createIfMissing,
                    totalThreadsParallelism,
                    levelStyleCompactionMemoryBudget,
                    universalStyleCompactionMemoryBudget,
                    mergeOperator,
                    compactionFilter,
                    statsDumpPeriodSecs,
                    maxTotalWalSize,
                    maxLogFileSize,
                    keepLogFileNum,
                    tableFormatOptions,
                    maxBytesForLevelBase);
        }
    }

    /**
     * Only these settings are kept on the Java side; the rest are read back from the native handle
     * by their getters.
     */
    private final Integer totalThreadsParallelism;
    private final Long levelStyleCompactionMemoryBudget;
    private final Long universalStyleCompactionMemoryBudget;
    private final InternalMergeOperator mergeOperator;
    private final InternalCompactionFilter compactionFilter;
    private final TableFormatOptions tableFormatOptions;

    private Options(Boolean createIfMissing,
                    Integer totalThreadsParallelism,
                    Long levelStyleCompactionMemoryBudget,
                    Long universalStyleCompactionMemoryBudget,
                    InternalMergeOperator mergeOperator,
                    InternalCompactionFilter compactionFilter,
                    Integer statsDumpPeriodSecs,
                    Long maxTotalWalSize,
                    Integer maxLogFileSize,
                    Integer keepLogFileNum,
                    TableFormatOptions tableFormatOptions,
                    Long maxBytesForLevelBase)
    {
        // The native handle is created and fully configured inside the super call, before any
        // field is assigned.
        super(newOptions(
                createIfMissing,
                totalThreadsParallelism,
                levelStyleCompactionMemoryBudget,
                universalStyleCompactionMemoryBudget,
                mergeOperator,
                compactionFilter,
                statsDumpPeriodSecs,
                maxTotalWalSize,
                maxLogFileSize,
                keepLogFileNum,
                tableFormatOptions,
                maxBytesForLevelBase));
        this.totalThreadsParallelism = totalThreadsParallelism;
        this.levelStyleCompactionMemoryBudget = levelStyleCompactionMemoryBudget;
        this.universalStyleCompactionMemoryBudget = universalStyleCompactionMemoryBudget;
        this.mergeOperator = mergeOperator;
        this.compactionFilter = compactionFilter;
        this.tableFormatOptions = tableFormatOptions;
    }

    public boolean createIfMissing()
    {
        // Read from the native handle, so it reports the native default when the builder never set
        // it.
        return bool(LibRocksDB.INSTANCE.rocksdb_options_get_create_if_missing(nativeHandle));
    }

    public int getTotalThreadsParallelism()
    {
        // Answers from the Java field, not the native handle, and reports 1 when parallelism was
        // never set.
        return totalThreadsParallelism != null ? totalThreadsParallelism : 1;
    }

    public boolean isOptimizedLevelStyleCompaction()
    {
        // True only when one of the builder's optimizeLevelStyleCompaction methods was called.
        return levelStyleCompactionMemoryBudget != null;
    }

    public OptionalLong optimizedLevelStyleCompaction()
    {
        return levelStyleCompactionMemoryBudget != null ? OptionalLong.of(levelStyleCompactionMemoryBudget) :
                OptionalLong.empty();
    }

    public boolean isOptimizedForUniversalStyleCompaction()
    {
        return universalStyleCompactionMemoryBudget != null;
    }

    public OptionalLong optimizedForUniversalStyleCompaction()
    {
        return universalStyleCompactionMemoryBudget != null ?
                OptionalLong.of(universalStyleCompactionMemoryBudget) :
                OptionalLong.empty();
    }

    public MergeOperator getMergeOperator()
    {
        // Returns the caller's MergeOperator, not the internal native wrapper.
        return mergeOperator != null ? mergeOperator.getMergeOperator() : null;
    }

    public CompactionFilter getCompactionFilter()
    {
        return compactionFilter != null ? compactionFilter.getCompactionFilter() : null;
    }

    public int statsDumpPeriodSec()
    {
        // This and the following size and count getters query the native handle directly.
        return LibRocksDB.INSTANCE.rocksdb_options_get_stats_dump_period_sec(nativeHandle);
    }

    public long maxTotalWalSize()
    {
        return LibRocksDB.INSTANCE.rocksdb_options_get_max_total_wal_size(nativeHandle);
    }

    public int maxLogFileSize()
    {
        return LibRocksDB.INSTANCE.rocksdb_options_get_max_log_file_size(nativeHandle);
    }

    public int keepLogFileNum()
    {
        return LibRocksDB.INSTANCE.rocksdb_options_get_keep_log_file_num(nativeHandle);
    }

    public TableFormatOptions tableFormatOptions()
    {
        // Returns the object given to the builder, which this Options closes when it is disposed.
        return tableFormatOptions;
    }

    public long maxBytesForLevelBase()
    {
        return LibRocksDB.INSTANCE.rocksdb_options_get_max_bytes_for_level_base(nativeHandle);
    }

    @Override
    protected void disposeInternal(Pointer nativeHandle)
    {
        // The native options are destroyed before the attached merge operator, compaction filter
        // and table format options are released.
        LibRocksDB.INSTANCE.rocksdb_options_destroy(nativeHandle);
        if (mergeOperator != null)
        {
            // The merge operator is handled through disOwnNativeHandle, while the compaction
            // filter and table format options are closed.
            mergeOperator.disOwnNativeHandle();
        }
        if (compactionFilter != null)
        {
            compactionFilter.close();
        }
        if (tableFormatOptions != null)
        {
            tableFormatOptions.close();
        }
    }

    private static Pointer newOptions(
            Boolean createIfMissing,
            Integer totalThreadsParallelism,
            Long levelStyleCompactionMemoryBudget,
            Long universalStyleCompactionMemoryBudget,
            InternalMergeOperator mergeOperator,
            InternalCompactionFilter compactionFilter,
            Integer statsDumpPeriodSecs,
            Long maxTotalWalSize,
            Integer maxLogFileSize,
            Integer keepLogFileNum,
            TableFormatOptions tableFormatOptions,
            Long maxBytesForLevelBase)
    {
        // Each setting below is applied only when non-null, in this fixed order.
        Pointer nativeHandle = checkNull(TYPE, LibRocksDB.INSTANCE.rocksdb_options_create());
        if (createIfMissing != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_create_if_missing(nativeHandle, bool(createIfMissing));
        }
        if (totalThreadsParallelism != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_increase_parallelism(nativeHandle, totalThreadsParallelism);
        }
        if (levelStyleCompactionMemoryBudget != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_optimize_level_style_compaction(
                    nativeHandle,
                    levelStyleCompactionMemoryBudget);
        }
        if (universalStyleCompactionMemoryBudget != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_optimize_universal_style_compaction(
                    nativeHandle,
                    universalStyleCompactionMemoryBudget);
        }
        if (mergeOperator != null)
        {
            // The native options receive the merge operator's native handle, so the wrapper must
            // outlive this handle; disposeInternal releases it after rocksdb_options_destroy.
            LibRocksDB.INSTANCE.rocksdb_options_set_merge_operator(nativeHandle, mergeOperator.nativeHandle);
        }
        if (compactionFilter != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_compaction_filter(nativeHandle, compactionFilter.nativeHandle);
        }
        if (statsDumpPeriodSecs != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_stats_dump_period_sec(nativeHandle, statsDumpPeriodSecs);
        }
        if (maxTotalWalSize != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_max_total_wal_size(nativeHandle, maxTotalWalSize);
        }
        if (maxLogFileSize != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_max_log_file_size(nativeHandle, maxLogFileSize);
        }
        if (keepLogFileNum != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_keep_log_file_num(nativeHandle, keepLogFileNum);
        }
        if (tableFormatOptions != null)
        {
            // The table format options are installed as the block-based table factory.
            LibRocksDB.INSTANCE.rocksdb_options_set_block_based_table_factory(nativeHandle, tableFormatOptions.nativeHandle);
        }
        if (maxBytesForLevelBase != null)
        {
            LibRocksDB.INSTANCE.rocksdb_options_set_max_bytes_for_level_base(nativeHandle, maxBytesForLevelBase);
        }
        return nativeHandle;
    }
}
