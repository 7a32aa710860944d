/*
 * Request body filled through the all-args constructor; every field is a reference type, so any of
 * them may be left null.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class UpdateVolumeRequest {

    @JsonProperty("isMounted")
    private Boolean isMounted;
    @JsonProperty("handledGrantees")
    private List<String> handledGrantees;
    @JsonProperty("appVersion")
    private String appVersion;
}
