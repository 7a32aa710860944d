/*
 * Wraps a BlockVersion and tracks its unsaved changes with two counters: counter rises on each
 * dirty mark, and baseline records how many marks a caller has already saved. Count changes and
 * dirty marks run under the handle's lock. update moves the baseline forward but keeps the block
 * dirty if marks arrived after that point.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manage BlockAggregation RocksDB handle for a block.
 */
public final class AggregationHandle {

    private final BlockVersion block;

    private final AtomicLong counter;
    private final AtomicLong baseline;

    public AggregationHandle(BlockVersion block) {
        this.block = block;
        this.counter = new AtomicLong(0);
        this.baseline = new AtomicLong(0);
        // A block loaded as dirty starts one mark above the zero baseline, so hasPendingChanges
        // reports it.
        if (this.block.isDirty()) {
            this.counter.incrementAndGet();
        }
    }

    public BlockVersion getBlock() {
        return this.block;
    }

    public long getVersion() {
        return this.block.getVersion();
    }

    public void setVersion(long version) {
        this.block.setVersion(version);
    }

    public int getCount() {
        return this.block.getCount();
    }

    public long getTime() {
        return this.block.getTime();
    }

    public void setTime(long time) {
        this.block.setTime(time);
    }

    /**
     * Locked so two callers cannot read the same count and lose an increment; the volatile field
     * in BlockVersion does not make this read-then-write atomic.
     */
    public void incrementCount(boolean markDirty) {
        synchronized (this) {
            this.block.setCount(this.block.getCount() + 1);

            if (markDirty) {
                markDirty();
            }
        }
    }

    public void decrementCount(boolean markDirty) {
        synchronized (this) {
            this.block.setCount(this.block.getCount() - 1);

            if (markDirty) {
                markDirty();
            }
        }
    }

    public void markDirty() {
        synchronized (this) {
            this.counter.incrementAndGet();
            this.block.setDirty(true);
        }
    }

    public boolean hasPendingChanges() {
        return this.counter.get() > this.baseline.get();
    }

    public long getDirtyCount() {
        return this.counter.get();
    }

    /**
     * Baseline is set before dirty is recomputed. If a caller passes baseline 4 taken from
     * getDirtyCount and one more mark arrived meanwhile, counter is 5, so the block stays dirty.
     */
    public void update(long version, long time, long baseline) {
        synchronized (this) {
            this.baseline.set(baseline);
            this.block.setTime(time);
            this.block.setDirty(hasPendingChanges());
            this.block.setVersion(version);
        }
    }

    public boolean hasFragment() {
        return this.block.hasFragment();
    }

    public String getKey() {
        return this.block.getKey();
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final AggregationHandle other = (AggregationHandle) obj;
        return Objects.equals(this.getKey(), other.getKey());
    }

    /**
     * Sets the block's fragment, not its key, so getKey, hashCode and equals are unaffected.
     */
    public void setKey(String key) {
        this.block.setFragment(key);
    }

}
