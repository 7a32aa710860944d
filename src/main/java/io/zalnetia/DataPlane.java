/*
 * Holds the running data-plane state: a file system core built from settings, plus an optional
 * mount manager and S3 server that expose that core. startDataPlane creates the core.
 * startInterfaces then starts the file system and S3 interfaces that the settings enable and
 * reports failures through ClientEventHooks. stopDataPlane tears down the interfaces before
 * shutting the core down. Per-volume mount and unmount calls go through the mount manager, so they
 * need startFileSystem to have run first. updateAccessibility reconciles a volume's stored
 * accessibility with new flags, mounts or unmounts to match, and saves the user config.
 */
package io.zalnetia;

import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.general.FileSystemCore;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jnr.posix.util.Platform;

public class DataPlane {
    /**
     * Null until startDataPlane and again after stopDataPlane; startFileSystem and startS3 reject
     * with NO_VOLUME_TO_LAUNCH_INTERFACE while it is null.
     */
    private FileSystemCore volume;

    private ZalnetiaSettings configuration;
    /**
     * Non-null only between startFileSystem and stopFileSystem; mountDrive and mountFolder throw
     * FileSystemNotRunningException while it is null, and the unmount methods do nothing.
     */
    private MountManager mountManager;
    private S3Server s3Server;

    public void startDataPlane(ZalnetiaSettings configuration) throws DataPlaneInitException, ConfigurationException {
        Loggers.systemLogger.info("Starting dataPlane initialization");

        // When a configuration and a core already exist, a repeated call keeps them and ignores
        // the argument, so new settings take effect only after stopDataPlane.
        if (this.configuration == null || volume == null) {
            this.configuration = configuration;
            volume = FileSystemCore.create(configuration, this);
        }
        Loggers.systemLogger.info("DataPlane initialization completed");
    }

    public void stopDataPlane() {
        // Interfaces are built over the core, so they are stopped before the core shuts down.
        stopInterfaces();
        if (volume != null) {
            volume.shutdown();
            volume = null;
        }
        // Cleared so the next startDataPlane accepts new settings; startInterfaces and
        // updateAccessibility dereference it and need startDataPlane to run first.
        configuration = null;
    }

    public FileSystemCore getVolume() {
        return volume;
    }

    public String mountDrive(String volumeId, String drive) throws UserFacingException, FileSystemNotRunningException {
        if (mountManager == null) {
            throw new FileSystemNotRunningException();
        }

        // mountDriveVolume appends to this shared list, so clearing it first makes the exception
        // carry only this attempt's errors.
        mountManager.getMountErrors().clear();
        if (!mountManager.mountDriveVolume(volumeId, drive)) {
            String errors = String.join("\n", mountManager.getMountErrors());
            throw new UserFacingException(UserErrorType.CANNOT_MOUNT_AS_DRIVE, errors);
        }
        // Returns the mount point actually used, which differs from the request when drive is null
        // and a free letter was picked.
        return mountManager.getDriveMountPoint(volumeId);
    }

    public void unmountDrive(String volumeId) {
        if (mountManager != null) {
            mountManager.unmountDriveVolume(volumeId);
        }
    }

    public void mountFolder(String volumeId, String mountPoint) throws UserFacingException, FileSystemNotRunningException {
        if (mountManager == null) {
            throw new FileSystemNotRunningException();
        }

        if (!mountManager.mountFolderVolume(volumeId, mountPoint)) {
            throw new UserFacingException(UserErrorType.CUSTOM_MOUNTING_ERROR, mountPoint);
        }
    }

    public void unmountFolder(String volumeId) {
        if (mountManager != null) {
            mountManager.unmountFolderVolume(volumeId);
        }
    }

    /**
     * Failures are reported and logged rather than thrown, so S3 still starts when the file system
     * fails.
     */
    public void startInterfaces() {
        if (configuration.isFileSystemInterfaceEnabled()) {
            try {
                startFileSystem();
            } catch (UserFacingException e) {
                Loggers.systemLogger.error("Cannot enable file system", e);

                // startFileSystem throws CANNOT_MOUNT_AS_DRIVE only after the default mount
                // succeeded, so mount-point errors keep the interface enabled; any other error
                // switches it off in the settings.
                if (e.getType() == UserErrorType.CANNOT_MOUNT_AS_DRIVE || e.getType() == UserErrorType.CUSTOM_MOUNTING_ERROR) {
                    ClientEventHooks.getInstance().onError(null, ZalnetiaCoreError.VOLUME_MOUNT_POINT_ERROR,
                            e.getFormattedMessage()
                    );
                } else {
                    ClientEventHooks.getInstance().onError(null, ZalnetiaCoreError.FS_INITIALISATION_ERROR,
                            e.getFormattedMessage()
                    );
                    configuration.setFileSystemInterfaceEnabled(false);
                }
            }
        }

        if (configuration.isS3InterfaceEnabled()) {
            try {
                startS3();
            } catch (UserFacingException e) {
                Loggers.systemLogger.error("Cannot enable S3 interface", e);
                ClientEventHooks.getInstance().onError(null, ZalnetiaCoreError.S3_INITIALISATION_ERROR, "");
                configuration.setS3InterfaceEnabled(false);
            }
        }
    }

