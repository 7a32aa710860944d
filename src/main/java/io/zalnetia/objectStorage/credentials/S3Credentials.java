/*
 * ProviderCredentials subtype picked for type s3, holding an access key and a secret key, each
 * filled from the JSON key of the same name by the annotated setters.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class S3Credentials extends ProviderCredentials {
    @JsonProperty("accessKey")
    private String accessKey;
    @JsonProperty("secretKey")
    private String secretKey;

    @JsonProperty("accessKey")
    public void setAccessKey(String accessKey){
        this.accessKey = accessKey;
    }

    @JsonProperty("secretKey")
    public void setSecretKey(String secretKey){
        this.secretKey = secretKey;
    }
}
