/*
 * Switches a volume between accessible and air-gapped. execute loads the volume configuration and
 * works out whether the volume is reachable right now. It resubmits the existing mount, protocol
 * and schedule settings with the new type through DataPlane. It returns a SET_AIR_GAP result, with
 * a warning when jobs are scheduled for the volume.
 */
package io.zalnetia;

import io.zalnetia.client.model.App2FAOperationEnum;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.configuration.zalnetia.accessibility.ScheduleEvaluator;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeAccessibilityType;
import io.zalnetia.core.general.FileSystemCore;

import java.util.ArrayList;
import java.util.List;

public class SetVolumeAccessibility extends VolumeOperation {
    private final String volumeId;
    private final VolumeAccessibilityType accessibility;
    private final DataPlane volumeUpdater;

    public SetVolumeAccessibility(
            FileSystemCore core,
            String volumeId,
            VolumeAccessibilityType accessibility,
            DataPlane volumeUpdater) {
        super(core);
        this.volumeId = volumeId;
        this.accessibility = accessibility;
        this.volumeUpdater = volumeUpdater;
    }

    @Override
    public OperationResult execute()
            throws VolumeNotFoundException, UserFacingException, FileSystemNotRunningException {
        // Holds the single optional warning below; an empty list is returned when no jobs are
        // scheduled.
        List<String> warnings = new ArrayList<>();
        try {
            var volumeConfiguration = FileSystemCore.instance.getVolumeConfigurations().getVolume(volumeId)
                    .orElseThrow(VolumeNotFoundException::new);
            // True when the requested type is ACCESSIBLE, or when the stored schedule has no
            // active window now. For example, AIR_GAPPED requested while the schedule marks now as
            // active gives false; the same request outside that window leaves the volume
            // reachable.
            var isAccessible = accessibility == VolumeAccessibilityType.ACCESSIBLE
                    || !ScheduleEvaluator.isScheduledNow(volumeConfiguration.getAirGapSchedule());
            volumeUpdater.updateAccessibility(volumeId,
                    isAccessible,
                    volumeConfiguration.isAsDrive(),
                    volumeConfiguration.isAsMountPoint(),
                    volumeConfiguration.isFileSystemEnabled(),
                    volumeConfiguration.isS3Enabled(),
                    volumeConfiguration.isSkipDefaultMountPoint(),
                    volumeConfiguration.getAirGapSchedule(),
                    accessibility);
            // The warning is added whenever jobs are scheduled, including when the volume stays
            // accessible.
            if (!getScheduledJobIds(volumeId).isEmpty()) {
                warnings.add("There are data synchronizer jobs scheduled to run for this volume. " +
                        "These jobs will not run while the volume is inaccessible.");
            }
            Loggers.systemLogger.info("Volume '{}' is now {}", volumeConfiguration.getName(), accessibility.toString());
            return new OperationResult(App2FAOperationEnum.SET_AIR_GAP).withWarnings(warnings).withVolumeId(volumeId);
        } catch (VolumeNotFoundException e) {
            Loggers.systemLogger.error("Could not find volume configuration for id to change visibility {}", volumeId);
            throw e;
        } catch (UserFacingException e) {
            Loggers.systemLogger.error("Cannot change volume visibility", e);
            throw e;
        }
    }
}