    public void startFileSystem() throws UserFacingException {
        if (volume == null) {
            throw new UserFacingException(UserErrorType.NO_VOLUME_TO_LAUNCH_INTERFACE);
        }
        // A manager that exists but is not mounted is replaced by a new one below.
        if (mountManager != null && mountManager.isMounted()) {
            return;
        }
        mountManager = new MountManager(configuration, volume);

        mountManager.mountFilesystem();
        if (isFileSystemRunning()) {
            ClientEventHooks.getInstance().onFsDefaultMountChanged(true);
            // Errors collected while remounting individual volumes are raised even though the
            // default mount is up.
            if (!mountManager.getMountErrors().isEmpty()) {
                String errors = String.join("\n", mountManager.getMountErrors());
                throw new UserFacingException(UserErrorType.CANNOT_MOUNT_AS_DRIVE, errors);
            }
        } else {
            throw new UserFacingException(UserErrorType.CANNOT_LAUNCH_FILESYSTEM, configuration.getMountPoint().toString());
        }
    }

    public void startS3() throws UserFacingException {
        if (volume == null) {
            throw new UserFacingException(UserErrorType.NO_VOLUME_TO_LAUNCH_INTERFACE);
        }
        // Repeated calls reuse the existing server.
        if (s3Server == null) {
            Loggers.systemLogger.info("Starting S3 local servers");
            s3Server = new S3Server(configuration, volume);
        }
    }

    public void stopFileSystem() {
        if (mountManager != null) {
            mountManager.unmountAll();
            mountManager = null;
            ClientEventHooks.getInstance().onFsDefaultMountChanged(false);
        }
    }

    public void stopS3() {
        if (s3Server != null) {
            s3Server.stop();
            s3Server = null;
        }
    }

    public boolean isFileSystemRunning() {
        return mountManager == null ? false : mountManager.isMounted();
    }

    public void stopInterfaces() {
        stopFileSystem();
        stopS3();
    }

    public Map<String, String> getDriveMountPoints() {
        return mountManager == null ? Map.of() : mountManager.getDriveMountPoints();
    }

    public Map<String, Path> getFolderMountPoints() {
        return mountManager == null ? Map.of() : mountManager.getFolderMountPaths();
    }

    public void updateAccessibility(String volumeId, boolean enabled, boolean asDrive, boolean asMountPath, boolean fsEnabled, boolean s3Enabled, boolean skipSystemMount, Map<String, List<AirGapInterval>> airGapSchedule, VolumeAccessibilityType type) throws UserFacingException, FileSystemNotRunningException, VolumeNotFoundException {
        // Throws VolumeNotFoundException before anything is mounted or changed.
        VolumeConfiguration accessibility = configuration.getVolumeAccessibility().getVolume(volumeId).orElseThrow(VolumeNotFoundException::new);
        if (Platform.IS_WINDOWS) {
            // Acts only when asDrive, fsEnabled or enabled differ from the stored values; for
            // example asDrive going from false to true with both other flags true mounts the
            // drive, while turning enabled off unmounts it.
            if (accessibility.isAsDrive() != asDrive || accessibility.isFileSystemEnabled() != fsEnabled || accessibility.isEnabled() != enabled) {
                if (asDrive && fsEnabled && enabled) {
                    // The name is passed as the volume id, and the returned mount point is stored,
                    // so a null drive name becomes the letter that was chosen.
                    accessibility.setDriveName(mountDrive(accessibility.getName(), accessibility.getDriveName()));
                    volume.refresh();
                } else {
                    unmountDrive(accessibility.getName());
                }
            }
        } else if (Platform.IS_LINUX) {
            if (accessibility.isAsMountPoint() != asMountPath || accessibility.isFileSystemEnabled() != fsEnabled || accessibility.isEnabled() != enabled) {
                if (asMountPath && fsEnabled && enabled) {
                    mountFolder(accessibility.getName(), accessibility.getMountPoint());
                    // Stores the resolved path, which for a null mount point is the default
                    // mount's parent plus the volume name.
                    accessibility.setMountPoint(mountManager.getFolderMountPath(accessibility.getName()).toString());
                } else {
                    unmountFolder(accessibility.getName());
                }
            }
        }

        if (Platform.IS_WINDOWS) {
            // Runs before the setters below, so shouldMountFileSystem still reflects the old
            // flags.
            if (!accessibility.shouldMountFileSystem() && fsEnabled && enabled && !skipSystemMount) {
                volume.refresh();
            }
        }

        // Flags are stored only after mounting succeeded; if a mount throws, the stored flags and
        // the saved config stay unchanged.
        accessibility.setEnabled(enabled);
        accessibility.setAsDrive(asDrive);
        accessibility.setAsMountPoint(asMountPath);
        accessibility.setFileSystemEnabled(fsEnabled);
        accessibility.setS3Enabled(s3Enabled);
        accessibility.setAirGapSchedule(airGapSchedule);
        accessibility.setAccessibilityType(type);
        accessibility.setSkipDefaultMountPoint(skipSystemMount);
        configuration.savePublicUserConfig();
    }
}
