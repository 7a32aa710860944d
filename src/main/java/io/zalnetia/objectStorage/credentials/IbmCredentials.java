package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Used when cloudId is "ibm". Adds an endpoint to the common fields.
 */
public class IbmCredentials extends CloudCredentials {

    @JsonProperty("endpoint")
    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
