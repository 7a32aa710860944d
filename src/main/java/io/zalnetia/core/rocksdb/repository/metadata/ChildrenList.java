/*
 * Keeps a directory's children block entries as one flat, indexable list spread over a chain of
 * SuperBlocks, which the constructor loads by following next ids from the store's head block id.
 * Each read or edit finds its block by subtracting block sizes from the flat index in turn. Edits
 * change the in-memory blocks and record one PUT or DELETE per block id in pendingOps; nothing is
 * written at once. commit moves those ops into a BatchWriter and, when the batch commits, drops
 * each op that is still the one recorded. count is cached and rebuilt by recount, and all state is
 * guarded by a lock string interned per inode id.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import io.zalnetia.BatchWriter;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryMetadataCodec;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.MetadataFragment;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.stream.Collectors;

/**
 * Super-block list of directory children.
 */
class ChildrenList extends AbstractList<ChildrenBlockEntry> implements RandomAccess {
    /**
     * The interned string is the same object for every ChildrenList of the same inode id, so two
     * instances for one directory synchronize on one monitor.
     */
    private final Object lock;
    private final List<SuperBlock> superBlocks;
    /**
     * Holds the latest op per super block id. A later put or delete for the same id replaces the
     * earlier op but keeps the id's first insertion position, so commit applies ops in the order
     * block ids were first touched.
     */
    private final Map<Long, ChildrenOp<SuperBlock>> pendingOps;
    private final DirectoryNamespace directory;
    private final FragmentHolder store;
    /**
     * Sum of children over all superBlocks, kept up to date by recount so that size() and the
     * index checks need not walk the blocks.
     */
    private int count;

    ChildrenList(FileNode node, FragmentHolder store) {
        this.lock = ("cbl_" + node.getInodeId()).intern();
        this.superBlocks = new ArrayList<>();
        this.pendingOps = new LinkedHashMap<>();
        this.directory = Objects.requireNonNull(node.getDirectory());
        this.store = Objects.requireNonNull(store);
        this.count = 0;
        int index = 0;
        // The store holds the head block id; a null head means there are no children blocks yet
        // and the list starts empty.
        Long sbId = store.getBlockId();
        while(sbId != null) {
            SuperBlock block = directory.getMetadataStore().getRepository().getChildrenSuperBlock(sbId);
            // A missing block ends the walk: blocks read so far are kept and the rest of the chain
            // is not loaded. The new Exception only supplies a stack trace to the log.
            if(block == null) {
                Loggers.systemLogger.error("Could not get directory children super block from DB for [name={}, inode={}, sbId={}, index={}]",
                        node.getName(),
                        node.getInodeId(),
                        sbId,
                        index,
                        new Exception()
                );
                break;
            }
            superBlocks.add(block);
            sbId = block.getNext();
            index++;
        }
        recount();
    }

    FragmentHolder getStore() {
        return store;
    }

    MetadataFragment getFragment() {
        synchronized (lock) {
            return store.getFragment();
        }
    }

    void commit(BatchWriter batch) {
        synchronized (lock) {
            // Snapshot of the pending entries taken under the lock, so ops recorded after this
            // point stay out of this batch and the callback compares against exactly these ops.
            List<Map.Entry<Long, ChildrenOp<SuperBlock>>> ops = pendingOps.entrySet()
                    .stream()
                    .map(e -> Map.entry(e.getKey(), e.getValue()))
                    .toList();
            // applyOp only adds each put or delete to the batch; nothing reaches the repository
            // until the batch itself commits.
            ops.forEach(e -> applyOp(e.getKey(), e.getValue(), batch));
            // Ops are removed only in the commit callback, so a batch that never commits leaves
            // them pending to be applied again by a later commit.
            batch.onCommit(() -> {
                synchronized (lock) {
                    ops.forEach(e -> {
                        long key = e.getKey();
                        // ChildrenOp equality is by type and sequence number, so an op that was
                        // replaced by a newer put for the same block since this commit compares
                        // unequal and stays pending.
                        if (e.getValue().equals(pendingOps.get(key))) {
                            pendingOps.remove(key);
                        }
                    });
                }
            });
        }
    }

