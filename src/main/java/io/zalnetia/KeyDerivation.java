package io.zalnetia;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Key derivation functions
 */
public class KeyDerivation {

    /**
     * Derives a key from a password and salt, using the PBKDF2 algorithm and the HmacSHA256 digest algorithm.
     *
     * @param password     the password to derive key from
     * @param salt         the salt to use to derive the key
     * @param iterations   the number of iterations
     * @param keySizeBytes the resulting key size in bytes
     * @return the derived key
     * @throws IllegalArgumentException in case of invalid arguments
     */
    public static byte[] deriveKey(char[] password, byte[] salt, int iterations, int keySizeBytes) {
        SecretKeyFactory skf;
        try {
            skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is a fault of the runtime rather than of the caller, so it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        // PBEKeySpec takes the key length in bits, so a request for 32 bytes becomes 256 bits.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keySizeBytes * 8);
        SecretKey secretKey;
        try {
            secretKey = skf.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            // A spec the factory rejects is reported as a caller error.
            throw new IllegalArgumentException(e);
        }
        return secretKey.getEncoded();
    }

}
