/*
 * Describes one execution of a job: its start and end instants, state, outcome feedback,
 * fractional progress, counters, start reason, run type, and read and write performance. JSON
 * conversion goes through FeJobRunConverter. getStatusText combines state, feedback and progress
 * into a single display phrase, using getProgressPercent for the number.
 */
package io.zalnetia.common.model;

import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.Optional;

@DataObject(generateConverter = true)
public class JobRun {
    private Instant start;

    private Instant end;

    private FeJobRunState state;

    /**
     * A fraction where 1.0 means complete, going by getProgressPercent, which multiplies it by
     * 100. It is boxed so that null can mean no progress known.
     */
    private Double progress;

    private FeJobRunFeedback feedback;

    private FeJobRunDetails stats;

    private FeJobStartReason startReason;

    private FeJobRunType runType;

    private TransferPerformance readPerformance;

    private TransferPerformance writePerformance;

    /**
     * No argument is checked, so any field may be null. Display code such as getStatusText and
     * Job.toString then fails when it reaches a null it needs.
     */
    public JobRun(Instant start, Instant end, FeJobRunState state, Double progress, FeJobRunFeedback feedback, FeJobRunDetails stats, FeJobStartReason startReason, FeJobRunType runType, TransferPerformance readPerformance, TransferPerformance writePerformance) {
        this.start = start;
        this.end = end;
        this.state = state;
        this.progress = progress;
        this.feedback = feedback;
        this.stats = stats;
        this.startReason = startReason;
        this.runType = runType;
        this.readPerformance = readPerformance;
        this.writePerformance = writePerformance;
    }

    /**
     * Fields whose keys are absent from the JSON stay null.
     */
    public JobRun(JsonObject json) {
        FeJobRunConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        FeJobRunConverter.writeJson(this, json);
        return json;
    }

    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
    }

    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
    }

    public FeJobRunState getState() {
        return state;
    }

    public void setState(FeJobRunState state) {
        this.state = state;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public FeJobRunFeedback getFeedback() {
        return feedback;
    }

    public void setFeedback(FeJobRunFeedback feedback) {
        this.feedback = feedback;
    }

    public FeJobRunDetails getStats() {
        return stats;
    }

    public void setStats(FeJobRunDetails stats) {
        this.stats = stats;
    }

    public FeJobStartReason getStartReason() {
        return startReason;
    }

    public void setStartReason(FeJobStartReason startReason) {
        this.startReason = startReason;
    }

    public FeJobRunType getRunType() {
        return runType;
    }

    public void setRunType(FeJobRunType runType) {
        this.runType = runType;
    }

    public TransferPerformance getReadPerformance() {
        return readPerformance;
    }

    public void setReadPerformance(TransferPerformance readPerformance) {
        this.readPerformance = readPerformance;
    }

    public TransferPerformance getWritePerformance() {
        return writePerformance;
    }

    public void setWritePerformance(TransferPerformance writePerformance) {
        this.writePerformance = writePerformance;
    }

    /**
     * Switching on a null state throws NullPointerException, and so does a null feedback once the
     * state is FINISHED. Both switch expressions lack a default, so a new state or feedback
     * constant must be handled here before this compiles. With progress 0.42, SYNCHRONIZING yields
     * "Synchronizing42%" and PARTIAL_SUCCESS yields "Finished with partial success(42%)". SUCCESS
     * never shows progress.
     */
    public String getStatusText() {
        return switch (this.state) {
            case DISCOVERING_AND_SYNCHRONIZING -> "Discovering & Synchronizing";
            case SYNCHRONIZING -> String.format("Synchronizing%s", getProgressPercent().orElse(""));
            case FINISHED -> switch (this.feedback) {
                case SUCCESS -> "Finished with success";
                case PARTIAL_SUCCESS ->
                        String.format("Finished with partial success%s", getProgressPercent().map(p -> "(%s)".formatted(p)).orElse(""));
                case ERROR ->
                        String.format("Finished with error%s", getProgressPercent().map(p -> "(%s)".formatted(p)).orElse(""));
                case CANCELLED ->
                        String.format("Cancelled by user%s", getProgressPercent().map(p -> "(%s)".formatted(p)).orElse(""));
            };
        };
    }

    /**
     * The cast truncates toward zero, so 0.999 gives "99%", 1.0 gives "100%" and 0.004 gives "0%".
     * A null progress gives an empty Optional, which callers turn into "".
     */
    public Optional<String> getProgressPercent() {
        return progress == null ? Optional.empty() : Optional.of("%d%%".formatted((long) (progress * 100)));
    }
}
