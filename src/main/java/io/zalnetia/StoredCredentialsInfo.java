/*
 * Immutable snapshot of the remembered account. The constructor copies email, password hash,
 * refresh token and secret password from the stored record and adds the deployment id and key pair
 * passed in separately, while Lombok's @Data supplies getters, equals, hashCode and toString.
 */
package io.zalnetia;

import java.security.KeyPair;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class StoredCredentialsInfo {
    private final String email;
    private final String emailPasswordHash;
    private final String refreshToken;
    private final String deploymentId;
    private final KeyPair keyPair;
    private final String secretPassword;

    public StoredCredentialsInfo(StoredCredentialsInfoDB storedCredentialsInfoDB, String deploymentId, KeyPair keyPair) {
        email = storedCredentialsInfoDB.getEmail();
        emailPasswordHash = storedCredentialsInfoDB.getEmailPasswordHash();
        refreshToken = storedCredentialsInfoDB.getRefreshToken();
        this.deploymentId = deploymentId;
        this.keyPair = keyPair;
        secretPassword = storedCredentialsInfoDB.getSecretPassword();
    }

    /**
     * isEmpty treats null and "" alike; the key pair and secret password are not checked, so a
     * record without them still counts as complete.
     */
    public boolean isComplete() {
        if (StringUtils.isEmpty(getRefreshToken())) {
            return false;
        }
        if (StringUtils.isEmpty(getEmail())) {
            return false;
        }
        if (StringUtils.isEmpty(getEmailPasswordHash())) {
            return false;
        }
        if (StringUtils.isEmpty(getDeploymentId())) {
            return false;
        }
        return true;
    }
}
