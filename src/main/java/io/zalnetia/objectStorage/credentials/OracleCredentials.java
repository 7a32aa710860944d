/*
 * ProviderCredentials subtype that Jackson picks when the JSON type property is oracle. It carries
 * a customer secret key id and the customer secret key, each read from the JSON key of the same
 * name by the annotated setters.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

@Getter
public class OracleCredentials extends ProviderCredentials {
    @JsonProperty("customerSecretKeyId")
    private String customerSecretKeyId;
    @JsonProperty("customerSecretKey")
    private String customerSecretKey;

    @JsonProperty("customerSecretKeyId")
    public void setCustomerSecretKeyId(String customerSecretKeyId){
        this.customerSecretKeyId = customerSecretKeyId;
    }

    @JsonProperty("customerSecretKey")
    public void setCustomerSecretKey(String customerSecretKey){
        this.customerSecretKey = customerSecretKey;
    }
}
