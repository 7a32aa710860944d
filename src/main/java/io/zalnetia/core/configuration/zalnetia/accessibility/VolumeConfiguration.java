/*
 * Holds one volume's settings: whether it is enabled, its exposure as a drive, a mount point, a
 * file system or S3, and its air-gap schedule and accessibility type. Jackson builds instances
 * through the annotated constructor, which also normalises older JSON: a disabledFromTime and
 * disabledToTime pair becomes a per-day schedule, and a missing accessibility type or
 * skipDefaultMountPoint is derived from the other fields. The getters are the JSON properties,
 * while the setters and derived predicates are ignored by Jackson. Every field is volatile, so
 * each single write is seen by other threads, but a series of setter calls is not applied as one
 * unit.
 */
package io.zalnetia.core.configuration.zalnetia.accessibility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.common.model.FeWeekDay;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VolumeConfiguration {
    private volatile String name;
    private volatile boolean enabled;
    private volatile boolean asDrive;
    private volatile String driveName;
    private volatile boolean asMountPoint;
    private volatile String mountPoint;
    private volatile boolean fileSystemEnabled;
    private volatile boolean s3Enabled;
    /**
     * When this class builds the map itself, its keys come from FeWeekDay.toString(). The
     * constructor and setAirGapSchedule never leave it null.
     */
    private volatile Map<String, List<AirGapInterval>> airGapSchedule;
    private volatile VolumeAccessibilityType accessibilityType;

    private volatile boolean bypassFileSystemAccess;

    /**
     * When true, shouldMountFileSystem returns false even for an enabled volume with file-system
     * access.
     */
    private volatile boolean skipDefaultMountPoint;

    public static VolumeConfiguration create(
        String name,
        boolean enabled,
        boolean asDrive,
        String driveName,
        boolean asMountPoint,
        String mountPoint,
        boolean fileSystemEnabled,
        boolean s3Enabled,
        boolean bypassFileSystemAccess,
        boolean skipDefaultMountPoint
    ) {
        // Shorthand for a volume with an empty schedule and the ACCESSIBLE type.
        return create(
            name,
            enabled,
            asDrive,
            driveName,
            asMountPoint,
            mountPoint,
            fileSystemEnabled,
            s3Enabled,
            Map.of(),
            VolumeAccessibilityType.ACCESSIBLE,
            bypassFileSystemAccess,
            skipDefaultMountPoint
        );
    }

    public static VolumeConfiguration create(
        String name,
        boolean enabled,
        boolean asDrive,
        String driveName,
        boolean asMountPoint,
        String mountPoint,
        boolean fileSystemEnabled,
        boolean s3Enabled,
        Map<String, List<AirGapInterval>> airGapSchedule,
        VolumeAccessibilityType accessibilityType,
        boolean bypassFileSystemAccess,
        boolean skipDefaultMountPoint
    ) {
        // Null for both legacy time strings makes the constructor use airGapSchedule as given. The
        // primitive skipDefaultMountPoint is boxed and is never null here, so it is used as given
        // too.
        return new VolumeConfiguration(
            name,
            enabled,
            asDrive,
            driveName,
            asMountPoint,
            mountPoint,
            fileSystemEnabled,
            s3Enabled,
            airGapSchedule,
            accessibilityType,
            null,
            null,
            bypassFileSystemAccess,
            skipDefaultMountPoint
        );
    }

    /**
     * disabledFromTime and disabledToTime are accepted here but have no getter, so a
     * read-then-write round trip replaces them with the airGapSchedule they produce.
     * skipDefaultMountPoint is a Boolean so that an absent property shows up as null.
     */
    @JsonCreator
    public VolumeConfiguration(
        @JsonProperty("name") String name,
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("asDrive") boolean asDrive,
        @JsonProperty("driveName") String driveName,
        @JsonProperty("asMountPoint") boolean asMountPoint,
        @JsonProperty("mountPoint") String mountPoint,
        @JsonProperty("fileSystemEnabled") boolean fileSystemEnabled,
        @JsonProperty("s3Enabled") boolean s3Enabled,
        @JsonProperty("airGapSchedule") Map<String, List<AirGapInterval>> airGapSchedule,
        @JsonProperty("accessibilityType") VolumeAccessibilityType accessibilityType,
        @JsonProperty("disabledFromTime") String disabledFromTime,
        @JsonProperty("disabledToTime") String disabledToTime,
        @JsonProperty("bypassFileSystemAccess") boolean bypassFileSystemAccess,
        @JsonProperty("skipDefaultMountPoint") Boolean skipDefaultMountPoint
    ) {
        this.name = name;
        this.enabled = enabled;
        this.asDrive = asDrive;
        this.driveName = driveName;
        this.asMountPoint = asMountPoint;
        this.mountPoint = mountPoint;
        this.fileSystemEnabled = fileSystemEnabled;
        this.s3Enabled = s3Enabled;
        // The legacy pair takes precedence over any airGapSchedule in the same JSON, but only when
        // both strings are present. If only one is present, the pair is ignored.
        if (disabledFromTime != null && disabledToTime != null) {
            this.airGapSchedule = scheduleBetween(disabledFromTime, disabledToTime);
        } else {
            this.airGapSchedule = Objects.requireNonNullElse(airGapSchedule, Map.of());
        }
        // With no type given, the type comes from the schedule built above. An empty schedule on
        // an enabled volume gives ACCESSIBLE. An empty schedule on a disabled volume gives
        // AIR_GAPPED plus the default schedule. A non-empty schedule gives AIR_GAPPED whatever
        // enabled is.
        if (accessibilityType == null) {
            if (this.airGapSchedule.isEmpty()) {
                if (enabled) {
                    this.accessibilityType = VolumeAccessibilityType.ACCESSIBLE;
                } else {
                    this.accessibilityType = VolumeAccessibilityType.AIR_GAPPED;
                    // This replaces the empty schedule, so the map written back is no longer
                    // empty. A legacy pair of empty strings also reaches this branch, because
                    // scheduleBetween returns Map.of() for it.
                    this.airGapSchedule = defaultAirGapSchedule();
                }
            } else {
                this.accessibilityType = VolumeAccessibilityType.AIR_GAPPED;
            }
        } else {
            this.accessibilityType = accessibilityType;
        }
        this.bypassFileSystemAccess = bypassFileSystemAccess;
        if (skipDefaultMountPoint == null) {
            // Derived only when the JSON omits the property: fileSystemEnabled=false gives true,
            // and fileSystemEnabled=true gives false.
            this.skipDefaultMountPoint = !fileSystemEnabled;
        } else {
            this.skipDefaultMountPoint = skipDefaultMountPoint;
        }
    }

    /**
     * Puts the same single 00:00 to 00:00 interval under every FeWeekDay name. All days share one
     * immutable list, so adding an interval to any day's list throws.
     */
    private Map<String, List<AirGapInterval>> defaultAirGapSchedule() {
        var schedule = new HashMap<String, List<AirGapInterval>>();
        var defaultBuckets = List.of(new AirGapInterval("00:00", "00:00"));
        for (FeWeekDay day : FeWeekDay.values()) {
            schedule.put(day.toString(), defaultBuckets);
        }
        return schedule;
    }

    /**
     * Spreads one daily window over every weekday. Empty strings give an empty map. Non-empty
     * strings must parse as LocalTime, or a DateTimeParseException leaves the constructor.
     * Example: 22:00 to 06:00 gives each day 22:00 to 00:00 and 00:00 to 06:00, while 09:00 to
     * 17:00 gives each day one 09:00 to 17:00 interval.
     */
    private Map<String, List<AirGapInterval>> scheduleBetween(String disabledFromTime, String disabledToTime) {
        if (disabledFromTime.isEmpty() || disabledToTime.isEmpty()) {
            return Map.of();
        } else {
            var startTime = LocalTime.parse(disabledFromTime);
            var endTime = LocalTime.parse(disabledToTime);
            var schedule = new HashMap<String, List<AirGapInterval>>();
            // Equal times, such as 08:00 and 08:00, are not after one another, so they take the
            // single-interval branch below.
            if (startTime.isAfter(endTime)) {
                // Important: Adding 2 intervals, and since these span midnight, the start
                // and end time need to be adjusted
                var intervalBeforeMidnight = new AirGapInterval(disabledFromTime, "00:00");
                var intervalAfterMidnight = new AirGapInterval("00:00", disabledToTime);
                // Add this to each day
                for (var day : FeWeekDay.values()) {
                    // The map starts empty, so the else branch runs only if two FeWeekDay values
                    // share a toString name. Each day gets its own mutable ArrayList, but the
                    // interval objects are shared across days.
                    if (!schedule.containsKey(day.toString())) {
                        schedule.put(day.toString(), new ArrayList<>(List.of(intervalBeforeMidnight, intervalAfterMidnight)));
                    } else {
                        var existingValues = schedule.get(day.toString());
                        existingValues.add(intervalBeforeMidnight);
                        existingValues.add(intervalAfterMidnight);
                    }
                }
            } else {
                // The original strings, not the parsed LocalTime values, are stored, so they are
                // parsed again whenever the schedule is evaluated.
                var intervalToAdd = new AirGapInterval(disabledFromTime, disabledToTime);
                for (var day : FeWeekDay.values()) {
                    if (!schedule.containsKey(day.toString())) {
                        schedule.put(day.toString(), new ArrayList<>(List.of(intervalToAdd)));
                    } else {
                        var existingValues = schedule.get(day.toString());
                        existingValues.add(intervalToAdd);
                    }
                }
            }
            return schedule;
        }
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("asDrive")
    public boolean isAsDrive() {
        return asDrive;
    }

    @JsonProperty("driveName")
    public String getDriveName() {
        return driveName;
    }

    @JsonProperty("asMountPoint")
    public boolean isAsMountPoint() {
        return asMountPoint;
    }

    @JsonProperty("mountPoint")
    public String getMountPoint() {
        return mountPoint;
    }

    @JsonProperty("fileSystemEnabled")
    public boolean isFileSystemEnabled() {
        return fileSystemEnabled;
    }

    @JsonProperty("s3Enabled")
    public boolean isS3Enabled() {
        return s3Enabled;
    }

    @JsonProperty("airGapSchedule")
    public Map<String, List<AirGapInterval>> getAirGapSchedule() {
        // Returns the stored map itself, which can be an immutable Map.of(), a mutable HashMap, or
        // whatever map the caller supplied.
        return airGapSchedule;
    }

    @JsonProperty("accessibilityType")
    public VolumeAccessibilityType getAccessibilityType() {
        return accessibilityType;
    }

    @JsonProperty("bypassFileSystemAccess")
    public boolean isBypassFileSystemAccess() {
        return bypassFileSystemAccess;
    }

    @JsonProperty("skipDefaultMountPoint")
    public boolean isSkipDefaultMountPoint() {
        return skipDefaultMountPoint;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @JsonIgnore
    public void setAsDrive(boolean asDrive) {
        this.asDrive = asDrive;
    }

    @JsonIgnore
    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    @JsonIgnore
    public void setAsMountPoint(boolean asMountPoint) {
        this.asMountPoint = asMountPoint;
    }

    @JsonIgnore
    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    @JsonIgnore
    public void setFileSystemEnabled(boolean fileSystemEnabled) {
        this.fileSystemEnabled = fileSystemEnabled;
    }

    @JsonIgnore
    public void setS3Enabled(boolean s3Enabled) {
        this.s3Enabled = s3Enabled;
    }

    @JsonIgnore
    public void setAirGapSchedule(Map<String, List<AirGapInterval>> airGapSchedule) {
        // Null becomes an empty map, keeping the non-null rule the constructor sets up.
        this.airGapSchedule = Objects.requireNonNullElse(airGapSchedule, Map.of());
    }

    @JsonIgnore
    public void setAccessibilityType(VolumeAccessibilityType accessibilityType) {
        this.accessibilityType = accessibilityType;
    }

    @JsonIgnore
    public boolean shouldMountFileSystem() {
        // Example: enabled=true, fileSystemEnabled=true and skipDefaultMountPoint=false give true.
        // Turning any one of these the other way gives false.
        return this.enabled && this.fileSystemEnabled && !this.skipDefaultMountPoint;
    }

    @JsonIgnore
    public boolean isMountedAsDrive() {
        // The drive check and the mount-point check below are independent, so both can be true for
        // the same volume.
        return this.enabled && this.fileSystemEnabled && this.asDrive;
    }

    @JsonIgnore
    public boolean isMountedAsMountPoint() {
        return this.enabled && this.fileSystemEnabled && this.asMountPoint;
    }

    @JsonIgnore
    public boolean isS3Active() {
        // Does not depend on fileSystemEnabled, so S3 can be active while the file system is off.
        return this.enabled && this.s3Enabled;
    }

    @JsonIgnore
    public boolean isAirGapped() {
        // Reads only the type and not the schedule, so it does not tell whether the current time
        // lies inside an interval; ScheduleEvaluator answers that.
        return this.accessibilityType == VolumeAccessibilityType.AIR_GAPPED;
    }

    @JsonIgnore
    public void setBypassFileSystemAccess(boolean bypassFileSystemAccess) {
        this.bypassFileSystemAccess = bypassFileSystemAccess;
    }

    @JsonIgnore
    public void setSkipDefaultMountPoint(boolean skipDefaultMountPoint) {
        this.skipDefaultMountPoint = skipDefaultMountPoint;
    }
}
