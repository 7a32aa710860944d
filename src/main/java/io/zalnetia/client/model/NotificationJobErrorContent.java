/*
 * Notification payload for a job failure: the job name, where the error arose, its message, and
 * whether the job was aborted.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * callSuper is false because the base class holds no state to compare.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class NotificationJobErrorContent extends NotificationContent {

    @JsonProperty("jobName")
    private String jobName;

    @JsonProperty("errorOrigin")
    private String errorOrigin;

    @JsonProperty("errorMessage")
    private String errorMessage;

    @JsonProperty("jobAborted")
    private boolean jobAborted;
}
