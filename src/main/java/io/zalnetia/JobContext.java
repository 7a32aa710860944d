package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * The stored run state of one job. endTime is when the first copy of an active sync job last
 * finished: with it the job has passed its first copy and is reconciled on its schedule. enabled
 * is cleared when a user stops the job and set again by a manual start, so a stopped job is not
 * resumed at start-up. archivedReportName names the finished day report of an active sync that
 * is still to be handed over.
 */
public final class JobContext {
    private Instant endTime;
    private boolean enabled;
    private String archivedReportName;

    public JobContext() {
        this(null, true, null);
    }

    @JsonCreator
    public JobContext(@JsonProperty("1") String endTime,
                      @JsonProperty("2") boolean enabled,
                      @JsonProperty("3") String archivedReportName) {
        this.endTime = endTime == null ? null : Instant.parse(endTime);
        this.enabled = enabled;
        this.archivedReportName = archivedReportName;
    }

    @JsonProperty("1")
    public String getEndTimeText() {
        return endTime == null ? null : endTime.toString();
    }

    @JsonIgnore
    public Instant getLastRunAt() {
        return endTime;
    }

    /**
     * Set once the first copy of an active sync has finished; null before.
     */
    @JsonIgnore
    public Instant getLease() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    @JsonProperty("2")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @JsonProperty("3")
    public String getArchivedReportName() {
        return archivedReportName;
    }

    public void setArchivedReportName(String archivedReportName) {
        this.archivedReportName = archivedReportName;
    }
}
