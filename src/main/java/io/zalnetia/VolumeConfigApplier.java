/*
 * Applies a partial volume configuration update to one volume, turning each non-null field into a
 * call on the session or an edit of the stored volume settings in ZalnetiaApp.defaultSettings.
 * applyChanges dispatches by platform to helpers for interfaces, drive letters, mount points,
 * mounting, air-gap schedules and stored flags. Most helpers re-read the stored
 * VolumeConfiguration by id and pass its current values to session.configureVolume with one value
 * replaced. They turn failures into ApiError exceptions: a missing configuration becomes 404,
 * mount failures 500 or 400, and a second-factor demand 400 with TFA_REQUIRED. Air-gap intervals
 * are checked by buildAirGapInterval before any schedule reaches the session.
 */
package io.zalnetia;

import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.VolumeConfig;
import io.zalnetia.common.model.volume.DisabledTimeRange;
import io.zalnetia.common.model.volume.FeVolumeAccessibilityType;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.model.volume.InterfaceConfig;
import io.zalnetia.common.model.volume.VolumeMigration;
import io.zalnetia.common.model.volume.VolumeShare;
import io.zalnetia.common.model.volume.WeekDaySchedule;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.common.util.WindowsFileSystem;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.OtpException;

import java.text.ParseException;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jnr.posix.util.Platform;

/**
 * Holds only static methods and no fields; all state it reads or writes lives in the session and
 * in ZalnetiaApp.defaultSettings.
 */
public class VolumeConfigApplier {

    // -------------------------------------------------------------------------
    // Main entry point
    // -------------------------------------------------------------------------

    /**
     * Apply any combination of configuration changes to an already-resolved volume.
     *
     * @param volume the already-resolved volume object
     * @param update the partial config update (null-valued fields are skipped)
     * @return an empty list
     */
    public static List<String> applyChanges(
        ZalnetiaSession session, Volume volume, VolumeConfig update
    ) {
        // Steps run in the order below and each takes effect at once, so an exception in a later
        // step leaves earlier changes in place; failures leave this method as a thrown ApiError
        // rather than through this list.
        List<String> errors = new ArrayList<>();

        // interfaces
        if (update.getInterfaceIds() != null) {
            // Throws NullPointerException when the volume has no interface list, before any
            // interface is checked or changed.
            Objects.requireNonNull(volume.getInterfaces());
            // Every requested id is validated before any state changes, so a single id not
            // configured on the volume raises 500 and nothing is toggled.
            update.getInterfaceIds().forEach(id -> {
                if (volume.getInterfaces().stream().noneMatch(i -> i.getInterfaceId() == id)) {
                    throw ApiError.newSimpleException(500, "Interface '%s' not configured in volume '%s'", id.getValue(), volume.getName());
                }
            });
            // Each configured interface ends up enabled exactly when its id is in the requested
            // set. For example, requesting {S3} on a volume with S3 off and FILE_SYSTEM on turns
            // S3 on and FILE_SYSTEM off; interfaces already in the right state are not touched.
            volume.getInterfaces().forEach(vi -> {
                boolean shouldBeEnabled = update.getInterfaceIds().contains(vi.getInterfaceId());
                if (vi.isEnabled() != shouldBeEnabled) {
                    applyInterfaceState(session, volume.getId(), vi, shouldBeEnabled);
                }
            });
        }

        // names / paths
        if (update.getName() != null) {
            // On Windows the name is a drive letter; isEnabled is passed as the remount switch and
            // isDeletable as the choice for SMB shares under the old letter.
            if (Platform.IS_WINDOWS) {
                changeDriveLetter(
                        session,
                        volume.getId(),
                        update.isEnabled(),
                        update.getName(),
                        update.isDeletable()
                );
            } else {
                // On other platforms the name is ignored unless the update also asks to enable,
                // which fails with 400.
                if (Boolean.TRUE.equals(update.isEnabled())) throw ApiError.newSimpleException(400, "Only available on Windows platform");
            }
        }

        if (update.getPath() != null) {
            // On Linux the path is a mount point, with isReadOnly passed as the remount switch.
            if (Platform.IS_LINUX) {
                changeMountPoint(
                        session,
                        volume.getId(),
                        update.isReadOnly(),
                        update.getPath()
                );
            } else {
                // On other platforms the path is ignored; only an update whose isEnabled is TRUE
                // fails with 400.
                if (Boolean.TRUE.equals(update.isEnabled())) throw ApiError.newSimpleException(400, "Only available on Linux platform");
            }
        }

        // mount
        if (update.isEnabled() != null) {
            // Runs after any drive-letter change above, so an enable request mounts under the new
            // letter.
            if (Platform.IS_WINDOWS) {
                mountAsDrive(
                        session,
                        volume.getId(),
                        update.isEnabled()
                );
            } else {
                // isEnabled is known to be non-null here, so unboxing cannot throw; a FALSE
                // request passes silently off Windows.
                if (update.isEnabled()) throw ApiError.newSimpleException(400, "Only available on Windows platform");
            }
        }

        if (update.isReadOnly() != null) {
            // On Linux isReadOnly toggles mounting at the custom mount point, after any
            // mount-point change above.
            if (Platform.IS_LINUX) {
                customMountVolume(
                        session,
                        volume.getId(),
                        update.isReadOnly()
                );
            } else {
                if (update.isReadOnly()) throw ApiError.newSimpleException(400, "Only available on Linux platform");
            }
        }

        // schedule / accessibility
        if (update.getVolumes() != null) {
            // When both are given, the accessibility type goes with the weekly schedule: one
            // second factor confirms them both.
            applyPeriodicAccessibility(
                    session,
                    volume.getId(),
                    update.getVolumes(),
                    update.getAccessibility() == null ? null : toAccessibilityType(update.getAccessibility())
            );
        } else if (update.getAccessibility() != null) {
            // Reached only without a weekly schedule; when a schedule is present, the type travels
            // with it into applyPeriodicAccessibility.
            applyAccessibility(
                    session,
                    volume.getId(),
                    toAccessibilityType(update.getAccessibility())
            );
        }

        // system flags
        if (update.isHidden() != null) {
            // The hidden flag is stored as the file-system check bypass; it is only saved to
            // settings, with no call on the session.
            setFsCheckBypass(
                    volume.getId(),
                    update.isHidden()
            );
        }
        if (update.isArchived() != null) {
            // On macOS only a TRUE request fails; FALSE is accepted and changes nothing.
            if (Platform.IS_MAC) {
                if (update.isArchived()) throw ApiError.newSimpleException(400, "Configuration only available on Linux and Windows platforms");
            } else {
                // On other platforms the archived flag decides whether the default mount point is
                // used.
                setFsDefaultMount(
                        volume.getId(),
                        update.isArchived()
                );
                // On Windows, switching it on is followed by resetting the session's volumes,
                // while switching it off is only saved.
                if (Platform.IS_WINDOWS && update.isArchived()) {
                    session.resetVolumes();
                }
            }
        }
        return errors;
    }

