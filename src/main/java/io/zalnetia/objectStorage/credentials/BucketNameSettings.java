package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

/**
 * Cloud credentials that add only a bucket name to the inherited fields.
 */
@Getter
public class BucketNameSettings extends CloudCredentials {
    @JsonProperty("bucketName")
    private String bucketName;

    /**
     * Service URL whose host the bucket names are put in front of; when absent the region's public
     * endpoint is used.
     */
    @JsonProperty("endpoint")
    private String endpoint;

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint){
        this.endpoint = endpoint;
    }

    @JsonProperty("bucketName")
    public void setBucketName(String bucketName){
        this.bucketName = bucketName;
    }
}
