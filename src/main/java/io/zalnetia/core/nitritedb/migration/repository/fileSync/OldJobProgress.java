/*
 * Carries one old progress record, as parsed from JSON, and converts it to the new
 * RegularProgress. Jackson fills it through the annotated constructor and writes it through the
 * like-named getters, and the three Instant fields use JsonUtils' own serializers. toProgress
 * passes every counter through unchanged. It rewrites the error report path into the new reports
 * directory or drops it. It then derives the new phase from the old one and from whether a report
 * path survived.
 */
package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.zalnetia.JsonUtils;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.RegularProgress;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

public final class OldJobProgress {

    /**
     * These are the stored phase names, and each JSON value is the constant's own name.
     */
    public enum Phase {

        @JsonProperty("DISCOVERING")
        DISCOVERING,
        @JsonProperty("RUNNING")
        RUNNING,
        @JsonProperty("FINISHED")
        FINISHED,
        @JsonProperty("CANCELLED")
        CANCELLED
    }

    /**
     * Never null, because the constructor rejects a missing phase.
     */
    private final Phase phase;

    /**
     * The counters are copied without checks: nothing here ties a done value to its total, and
     * toProgress passes them all through unchanged.
     */
    private final long totalFileCopies;
    private final long doneFileCopies;

    private final long totalDirCreations;
    private final long doneDirCreations;

    private final long totalTargetDeletes;
    private final long doneTargetDeletes;

    private final long totalActions;
    private final long doneActions;

    private final long totalSize;

    private final long doneSize;

    private final long failedActions;

    /**
     * Holds the absolute path string of the old error report, or null, and toProgress rewrites or
     * drops it.
     */
    private final String errorReportFile;

    /**
     * Required, because the constructor rejects null, while the running and finish times below may
     * be null.
     */
    @JsonSerialize(using = JsonUtils.InstantSerializer.class)
    @JsonDeserialize(using = JsonUtils.InstantDeserializer.class)
    private final Instant startDiscoveryTime;
    @JsonSerialize(using = JsonUtils.InstantSerializer.class)
    @JsonDeserialize(using = JsonUtils.InstantDeserializer.class)
    private final Instant startRunningTime;
    @JsonSerialize(using = JsonUtils.InstantSerializer.class)
    @JsonDeserialize(using = JsonUtils.InstantDeserializer.class)
    private final Instant finishTime;

    @JsonCreator
    public OldJobProgress(
            @JsonProperty("phase") Phase phase,
            @JsonProperty("totalFileCopies") long totalFileCopies,
            @JsonProperty("doneFileCopies") long doneFileCopies,
            @JsonProperty("totalDirCreations") long totalDirCreations,
            @JsonProperty("doneDirCreations") long doneDirCreations,
            @JsonProperty("totalTargetDeletes") long totalTargetDeletes,
            @JsonProperty("doneTargetDeletes") long doneTargetDeletes,
            @JsonProperty("totalActions") long totalActions,
            @JsonProperty("doneActions") long doneActions,
            @JsonProperty("totalSize") long totalSize,
            @JsonProperty("doneSize") long doneSize,
            @JsonProperty("failedActions") long failedActions,
            @JsonProperty("errorReportFile") String errorReportFile,
            @JsonProperty("startDiscoveryTime") Instant startDiscoveryTime,
            @JsonProperty("startRunningTime") Instant startRunningTime,
            @JsonProperty("finishTime") Instant finishTime) {
        // Phase and startDiscoveryTime are the only values checked, and a null in either throws
        // NullPointerException while Jackson builds the object.
        this.phase = Objects.requireNonNull(phase);

        this.totalFileCopies = totalFileCopies;
        this.doneFileCopies = doneFileCopies;

        this.totalDirCreations = totalDirCreations;
        this.doneDirCreations = doneDirCreations;

        this.totalTargetDeletes = totalTargetDeletes;
        this.doneTargetDeletes = doneTargetDeletes;

        this.totalActions = totalActions;
        this.doneActions = doneActions;

        this.totalSize = totalSize;
        this.doneSize = doneSize;

        this.failedActions = failedActions;

        this.errorReportFile = errorReportFile;

        this.startDiscoveryTime = Objects.requireNonNull(startDiscoveryTime);
        this.startRunningTime = startRunningTime;
        this.finishTime = finishTime;
    }

