package io.zalnetia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash utilities.
 *
 */
public class HashUtil {
    /**
     * Hashes a string using the SHA-256 digest algorithm, then encodes the result as Base64.
     *
     * @param applicationKey the string to hash
     * @return the hashed string as Base64
     */
    public static String hash(String applicationKey) {
        // The result is the Base64 text of the 32-byte SHA-256 digest of the UTF-8 bytes.
        return Base64Codec.encodeBase64(digestUtf8(applicationKey));
    }

    /**
     * Digests a string using the SHA-256 digest algorithm.
     *
     * @param applicationKey the string to hash
     * @return the digested string as bytes
     */
    public static byte[] digestUtf8(String applicationKey) {
        return digest(applicationKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Digests bytes using the SHA-256 digest algorithm.
     *
     * @param bytes the bytes to hash
     * @return the digested bytes
     */
    public static byte[] digest(byte[] bytes) {
        MessageDigest messageDigest;
        try {
            // A new MessageDigest is made per call, so these static methods can be called from
            // many threads without sharing state.
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return messageDigest.digest(bytes);
    }

    /**
     * Parts are hashed back to back with no separator, so ("ab", "c") and ("a", "bc") give the
     * same digest.
     */
    public static byte[] digestAll(String first, String... rest) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        messageDigest.update(first.getBytes(StandardCharsets.UTF_8));
        for (String part : rest)
            messageDigest.update(part.getBytes(StandardCharsets.UTF_8));
        return messageDigest.digest();
    }

    public static String toHex(byte[] bytes) {
        return HashUtil2.toHex(bytes);
    }
}
