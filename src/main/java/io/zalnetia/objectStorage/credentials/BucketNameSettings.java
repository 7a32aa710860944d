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

    @JsonProperty("bucketName")
    public void setBucketName(String bucketName){
        this.bucketName = bucketName;
    }
}
