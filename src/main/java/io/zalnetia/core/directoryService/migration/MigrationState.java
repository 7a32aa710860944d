package io.zalnetia.core.directoryService.migration;

/**
 * State recorded per namespace in MigrationFile.migrationStates.
 */
public enum MigrationState {
    MIGRATING,

    ERROR,
}