    /**
     * Pending puts are dropped, not applied; pending deletes and the other deletes go straight
     * into the batch.
     */
    void reset(boolean trunc, BatchWriter batch) {
        synchronized (lock) {
            pendingOps.forEach((key, op) -> {
                switch (op.getType()) {
                    case DELETE -> applyOp(key, op, batch);
                    default -> { }
                }
            });
            pendingOps.clear();
            // Runs after pendingOps is cleared, so no stale put is left to recreate a removed
            // block at a later commit; every block's children blocks and the block itself are
            // deleted through the batch.
            deleteAllBlocks(trunc, batch);
            // With superBlocks now empty this sets count to 0.
            recount();
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return count;
        }
    }

    @Override
    public ChildrenBlockEntry get(int index) {
        synchronized (lock) {
            Preconditions.checkElementIndex(index, count, "children-block-list get index");
            // Example: blocks of sizes 3 and 5 and index 4: 4 is not below 3, so startPos becomes
            // 1 and element 1 of the second block is returned.
            int startPos = index;
            for (SuperBlock sb : superBlocks) {
                int size = sb.getChildren().size();
                if (startPos < size) {
                    return sb.getChildren().get(startPos);
                }
                startPos -= size;
            }
            // Reached only when count disagrees with the blocks' sizes, since the index was
            // already checked against count.
            throw new AssertionError("Programming error! Index out of bounds on get: " + index);
        }
    }

    @Override
    public ChildrenBlockEntry set(int index, ChildrenBlockEntry element) {
        Objects.requireNonNull(element);
        synchronized (lock) {
            Preconditions.checkElementIndex(index, count, "children-block-list set index");
            int startPos = index;
            for (SuperBlock sb : superBlocks) {
                int size = sb.getChildren().size();
                if (startPos < size) {
                    ChildrenBlockEntry ret = sb.getChildren().set(startPos, element);
                    // Only the block's contents change, so a PUT for that block is recorded and
                    // count stays the same.
                    saveBlock(sb);
                    return ret;
                }
                startPos -= size;
            }
            throw new AssertionError("Programming error! Index out of bounds on set: " + index);
        }
    }

    @Override
    public void add(int index, ChildrenBlockEntry element) {
        Objects.requireNonNull(element);
        synchronized (lock) {
            // A position index allows index == count, which appends after the last entry.
            Preconditions.checkPositionIndex(index, count, "children-block-list add index");
            // The first child creates a head block, and newBlock points the store's head id at it.
            if(superBlocks.isEmpty()) {
                SuperBlock block = newBlock(element);
                superBlocks.add(block);
                recount();
                return;
            }
            int startPos = index;
            int i = 0;
            for (SuperBlock sb : superBlocks) {
                int size = sb.getChildren().size();
                // The test is <= so an index at a block's end goes into that block rather than the
                // next one. For example, with sizes 3 and 5, index 3 is appended to the first
                // block.
                if (startPos <= size) {
                    sb.getChildren().add(startPos, element);
                    // A non-null result is copied into a new block that is placed right after sb,
                    // both in superBlocks and in the next chain. The returned list is cleared only
                    // after the copy.
                    List<ChildrenBlockEntry> splitList = DirectoryMetadataCodec.trimFragmentList(sb);
                    if (splitList != null) {
                        SuperBlock nextBlock = newBlockWithChildren(splitList, nextBlock(i));
                        superBlocks.add(i + 1, nextBlock);
                        // sb is re-pointed only after the new block has taken sb's old successor
                        // as its own next, so the chain stays unbroken.
                        sb.setNext(nextBlock.getId());
                        splitList.clear();
                    }
                    saveBlock(sb);
                    recount();
                    return;
                }
                startPos -= size;
                i++;
            }
            throw new AssertionError("Programming error! Index out of bounds on add: " + index);
        }
    }

