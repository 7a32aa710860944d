package io.zalnetia.core.directoryService;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.util.ArrayList;
import java.util.List;

/**
 * The path history of a folder with a pending rename or delete, oldest path first and its
 * current path last. The list is modifiable, because merges rebase it in place.
 * <p>
 * An entry made from a delete is pinned: it also matches while live renames are cleared, and
 * it is left out when nested paths are collapsed. An entry for a node that went to the trash is
 * shared with the live tree.
 */
public class PendingPaths {
    private final List<String> paths;
    private final FragmentType type;
    private final boolean trashed;
    private final boolean pinned;

    public PendingPaths(List<String> paths, FragmentType type, boolean trashed, boolean pinned) {
        this.paths = paths == null ? new ArrayList<>() : new ArrayList<>(paths);
        this.type = type;
        this.trashed = trashed;
        this.pinned = pinned;
    }

    public List<String> getPaths() {
        return paths;
    }

    public FragmentType getType() {
        return type;
    }

    public FragmentType getFragmentType() {
        return type;
    }

    public boolean wasTrashed() {
        return trashed;
    }

    public boolean isShared() {
        return trashed;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isOrphaned() {
        return pinned;
    }
}
