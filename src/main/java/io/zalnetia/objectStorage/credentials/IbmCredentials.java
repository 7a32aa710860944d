/*
 * IBM settings, chosen when cloudId is "ibm". They add a storage endpoint and an optional IAM
 * endpoint to the common cloud fields.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IbmCredentials extends CloudCredentials {

    @JsonProperty("endpoint")
    private String endpoint;

    /**
     * IAM token service URL; when absent the public one is used.
     */
    @JsonProperty("iamEndpoint")
    private String iamEndpoint;

    public String getIamEndpoint() {
        return iamEndpoint;
    }

    @JsonProperty("iamEndpoint")
    public void setIamEndpoint(String iamEndpoint) {
        this.iamEndpoint = iamEndpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
