package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The builder covers only drive and threshold; equality and hashCode compare only this class's
 * fields.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public final class NotificationLowDiskSpaceContent extends NotificationContent {
    /**
     * The drive on which the disk space is running low.
     */
    @JsonProperty("drive")
    private String drive;

    /**
     * The low disk space threshold the free storage space fell below.
     */
    @JsonProperty("threshold")
    private long threshold;

}
