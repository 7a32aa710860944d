/*
 * Jackson-bound list of per-volume IDrive entries under "credentialsPerVolume", stored and
 * returned as given, and null when absent.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IDriveCredentials extends ProviderCredentials {

    @JsonProperty("credentialsPerVolume")
    private List<IDriveProviderCredentialsEntry> credentialsPerVolume;

    public List<IDriveProviderCredentialsEntry> getCredentialsPerVolume() {
        return credentialsPerVolume;
    }

    @JsonProperty("credentialsPerVolume")
    public void setCredentialsPerVolume(List<IDriveProviderCredentialsEntry> credentialsPerVolume) {
        this.credentialsPerVolume = credentialsPerVolume;
    }
}
