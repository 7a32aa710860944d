package io.zalnetia.core.directoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the version pass of one node during a fragment upload gave: whether a dropped version was
 * restored as the current one, and version counts by kind. The version pass fills REMOVED; the
 * node's writeTo adds DELETED and COMPACTED (expired).
 */
public class VersionResult {
    /** Versions the version pass removed beyond the allowed maximum. */
    public static final int REMOVED = 0;
    /** Versions deleted for good, left out of the upload. */
    public static final int DELETED = 1;
    /** Deleted versions no rollback reaches any more, left for the node GC. */
    public static final int COMPACTED = 2;

    private final boolean restored;
    private final Map<Integer, Integer> versions = new HashMap<>();

    public VersionResult(boolean restored, Map<Long, List<Long>> versionsByFile) {
        this.restored = restored;
        int removed = versionsByFile.values().stream().mapToInt(List::size).sum();
        if (removed > 0) {
            versions.put(REMOVED, removed);
        }
    }

    public boolean isRestored() {
        return restored;
    }

    public Map<Integer, Integer> getVersions() {
        return versions;
    }
}
