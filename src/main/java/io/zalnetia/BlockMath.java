package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

/**
 * How a file's bytes fall into blocks of FileVersion.DEFAULT_BLOCK_SIZE: block i holds the bytes from
 * i * BLOCK_SIZE on, and only the last block may be shorter.
 */
public final class BlockMath {
    private BlockMath() {
    }

    /** The number of blocks a file of size bytes takes; 0 for an empty file. */
    public static int blockCountFor(long size) {
        return size <= 0 ? 0 : Math.toIntExact((size - 1) / FileVersion.DEFAULT_BLOCK_SIZE + 1);
    }

    /** The index of the block that holds the file's last byte; 0 for an empty file. */
    public static int blockIndex(long size) {
        return size <= 0 ? 0 : Math.toIntExact((size - 1) / FileVersion.DEFAULT_BLOCK_SIZE);
    }

    /**
     * The bytes of the file that block blockIndex covers: a full blockSize except for the last
     * block, which holds the rest of fileSize. A known logical size of the block caps it.
     */
    public static int blockSizeInSet(int blockIndex, long logicalSize, int totalBlocks, long fileSize, int blockSize) {
        long covered = blockIndex < totalBlocks - 1 ? blockSize : Math.max(0, fileSize - (long) blockIndex * blockSize);
        if (logicalSize > 0) {
            covered = Math.min(covered, logicalSize);
        }
        return Math.toIntExact(covered);
    }
}
