package io.zalnetia;

import java.util.List;

/**
 * Candidate folder sub-paths of one block in the order they are tried. While a cache-level
 * migration runs there are two, the old level's first and the new level's last, and callers
 * serialize on the block name.
 */
public final class MigrationPlan {
    private final boolean migrating;
    private final List<List<Integer>> paths;

    public MigrationPlan(boolean migrating, List<List<Integer>> paths) {
        this.migrating = migrating;
        this.paths = List.copyOf(paths);
    }

    public boolean isMigrating() {
        return migrating;
    }

    public boolean requiresSync() {
        return migrating;
    }

    public List<List<Integer>> getPaths() {
        return paths;
    }
}
