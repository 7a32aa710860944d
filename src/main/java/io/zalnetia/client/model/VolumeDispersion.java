/*
 * Binds a JSON object's type and location strings; @Data adds accessors, equals and hashCode.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class VolumeDispersion {
    @JsonProperty("type")
    private String type;
    @JsonProperty("location")
    private String location;
}
