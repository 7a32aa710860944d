package io.zalnetia;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Key derivation functions
 */
public class KeyDerivation {

    public static final int KEY_LENGTH = 32;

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

    public static byte[] pbkdf2(char[] password, byte[] salt, int count, int keyLength) {
        SecretKeyFactory skf = null;
        try {
            skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        } catch (NoSuchAlgorithmException e1) {
            System.err.println("Could NOT retrieve PBKDF2WithHmacSHA256 algorithm");
            e1.printStackTrace();
            System.exit(1);
        }

        PBEKeySpec spec = new PBEKeySpec(password, salt, count, keyLength * 8);
        SecretKey secretKey = null;
        try {
            secretKey = skf.generateSecret(spec);
        } catch (InvalidKeySpecException e1) {
            System.out.println("Could NOT generate secret key");
            e1.printStackTrace();
        }
        return secretKey.getEncoded();
    }

    public static byte[] pbkdf2WithTextSalt(
            String password, String saltEncodedBase64, int count, int keyLength) {
        byte[] salt = Base64Codec.decodeBase64(saltEncodedBase64);
        return pbkdf2(password.toCharArray(), salt, count, keyLength);
    }

    public static byte[] pbkdf2Text(String password, byte[] salt, int count, int keyLength) {
        return pbkdf2(password.toCharArray(), salt, count, keyLength);
    }

    public static byte[] randomKey() {
        return SecureUtils.randomBytes(KEY_LENGTH);
    }

    public static int randomInRange(int base, int range) {
        SecureRandom r = new SecureRandom();
        return base + (r.nextInt(range) + 1);
    }

}