    // -------------------------------------------------------------------------
    // Accessibility
    // -------------------------------------------------------------------------

    public static void validateAirGapIntervals(
        List<WeekDaySchedule> allSchedules
    ) {
        // Validates only: each interval is built and then discarded, and the first invalid one
        // raises a 400. An empty list, or a day with no intervals, passes.
        for (WeekDaySchedule d : allSchedules) {
            var vb = d.getAirGapIntervals();
            vb.forEach(i -> buildAirGapInterval(i, vb));
        }
    }

    private static void applyInterfaceState
    (
            ZalnetiaSession session,
        String volumeId,
        InterfaceConfig vi,
        boolean shouldBeEnabled
    ) {
        // Only S3 and FILE_SYSTEM have setters; any other interface id changes nothing.
        switch (vi.getInterfaceId()) {
            case S3 -> setS3Enabled(session, volumeId, shouldBeEnabled);
            case FILE_SYSTEM -> setFileSystemEnabled(session, volumeId, shouldBeEnabled);
        }
    }

    private static void applyAccessibility(
            ZalnetiaSession session,
        String volumeId,
        VolumeAccessibilityType type
    ) {
        // Exceptions are mapped as follows: a missing configuration gives 404, an OtpException
        // gives 500, and a DetailedException gives 400 TFA_REQUIRED carrying the exception's
        // details as JSON alongside the request for a code.
        try {
            session.setVolumeAccessibility(volumeId, type);
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error(
                    "Could not find volume configuration on accessibility for id to change visibility {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        } catch (OtpException e) {
            throw ApiError.newSimpleException(500, e.getErrorMessage());
        } catch (DetailedException e) {
            throw ApiError.newExceptionWithData(
                    400, ErrorCode.TFA_REQUIRED, e.getDetails().toJson().encode(),
                    "This operation needs Two-Factor Authentication code.");
        }
    }

    /**
     * Maps the front-end values one to one; because the switch expression names both constants
     * with no default, any added constant must be mapped here before the code compiles.
     */
    private static VolumeAccessibilityType toAccessibilityType(FeVolumeAccessibilityType t) {
        return switch (t) {
            case ACCESSIBLE -> VolumeAccessibilityType.ACCESSIBLE;
            case AIR_GAPPED -> VolumeAccessibilityType.AIR_GAPPED;
        };
    }

    private static void applyPeriodicAccessibility(
            ZalnetiaSession session, String volumeId,
            List<WeekDaySchedule> volumes, VolumeAccessibilityType type
    ) {
        try {
            Map<String, List<AirGapInterval>> schedule = new HashMap<>();
            // Intervals are built inside the loop, so any invalid interval throws 400 before
            // setVolumeNodePermissions runs and a bad schedule sends nothing.
            for (WeekDaySchedule d : volumes) {
                var vb = d.getAirGapIntervals();
                // Keys are weekday names from toString; a repeated weekday replaces the earlier
                // entry, because put overwrites.
                schedule.put(
                        d.getWeekDay().toString(),
                        vb.stream().map(i -> buildAirGapInterval(i, vb)).toList()
                );
            }
            // The type is null when the update carried only a schedule.
            session.setVolumeNodePermissions(volumeId, schedule, type);
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error(
                    "Could not find volume configuration on periodic accessibility for id to change visibility {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        } catch (OtpException e) {
            throw ApiError.newSimpleException(500, e.getErrorMessage());
        } catch (DetailedException e) {
            throw ApiError.newExceptionWithData(
                    400, ErrorCode.TFA_REQUIRED, e.getDetails().toJson().encode(),
                    "This operation needs Two-Factor Authentication code.");
        }
    }

    /**
     * Build and validate a single air-gap interval.
     * Accepts two empty strings (a whole-day interval from midnight to midnight), or two parseable times.
     */
    private static AirGapInterval buildAirGapInterval(DisabledTimeRange dtr, List<DisabledTimeRange> vb) {
        // Neither string may be null, since isEmpty is called on both.
        String start = dtr.getFromTime();
        String end = dtr.getToTime();
        try {
            LocalTime startTime, endTime;
            // Two empty strings mean the whole day; exactly one empty string is rejected with 400.
            if (start.isEmpty() && end.isEmpty()) {
                // empty range covers the whole day
                startTime = LocalTime.MIDNIGHT;
                endTime = LocalTime.MIDNIGHT;
            } else if (start.isEmpty() || end.isEmpty()) {
                Loggers.systemLogger.error("Malformed volume air-gap interval");
                throw ApiError.newSimpleException(400, "Malformed air-gap interval");
            } else {
                startTime = LocalTimeUtil.parse(start);
                endTime = LocalTimeUtil.parse(end);
            }

            // The end is treated as exclusive by stepping back one minute, which also lets
            // midnight act as end of day. For example, 00:00 becomes 23:59, so 22:00–00:00 passes
            // and a whole-day interval spans 00:00 to 23:59.
            LocalTime effectiveEnd = endTime.minusMinutes(1);
            // Rejects reversed ranges such as 14:00–09:00, and equal times: 10:00–10:00 gives an
            // effective end of 09:59, which is before the start.
            if (startTime.isAfter(effectiveEnd)) {
                Loggers.systemLogger.error("Starting time for air-gap interval cannot be after the ending time.");
                throw ApiError.newSimpleException(400, "The start time of an air-gap interval cannot be after the end time");
            }
            // Compares against 59 minutes because the end was moved back by one. So 09:00–10:00
            // gives 59 minutes and passes, while 09:00–09:59 gives 58 minutes and fails.
            if (Duration.between(startTime, effectiveEnd).compareTo(Duration.ofMinutes(59)) < 0) {
                Loggers.systemLogger.error("Air-gap interval must be at least one hour long");
                throw ApiError.newSimpleException(400, "Air-gap intervals cannot be shorter than one hour");
            }
        } catch (ParseException e) {
            // Unparseable times become a 400 carrying the parser's message.
            throw ApiError.newSimpleException(400, e.getMessage());
        }
        // Returns the original strings rather than the parsed times, so a whole-day interval keeps
        // its two empty strings.
        return new AirGapInterval(start, end);
    }

    // -------------------------------------------------------------------------
    // Path / drive / mount point
    // -------------------------------------------------------------------------

    private static String normalizeDriveLetter(String path) {
        // Accepts exactly one letter followed by a colon, so "d:" returns "D:", while "DE:" or "D"
        // fail with 400.
        if (path.length() != 2
                || !path.endsWith(":")
                || !Character.isLetter(path.charAt(0))) {
            throw ApiError.newSimpleException(400, "Invalid drive letter format");
        }
        return path.toUpperCase();
    }

    /**
     * Changes the stored drive letter of a volume and, when it is mounted as a drive, remounts it
     * and handles SMB shares under the old letter.
     */
    private static void changeDriveLetter(
            ZalnetiaSession session, String volumeId,
            Boolean remount, String driveName, Boolean manageShares
    ) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            String normalized = normalizeDriveLetter(driveName);
            // Compares after normalization, so "d:" for a volume already on "D:" changes nothing.
            if (!normalized.equals(vc.getDriveName())) {
                Set<Character> usedLetters = WindowsFileSystem.getNetworkDriveLetters();
                if (!WindowsFileSystem.isDriveUsable(normalized.charAt(0), usedLetters)) {
                    String oldDriveName = vc.getDriveName();
                    boolean wasMountedAsDrive = vc.isAsDrive();
                    // Shares are looked up under the old letter only when the volume is mounted as
                    // a drive and has a letter; otherwise the map is empty and the rename needs no
                    // share choice.
                    Map<String, String> affected = wasMountedAsDrive && oldDriveName != null
                            ? session.getVolumeConfig(oldDriveName)
                            : Map.of();
                    // When shares exist, the caller must state a choice through manageShares;
                    // leaving it null leads to the 409 below.
                    if (affected.isEmpty() || manageShares != null) {
                        vc.setDriveName(normalized);
                        // Saved before the remount below, which re-reads the volume's
                        // configuration from settings.
                        settings.savePublicUserConfig();

                        // Remounts unless remount is explicitly FALSE, so a null remount also
                        // remounts; unmounting and then mounting moves the drive to the new
                        // letter.
                        if (wasMountedAsDrive && remount != Boolean.FALSE) {
                            mountAsDrive(session, volumeId, false);
                            mountAsDrive(session, volumeId, true);

                            // Shares are updated only on this remount path. FALSE calls
                            // setSyncList with the share names, and TRUE calls
                            // setSyncListWithPaths with the old and new letters.
                            if (!affected.isEmpty()) {
                                var shares = new ArrayList<>(affected.keySet());
                                if (manageShares == Boolean.FALSE) {
                                    session.setSyncList(shares);
                                } else if (manageShares == Boolean.TRUE) {
                                    session.setSyncListWithPaths(shares, oldDriveName, normalized);
                                }
                            }
                        }
                    } else {
                        // With no choice given, the 409 SMB_SHARE_CONFLICT carries each share's
                        // key and value plus the old and new letters as JSON, and nothing is
                        // saved.
                        var volumeMigration = new VolumeMigration(
                                affected.entrySet().stream().map(e -> new VolumeShare(e.getKey(), e.getValue())).toList(),
                                oldDriveName, normalized);
                        throw ApiError.newExceptionWithData(
                                409, ErrorCode.SMB_SHARE_CONFLICT, volumeMigration.toJson().encode(),
                                "SMB shares exist under the old drive letter and require resolution.");
                    }
                } else {
                    throw ApiError.newSimpleException(400, "Drive already in use");
                }
            }
        } catch (AccessibilityException e) {
            // The volume id has no stored configuration, so it is logged and mapped to 404.
            Loggers.systemLogger.error("Could not find volume configuration for id to change drive name {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    private static void changeMountPoint(
            ZalnetiaSession session, String volumeId,
            Boolean remount, String mountPoint
    ) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            // An unchanged mount point does nothing. A new one is saved, then remounted if the
            // volume uses its custom mount point and remount is not FALSE.
            if (!mountPoint.equals(vc.getMountPoint())) {
                vc.setMountPoint(mountPoint);
                settings.savePublicUserConfig();
                if (vc.isAsMountPoint() && remount != Boolean.FALSE) {
                    // Turning the mount off and then on again moves it to the new path, since
                    // customMountVolume re-reads the saved settings.
                    customMountVolume(session, volumeId, false);
                    customMountVolume(session, volumeId, true);
                }
            }
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id to change mount-point {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    /**
     * Sends the full stored configuration to configureVolume with only the as-drive value
     * replaced. Failures map as follows: MountFailedException is logged with its stack and gives
     * 500, MountException2 gives 400, and a missing configuration gives 404.
     */
    private static void mountAsDrive(ZalnetiaSession session, String volumeId, Boolean asDrive) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            session.configureVolume(
                    volumeId, vc.isEnabled(), asDrive, vc.isAsMountPoint(),
                    vc.isFileSystemEnabled(), vc.isS3Enabled(), vc.isSkipDefaultMountPoint(),
                    vc.getAirGapSchedule(), vc.getAccessibilityType());
        } catch (MountFailedException e) {
            Loggers.systemLogger.error("Cannot mount file system", e);
            throw ApiError.newSimpleException(500, e.getErrorMessage());
        } catch (MountException2 e) {
            throw ApiError.newSimpleException(400, e.getErrorMessage());
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id to mount as drive {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    /**
     * Works the same way as mountAsDrive but replaces only the as-mount-point value.
     */
    private static void customMountVolume(ZalnetiaSession session, String volumeId, Boolean asMountPoint) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            session.configureVolume(
                    volumeId, vc.isEnabled(), vc.isAsDrive(), asMountPoint,
                    vc.isFileSystemEnabled(), vc.isS3Enabled(), vc.isSkipDefaultMountPoint(),
                    vc.getAirGapSchedule(), vc.getAccessibilityType());
        } catch (MountFailedException e) {
            Loggers.systemLogger.error("Cannot mount file system", e);
            throw ApiError.newSimpleException(500, e.getErrorMessage());
        } catch (MountException2 e) {
            throw ApiError.newSimpleException(400, e.getErrorMessage());
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id to custom mount volume {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Interface / flag setters
    // -------------------------------------------------------------------------

    private static void setS3Enabled(ZalnetiaSession session, String volumeId, boolean enabled) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            // Replaces only the S3 flag in the stored configuration sent to configureVolume; the
            // info log below is written only when that call returns.
            session.configureVolume(
                    volumeId, vc.isEnabled(), vc.isAsDrive(), vc.isAsMountPoint(),
                    vc.isFileSystemEnabled(), enabled, vc.isSkipDefaultMountPoint(),
                    vc.getAirGapSchedule(), vc.getAccessibilityType());
            Loggers.systemLogger.info("S3 interface on volume '{}' is now {}", vc.getName(), enabled?"on":"off");
        } catch (MountFailedException e) {
            Loggers.systemLogger.error("Cannot mount file system", e);
            throw ApiError.newSimpleException(500, e.getErrorMessage());
        } catch (MountException2 e) {
            throw ApiError.newSimpleException(400, e.getErrorMessage());
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id on S3 state change {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    private static void setFileSystemEnabled(ZalnetiaSession session, String volumeId, boolean enabled) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            // Same pattern, replacing only the file-system flag.
            session.configureVolume(
                    volumeId, vc.isEnabled(), vc.isAsDrive(), vc.isAsMountPoint(),
                    enabled, vc.isS3Enabled(), vc.isSkipDefaultMountPoint(),
                    vc.getAirGapSchedule(), vc.getAccessibilityType());
            Loggers.systemLogger.info("File system on volume '{}' is now {}", vc.getName(), enabled?"on":"off");
        } catch (MountFailedException e) {
            Loggers.systemLogger.error("Cannot mount file system", e);
            throw ApiError.newSimpleException(500, e.getErrorMessage());
        } catch (MountException2 e) {
            throw ApiError.newSimpleException(400, e.getErrorMessage());
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id on FS state change {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    /**
     * Only edits and saves settings; unlike the interface setters, it makes no configureVolume
     * call.
     */
    private static void setFsCheckBypass(String volumeId, boolean value) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            vc.setBypassFileSystemAccess(value);
            settings.savePublicUserConfig();
            Loggers.systemLogger.info("Bypass of file system check on volume '{}' is now {}", vc.getName(), value?"on":"off");
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error(
                    "Could not find volume configuration for id {} on FS state change to bypass", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }

    private static void setFsDefaultMount(String volumeId, boolean enabled) {
        var settings = ZalnetiaApp.defaultSettings;
        try {
            VolumeConfiguration vc = settings.getVolumeAccessibility()
                    .getVolume(volumeId)
                    .orElseThrow(AccessibilityException::new);

            // Stored inverted: enabled true saves skipDefaultMountPoint false, and enabled false
            // saves true.
            vc.setSkipDefaultMountPoint(!enabled);
            settings.savePublicUserConfig();
            Loggers.systemLogger.info("Use default file system mount on volume '{}' is now {}", vc.getName(), enabled?"on":"off");
        } catch (AccessibilityException e) {
            Loggers.systemLogger.error(
                    "Could not find volume configuration for id on FS default mount state change {}", volumeId);
            throw ApiError.newSimpleException(404, e.getErrorMessage());
        }
    }
}
