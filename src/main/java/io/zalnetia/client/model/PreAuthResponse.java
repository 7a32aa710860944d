/*
 * JSON-bound response carrying a salt, an iteration count, a protocol version and an external-user
 * flag.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.Getter;

@Data
public class PreAuthResponse {
    @Getter
    @JsonProperty("salt")
    private String salt;
    @Getter
    @JsonProperty("iterationCount")
    private Integer iterationCount;
    @Getter
    @JsonProperty("protocolVersion")
    private Integer protocolVersion;
    /**
     * Primitive, so it reads false when the JSON omits the field.
     */
    @Getter
    @JsonProperty("isExternalUser")
    private boolean isExternalUser;
}
