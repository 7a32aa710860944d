/*
 * Static helpers that prepare a folder as a mount point, mount a file system through FUSE (macOS
 * and Linux variants) or WinFsp, force an unmount through external commands, and read the FUSE
 * config for the allow-other setting. Each mount step returns a boolean and logs the cause instead
 * of throwing, so MountManager can record failures and go on with other volumes.
 */
package io.zalnetia;

import com.github.jnrwinfspteam.jnrwinfsp.api.MountException;
import com.github.jnrwinfspteam.jnrwinfsp.api.MountOptions;
import com.google.common.io.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.AppDirs;
import io.zalnetia.core.dataPlane.winfsp.WinFspFileSystemAdapter;
import io.zalnetia.core.general.FileSystemCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import ru.serce.jnrfuse.FuseException;

public class MountUtils {
    /**
     * Read by isAllowOtherEnabled and named in the allow-other error messages.
     */
    public final static Path FUSE_CONF_PATH = Paths.get("/etc/fuse.conf");

    /**
     * An existing path that cannot be listed fails. A non-empty folder is moved to
     * "<path>_backup_<millis>" and recreated empty. An empty folder passes, and an absent path
     * returns the mkdirs result.
     */
    public static boolean prepareFolderMountPoint(File mountPoint) {
        try {
            if (mountPoint.exists() && mountPoint.list() == null) {
                Loggers.systemLogger.error("Mount-point '{}' is not a folder or cannot be open", mountPoint);
                return false;
            }

            // The list() check above already rejected unreadable paths; any exception here,
            // including a failed move, is caught below and returns false.
            if (mountPoint.exists() && Objects.requireNonNull(mountPoint.listFiles()).length > 0) {
                String backupName = mountPoint + "_backup_" + System.currentTimeMillis();
                Files.move(mountPoint, new File(backupName));
            }
            // After a move the path is absent, so this branch recreates it.
            if (java.nio.file.Files.notExists(mountPoint.toPath())) {
                return mountPoint.mkdirs();
            } else if (mountPoint.exists()) {
                return true;
            } else {
                Loggers.systemLogger.error("Mount-point folder may be broken. Try 'fusermount -uz {}' command to fix it", AppDirs.getProfileFolderName());
                Loggers.userLogger.error("Mount-point folder may be broken. Try 'fusermount -uz {}' command to fix it", AppDirs.getProfileFolderName());
                return false;
            }
        } catch (Exception e) {
            Loggers.systemLogger.error("Pre-mounting checks failed", e);
            return false;
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Icon path inside the macOS application resources")
    public static boolean mountFuseMac(ZalnetiaFileSystem aZalnetiaFileSystem, Path targetMountPoint) {
        String icns = AppPaths.getResourcesDir().resolve("mount_point_folder.icns").toString();
        String[] fuseOpts = null;
        // The icon file is optional; the noappledouble option is added only together with the
        // icon.
        boolean usingIcon = (new File(icns).exists());
        if (usingIcon) {
            fuseOpts = new String[]{"-o", "volname=" + targetMountPoint.getFileName().toString(), "-o", "volicon=" + icns, "-o", "native_xattr", "-o", "noappledouble", "-o", "hard_remove", "-o", "nolocalcaches", "-o", "kill_on_unmount", "-o", "daemon_timeout=300"};
        } else {
            fuseOpts = new String[]{"-o", "volname=" + targetMountPoint.getFileName().toString(), "-o", "native_xattr", "-o", "hard_remove", "-o", "nolocalcaches", "-o", "kill_on_unmount", "-o", "daemon_timeout=300"};
        }

        try {
            aZalnetiaFileSystem.mount(targetMountPoint, false, false, fuseOpts);
        } catch (FuseException e) {
            Loggers.systemLogger.error("Mounting failed", e);
            return false;
        }

        return true;
    }

    /**
     * allow_other is added only when the core requests it and fuse.conf permits it; otherwise the
     * mount goes ahead without it. max_write=131072 sets 128 KiB writes in every case.
     */
    public static boolean mountFuse(ZalnetiaFileSystem aZalnetiaFileSystem, Path targetMountPoint) {
        String[] fuseOpts;

        if (!FileSystemCore.instance.isAllowOtherRequested()) {
            fuseOpts = new String[]{"-o", "big_writes", "-o", "max_write=131072"};
        } else {
            if (isAllowOtherEnabled()) {
                fuseOpts = new String[]{"-o", "allow_other", "-o", "big_writes", "-o", "max_write=131072"};
            } else {
                fuseOpts = new String[]{"-o", "big_writes", "-o", "max_write=131072"};
                Loggers.systemLogger.error("Incorrect '{}' file. Mounting FS without allow-other option", FUSE_CONF_PATH);
                Loggers.userLogger.error("Incorrect '{}' file. Mounting FS without allow-other option", FUSE_CONF_PATH);
            }
        }

        try {
            aZalnetiaFileSystem.mount(targetMountPoint, false, false, fuseOpts);
        } catch (FuseException e) {
            Loggers.systemLogger.error("Mounting failed", e);
            return false;
        }

        return true;
    }

    /**
     * Mounts case-sensitively with 512-byte sectors, one sector per allocation unit, names up to
     * 4096 characters, and the built-in admin as owner and group; a MountException returns false.
     */
    public static boolean mountWinFsp(WinFspFileSystemAdapter aZalnetiaFileSystem, Path targetMountPoint) {
        String targetMountPointStr = targetMountPoint.toString();

        try {
            Loggers.systemLogger.info("Mounting filesystem in '{}'", targetMountPointStr);

            aZalnetiaFileSystem.mountLocalDrive(targetMountPoint, new MountOptions()
                    .setDebug(false)
                    .setCase(MountOptions.CaseOption.CASE_SENSITIVE)
                    .setSectorSize(512)
                    .setSectorsPerAllocationUnit(1)
                    .setMaxFileNameLength(4096)
                    .setForceBuiltinAdminOwnerAndGroup(true)
            );
        } catch (MountException e) {
            Loggers.systemLogger.error("Cannot mount '{}'", targetMountPointStr, e);
            return false;
        }

        return true;
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "Argument array without a shell; the mount point is a single argument and cannot add commands")
    public static boolean forceUnmount(Path mountPoint) {
        Process process = null;
        Runtime run = Runtime.getRuntime();

        try {
            // First try to force-unmount the whole disk
            process = run.exec(new String[]{"diskutil", "unmountdisk", "force", mountPoint.toString()});

            // Try-with-resources closes the child's stdin, stderr and stdout pipes whichever way
            // the block exits.
            try (OutputStream stdin = process.getOutputStream();
                 InputStream stderr = process.getErrorStream();
                 BufferedReader response = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Reading stdout to its end waits until the process closes its output.
                for (final String line : response.lines().toArray(String[]::new)) {
                    if (line.contains("success") || line.contains("successful") || line.contains("successfully")) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // Fall through to the next command
        }

        try {
            // Then try to force-unmount the volume
            process = run.exec(new String[]{"diskutil", "unmount", "force", mountPoint.toString()});

            try (OutputStream stdin = process.getOutputStream();
                 InputStream stderr = process.getErrorStream();
                 BufferedReader response = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (final String line : response.lines().toArray(String[]::new)) {
                    if (line.contains("success") || line.contains("successful") || line.contains("successfully")) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // 'diskutil unmount' failed
        }

        try {
            // Fall back to umount when the two previous commands fail
            process = run.exec(new String[]{"umount", "-f", mountPoint.toString()});

            try (OutputStream stdin = process.getOutputStream();
                 InputStream stderr = process.getErrorStream();
                 BufferedReader response = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (final String line : response.lines().toArray(String[]::new)) {
                    if (line.contains("success") || line.contains("successful") || line.contains("successfully")) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Parses the file as Java properties, so a bare line user_allow_other loads as that key with
     * an empty value and returns true, while "#user_allow_other" is a comment and returns false. A
     * missing or unreadable file also returns false.
     */
    public static boolean isAllowOtherEnabled() {
        Properties prop = new Properties();
        try (FileInputStream yamlInputStream = new FileInputStream(FUSE_CONF_PATH.toFile())) {
            prop.load(yamlInputStream);
            return prop.getProperty("user_allow_other") != null;
        } catch (IOException e) {
            return false;
        }
    }
}
