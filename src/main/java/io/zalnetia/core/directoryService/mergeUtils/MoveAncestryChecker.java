package io.zalnetia.core.directoryService.mergeUtils;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.util.HashSet;
import java.util.Set;

/**
 * Detects cyclical moves: does the new parent's parent chain reach the moved
 * node's inode? A cycle would put the node inside itself.
 */
public class MoveAncestryChecker {
    private final MetadataManager metadataManager;
    private final RocksDbMetadataRepository repository;
    private final ParentResolver parentResolver;

    @FunctionalInterface
    public interface ParentResolver {
        FileNode getParent(CacheValue parentKey, FragmentType fragmentType);
    }

    /**
     * NO_CYCLE reached the root; CYCLE_LOCAL_RENAME found the moved node with a local rename or
     * create on the way, or the candidate is the node; CYCLE_STALE found it without one; UNKNOWN
     * could not finish the walk.
     */
    public enum MoveAncestry {
        NO_CYCLE,
        CYCLE_LOCAL_RENAME,
        CYCLE_STALE,
        UNKNOWN,
    }

    public MoveAncestryChecker(MetadataManager metadataManager, ParentResolver parentResolver) {
        this.metadataManager = metadataManager;
        this.repository = metadataManager.getRepository();
        this.parentResolver = parentResolver;
    }

    /**
     * Returns {@code false} if moving {@code node} into {@code newParent} would create a cycle
     * (i.e., place the node inside itself).
     */
    public boolean isMoveAllowed(FileNode node, FileNode newParent, FragmentType fragmentType) {
        MoveAncestry result = checkAncestry(newParent, node.getInode(), fragmentType);

        // A cycle made only of nodes without local rename or create is permitted; UNKNOWN is
        // refused like a local cycle.
        if (result == MoveAncestry.NO_CYCLE || result == MoveAncestry.CYCLE_STALE) {
            return true;
        }

        Loggers.mergeLogger.info("MERGE: not moving node, it would be placed inside itself: {} | inode = {} | new parent: {} | inode = {} | {}",
                node.getName(),
                node.getInode(),
                newParent.getName(),
                newParent.getInode(),
                result
        );
        return false;
    }

    /**
     * Checks whether following {@code candidate}'s parent chain reaches {@code ancestorInode}
     * (i.e., whether moving {@code ancestorInode}'s node under {@code candidate} would put it
     * inside itself).
     */
    public MoveAncestry checkAncestry(FileNode candidate, long ancestorInode, FragmentType fragmentType) {
        // The candidate is the moved node itself.
        if (candidate.getInode() == ancestorInode) {
            return MoveAncestry.CYCLE_LOCAL_RENAME;
        }

        boolean foundLocalRenameChange = false;
        FileNode currentParent = candidate;
        long rootInode = metadataManager.getRootNode(fragmentType).getInode();
        Set<Long> visited = new HashSet<>();

        // The visited set stops an endless walk on a looping parent chain; a revisit falls through
        // to UNKNOWN.
        while (visited.add(currentParent.getInode())) {
            NodeOperation parentInfo = repository.getNodeOperation(currentParent.getOperationKey());

            // Checked for the candidate and every ancestor up to, but not including, the moved
            // node.
            if (parentInfo != null && (parentInfo.getNodeType() == NodeOperationType.RENAME || parentInfo.getNodeType() == NodeOperationType.CREATE)) {
                foundLocalRenameChange = true;
            }

            // The root is tested before resolving its parent, so the walk always ends at the root
            // or a node without a parent ref.
            if (currentParent.getInode() == rootInode || currentParent.getParentRef() == null) {
                return MoveAncestry.NO_CYCLE;
            }

            currentParent = parentResolver.getParent(currentParent.getParentRef(), fragmentType);

            // An unresolvable parent yields UNKNOWN, which isMoveAllowed refuses.
            if (currentParent == null) {
                return MoveAncestry.UNKNOWN;
            }

            if (currentParent.getInode() == ancestorInode) {
                return foundLocalRenameChange
                        ? MoveAncestry.CYCLE_LOCAL_RENAME
                        : MoveAncestry.CYCLE_STALE;
            }
        }

        // Reached a cycle in the parent chain.
        return MoveAncestry.UNKNOWN;
    }
}
