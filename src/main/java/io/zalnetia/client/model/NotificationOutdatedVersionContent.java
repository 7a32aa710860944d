package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public final class NotificationOutdatedVersionContent extends NotificationContent {
    /**
     * The builder sets only cause; equality compares only this class's fields.
     */
    @JsonProperty("cause")
    private OutdatedVersionCause cause;
}
