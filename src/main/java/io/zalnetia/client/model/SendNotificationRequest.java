/*
 * Pairs a NotificationType with its NotificationContent under separate JSON keys; Lombok supplies
 * accessors, constructors and a builder.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** SendNotificationRequest. */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SendNotificationRequest {
  @JsonProperty("type")
  private NotificationType type;

  @JsonProperty("content")
  private NotificationContent content;
}
