/*
 * Every public method builds one typed notification content, wraps it in a SendNotificationRequest
 * tagged with the matching NotificationType and hands it to the client from ZalnetiaClientManager.
 * The job report path converts the report's progress kind, start reason and phase into client
 * enums, formats the start and end times and copies counters through applyProgress. Custom node
 * notifications first look the volume up through the core and are dropped when it isn't found.
 */
package io.zalnetia;

import io.zalnetia.client.model.JobRunFeedback;
import io.zalnetia.client.model.JobRunReason;
import io.zalnetia.client.model.JobRunType;
import io.zalnetia.client.model.NotificationCustomNodeContent;
import io.zalnetia.client.model.NotificationJobErrorContent;
import io.zalnetia.client.model.NotificationJobReportContent;
import io.zalnetia.client.model.NotificationLowDiskSpaceContent;
import io.zalnetia.client.model.NotificationOutdatedVersionContent;
import io.zalnetia.client.model.NotificationType;
import io.zalnetia.client.model.OutdatedVersionCause;
import io.zalnetia.client.model.SendNotificationRequest;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.InitialProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.ReconciliationProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.RegularProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.SyncProgress;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

/**
 * Builds notifications and sends them through the platform client. Job report, job error and
 * custom node sends log a ZalnetiaException and return. Low disk space and outdated version sends
 * pass it to the caller.
 */
public class NotificationSender {
    /**
     * ISO_ZONED_DATE_TIME prints the offset and, in brackets, the region id, which the times get
     * from the system default zone below.
     */
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;

    /**
     * Only buildCustomNode reads the core, to resolve a volume id.
     */
    private final FileSystemCore core;

    public NotificationSender(FileSystemCore core) {
        this.core = Objects.requireNonNull(core);
    }

    public void sendJobReport(JobReport report, JobSource source) {
        // A report without a job config is rejected with IllegalArgumentException; the try below
        // catches only ZalnetiaException, so this reaches the caller and nothing is sent.
        var jobConfig = report.getJobOptional().orElseThrow(() -> new IllegalArgumentException("expected report with new format"));

        // Dashes stand in for the source name and URL when no source is given, and
        // requireSourceConfig is then never called.
        String sourceName = "-";
        String sourceUrl = "-";
        if (source != null) {
            sourceName = source.getName();
            sourceUrl = source.getAbsolutePath(jobConfig.requireSourceConfig());
        }

        // toRunFeedback runs while the builder is filled, so a report whose phase is still running
        // throws IllegalStateException here, before any request exists. Both times are cut to
        // whole seconds before zoning, so a fraction such as .873 s is dropped.
        var content = NotificationJobReportContent.builder()
                .type(toRunType(report.getProgress().getType()))
                .jobName(report.getName())
                .sourceName(sourceName)
                .sourceUrl(sourceUrl)
                .destinationPath(jobConfig.getSourcePath())
                .reason(toRunReason(report.getProgress().getStartReason()))
                .feedback(toRunFeedback(report.getProgress().getPhase()))
                .startTime(timestampFormatter.format(report.getStart().truncatedTo(ChronoUnit.SECONDS).atZone(ZoneId.systemDefault())))
                .finishTime(timestampFormatter.format(report.getEnd().truncatedTo(ChronoUnit.SECONDS).atZone(ZoneId.systemDefault())));
        // applyProgress fills the same builder in place, so its return value can be ignored here.
        applyProgress(report.getProgress(), content);

        var request = SendNotificationRequest.builder()
                .type(NotificationType.JOB_REPORT)
                .content(content.build())
                .build();

        // Only ZalnetiaException is logged and swallowed; runtime exceptions from the client still
        // reach the caller.
        try {
            ZalnetiaClientManager.getClient().sendNotification(request);
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Cannot send job report notification", e);
        }
    }

