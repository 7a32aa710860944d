/*
 * Binds a provider id to that provider's credentials, mapped from the JSON fields providerId and
 * credentials.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.objectStorage.credentials.ProviderCredentials;
import lombok.Data;

@Data
public class ProviderAuth {
    @JsonProperty("providerId")
    private String providerId;
    @JsonProperty("credentials")
    private ProviderCredentials credentials;
}