    @Override
    public ChildrenBlockEntry remove(int index) {
        synchronized (lock) {
            Preconditions.checkElementIndex(index, count, "children-block-list remove index");
            int startPos = index;
            int i = 0;
            for (SuperBlock sb : superBlocks) {
                int size = sb.getChildren().size();
                if (startPos < size) {
                    ChildrenBlockEntry ret = sb.getChildren().remove(startPos);
                    // An emptied block is taken out of the chain rather than saved. Its neighbours
                    // are looked up by index i before superBlocks.remove shifts the list.
                    if (sb.getChildren().isEmpty()) {
                        // Unlink the super block
                        SuperBlock prev = previousBlock(i);
                        SuperBlock next = nextBlock(i);
                        superBlocks.remove(i);
                        unlinkBlock(sb, prev, next);
                    } else {
                        saveBlock(sb);
                    }
                    recount();
                    return ret;
                }
                startPos -= size;
                i++;
            }
            throw new AssertionError("Programming error! Index out of bounds on remove: " + index);
        }
    }

    @Override
    public String toString() {
        // Each entry prints as [first-last](size), separated by commas.
        String contents = stream()
                .map(e -> String.format("[%s-%s](%d)", e.getFirst(), e.getLast(), e.getSize()))
                .collect(Collectors.joining(", "));
        return "[" + contents + "]";
    }

    private SuperBlock newBlock(ChildrenBlockEntry firstChild) {
        SuperBlock block = new SuperBlock();
        block.getChildren().add(firstChild);
        // The block is recorded as a pending PUT and is written only at commit.
        pendingOps.put(block.getId(), ChildrenOp.put(block));
        // newBlock is called only when the list is empty, so the new block becomes the head.
        store.setBlockId(block.getId());
        return block;
    }

    /**
     * The new block takes over the given successor's id as its next. The caller links the
     * preceding block to it.
     */
    private SuperBlock newBlockWithChildren(List<ChildrenBlockEntry> childrenList, SuperBlock next) {
        SuperBlock block = new SuperBlock();
        block.getChildren().addAll(childrenList);
        if (next != null) {
            block.setNext(next.getId());
        }
        pendingOps.put(block.getId(), ChildrenOp.put(block));
        return block;
    }

    private void saveBlock(SuperBlock block) {
        pendingOps.put(block.getId(), ChildrenOp.put(block));
    }

    /**
     * When the removed block was the head, the store's head id moves to the successor, or to null
     * when no block remains. Otherwise the predecessor is re-pointed past it and saved again.
     */
    private void unlinkBlock(SuperBlock block, SuperBlock prev, SuperBlock next) {
        if (prev == null) {
            if (next == null) {
                store.setBlockId(null);
            } else {
                store.setBlockId(next.getId());
            }
        } else {
            prev.setNext(next != null ? next.getId() : null);
            saveBlock(prev);
        }
        // The DELETE replaces any PUT still pending for this block id.
        pendingOps.put(block.getId(), ChildrenOp.delete());
    }

    private void applyOp(long key, ChildrenOp<SuperBlock> op, BatchWriter batch) {
        switch (op.getType()) {
            case PUT -> directory.getMetadataStore().getRepository().putChildrenSuperBlock(op.getValue(), batch);
            case DELETE -> directory.getMetadataStore().getRepository().deleteChildrenSuperBlock(key, batch);
            // Not reachable with the PUT and DELETE types used here.
            default -> throw new AssertionError(String.format("unexpected enum value %s", op.getType()));
        }
    }

    private void deleteAllBlocks(boolean trunc, BatchWriter batch) {
        store.reset(trunc);
        for (SuperBlock sb : superBlocks) {
            for (ChildrenBlockEntry entry : sb.getChildren()) {
                // Each entry's children block is deleted along with the super block that lists it.
                directory.getMetadataStore().getRepository().deleteChildrenBlock(entry.getBlockId(), batch);
            }
            directory.getMetadataStore().getRepository().deleteChildrenSuperBlock(sb.getId(), batch);
        }
        superBlocks.clear();
    }

    private SuperBlock previousBlock(int index) {
        return index > 0 ? superBlocks.get(index - 1) : null;
    }

    private SuperBlock nextBlock(int index) {
        // Returns null for the last block, which then has no successor.
        return index < (superBlocks.size() - 1) ? superBlocks.get(index + 1) : null;
    }

    private void recount() {
        long newCount = 0;
        for(SuperBlock block : superBlocks) {
            // The sizes are summed in a long with addExact, and saturatedCast then clamps a total
            // beyond int range to Integer.MAX_VALUE.
            newCount = Math.addExact(newCount, block.getChildren().size());
        }
        count = Ints.saturatedCast(newCount);
    }
}
