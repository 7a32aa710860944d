/*
 * Pairs an instant with a Long value under the JSON keys releaseAt and value; Lombok generates the
 * accessors and both constructors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GhostSpaceReleaseInfo {
    @JsonProperty("releaseAt")
    private Instant releaseAt;
    @JsonProperty("value")
    private Long value;
}
