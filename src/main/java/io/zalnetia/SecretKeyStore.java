package io.zalnetia;

import com.github.javakeyring.BackendNotSupportedException;
import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;
import com.github.windpapi4j.InitializationFailedException;
import com.github.windpapi4j.WinAPICallFailedException;
import com.github.windpapi4j.WinDPAPI;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/// SecretKeyStore wraps and manages encryption key storage.
public abstract class SecretKeyStore {

    private static final boolean DEBUG = false;

    private final String username;
    private final String serviceName;

    private final String plainKeyFileName;
    private final String dpapiKeyFileName;

    /// Constructs the generic secret key store
    protected SecretKeyStore(String username, String serviceName, String plainKeyFileName, String dpapiKeyFileName) {
        this.username = username;
        this.serviceName = serviceName;
        this.plainKeyFileName = plainKeyFileName;
        this.dpapiKeyFileName = dpapiKeyFileName;
    }

    /// Debug logging hook; messages are discarded
    private void logDebug(String msg, Object... params) {}

    /// Log an error message
    private void logError(String msg) {
        Loggers.systemLogger.error("{}: {}", serviceName, msg);
    }

    /// Log an error message with stack trace
    private void logErrorWithCause(String msg, Throwable cause) {
        Loggers.systemLogger.error("{}: {}", serviceName, msg, cause);
    }


    /// Get the path to the plain (unencrypted) key file
    private Path getPlainKeyPath() {
        return AppDirs.getLocalConfigDir().resolve(plainKeyFileName);
    }

    /// Read the plain (unencrypted) key from file
    private SecretKey readPlainKey() {
        Path file = getPlainKeyPath();

        if (!Files.exists(file)) {
            logDebug("Plain key file does not exist when reading: '%s'", file);
            return null;
        }

        try {
            logDebug("Reading plain key from file '%s'", file);
            return AesEncryption.aesKeyFromBytes(Files.readAllBytes(file));
        } catch (IOException e) {
            logErrorWithCause("Could not read plain key from file '%s'".formatted(file), e);
            return null;
        }
    }

    /// Save the plain (unencrypted) key to file
    private boolean savePlainKey(SecretKey key) {
        Path file = getPlainKeyPath();

        try {
            logDebug("Saving plain key to file '%s'", file);
            Files.write(file, AesEncryption.getKeyBytes(key));
            return true;
        } catch (IOException e) {
            logErrorWithCause("Could not save plain key to file '%s'".formatted(file), e);
            return false;
        }
    }

    /// Delete the plain key file
    private void deletePlainKey() {
        Path file = getPlainKeyPath();

        if (!Files.exists(file)) {
            logDebug("Plain key file does not exist when cleaning: '%s'", file);
            return;
        }

        try {
            logDebug("Removing plain key file '%s'", file);
            Files.delete(file);
        } catch (IOException e) {
            logErrorWithCause("Could not remove plain key file '%s'".formatted(file), e);
        }
    }


    /// Get the path to the DPAPI-encrypted key file
    private Path getDpapiKeyPath() {
        return AppDirs.getLocalConfigDir().resolve(dpapiKeyFileName);
    }

    /// Read the DPAPI-encrypted key from file
    private SecretKey readDpapiKey() {
        // DPAPI only supported on Windows
        if (!WinDPAPI.isPlatformSupported()) {
            logDebug("Windows DPAPI not supported when reading key");
            return null;
        }

        Path file = getDpapiKeyPath();

        // Skip if the file does not exist
        if (!Files.exists(file)) {
            logDebug("Encrypted key file does not exist when reading: '%s'", file);
            return null;
        }

        // Read the encrypted key bytes from file
        byte[] encryptedKeyBytes;
        try {
            logDebug("Reading encrypted key from file '%s'", file);
            encryptedKeyBytes = Files.readAllBytes(file);
        } catch (IOException e) {
            logErrorWithCause("Could not read encrypted key from file '%s'".formatted(file), e);
            return null;
        }

        // Decrypt the key with DPAPI
        try {
            logDebug("Decrypting key using Windows DPAPI");
            WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
            byte[] keyBytes = winDPAPI.unprotectData(encryptedKeyBytes);
            return AesEncryption.aesKeyFromBytes(keyBytes);
        } catch (WinAPICallFailedException | InitializationFailedException e) {
            logErrorWithCause("Could not decrypt key using Windows DPAPI", e);
            return null;
        }
    }

    /// Save an DPAPI-encrypted key to file
    private boolean saveDpapiKey(SecretKey key) {
        // DPAPI only supported on Windows
        if (!WinDPAPI.isPlatformSupported()) {
            logDebug("Windows DPAPI not supported when saving key");
            return false;
        }

        // Encrypt the key with DPAPI
        byte[] encryptedKey;
        try {
            logDebug("Encrypting key using Windows DPAPI");
            WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
            byte[] keyBytes = AesEncryption.getKeyBytes(key);
            encryptedKey = winDPAPI.protectData(keyBytes);
        } catch (WinAPICallFailedException | InitializationFailedException e) {
            logErrorWithCause("Could not encrypt key using Windows DPAPI", e);
            return false;
        }

        Path file = getDpapiKeyPath();

        // Save the encrypted key bytes to file
        try {
            logDebug("Saving encrypted key to file '%s'", file);
            Files.write(file, encryptedKey);
            return true;
        } catch (IOException e) {
            logErrorWithCause("Could not save encrypted key to file '%s'".formatted(file), e);
            return false;
        }
    }