    @JsonProperty("phase")
    public Phase getPhase() {
        return phase;
    }

    @JsonProperty("totalFileCopies")
    public long getTotalFileCopies() {
        return totalFileCopies;
    }

    @JsonProperty("doneFileCopies")
    public long getDoneFileCopies() {
        return doneFileCopies;
    }

    @JsonProperty("totalDirCreations")
    public long getTotalDirCreations() {
        return totalDirCreations;
    }

    @JsonProperty("doneDirCreations")
    public long getDoneDirCreations() {
        return doneDirCreations;
    }

    @JsonProperty("totalTargetDeletes")
    public long getTotalTargetDeletes() {
        return totalTargetDeletes;
    }

    @JsonProperty("doneTargetDeletes")
    public long getDoneTargetDeletes() {
        return doneTargetDeletes;
    }

    @JsonProperty("totalActions")
    public long getTotalActions() {
        return totalActions;
    }

    @JsonProperty("doneActions")
    public long getDoneActions() {
        return doneActions;
    }

    @JsonProperty("totalSize")
    public long getTotalSize() {
        return totalSize;
    }

    @JsonProperty("doneSize")
    public long getDoneSize() {
        return doneSize;
    }

    @JsonProperty("failedActions")
    public long getFailedActions() {
        return failedActions;
    }

    @JsonProperty("errorReportFile")
    public String getErrorReportFile() {
        return errorReportFile;
    }

    @JsonProperty("startDiscoveryTime")
    public Instant getStartDiscoveryTime() {
        return startDiscoveryTime;
    }

    @JsonProperty("startRunningTime")
    public Instant getStartRunningTime() {
        return startRunningTime;
    }

    @JsonProperty("finishTime")
    public Instant getFinishTime() {
        return finishTime;
    }

    /**
     * Example: with reportsFolder /old/reports, an error report /old/reports/job/err.log becomes
     * job/err.log under AppDirs.getFileSyncReportsDir(). A report in any other folder becomes
     * null. The prefix check ignores case, and a null report stays null.
     */
    @JsonIgnore
    public RegularProgress toProgress(Path reportsFolder) {
        // Keep only the report files that match the current reports folder and
        // translate them to the new reports location
        String reportFile = errorReportFile;
        if (reportFile != null) {
            // The string prefix check comes first. /old/reportsX/a.log passes it against
            // /old/reports, but relativize then gives ../reportsX/a.log, which the check below
            // sets to null.
            if (CommonUtils.startsWithIgnoreCase(reportFile, reportsFolder.toString())) {
                // Path.of can throw InvalidPathException for a string that isn't a valid path on
                // this platform.
                var relative = reportsFolder.relativize(Path.of(reportFile));
                // Path.startsWith compares whole name elements, so only a leading .. element,
                // meaning the file lies outside reportsFolder, is rejected. A folder named ..x
                // would pass.
                reportFile = relative.startsWith("..") ? null
                        : AppDirs.getFileSyncReportsDir().resolve(relative).toString();
            } else {
                reportFile = null;
            }
        }

        // JobStartReason.UNKNOWN and JobPerformanceData.EMPTY are fixed values because the old
        // record holds no start reason or performance data.
        return new RegularProgress(
                switch (phase) {
                    case DISCOVERING -> JobPhase.DISCOVERING_AND_SYNCHRONIZING;
                    case RUNNING -> JobPhase.SYNCHRONIZING;
                    // The choice uses reportFile after translation. A finished record whose report
                    // lay outside reportsFolder therefore maps to FINISHED_WITH_SUCCESS, and
                    // failedActions plays no part in the choice.
                    case FINISHED -> reportFile == null ? JobPhase.FINISHED_WITH_SUCCESS
                            : JobPhase.FINISHED_WITH_ERROR;
                    case CANCELLED -> JobPhase.CANCELLED_BY_USER;
                },
                totalFileCopies,
                doneFileCopies,
                totalDirCreations,
                doneDirCreations,
                totalTargetDeletes,
                doneTargetDeletes,
                totalActions,
                doneActions,
                totalSize,
                doneSize,
                failedActions,
                null,
                reportFile,
                startDiscoveryTime,
                startRunningTime,
                finishTime,
                JobStartReason.UNKNOWN,
                JobPerformanceData.EMPTY);
    }
}
