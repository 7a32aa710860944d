/*
 * Contract for storing login credentials, deployment ids looked up by email, a key pair and a
 * secret password, with clear to drop the stored login state.
 */
package io.zalnetia;

import java.security.KeyPair;

public interface CredentialsStore {
    StoredCredentialsInfo getCredentials();
    String getDeploymentId(String email);
    KeyPair getKeyPair();
    String getSecretPassword();

    void saveCredentials(String email, String emailPasswordHash, String secretPassword,
            String refreshToken, String deploymentId);

    void saveDeploymentId(String email, String deploymentId);
    void setKeyPair(KeyPair keyPair);
    void clear();
}
