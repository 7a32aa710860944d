package io.zalnetia.core.general;

import io.zalnetia.common.util.CommonUtils;

import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class FileStatusCache {

    public enum LookupResult {
        FILE_BEING_SYNCED,
        DIRECTORY_BEING_SYNCED,
        NOT_IN_CACHE,
    }

    /**
     * Case-insensitive ordering makes paths that differ only in case a single entry. It also puts
     * every entry that starts with a path directly after that path.
     */
    private final NavigableSet<String> paths = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    public LookupResult lookup(String path) {
        if (path == null) {
            System.err.println("CANNOT LOOK UP NULL PATH!");
            Thread.dumpStack();
            return LookupResult.NOT_IN_CACHE;
        }

        // Entries starting with path plus a separator form a contiguous run from that prefix upward,
        // so its ceiling finds one whenever any exists. For example, with entry "a/b/c", looking up
        // "a/b" gives DIRECTORY_BEING_SYNCED.
        String ceiling = paths.ceiling(path);
        if (ceiling != null && ceiling.equalsIgnoreCase(path)) {
            return LookupResult.FILE_BEING_SYNCED;
        } else if (hasEntryUnder(path)) {
            return LookupResult.DIRECTORY_BEING_SYNCED;
        }
        return LookupResult.NOT_IN_CACHE;
    }

    private boolean hasEntryUnder(String path) {
        String prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        String ceiling = paths.ceiling(prefix);
        return ceiling != null && CommonUtils.startsWithIgnoreCase(ceiling, prefix);
    }

    public void add(String path) {
        if (path == null) {
            System.err.println("CANNOT ADD TO CACHE FILE WITH NULL PATH!");
            Thread.dumpStack();
            return;
        }

        paths.add(path);
    }

    public void remove(String path) {
        if (path == null) {
            System.err.println("CANNOT REMOVE FROM CACHE FILE WITH NULL PATH!");
            Thread.dumpStack();
            return;
        }

        paths.remove(path);
    }

    public void removeDirectory(String path) {
        if (path == null) {
            System.err.println("CANNOT REMOVE FROM CACHE DIRECTORY WITH NULL PATH!");
            Thread.dumpStack();
            return;
        }

        // Removes path itself and every entry under it, ignoring case.
        paths.removeIf(e -> e.equalsIgnoreCase(path) || CommonUtils.startsWithIgnoreCase(e, path + "/"));
    }
}
