/*
 * Holds the data object of a two-factor-required error, with nonce, method and deployment id bound
 * by their JSON names.
 */
package io.zalnetia.client.exceptions.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Zalnetia2FAExceptionResponseBodyData {
    @JsonProperty("nonce")
    private String nonce;
    @JsonProperty("method")
    private TFAMethod method;
    @JsonProperty("deploymentId")
    private String deploymentId;
}
