/*
 * Keeps credentials in two files in the local config directory. The token file holds a
 * StoredCredentialsInfoDB serialized as JSON and encrypted with a secret key held by
 * RememberMeKeyStore. The deployment file is plain JSON mapping a key derived from each email to a
 * deployment id. The key pair lives only in memory. Reads return null on any missing piece or
 * failure instead of throwing, and saves merge new values into what is already stored.
 */
package io.zalnetia;

import static io.zalnetia.JsonMappers.mapper;
import static io.zalnetia.common.Loggers.systemLogger;
import static io.zalnetia.common.util.CommonUtils.uuidFromString;

import com.fasterxml.jackson.core.type.TypeReference;

import io.zalnetia.common.AppDirs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class FileCredentialsStore implements CredentialsStore {
    private static final String TOKEN_FILE = "token.bin";
    private static final String DEPLOYMENT_FILE = "deployment.json";

    // raw keys are not saved on disk
    private KeyPair keyPair = null;

    public FileCredentialsStore() {
    }

    private static Path tokenFile() {
        return AppDirs.getLocalConfigDir().resolve(TOKEN_FILE);
    }

    private static Path deploymentFile() {
        return AppDirs.getLocalConfigDir().resolve(DEPLOYMENT_FILE);
    }

    /**
     * Checks only that the file is present; its contents may still fail to decrypt later.
     */
    public static boolean tokenFileExists() {
        return tokenFile().toFile().exists();
    }

    public static boolean deploymentFileExists() {
        return deploymentFile().toFile().exists();
    }

    /**
     * Returns null unless a readable token and a deployment id for its email both exist, so a
     * caller never gets a partial result.
     */
    @Override
    public StoredCredentialsInfo getCredentials() {
        StoredCredentialsInfoDB dbInfo = readToken();
        if (dbInfo == null) {
            return null;
        }

        String deploymentId = getDeploymentId(dbInfo.getEmail());
        if (deploymentId == null) {
            return null;
        }

        return new StoredCredentialsInfo(dbInfo, deploymentId, keyPair);
    }

    @Override
    public String getSecretPassword() {
        StoredCredentialsInfoDB dbInfo = readToken();
        if (dbInfo == null) {
            return null;
        }
        return dbInfo.getSecretPassword();
    }

    @Override
    public String getDeploymentId(String email) {
        if (!deploymentFileExists()) {
            return null;
        }
        String deploymentId;
        try {
            byte[] bytes = Files.readAllBytes(deploymentFile());
            Map<String, String> payload = mapper.readValue(bytes, new TypeReference<>() {});
            // The lookup key comes from uuidFromString(email), so it is not the raw email.
            deploymentId = payload.get(uuidFromString(email));
            if(deploymentId == null)
            {
                // Falls back to a shared "deploymentId" entry when the file has no entry for this
                // email.
                deploymentId = payload.get("deploymentId");
            }
        } catch (IOException e) {
            systemLogger.error("Cannot read deploymentId on disk", e);
            return null;
        }
        return deploymentId;
    }

    @Override
    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * Returns null for a missing file, a missing secret key, an I/O error or a decryption failure.
     * Callers cannot tell these cases apart.
     */
    private StoredCredentialsInfoDB readToken() {
        if (!tokenFileExists()) {
            return null;
        }

        // Without the stored key the token cannot be decrypted, so a missing key is treated the
        // same as a missing token.
        SecretKey storedSecretKey = RememberMeKeyStore.getInstance().getSecretKey();
        if (storedSecretKey == null) {
            return null;
        }

        try {
            byte[] encryptedPayload = Files.readAllBytes(tokenFile());
            byte[] decryptedPayload = RememberMeKeyStore.decryptWithKey(storedSecretKey, encryptedPayload);
            return mapper.readValue(decryptedPayload, StoredCredentialsInfoDB.class);
        } catch (IOException e) {
            systemLogger.error("Cannot read token from disk", e);
            return null;
        } catch (AesEncryption.DecryptionException | InvalidKeyException e) {
            systemLogger.error("Cannot decrypt token value", e);
            return null;
        }
    }

    /**
     * Reuses the stored key if there is one. Otherwise it generates a key and stores it before
     * returning it, so a later readToken can decrypt what is written with it.
     */
    private SecretKey getOrCreateEncryptionKey() {
        SecretKey secretKey = RememberMeKeyStore.getInstance().getSecretKey();
        if (secretKey == null) {
            // Create a new secret key.
            secretKey = RememberMeKeyStore.generateKey();
            RememberMeKeyStore.getInstance().storeSecretKey(secretKey);
        }
        return secretKey;
    }

    /**
     * Merges into the existing map, so entries for other emails are kept.
     */
    private void writeDeploymentId(String email, String deploymentId) {

        Map<String, String> payload = new HashMap<>();
        try {
            byte[] bytes = Files.readAllBytes(deploymentFile());
            payload = mapper.readValue(bytes, new TypeReference<>() {});
            // The shared "deploymentId" entry is dropped so that the per-email entry written below
            // takes its place.
            payload.remove("deploymentId");
        } catch (IOException e) {
        }
            // Runs whether or not the read succeeded. If the file is missing or unreadable, the
            // map starts empty.
            payload.put(uuidFromString(email), deploymentId);
        try {
            byte[] bytes = mapper.writeValueAsBytes(payload);
            Files.write(deploymentFile(), bytes);
        } catch (IOException e) {
            systemLogger.error("Cannot write deploymentId to disk", e);
        }
    }

    /**
     * Reads both stored values before writing anything, so the merge below sees the previous
     * state.
     */
    @Override
    public void saveCredentials(
    String email,
    String emailPasswordHash,
    String secretPassword,
    String refreshToken,
    String deploymentId) {

        StoredCredentialsInfoDB storedInfoDB = readToken();
        String currentDeploymentId = getDeploymentId(email);

        StoredCredentialsInfoDB update = StoredCredentialsInfoDB.builder()
        .refreshToken(refreshToken)
        .email(email)
        .emailPasswordHash(emailPasswordHash)
        .secretPassword(secretPassword)
        .build();

        // A null id keeps the one already stored. For example, a file holding {"deploymentId":"D"}
        // yields D through the fallback, D is then rewritten under the email's key, and the shared
        // entry is removed. If nothing is stored, null is written.
        if (deploymentId == null) {
            deploymentId = currentDeploymentId;
        }

        // If the token could not be read because its key was lost, a new key is created here. The
        // merge below then has no current value, so only the fields in update survive.
        SecretKey encryptionKey = getOrCreateEncryptionKey();

        // Null fields in update keep their current values, so a caller can change the refresh
        // token alone by passing nulls for the rest.
        StoredCredentialsInfoDB newInfo = new StoredCredentialsInfoDB(storedInfoDB, update);
        try {
            byte[] payload = mapper.writeValueAsBytes(newInfo);
            payload = RememberMeKeyStore.encryptWithKey(encryptionKey, payload);
            Files.write(tokenFile(), payload);
        } catch (IOException e) {
            systemLogger.error("Cannot write token to disk", e);
        } catch (InvalidKeyException e) {
            systemLogger.error("Cannot encrypt token value", e);
        }

        // Runs even when writing the token failed, since both failures are only logged.
        writeDeploymentId(email, deploymentId);
    }

    @Override
    public void saveDeploymentId(String email, String deploymentId) {
        writeDeploymentId(email, deploymentId);
    }

    @Override
    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * Deletes the stored key and the token but leaves the deployment file alone. Everything here,
     * including resetting keyPair, is skipped when no token file exists.
     */
    @Override
    public void clear() {
        if (tokenFileExists()) {
            try {
                keyPair = null;
                RememberMeKeyStore.getInstance().deleteStoredKey();
                Files.delete(tokenFile());
            } catch (IOException e) {
                systemLogger.error("Cannot delete token on disk", e);
            }
        }
    }
}
