/*
 * Azure settings, chosen by CloudCredentials' type mapping when cloudId is "azure". They add the
 * storage account name and optional endpoint and authority host URLs to the common cloud id,
 * location and storage class.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureCredentials extends CloudCredentials {

    @JsonProperty("storageAccountName")
    private String storageAccountName;

    /**
     * Blob service URL; when absent the account's public endpoint is used.
     */
    @JsonProperty("endpoint")
    private String endpoint;

    /**
     * Sign-in (token) service URL; when absent the public one is used.
     */
    @JsonProperty("authorityHost")
    private String authorityHost;

    public String getAuthorityHost() {
        return authorityHost;
    }

    @JsonProperty("authorityHost")
    public void setAuthorityHost(String authorityHost) {
        this.authorityHost = authorityHost;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getStorageAccountName() {
        return storageAccountName;
    }

    /**
     * Replaces the base class's null result, so callers holding a CloudCredentials get the storage
     * account name, the same value as getStorageAccountName.
     */
    @Override
    public String getAccountName() {
        return storageAccountName;
    }

    @JsonProperty("storageAccountName")
    public void setStorageAccountName(String storageAccountName) {
        this.storageAccountName = storageAccountName;
    }
}
