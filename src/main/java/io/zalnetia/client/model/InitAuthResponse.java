/*
 * JSON reply carrying a deploymentId and a nonce string, with Lombok accessors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class InitAuthResponse {
    @JsonProperty("deploymentId")
    private String deploymentId;
    @JsonProperty("nonce")
    private String nonce;

}
