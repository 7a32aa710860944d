/*
 * Collects the node ids and inode numbers that fragment garbage collection deleted in one volume,
 * then removes their key ranges from the metadata repository in a single pass. The garbage
 * collector records each deleted node through addNodeKey and addInode after writing that node's
 * per-key deletes to its batch writer. It calls compact once the pass has committed, and then
 * calls clear in a finally block, so the batch is emptied even when compaction throws.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;

import java.util.Objects;

/**
 * Per-volume batch of deleted metadata DB entities (node keys and inodes).
 * {@link #compact()} removes their key ranges from the repository.
 */
public class CompactionBatch {

    private static final int NODE_KEY_RANGE_SIZE = 100000000;
    private static final int INODE_RANGE_SIZE = 100000;

    private final RocksDbMetadataRepository repository;
    private final IntervalSet nodeKeyRanges;
    private final IntervalSet inodeRanges;

    public CompactionBatch(RocksDbMetadataRepository repository) {
        this.repository = Objects.requireNonNull(repository);
        nodeKeyRanges = new IntervalSet(NODE_KEY_RANGE_SIZE);
        inodeRanges = new IntervalSet(INODE_RANGE_SIZE);
    }

    public RocksDbMetadataRepository getRepository() {
        return repository;
    }

    public void addNodeKey(long key) {
        nodeKeyRanges.addValue(key);
    }

    public void addInode(long inode) {
        inodeRanges.addValue(inode);
    }

    public void compact() {
        Loggers.systemLogger.info(
                "Compacting {} node-key ranges and {} inode ranges...",
                nodeKeyRanges.getIntervals().size(), inodeRanges.getIntervals().size()
        );

        for (Interval range : nodeKeyRanges.getIntervals()) {
            repository.deleteNodeRange(range.getStart(), range.getEnd());
        }
        for (Interval range : inodeRanges.getIntervals()) {
            repository.deleteInodeKeyPairRange(range.getStart(), range.getEnd());
        }

        // These two repository-wide deletes run after the range deletes on every compact, even
        // when both interval sets are empty.
        repository.deleteAllChildrenBlocks();
        repository.deleteAllChildrenSuperBlocks();
    }

    public void clear() {
        nodeKeyRanges.clear();
        inodeRanges.clear();
    }
}
