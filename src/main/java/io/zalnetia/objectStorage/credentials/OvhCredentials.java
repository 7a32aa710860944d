/*
 * ProviderCredentials subtype picked for type ovh, holding the list of OvhCredentialsEntry objects
 * under credentialsPerVolume. The setter stores the list reference as given, and the field stays
 * null when the key is absent.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

import java.util.List;

@Getter
public class OvhCredentials extends ProviderCredentials {
    @JsonProperty("credentialsPerVolume")
    private List<OvhCredentialsEntry> credentialsPerVolume;

    @JsonProperty("credentialsPerVolume")
    public void setCredentialsPerVolume(List<OvhCredentialsEntry> credentialsPerVolume){
        this.credentialsPerVolume = credentialsPerVolume;
    }
}
