/*
 * Derives a key of keyLength bytes from a passphrase with PBKDF2 over HMAC-SHA256, returning the
 * raw key bytes.
 */
package io.zalnetia;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Pbkdf2 {

    public static byte[] deriveKey(char[] passphrase, byte[] salt, int iterations, int keyLength) {
        SecretKeyFactory factory;
        try {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is wrapped as an unchecked exception, while a key spec the
            // factory rejects surfaces as IllegalArgumentException.
            throw new RuntimeException(e);
        }
        // PBEKeySpec takes the length in bits, so a keyLength of 32 bytes becomes 256.
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iterations, keyLength * 8);
        SecretKey secretKey;
        try {
            secretKey = factory.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
        return secretKey.getEncoded();
    }

}
