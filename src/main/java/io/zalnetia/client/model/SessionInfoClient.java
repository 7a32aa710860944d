/*
 * Jackson-mapped client record with identity, a suspension flag, provider auth entries and
 * white-label settings; Lombok @Data generates the accessors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class SessionInfoClient {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    /**
     * Boxed Boolean, so an absent or null JSON value stays null rather than false.
     */
    @JsonProperty("isSuspended")
    private Boolean isSuspended;
    @JsonProperty("providersAuth")
    private List<ProviderAuth> providersAuth;
    @JsonProperty("whiteLabel")
    private ClientWhiteLabel whiteLabel;
}
