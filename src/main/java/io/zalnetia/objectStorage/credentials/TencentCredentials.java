/*
 * ProviderCredentials subtype picked for type tencent, holding a secret id and a secret key, each
 * filled from the JSON key of the same name by the annotated setters.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class TencentCredentials extends ProviderCredentials {
    @JsonProperty("secretId")
    private String secretId;
    @JsonProperty("secretKey")
    private String secretKey;

    @JsonProperty("secretId")
    public void setSecretId(String secretId){
        this.secretId = secretId;
    }

    @JsonProperty("secretKey")
    public void setSecretKey(String secretKey){
        this.secretKey = secretKey;
    }
}
