/*
 * Defines the set of client event callbacks the rest of the program can fire, plus one
 * process-wide holder for the implementation currently in use. Until setInstance is called,
 * getInstance returns a built-in implementation whose every hook does nothing. Callers can
 * therefore fire any event without a null check or a prior registration step.
 */
package io.zalnetia;

import io.zalnetia.client.model.AppVersion;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.core.general.migration.MigrationStep;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public abstract class ClientEventHooks {

    /**
     * Volatile, so a replacement set by one thread is seen by other threads on their next
     * getInstance; a caller that kept an earlier returned object keeps calling the old
     * implementation.
     */
    private static volatile ClientEventHooks instance = new NoOpClientEventHooks();

    /**
     * Rejects null with a NullPointerException, so getInstance never returns null.
     */
    public static void setInstance(ClientEventHooks instance) {
        ClientEventHooks.instance = Objects.requireNonNull(instance);
    }

    public static ClientEventHooks getInstance() {
        return instance;
    }

    public abstract void onSharesAffected      (List<String> shareNames, String reason);

    public abstract void onSessionStart        ();

    public abstract void onS3StateChanged      (boolean isDownloadable);

    /**
     * This is the only hook declared to throw a checked IOException; the default implementation
     * does not throw.
     */
    public abstract void onSyncRequired        () throws IOException;

    public abstract void onFsStateChanged      (boolean enabled);

    public abstract void onFsDefaultMountChanged(boolean value);

    public abstract void onMountStateChanged   (boolean isMounted, boolean isCustom);

    public abstract void onSessionEnd          ();

    public abstract void onVolumeRemoved       (String volumeId);

    public abstract void onRefresh             ();

    public abstract void onVolumeUpdated       (AppVersion appVersion, boolean wasRunning);

    public abstract void onError               (String errorType, ZalnetiaCoreError error, String message);

    /**
     * Takes a boxed Boolean, so implementations can receive null as well as true or false.
     */
    public abstract void onBypassChanged       (Boolean value);

    public abstract void onMigrationStep       (MigrationStep step, String newDriveName);

    public abstract void onVolumeNameChanged   (String newName);

    public abstract void onShutdown            ();

    // -------------------------------------------------------------------------
    // Default no-op implementation
    // -------------------------------------------------------------------------

    private static final class NoOpClientEventHooks  extends ClientEventHooks {

        /**
         * Each override in this default implementation ignores its arguments and returns at once.
         */
        @Override
        public void onSharesAffected(List<String> shareNames, String reason) {}

        @Override
        public void onSessionStart() {}

        @Override
        public void onS3StateChanged(boolean isDownloadable) {}

        @Override
        public void onSyncRequired() {}

        @Override
        public void onFsStateChanged(boolean enabled) {}

        @Override
        public void onFsDefaultMountChanged(boolean value) {}

        @Override
        public void onMountStateChanged(boolean isMounted, boolean isCustom) {}

        @Override
        public void onSessionEnd() {}

        @Override
        public void onVolumeRemoved(String volumeId) {}

        @Override
        public void onRefresh() {}

        @Override
        public void onVolumeUpdated(AppVersion appVersion, boolean wasRunning) {}

        @Override
        public void onError(String errorType, ZalnetiaCoreError error, String message) {}

        @Override
        public void onBypassChanged(Boolean value) {}

        @Override
        public void onMigrationStep(MigrationStep step, String newDriveName) {}

        @Override
        public void onVolumeNameChanged(String newName) {}

        @Override
        public void onShutdown() {}
    }
}
