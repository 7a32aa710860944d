/*
 * Adds only an endpoint string to CloudCredentials, read from the JSON key endpoint through the
 * annotated setter.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class EndpointConfig extends CloudCredentials {
    @JsonProperty("endpoint")
    private String endpoint;

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
