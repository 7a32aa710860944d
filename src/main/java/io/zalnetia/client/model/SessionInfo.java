package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import lombok.Data;

/** SessionInfo object representing the session's client, user and volumes. */
@Data
public class SessionInfo {
  @JsonProperty("client")
  private SessionInfoClient client;

  @JsonProperty("user")
  private SessionInfoUser user;

  @JsonProperty("volumes")
  private List<Volume> volumes;

  /**
   * ts comes from the JSON. requestedAtNanos below is ignored by Jackson and stays null until set
   * locally.
   */
  @JsonProperty("ts")
  private Instant ts;

  // not part of the JSON; set locally
  @JsonIgnore private Long requestedAtNanos;
}
