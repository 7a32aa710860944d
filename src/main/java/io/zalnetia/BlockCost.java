package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;

/**
 * One block of a file version as the version-cost calculation sees it: its index in the version,
 * its metadata, the bytes it costs (null when not computed) and whether a newer version
 * supersedes it. Blocks are equal when index and metadata are.
 */
public record BlockCost(Integer index, BlockMetadata blockMetadata, Integer cost, boolean superseded) {

    public Integer getIndex() {
        return index;
    }

    public BlockMetadata getBlockMetadata() {
        return blockMetadata;
    }

    public Integer getCost() {
        return cost;
    }

    public boolean isSuperseded() {
        return superseded;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockCost other && java.util.Objects.equals(index, other.index)
                && java.util.Objects.equals(blockMetadata, other.blockMetadata);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(index, blockMetadata);
    }
}