    /// Delete a DPAPI-encrypted key from file
    private void deleteDpapiKey() {
        Path file = getDpapiKeyPath();

        // Skip if the file does not exist
        if (!Files.exists(file)) {
            logDebug("Encrypted key file does not exist when cleaning: '%s'", file);
            return;
        }

        try {
            logDebug("Removing encrypted key file '%s'", file);
            Files.delete(file);
        } catch (IOException e) {
            logErrorWithCause("Could not remove encrypted key file '%s'".formatted(file), e);
        }
    }


    /// Read the encryption key from the OS secret key store
    private SecretKey readKeyringKey() {
        // Open the secret storage
        String encodedKey;
        try (Keyring keyring = Keyring.create()) {
            logDebug("Reading key from java keyring entry '%s", getKeyringLabel());
            encodedKey = keyring.getPassword(serviceName, username);
        } catch (BackendNotSupportedException e) {
            // OS-specific secret key storage is not supported
            logDebug("Java keyring not supported when reading key");
            return null;
        } catch (PasswordAccessException e) {
            logDebug("Java keyring entry not found when reading '%s", getKeyringLabel());
            return null;
        } catch (Exception e) {
            logErrorWithCause("Could not read key from java keyring (general error)", e);
            return null;
        }

        try {
            // Decode the key
            byte[] rawKey = Base64Codec.decodeBase64(encodedKey);
            return AesEncryption.aesKeyFromBytes(rawKey);
        } catch (Exception e) {
            logErrorWithCause("Could not decode key obtained from java keyring", e);
            return null;
        }
    }

    /// Save an encryption key to the OS secret key store.
    private boolean saveKeyringKey(SecretKey key) {
        // Open the secret storage
        try (Keyring keyring = Keyring.create()) {
            logDebug("Saving key to java keyring entry '%s", getKeyringLabel());
            String storeKey = Base64Codec.encodeBase64(AesEncryption.getKeyBytes(key));
            keyring.setPassword(serviceName, username, storeKey);
            return true;
        } catch (BackendNotSupportedException e) {
            // OS-specific secret key storage is not supported
            logDebug("Java keyring not supported when saving key");
            return false;
        } catch (PasswordAccessException e) {
            logErrorWithCause("Could not save key to java keyring (password access)", e);
            return false;
        } catch (Exception e) {
            logErrorWithCause("Could not save key to java keyring (general error)", e);
            return false;
        }
    }

    /// Delete an encryption key from the OS secret key store
    private void deleteKeyringKey() {
        try (Keyring keyring = Keyring.create()) {
            logDebug("Removing key from java keyring entry '%s", getKeyringLabel());
            keyring.deletePassword(serviceName, username);
        } catch (BackendNotSupportedException e) {
            // OS-specific secret key storage is not supported
            logDebug("Java keyring not supported when cleaning");
        } catch (PasswordAccessException e) {
            logDebug("Java keyring entry not found when cleaning '%s", getKeyringLabel());
        } catch (Exception e) {
            logErrorWithCause("Could not clean key from java keyring (general error)", e);
        }
    }

    private String getKeyringLabel() {
        return "%s|%s".formatted(serviceName, username);
    }


    /// Generate a single-use one-time encryption key.
    /// Does not save the key anywhere, this is a stateless function.
    public static SecretKey generateKey() {
        return AesEncryption.generateKey();
    }

    /// Encrypt data using the provided key, without saving the key.
    public static byte[] encryptWithKey(SecretKey key, byte[] data) throws InvalidKeyException {
        return AesEncryption.encrypt(key, data);
    }

    /// Decrypt data using the provided key, without saving the key.
    /// Calling decryptWithKey and encryptWithKey with the same key yields the same data.
    public static byte[] decryptWithKey(SecretKey key, byte[] data) throws AesEncryption.DecryptionException, InvalidKeyException {
        return AesEncryption.decrypt(key, data);
    }

    /// Get the active encryption key, if any.
    /// @return the key, or null if not found
    public SecretKey getSecretKey() {

        // Try Windows DPAPI
        SecretKey winDpapiKey = readDpapiKey();
        if (winDpapiKey != null) {
            return winDpapiKey;
        }

        // Try Java keyring
        SecretKey keyringKey = readKeyringKey();
        if (keyringKey != null) {
            return keyringKey;
        }

        // Try plain encoded key
        SecretKey plainKey = readPlainKey();
        if (plainKey != null) {
            return plainKey;
        }

        // Report that no suitable key was found or fetched
        logDebug("No secret key was retrieved when reading");
        return null;
    }

    /// Store the encryption key.
    ///
    /// @param key the key to store
    public void storeSecretKey(SecretKey key) {

        // If Windows DPAPI was successful, we can skip attempts to use anything else
        if (saveDpapiKey(key)) {
            deleteKeyringKey();   // No longer needed in Java keyring
            deletePlainKey();     // No longer needed as a plain key in file
            return;
        }

        // If Java keyring was successful, we can delete the key file
        if (saveKeyringKey(key)) {
            deletePlainKey();     // No longer needed as a plain key in file
            return;
        }

        // No secure storage options left: save the key as a plain file
        if (savePlainKey(key)) {
            return;
        }

        // No robust key storage options in this operating system
        logError("Could not save secret key using any of the supported methods!");
    }

    /// Delete all stored secrets that could contain an encryption key.
    public void deleteStoredKey() {
        deleteDpapiKey();
        deleteKeyringKey();
        deletePlainKey();
    }

    protected static void migrateKeyring(String legacyGlobalAccount, String legacyGlobalService, String globalAccount, String globalService) {
        try (Keyring keyring = Keyring.create()) {
            keyring.setPassword(globalService, globalAccount, keyring.getPassword(legacyGlobalService, legacyGlobalAccount));
        } catch (BackendNotSupportedException | PasswordAccessException ignored) {
        } catch (Exception e) {
            Loggers.systemLogger.error("[WHITE-LABEL-MIGRATION] Could not migrate keyring", e);
        }
    }
}
