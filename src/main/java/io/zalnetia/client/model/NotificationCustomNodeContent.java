/*
 * Notification payload that names a node by index and a volume id; Jackson serializes it and
 * Lombok adds a builder.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality skips the base class, which holds no fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class NotificationCustomNodeContent extends NotificationContent {

    @JsonProperty("nodeIndex")
    private int nodeIndex;

    @JsonProperty("volumeId")
    private String volumeId;
}
