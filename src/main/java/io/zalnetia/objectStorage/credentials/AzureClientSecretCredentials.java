/*
 * Jackson-bound holder for an Azure client id, tenant id and secret key. Each field is read from
 * and written to the JSON property of the same name.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * All three values stay null when absent from the JSON, since nothing sets defaults.
 */
public class AzureClientSecretCredentials extends ProviderCredentials {

    @JsonProperty("clientId")
    private String clientId;

    @JsonProperty("tenantId")
    private String tenantId;

    @JsonProperty("secretKey")
    private String secretKey;

    public String getClientId() {
        return clientId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @JsonProperty("clientId")
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @JsonProperty("tenantId")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @JsonProperty("secretKey")
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
