package io.zalnetia.core.directoryService.migration;

/**
 * State recorded per namespace in MigrationTracker.volumeStates.
 */
public enum MigrationState {
    MIGRATING,

    ERROR,
}
