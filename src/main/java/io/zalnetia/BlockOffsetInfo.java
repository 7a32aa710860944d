/*
 * Pairs an offset with a block number and orders instances by offset alone. Each single-argument
 * constructor fills the field it doesn't take with -1, so an instance can carry just one of the
 * two values.
 */
package io.zalnetia;

public class BlockOffsetInfo implements Comparable {
    private final Long offset;
    private final Integer blockNumber;

    public BlockOffsetInfo(Long offset, Integer blockNumber) {
        this.offset = offset;
        this.blockNumber = blockNumber;
    }

    public BlockOffsetInfo(Long offset) {
        this.offset = offset;
        this.blockNumber = -1;
    }

    public BlockOffsetInfo(int blockNumber) {
        this.offset = -1L;
        this.blockNumber = blockNumber;
    }

    public Long getOffset() {
        return offset;
    }

    public int getBlockNumber() {
        return blockNumber;
    }


    public int compareOffsets(BlockOffsetInfo other) {
        return Long.compare(this.getOffset(), other.getOffset());
    }

    @Override
    public String toString() {
        return "BlockOffsetInfo{" +
                "offset=" + offset +
                ", blockNumber=" + blockNumber +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        // Equal offsets compare as 0 whatever the block numbers are, and an argument that isn't a
        // BlockOffsetInfo fails the cast with ClassCastException.
        return compareOffsets((BlockOffsetInfo) o);
    }
}
