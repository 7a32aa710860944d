/*
 * Applies a new weekly air-gap schedule to a volume. execute reads the volume's current
 * configuration and decides from the schedule and accessibility type whether the volume is cut off
 * right now. It writes the schedule, type and that flag through DataPlane, resubmitting the drive,
 * mount point, file system, S3 and default-mount settings as currently configured. It then logs a
 * readable form of the schedule built by buildScheduleDescription and returns a SET_AIR_GAP
 * result.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.configuration.zalnetia.accessibility.ScheduleEvaluator;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.general.FileSystemCore;

import java.util.List;
import java.util.Map;

public class SetPeriodicAirGap extends VolumeOperation {
    private final String volumeId;
    private final Map<String, List<AirGapInterval>> airGapSchedules;
    private final VolumeAccessibilityType accessibility;
    private final DataPlane volumeUpdater;

    public SetPeriodicAirGap(
            FileSystemCore core,
            String volumeId,
            Map<String, List<AirGapInterval>> airGapSchedules,
            VolumeAccessibilityType accessibility,
            DataPlane volumeUpdater) {
        super(core);
        this.volumeId = volumeId;
        this.airGapSchedules = airGapSchedules;
        this.accessibility = accessibility;
        this.volumeUpdater = volumeUpdater;
    }

    @Override
    public OperationResult execute()
            throws VolumeNotFoundException, UserFacingException, FileSystemNotRunningException {
        try {
            var volumeConfiguration = FileSystemCore.instance.getVolumeConfigurations().getVolume(volumeId)
                    .orElseThrow(VolumeNotFoundException::new);
            // The type asked for with the schedule, else the volume's own (a cleared schedule
            // keeps the air-gap state). Stays accessible when the schedule is null or empty, or
            // when the volume is not air-gapped.
            var type = accessibility != null ? accessibility : volumeConfiguration.getAccessibilityType();
            // Defaults to not air-gapped, so the volume is passed as accessible unless the check
            // below finds an active window.
            var isLocallyAirGapped = false;
            // For example, type AIR_GAPPED with a Monday entry: if ScheduleEvaluator reports that
            // window active now, the volume is passed as not accessible; outside that window it is
            // passed as accessible.
            if (airGapSchedules != null && !airGapSchedules.isEmpty() && type == VolumeAccessibilityType.AIR_GAPPED) {
                // A schedule is set and the volume is air-gapped:
                // it is only air-gapped now if the schedule is currently active.
                isLocallyAirGapped = ScheduleEvaluator.isScheduledNow(airGapSchedules);
            }
            // The new schedule is passed exactly as received, including null.
            volumeUpdater.updateAccessibility(volumeId,
                    !isLocallyAirGapped,
                    volumeConfiguration.isAsDrive(),
                    volumeConfiguration.isAsMountPoint(),
                    volumeConfiguration.isFileSystemEnabled(),
                    volumeConfiguration.isS3Enabled(),
                    volumeConfiguration.isSkipDefaultMountPoint(),
                    airGapSchedules,
                    type);
            // Logging distinguishes three cases: an empty map means the schedule was cleared, a
            // non-empty map is described, and null logs nothing.
            if (airGapSchedules != null && airGapSchedules.isEmpty()) {
                Loggers.systemLogger.info("Air-gap schedule is disabled for volume {}", volumeConfiguration.getName());
            } else if (airGapSchedules != null) {
                Loggers.systemLogger.info("Volume {} is air-gapped{}", volumeConfiguration.getName(),
                        buildScheduleDescription(airGapSchedules));
            }
            // The volume's scheduled job ids are returned as the result's warnings, and the volume
            // id is attached.
            return new OperationResult(App2FAOperationEnum.SET_AIR_GAP).withWarnings(getScheduledJobIds(volumeId))
                    .withVolumeId(volumeId);
        } catch (VolumeNotFoundException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id to change periodic air gap {}",
                    volumeId);
            throw e;
        } catch (UserFacingException e) {
            Loggers.systemLogger.error("Cannot change volume periodic air gap", e);
            throw e;
        }
    }

    /**
     * Builds text such as " on MON between a, b, and c, and on TUE between x" for keys MON with
     * [a, b, c] and TUE with [x]. Each day opens with " on <day> between ", and intervals are
     * separated by ", " with ", and " before the last one. Days are joined by "," or, before the
     * final day, by ", and". Days follow the map's key order, and intervals are rendered with
     * their toString.
     */
    private String buildScheduleDescription(Map<String, List<AirGapInterval>> schedule) {
        StringBuilder sb = new StringBuilder();
        var daysOfWeek = schedule.keySet().stream().toList();
        for (int d = 0; d < daysOfWeek.size(); d++) {
            var day = daysOfWeek.get(d);
            var buckets = schedule.get(day);
            for (int i = 0; i < buckets.size(); i++) {
                var bucket = buckets.get(i);
                if (i == 0) {
                    sb.append(" on ").append(day).append(" between ");
                } else if (i == buckets.size() - 1) {
                    sb.append(", and ");
                } else {
                    sb.append(", ");
                }
                sb.append(bucket.toString());
            }
            if (d < daysOfWeek.size() - 2) {
                sb.append(",");
            } else if (d == daysOfWeek.size() - 2) {
                sb.append(", and");
            }
        }
        return sb.toString();
    }
}
