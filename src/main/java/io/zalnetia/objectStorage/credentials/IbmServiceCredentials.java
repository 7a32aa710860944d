/*
 * Jackson-bound IBM service id name and API key, under the JSON properties "serviceIdName" and
 * "apiKey".
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IbmServiceCredentials extends ProviderCredentials {

    /**
     * The explicit null initializers match Java's default, so absent JSON properties leave both
     * values null.
     */
    @JsonProperty("serviceIdName")
    private String serviceIdName = null;
    @JsonProperty("apiKey")
    private String apiKey = null;

    public String getServiceIdName() {
        return serviceIdName;
    }

    public String getApiKey() {
        return apiKey;
    }

    @JsonProperty("serviceIdName")
    public void setServiceIdName(String serviceIdName) {
        this.serviceIdName = serviceIdName;
    }

    @JsonProperty("apiKey")
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
