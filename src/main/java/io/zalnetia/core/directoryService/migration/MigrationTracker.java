package io.zalnetia.core.directoryService.migration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The migration state of each namespace being migrated, keyed by namespace id; the volume list
 * reads it to show a volume as migrating or failed until it is mounted.
 */
public final class MigrationTracker {
    public static final Map<String, MigrationState> volumeStates = new ConcurrentHashMap<>();

    private MigrationTracker() {
    }
}
