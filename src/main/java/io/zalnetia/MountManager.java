/*
 * Owns every mount of one file system core: a default mount at the configured mount point (WinFsp
 * on Windows, FUSE elsewhere) and per-volume mounts as Windows drives or Linux folders, tracked in
 * two maps keyed by volume id. mountFilesystem mounts the default per operating system. On Linux
 * and Windows it then remounts each volume the accessibility config marks, writes back the actual
 * path or clears the flag on failure, and saves the config. Drive mount failures add readable
 * messages to mountErrors, which callers clear and read. unmountAll undoes every mount and resets
 * the mounted flag. All methods except getMountErrors synchronize on the instance.
 */
package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.OSUtil;
import io.zalnetia.common.util.ProcessRunner;
import io.zalnetia.common.util.WindowsFileSystem;
import io.zalnetia.core.dataPlane.winfsp.MountPointUtil;
import io.zalnetia.core.dataPlane.winfsp.WinFspFileSystemAdapter;
import io.zalnetia.core.general.FileSystemCore;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import jnr.posix.util.Platform;

public class MountManager {
    // Zalnetia file system
    private ZalnetiaFileSystem fuseFileSystem;

    // Zalnetia volume as drive
    private WinFspFileSystemAdapter winfspDrive;

    /**
     * Filled only after a successful mount and emptied by unmountDriveVolume or unmountAll.
     */
    private final Map<String, WinFspFileSystemAdapter> driveVolumes = new HashMap<>();
    /**
     * Same lifecycle as driveVolumes, for folder mounts.
     */
    private final Map<String, ZalnetiaFileSystem> folderVolumes = new HashMap<>();
    /**
     * Grows with every failed drive mount; only the Windows branch of mountFilesystem and callers
     * clear it.
     */
    private final List<String> mountErrors = new ArrayList<>();
    private final ZalnetiaSettings configuration;
    private final FileSystemCore volume;
    /**
     * Tracks only the default mount; per-volume mounts never change it.
     */
    private boolean mounted;

    public MountManager(ZalnetiaSettings configuration, FileSystemCore volume) {
        // Exactly one of winfspDrive and fuseFileSystem is set, and unmountAll picks its branches
        // by which one is non-null.
        if (Platform.IS_WINDOWS) {
            this.winfspDrive = new WinFspFileSystemAdapter(volume, AppDirs.getProfileFolderName(), false);
        } else {
            this.fuseFileSystem = new ZalnetiaFileSystem(volume, null, false);
        }

        this.configuration = configuration;
        this.volume = volume;

        mounted = false;

        // Limit the parent logger's console output to severe messages
        for (Handler h : Logger.getLogger("org.restlet").getParent().getHandlers()) {
            // Exact class match, so handlers that subclass ConsoleHandler keep their level.
            if (h.getClass().equals(ConsoleHandler.class)) {
                h.setLevel(Level.SEVERE);
            }
        }
    }