    /**
     * The switch has no default, so it compiles only while these four cases cover every
     * JobProgress subtype; a new subtype needs a case here. A null progress throws
     * NullPointerException.
     */
    private static NotificationJobReportContent.NotificationJobReportContentBuilder applyProgress(
            JobProgress progress, NotificationJobReportContent.NotificationJobReportContentBuilder content) {
        switch (progress) {
            // Regular and initial runs report done and total counts for copies, folder creations,
            // deletions and actions, plus copied against total bytes; renames stay unset.
            case RegularProgress p -> {
                content.doneCopies(p.getCopiedFiles()).totalCopies(p.getTotalFiles())
                        .doneCreations(p.getCreatedFolders()).totalCreations(p.getFoldersToCreate())
                        .doneDeletions(p.getDeletedFiles()).totalDeletions(p.getFilesToDelete())
                        .doneActions(p.getDoneActions()).totalActions(p.getTotalActions())
                        .doneSize(p.getCopiedBytes()).totalSize(p.getTotalBytes())
                        .errors(p.getFailedFiles());
            }
            case InitialProgress p -> {
                content.doneCopies(p.getCopiedFiles()).totalCopies(p.getTotalFiles())
                        .doneCreations(p.getCreatedFolders()).totalCreations(p.getFoldersToCreate())
                        .doneDeletions(p.getDeletedFiles()).totalDeletions(p.getFilesToDelete())
                        .doneActions(p.getDoneActions()).totalActions(p.getTotalActions())
                        .doneSize(p.getCopiedBytes()).totalSize(p.getTotalBytes())
                        .errors(p.getFailedFiles());
            }
            // Reconciliation and sync progress report done counts only, renames included. The
            // totals and byte fields stay unset.
            case ReconciliationProgress p -> {
                content.doneCopies(p.getCopiedFiles())
                        .doneCreations(p.getCreatedFolders())
                        .doneDeletions(p.getDeletedFiles())
                        .doneRenames(p.getRenamedFiles())
                        .doneActions(p.getDoneActions())
                        .errors(p.getFailedFiles());
            }
            case SyncProgress p -> {
                content.doneCopies(p.getCopiedFiles())
                        .doneCreations(p.getCreatedFolders())
                        .doneDeletions(p.getDeletedFiles())
                        .doneRenames(p.getRenamedFiles())
                        .doneActions(p.getDoneActions())
                        .errors(p.getFailedFiles());
            }
        }
        return content;
    }

    /**
     * Maps each progress type to the client constant of the same name; with no default, a new
     * JobProgress.Type constant won't compile until it is mapped here.
     */
    private static JobRunType toRunType(JobProgress.Type type) {
        return switch (type) {
            case REGULAR -> JobRunType.REGULAR;
            case ACTIVE_INITIAL -> JobRunType.ACTIVE_INITIAL;
            case ACTIVE_SYNC -> JobRunType.ACTIVE_SYNC;
            case ACTIVE_RECONCILIATION -> JobRunType.ACTIVE_RECONCILIATION;
        };
    }

    /**
     * Same-name mapping for start reasons, also exhaustive without a default.
     */
    private static JobRunReason toRunReason(JobStartReason reason) {
        return switch (reason) {
            case UNKNOWN -> JobRunReason.UNKNOWN;
            case MANUAL -> JobRunReason.MANUAL;
            case SCHEDULED_ONCE -> JobRunReason.SCHEDULED_ONCE;
            case SCHEDULED_RECURRENT -> JobRunReason.SCHEDULED_RECURRENT;
            case STARTUP -> JobRunReason.STARTUP;
        };
    }

    /**
     * Only finished or cancelled phases map to feedback: the three running phases throw
     * IllegalStateException, which sendJobReport lets through to its caller.
     */
    private static JobRunFeedback toRunFeedback(JobPhase phase) {
        return switch (phase) {
            case FINISHED_WITH_SUCCESS -> JobRunFeedback.SUCCESS;
            case FINISHED_WITH_PARTIAL_SUCCESS -> JobRunFeedback.PARTIAL_SUCCESS;
            case FINISHED_WITH_ERROR -> JobRunFeedback.ERROR;
            case CANCELLED_BY_USER -> JobRunFeedback.CANCELLED;
            case STARTED, DISCOVERING_AND_SYNCHRONIZING, SYNCHRONIZING -> throw new IllegalStateException("Cannot send notification while job is still running");
        };
    }

