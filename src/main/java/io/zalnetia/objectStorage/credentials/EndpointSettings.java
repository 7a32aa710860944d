/*
 * Extends CloudCredentials with a service endpoint and an identity endpoint. Each is bound to its
 * own JSON key by an annotated field and setter pair, and Lombok generates getEndpoint and
 * getAuthEndpoint.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class EndpointSettings extends CloudCredentials {
    @JsonProperty("endpoint")
    private String endpoint;

    /**
     * Identity (token) service URL; when absent the public one is used.
     */
    @JsonProperty("authEndpoint")
    private String authEndpoint;

    @JsonProperty("authEndpoint")
    public void setAuthEndpoint(String authEndpoint){
        this.authEndpoint = authEndpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint){
        this.endpoint = endpoint;
    }
}