    /**
     * Static and a no-op off macOS; a failure of the helper process surfaces as an unchecked
     * RuntimeException.
     */
    public static void loadMacMounter() {

        // On macOS, load the FUSE mounter
        if (Platform.IS_MAC) {
            try {
                ProcessRunner.run(new String[]{AppPaths.getResourcesDir().resolve("vawltfs.fs/Contents/Resources/mount_vawltfs.app/Contents/MacOS/Mounter").toString(), "--load"});
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Mounts the default filesystem and the volumes configured as folders or drives
     */
    public synchronized void mountFilesystem() {
        final File mountPoint = this.configuration.getMountPoint().toFile();
        boolean success;
        switch (OSUtil.osType) {
            case MAC: {
                // Cleanup on the FS part
                if (mountPoint.exists() && mountPoint.list() == null) {
                    if (unmountAll()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and carries on with the mount.
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                success = MountUtils.prepareFolderMountPoint(mountPoint);
                // Short-circuits: the FUSE mount is not tried when folder preparation failed.
                success = success && MountUtils.mountFuseMac(fuseFileSystem, configuration.getMountPoint());
                if (success) {
                    // Repeat check until we find mounted folder in the list of mount points
                    boolean found = false;
                    // Polls the file store list until one whose description contains the profile
                    // folder name appears; mounted is set only afterwards.
                    while (!found) {
                        for (FileStore store : FileSystems.getDefault().getFileStores()) {
                            if (store.toString().contains(AppDirs.getProfileFolderName())) {
                                found = true;
                                break;
                            }
                        }
                    }
                }

                this.mounted = success;
                break;
            }
            case LINUX: {
                success = MountUtils.prepareFolderMountPoint(mountPoint);
                success = success && MountUtils.mountFuse(fuseFileSystem, configuration.getMountPoint());
                this.mounted = success;
                // Runs even if the default mount failed, one volume at a time.
                this.configuration.getVolumeAccessibility().forEachVolume((volumeId, accessibility) -> {
                    if (accessibility.isMountedAsMountPoint()) {
                        boolean s = mountFolderVolume(accessibility.getName(), accessibility.getMountPoint());
                        if (s) {
                            accessibility.setMountPoint(getFolderMountPath(accessibility.getName()).toString());
                        } else {
                            Loggers.systemLogger.error("Cannot mount '{}' as custom mount-point", accessibility.getName());
                            // Clearing the flag, saved below, keeps the next start from retrying
                            // this volume.
                            accessibility.setAsMountPoint(false);
                        }
                    }
                });
                configuration.savePublicUserConfig();
                break;
            }
            case WINDOWS: {
                Path mountPointPath = this.configuration.getMountPoint();
                success = prepareMountPoint(mountPointPath);
                // Cleared before the drive loop so startFileSystem sees only errors from this run.
                mountErrors.clear();
                if (success) {
                    // mounted stays false when the mount point could not be prepared, but drives
                    // are still mounted below.
                    this.mounted = MountUtils.mountWinFsp(winfspDrive, mountPointPath);
                } else {
                    Loggers.systemLogger.warn("Skipped filesystem mounting in Zalnetia mount point '{}'", mountPointPath);
                }

                this.configuration.getVolumeAccessibility().forEachVolume((volumeId, accessibility) -> {
                    if (accessibility.isMountedAsDrive()) {
                        // Labelled block: on success the break skips the error log and the flag
                        // reset.
                        success: {
                            if (mountDriveVolume(accessibility.getName(), accessibility.getDriveName())) {
                                // Writes back the mount point actually used, which fills in an
                                // auto-chosen letter.
                                accessibility.setDriveName(getDriveMountPoint(accessibility.getName()));
                                break success;
                            }
                            Loggers.systemLogger.error("Cannot mount '{}' as drive", accessibility.getName());
                            accessibility.setAsDrive(false);
                        }
                    }
                });
                configuration.savePublicUserConfig();
                break;
            }
        }
    }

    /**
     * An existing mount for the same id is unmounted first, so a failed retry leaves the volume
     * unmounted; folder failures add nothing to mountErrors.
     */
    public synchronized boolean mountFolderVolume(String volumeId, String mountPoint) {
        ZalnetiaFileSystem existing = folderVolumes.get(volumeId);
        if (existing != null) {
            unmountFolderVolume(volumeId);
        }

        // A null mount point resolves beside the default mount: with a default of /home/u/Mnt and
        // id volA the target is /home/u/volA.
        Path targetPath = mountPoint == null ? FileSystemCore.instance.getMountPoint().getParent().resolve(volumeId) : Path.of(mountPoint);
        if (!MountUtils.prepareFolderMountPoint(targetPath.toFile())) {
            return false;
        }

        ZalnetiaFileSystem fs = new ZalnetiaFileSystem(volume, volumeId, true);
        if (!MountUtils.mountFuse(fs, targetPath)) {
            return false;
        }
        Loggers.systemLogger.info("Volume '{}' is mounted as a folder volume", volumeId);
        Loggers.userLogger.info("Volume '{}' is mounted as folder volume", volumeId);
        // Recorded only once the FUSE mount succeeded.
        folderVolumes.put(volumeId, fs);
        return true;
    }

    /**
     * Scans from Z down to A and returns the first letter for which isDriveUsable is false, or
     * null when it is true for all 26.
     */
    private Character findFreeDriveLetter(Set<Character> mountedDrives) {
        for (char drive = 'Z'; drive >= 'A'; drive--) {
            if (!WindowsFileSystem.isDriveUsable(drive, mountedDrives)) {
                return drive;
            }
        }
        return null;
    }

    /**
     * Unmounts any existing drive for the id. A non-null name must parse as a path and its letter
     * must pass the check below, while a null name gets a free letter. Every failure logs, adds to
     * mountErrors and returns false.
     */
    public synchronized boolean mountDriveVolume(String volumeId, String driveName) {
        WinFspFileSystemAdapter existing = driveVolumes.get(volumeId);
        if (existing != null) {
            unmountDriveVolume(volumeId);
        }
        Path drive = null;
        if (driveName != null) {
            try {
                drive = Path.of(driveName);
            } catch (InvalidPathException e) {
                String error = "Invalid drive name '%s' for volume '%s'".formatted(driveName, volumeId);
                Loggers.systemLogger.error(error);
                mountErrors.add(error);
                return false;
            }
        }
        // Network drive letters are handed to both availability checks below.
        Set<Character> mountedDrives = WindowsFileSystem.getNetworkDriveLetters();

        if (driveName == null) {
            Loggers.systemLogger.info("Searching new driver letter for volume '{}'", volumeId);
            Character next = findFreeDriveLetter(mountedDrives);
            if (next == null) {
                String error = "Cannot find available drive for volume '%s'".formatted(volumeId);
                Loggers.systemLogger.error(error);
                mountErrors.add(error);
                return false;
            }
            // A found letter Y becomes the path "Y:".
            drive = Path.of(next + ":");
        } else {
            // Only the first character is checked, so "E:" and "E:\" both test E.
            if (WindowsFileSystem.isDriveUsable(driveName.charAt(0), mountedDrives)) {
                String error = "Drive '%s' not available for volume '%s'".formatted(driveName, volumeId);
                Loggers.systemLogger.error(error);
                mountErrors.add(error);
                return false;
            }
        }

        WinFspFileSystemAdapter zalnetiaVolume = new WinFspFileSystemAdapter(volume, volumeId, true);
        if (!MountUtils.mountWinFsp(zalnetiaVolume, drive)) {
            String error = "Drive '%s' cannot be mounted for volume '%s'".formatted(driveName, volumeId);
            Loggers.systemLogger.error(error);
            mountErrors.add(error);
            return false;
        }
        Loggers.systemLogger.info("Volume '{}' is mounted as a drive in '{}'", volumeId, drive);
        Loggers.userLogger.info("Volume '{}' is mounted as a drive in '{}'", volumeId, drive);
        // Stored only after WinFsp mounted, so getDriveMountPoint returns null for failed volumes.
        driveVolumes.put(volumeId, zalnetiaVolume);
        return true;
    }

    public synchronized void unmountFolderVolume(String volumeId) {
        ZalnetiaFileSystem volume = folderVolumes.get(volumeId);
        if (volume != null) {
            // The path is read before umount; when known, a forced unmount runs, then the
            // directory is deleted, which File.delete does only if it is empty.
            Path path = volume.getMountPath();
            volume.umount();
            if (path != null) {
                MountUtils.forceUnmount(path);
                path.toFile().delete();
            }
            Loggers.systemLogger.info("Volume folder '{}' has been unmounted", volumeId);
            Loggers.userLogger.info("Volume folder '{}' has been unmounted", volumeId);
            // Removed last, so a repeat call for an unknown id does nothing.
            folderVolumes.remove(volumeId);
        }
    }

    public synchronized void unmountDriveVolume(String volumeId) {
        WinFspFileSystemAdapter volume = driveVolumes.get(volumeId);
        if (volume != null) {
            volume.unmountLocalDrive();
            Loggers.systemLogger.info("Drive '{}' has been unmounted", volumeId);
            Loggers.userLogger.info("Drive '{}' has been unmounted", volumeId);
            driveVolumes.remove(volumeId);
        }
    }

    /**
     * Unmount all mounted volume folders and disk
     *
     * @return true if filesystem mounting point is successfully unmounted
     */
    public synchronized boolean unmountAll() {
        // Stays false on Windows; on macOS and Linux it holds the result of the forced unmount of
        // the default mount point.
        boolean success = false;
        // Folder volumes are handled only in the FUSE branch and drives only in the WinFsp branch,
        // matching the adapter the constructor created.
        if (fuseFileSystem != null) {
            fuseFileSystem.umount();

            folderVolumes.forEach((volumeId, volume) -> {
                Path path = volume.getMountPath();
                volume.umount();
                if (path != null) {
                    MountUtils.forceUnmount(path);
                    path.toFile().delete();
                }
            });
            folderVolumes.clear();
        }
        if (winfspDrive != null) {
            winfspDrive.unmountLocalDrive();

            driveVolumes.forEach((volumeId, volume) -> volume.unmountLocalDrive());
            driveVolumes.clear();
        }

        if (Platform.IS_MAC || Platform.IS_LINUX) {
            success = MountUtils.forceUnmount(configuration.getMountPoint());
        }

        // Removes the default mount directory only if it is empty; the result is ignored.
        configuration.getMountPoint().toFile().delete();

        mounted = false;

        Loggers.systemLogger.info("===== UNMOUNT COMPLETED");
        return success;
    }

    public synchronized boolean isMounted() {
        return mounted;
    }

    /**
     * Returns the live list without synchronizing, so callers such as DataPlane.mountDrive clear
     * it before a mount and read it afterwards.
     */
    public List<String> getMountErrors() {
        return mountErrors;
    }

    public synchronized String getDriveMountPoint(String volumeId) {
        WinFspFileSystemAdapter volume = driveVolumes.get(volumeId);
        if (volume != null) {
            return volume.getMountPoint();
        } else {
            return null;
        }
    }

    /**
     * Keys are mount points and values are volume ids, the reverse of getFolderMountPaths.
     */
    public synchronized Map<String, String> getDriveMountPoints() {
        Map<String, String> mp = new HashMap<>();
        for (Map.Entry<String, WinFspFileSystemAdapter> e : driveVolumes.entrySet()) {
            String volumeId = e.getKey();
            WinFspFileSystemAdapter v = e.getValue();
            mp.put(v.getMountPoint(), volumeId);
        }
        return mp;
    }

    /**
     * Null when the id has no folder mount, which callers that call toString on the result do not
     * expect after a successful mountFolderVolume.
     */
    public synchronized Path getFolderMountPath(String volumeId) {
        ZalnetiaFileSystem volume = folderVolumes.get(volumeId);
        if (volume != null) {
            return volume.getMountPath();
        } else {
            return null;
        }
    }

    public synchronized Map<String, Path> getFolderMountPaths() {
        Map<String, Path> mp = new HashMap<>();
        for (Map.Entry<String, ZalnetiaFileSystem> e : folderVolumes.entrySet()) {
            String volumeId = e.getKey();
            ZalnetiaFileSystem v = e.getValue();
            mp.put(volumeId, v.getMountPath());
        }
        return mp;
    }

    /**
     * Prepares the Windows default mount point: each status either ends with the path absent and
     * returns true, or leaves it alone and returns false. Moved entries get a "_backup_" plus
     * current-millis suffix, such as Mnt_backup_<millis> beside the original.
     */
    private static boolean prepareMountPoint(Path mountPointPath) {
        try {
            return switch (MountPointUtil.getStatus(mountPointPath)) {
                case NOT_EXISTS -> true;
                case NON_EMPTY_FOLDER -> {
                    Loggers.systemLogger.warn("Found existing filesystem mount point non-empty folder. Moving it to backup");
                    MountPointUtil.movePath(mountPointPath, Path.of(mountPointPath + "_backup_" + System.currentTimeMillis()));
                    // Now the path is an absent one === a normal mount point candidate
                    yield true;
                }
                case FILE -> {
                    Loggers.systemLogger.warn("Found existing filesystem mount point file. Moving it to backup");
                    MountPointUtil.movePath(mountPointPath, Path.of(mountPointPath + "_backup_" + System.currentTimeMillis()));
                    // Now the path is an absent one === a normal mount point candidate
                    yield true;
                }
                case EMPTY_FOLDER -> {
                    // Delete existing empty directory
                    Loggers.systemLogger.warn("Found existing filesystem mount point empty folder. Deleting it");
                    MountPointUtil.deletePath(mountPointPath);
                    // Now the path is an absent one === a normal mount point candidate
                    yield true;
                }
                case SYMLINK -> {
                    // Delete existing symlink
                    Loggers.systemLogger.warn("Found existing filesystem mount point symbolic link. Deleting it");
                    MountPointUtil.deletePath(mountPointPath);
                    // Now the path is an absent one === a normal mount point candidate
                    yield true;
                }
                case BROKEN_MOUNT_POINT -> {
                    // Delete forgotten mount directory
                    Loggers.systemLogger.warn("Found existing filesystem mount point folder with broken mount. Deleting it");
                    MountPointUtil.deletePath(mountPointPath);
                    // Now the path is an absent one === a normal mount point candidate
                    yield true;
                }
                // A live mount is left in place; returning false makes mountFilesystem skip the
                // default mount.
                case ACTIVE_MOUNT_POINT -> {
                    Loggers.systemLogger.error("Found existing filesystem mount point folder already mounted!");
                    yield false;
                }
                case UNKNOWN -> {
                    Loggers.systemLogger.error("Found existing filesystem mount point with an unknown status!");
                    yield false;
                }
            };
        } catch (IOException e) {
            // An IOException from the status check, move or delete also means the path is not
            // used.
            Loggers.systemLogger.error("I/O error while dealing with existing filesystem mount point!", e);
            return false;
        }
    }
}