    /**
     * A null from throws NullPointerException before anything is sent, while a null message is
     * replaced by a generic text; send failures are logged and dropped.
     */
    public void sendJobError(JobConfig job, String from, String message, boolean aborted) {
        var content = new NotificationJobErrorContent(
                job.getId(),
                Objects.requireNonNull(from),
                Objects.requireNonNullElse(message, "Something went wrong"),
                aborted);

        var request = SendNotificationRequest.builder()
                .type(NotificationType.JOB_ERROR)
                .content(content)
                .build();

        try {
            ZalnetiaClientManager.getClient().sendNotification(request);
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Cannot send job report notification", e);
        }
    }

    /**
     * The threshold is passed unchanged, and any ZalnetiaException from the client goes to the
     * caller.
     */
    public void sendLowDiskSpace(String driveName, long threshold) throws ZalnetiaException {
        SendNotificationRequest request = SendNotificationRequest.builder()
                .type(NotificationType.LOW_DISK_SPACE)
                .content(
                        NotificationLowDiskSpaceContent.builder()
                                .drive(driveName)
                                .threshold(threshold)
                                .build()
                )
                .build();
        ZalnetiaClientManager.getClient().sendNotification(request);
    }

    /**
     * Like sendLowDiskSpace, this lets the client's ZalnetiaException reach the caller.
     */
    public void sendOutdatedVersion(OutdatedVersionCause cause) throws ZalnetiaException {
        SendNotificationRequest request = SendNotificationRequest.builder()
                .type(NotificationType.OUTDATED_VERSION)
                .content(
                        NotificationOutdatedVersionContent.builder()
                                .cause(cause)
                                .build()
                )
                .build();
        ZalnetiaClientManager.getClient().sendNotification(request);
    }

    /**
     * Returns without sending or logging when the volume id is unknown to the core.
     */
    public void sendCustomNodeFailure(String volumeId, int volumeNodeNumber) {
        NotificationCustomNodeContent content = buildCustomNode(volumeId, volumeNodeNumber);
        if (content == null) {
            return;
        }

        SendNotificationRequest request = SendNotificationRequest.builder()
                .type(NotificationType.CUSTOM_NODE_FAILURE)
                .content(content)
                .build();
        try {
            ZalnetiaClientManager.getClient().sendNotification(request);
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Cannot send custom node failure notification", e);
        }
    }

    /**
     * Same steps as sendCustomNodeFailure with the restored type: skipped for unknown volumes,
     * send errors logged.
     */
    public void sendCustomNodeRestored(String volumeId, int volumeNodeNumber) {
        NotificationCustomNodeContent content = buildCustomNode(volumeId, volumeNodeNumber);
        if (content == null) {
            return;
        }

        SendNotificationRequest request = SendNotificationRequest.builder()
                .type(NotificationType.CUSTOM_NODE_RESTORED)
                .content(content)
                .build();
        try {
            ZalnetiaClientManager.getClient().sendNotification(request);
        } catch (ZalnetiaException e) {
            Loggers.systemLogger.error("Cannot send custom node failure notification", e);
        }
    }

    /**
     * Yields null when the core doesn't know the volume; otherwise the id in the content comes
     * from the fetched volume, and the node number becomes the index.
     */
    private NotificationCustomNodeContent buildCustomNode(String volumeId, int volumeNodeNumber) {
        Volume volume = core.getVolume(volumeId);
        if (volume == null) {
            return null;
        }

        return NotificationCustomNodeContent.builder()
                .nodeIndex(volumeNodeNumber)
                .volumeId(volume.getVolumeId())
                .build();
    }
}
