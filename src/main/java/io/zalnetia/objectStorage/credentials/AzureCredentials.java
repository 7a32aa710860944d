package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Deserialised when cloudId is "azure". Adds the storage account name to the common fields.
 */
public class AzureCredentials extends CloudCredentials {

    @JsonProperty("storageAccountName")
    private String storageAccountName;

    public String getStorageAccountName() {
        return storageAccountName;
    }

    @JsonProperty("storageAccountName")
    public void setStorageAccountName(String storageAccountName) {
        this.storageAccountName = storageAccountName;
    }
}
