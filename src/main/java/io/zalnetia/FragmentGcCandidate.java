package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.time.Duration;
import java.time.Instant;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Wrapper class for a fragment that {@link FragmentRegistry} considers a garbage collection candidate.
 * The candidate must be re-validated via {@link #isCollectable(NodeRegistry)} before it is collected.
 */
class FragmentGcCandidate {

    // Fragments accessed within this period are not collected
    private static final Duration MIN_IDLE_DURATION = Duration.ofSeconds(10);

    private final Fragment fragment;
    private final FragmentStore store;
    private final Object lock;

    FragmentGcCandidate(Fragment fragment, FragmentStore store, Object lock) {
        this.fragment = Objects.requireNonNull(fragment);
        this.store = Objects.requireNonNull(store);
        this.lock = Objects.requireNonNull(lock);
    }

    Fragment getFragment() {
        return fragment;
    }

    /**
     * The reference check runs before taking the lock and is not repeated under it. Every check
     * must pass; any failure keeps the fragment for now.
     */
    boolean isCollectable(NodeRegistry nodeManager) {
        if (hasOtherLiveReferences(fragment, nodeManager)) {
            return false;
        }

        synchronized (lock) {
            if (!fragment.isDownloaded()) {
                return false;
            }
            FileNode fragmentMetadata = fragment.getRootNode();
            if (fragmentMetadata == null) {
                return false;
            }
            //Should not contain any local changes at the moment
            if (fragment.hasLocalChanges()) {
                return false;
            }
            //The fragment must be deletable
            if (!fragment.isDeletable()) {
                return false;
            }
            if (fragment.hasReaders()) {
                return false;
            }
            //None of the children may be downloaded
            if (fragment.getChildKeys().stream().map(store::getFragment).filter(Objects::nonNull).anyMatch(Fragment::isDownloaded)) {
                return false;
            }
            //If the fragment does not have a parent, at least one more downloaded fragment needs to be available
            if (fragment.getParentKey() == null) {
                ConcurrentMap<Integer, Fragment> tree = fragmentMetadata.getFragments();
                if (tree == null) {
                    return false;
                }
                // The count includes this fragment itself, already checked to be downloaded, so at
                // least one other downloaded fragment must remain.
                if (tree.values().stream().filter(Fragment::isDownloaded).count() <= 1) {
                    return false;
                }
            }

            if (fragment.isGcMarked()) {
                return false;
            }

            // Example: last accessed 4 s ago gives 4 s < 10 s, so it is skipped and a warning is
            // logged.
            if (Duration.between(fragment.getLastAccessTime(), Instant.now()).compareTo(MIN_IDLE_DURATION) < 0) {
                Loggers.systemLogger.warn("Fragment {} cannot be garbage collected yet because it was accessed recently", fragment.getKey());
                return false;
            }

            return true;
        }
    }

    /**
     * Checks whether a registered node below the fragment's root path still uses the fragment's index.
     *
     * @param fragment     the fragment to check
     * @param nodeMetadata registry of node names
     * @return true if the fragment is still referenced
     */
    private boolean hasOtherLiveReferences(Fragment fragment, NodeRegistry nodeMetadata) {
        // Fragments of any type but LIVE never count as referenced.
        if (fragment.getType() != FragmentType.LIVE) {
            return false;
        }
        FileNode fragmentMetadata = fragment.getRootNode();
        if (fragmentMetadata == null || fragmentMetadata.getPath() == null) {
            return false;
        }

        ConcurrentMap<Integer, Fragment> treeMap = fragmentMetadata.getFragments();
        if (treeMap == null) {
            return false;
        }

        // Get potential reverse-reference candidates
        int index = fragment.getIndex();
        String commonPath = withTrailingSlash(fragmentMetadata.getPath());
        String commonPathEnd = commonPath + "\uFFFF";
        SortedSet<String> nodeIds = toPrefixedSortedSet(nodeMetadata.getNames()).subSet(commonPath, false, commonPathEnd, false);
        // With a single fragment in the tree, any registered node below the root counts as a
        // reference without comparing indices.
        if (!nodeIds.isEmpty() && treeMap.size() == 1) {
            return true;
        }
        for (String nodeId : nodeIds) {
            // Every name ends in '/', so this takes the first segment below the root: nodeId
            // "/a/b/c/" with commonPath "/a/" gives "b".
            String relativePath = nodeId.substring(commonPath.length(), nodeId.indexOf('/', commonPath.length() + 1));
            Integer theirIndex = fragmentMetadata.getFragmentIndex(relativePath);
            if (Objects.equals(theirIndex, index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A TreeSet sorts the names so subSet can pick the range below a path; names equal after
     * adding the slash collapse into one.
     */
    private NavigableSet<String> toPrefixedSortedSet(Set<String> nodes) {
        return nodes.stream().map(this::withTrailingSlash).collect(Collectors.toCollection(TreeSet::new));
    }

    private String withTrailingSlash(String str) {
        if (str == null) {
            return null;
        }
        return (str.endsWith("/")) ? str : str + "/";
    }
}
