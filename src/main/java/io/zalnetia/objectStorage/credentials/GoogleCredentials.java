package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Used when cloudId is "google". Adds the storage host, for nodes not on the public one.
 */
public class GoogleCredentials extends CloudCredentials {

    /**
     * Storage API host URL; when absent the public one is used.
     */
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
