/*
 * Converts the flat ZalnetiaSettings into the model objects ThrottlingConfig and SystemSettings:
 * schedule maps keyed by day string become lists of ThrottleSchedule, each holding
 * ThrottleInterval values copied field by field from ScheduleEntry. toConfig and rebuildConfig
 * pass the same scalar settings in the same order and differ only in where the two schedule lists
 * come from, so a new constructor argument must be added to both to keep them in step.
 */
package io.zalnetia;

import io.zalnetia.client.model.ScheduleEntry;
import io.zalnetia.common.model.BooleanFlag;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.SystemSettings;
import io.zalnetia.common.model.ThrottleInterval;
import io.zalnetia.common.model.ThrottleSchedule;
import io.zalnetia.common.model.ThrottlingConfig;
import io.zalnetia.core.dataPlane.s3.S3Routes;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsMapper {

    /**
     * Schedule lists follow the entry-set iteration order of the settings maps; a prefetch block
     * count of 0 becomes false and any other value true, and the S3Routes debug flag is read as it
     * stands at call time.
     */
    public static ThrottlingConfig toConfig(ZalnetiaSettings settings) {
        List<ThrottleSchedule> upSchedules = mapSchedules(settings.getUploadThrottleSchedule().entrySet());
        List<ThrottleSchedule> downSchedules = mapSchedules(settings.getDownloadThrottleSchedule().entrySet());
        return new ThrottlingConfig(
                upSchedules,
                downSchedules,
                settings.getUploadThrottle(),
                settings.getDownloadThrottle(),
                settings.getFragmentsGcMaxDbSize(),
                settings.isEncryptCache(),
                settings.getPrefetchBlocks() != 0,
                settings.isDebugMode(),
                S3Routes.debugEnabled,
                settings.isAggregateBlocksUploaded(),
                settings.getAggregationsInFragment(),
                settings.getAggregationSizes(),
                settings.getAggregationMaxBlockSizes(),
                settings.getAggregationUploadWait(),
                settings.getCacheFolderLevels()
        );
    }

    /**
     * Uses the given schedule lists as they are and maps only the scalar settings.
     */
    public static ThrottlingConfig rebuildConfig(ZalnetiaSettings settings, List<ThrottleSchedule> resultUploads, List<ThrottleSchedule> resultDownloads) {
        return new ThrottlingConfig(
                resultUploads,
                resultDownloads,
                settings.getUploadThrottle(),
                settings.getDownloadThrottle(),
                settings.getFragmentsGcMaxDbSize(),
                settings.isEncryptCache(),
                settings.getPrefetchBlocks() != 0,
                settings.isDebugMode(),
                S3Routes.debugEnabled,
                settings.isAggregateBlocksUploaded(),
                settings.getAggregationsInFragment(),
                settings.getAggregationSizes(),
                settings.getAggregationMaxBlockSizes(),
                settings.getAggregationUploadWait(),
                settings.getCacheFolderLevels()
        );
    }


    /**
     * Combines stored settings with live state: whether the volume service reports a change,
     * whether a relaunch is pending, and the session log manager's current log size.
     */
    public static SystemSettings toAccountSettings(ZalnetiaSession session, ZalnetiaSettings settings) {
        return new SystemSettings(settings.getJvmHeapSize(),
                settings.getWorkers(),
                settings.getProxyHost(),
                settings.getProxyPort(),
                settings.getProxyUser(),
                settings.getVolumeService().hasChanged(),
                ServiceRelaunchHelper.isRelaunchPending(),
                settings.getLogMaxSize(),
                session.getLogManager().getCurrentLogSize(),
                settings.getReadBufferSize(),
                settings.getActionThreads());
    }

    /**
     * Each map key becomes a FeWeekDay through fromValue and each value list becomes intervals;
     * the result is the unmodifiable list that Stream.toList returns.
     */
    private static List<ThrottleSchedule> mapSchedules(Set<Map.Entry<String, List<ScheduleEntry>>> entries) {
        return entries.stream()
                .map(entry -> new ThrottleSchedule(FeWeekDay.fromValue(entry.getKey()), mapPeriods(entry.getValue())))
                .toList();
    }

    private static List<ThrottleInterval> mapPeriods(List<ScheduleEntry> entries) {
        return entries.stream()
                .map(entry -> new ThrottleInterval(entry.getStartTime(), entry.getEndTime(), entry.getThrottleValue()))
                .toList();
    }

    /**
     * Boxes a primitive boolean into the BooleanFlag model type.
     */
    public static BooleanFlag wrapFlag(boolean value) {
        return new BooleanFlag(value);
    }

}
