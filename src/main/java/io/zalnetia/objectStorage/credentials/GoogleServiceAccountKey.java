/*
 * Jackson-bound pair of a Google project id and private key data, each under the JSON property of
 * the same name.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GoogleServiceAccountKey extends ProviderCredentials {

    @JsonProperty("projectId")
    private String projectId;

    @JsonProperty("privateKeyData")
    private String privateKeyData;

    public String getProjectId() {
        return projectId;
    }

    public String getPrivateKeyData() {
        return privateKeyData;
    }

    @JsonProperty("projectId")
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @JsonProperty("privateKeyData")
    public void setPrivateKeyData(String privateKeyData) {
        this.privateKeyData = privateKeyData;
    }
}
