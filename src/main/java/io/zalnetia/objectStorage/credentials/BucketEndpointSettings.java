/*
 * Adds a bucket name and an endpoint string to the fields inherited from CloudCredentials. Jackson
 * fills each one from the JSON key of the same name through its annotated setter, and Lombok
 * generates the getters.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class BucketEndpointSettings extends CloudCredentials {
    @JsonProperty("bucketName")
    private String bucketName;
    @JsonProperty("endpoint")
    private String endpoint;

    @JsonProperty("bucketName")
    public void setBucketName(String bucketName){
        this.bucketName = bucketName;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint){
        this.endpoint = endpoint;
    }
}
