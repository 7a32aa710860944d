/*
 * Keeps the same data as the file-based store, but only in memory and unencrypted. The token is a
 * JSON string of StoredCredentialsInfoDB that is parsed again on every read. Deployment ids are
 * keyed by the raw email. JSON errors are rethrown unchecked rather than turned into null.
 */
package io.zalnetia;

import static io.zalnetia.JsonMappers.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * This credential store keeps its content in memory.
 */
public class MemoryCredentialsStore implements CredentialsStore {
    /**
     * Null means nothing is stored. Every reader checks this before parsing.
     */
    private String token = null;
    /**
     * Keyed by the email exactly as passed in, so lookups are case- and whitespace-sensitive.
     */
    private Map<String, String> deploymentIds = new HashMap<String, String>();
    private KeyPair keyPair = null;

    public MemoryCredentialsStore() {
    }

    /**
     * Unlike the file store, this returns credentials even when no deployment id is known; the id
     * inside is then null.
     */
    @Override
    public StoredCredentialsInfo getCredentials() {
        if (token == null) {
            return null;
        }

        try {
            StoredCredentialsInfoDB storedInfo = mapper.readValue(token, StoredCredentialsInfoDB.class);
            return new StoredCredentialsInfo(storedInfo, deploymentIds.get(storedInfo.getEmail()), keyPair);
        } catch (JsonProcessingException e) {
            // The token is only ever written by writeValueAsString in this class, so a parse
            // failure here is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDeploymentId(String email) {
        return deploymentIds.get(email);
    }

    @Override
    public KeyPair getKeyPair() {
        return keyPair;
    }

    @Override
    public String getSecretPassword() {
        if (token == null)
            return null;
        try {
            return mapper.readValue(token, StoredCredentialsInfoDB.class).getSecretPassword();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used by saveCredentials to get the current values that the update is merged into.
     */
    private StoredCredentialsInfoDB readToken() {
        if (token == null) {
            // No stored info
            return null;
        }

        try {
            return mapper.readValue(token, StoredCredentialsInfoDB.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveCredentials(
    String email,
    String emailPasswordHash,
    String secretPassword,
    String refreshToken,
    String deploymentId) {
        StoredCredentialsInfoDB storedInfoDB = readToken();

        StoredCredentialsInfoDB update = StoredCredentialsInfoDB.builder()
        .refreshToken(refreshToken)
        .email(email)
        .emailPasswordHash(emailPasswordHash)
        .secretPassword(secretPassword)
        .build();

        // A null id keeps the one already mapped to this email, or stays null if there is none.
        if (deploymentId == null) {
            deploymentId = deploymentIds.get(email);
        }

        StoredCredentialsInfoDB newInfo = new StoredCredentialsInfoDB(storedInfoDB, update);
        try {
            // The token is replaced before the id map is updated. If serialization fails, neither
            // is changed.
            token = mapper.writeValueAsString(newInfo);
            deploymentIds.put(email, deploymentId);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveDeploymentId(String email, String deploymentId) {
        deploymentIds.put(email, deploymentId);
    }

    @Override
    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * Resets the token and key pair only. Entries in deploymentIds remain after clear.
     */
    @Override
    public void clear() {
        token = null;
        keyPair = null;
    }
}
