/*
 * Type codes for events; each constant serializes as the one-letter name that Event's subtype
 * mapping expects.
 */
package io.zalnetia.core.general.rollback.events;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EventType {
    @JsonProperty("d") DELETE,
    @JsonProperty("m") MOVE,
    @JsonProperty("r") RESTORE,
    @JsonProperty("v") VERSIONING,
    @JsonProperty("c") CREATE,
    @JsonProperty("p") PLACEHOLDER,
}
