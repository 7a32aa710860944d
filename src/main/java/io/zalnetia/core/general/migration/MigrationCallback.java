package io.zalnetia.core.general.migration;

/**
 * Callback reporting the progress of a migration.
 */
@FunctionalInterface
public interface MigrationCallback {
    /**
     * called whenever a migration step starts
     *
     * @param migrationId id of the whole migration
     * @param volumeIndex number of the current volume inside this migration
     * @param totalVolumeObjectsCount total number of objects in this volume
     * @param stepNum number of current step, see {@link MigrationStep }
     * @param isStepLongRunning true if the migration step is long running
     */
    void apply(long migrationId, int volumeIndex, long totalVolumeObjectsCount, int stepNum, boolean isStepLongRunning);
}
