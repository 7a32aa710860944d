/*
 * Computes SHA-256 digests of bytes, UTF-8 strings, string sequences and erasure-coded block
 * buffers, with a Base64 text form for strings.
 */
package io.zalnetia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256 {

    public static String sha256Base64(String s) {
        return Base64Codec.encode(sha256OfString(s));
    }

    /**
     * A null string throws NullPointerException from getBytes.
     */
    public static byte[] sha256OfString(String s) {
        return sha256(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new MessageDigest is fetched per call, so no digest state is shared between callers.
     */
    public static byte[] sha256(byte[] s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(s);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // this should never happen
        }
    }

    /**
     * Feeds each string's UTF-8 bytes in turn, so the digest equals that of their concatenation:
     * ("ab", "c") and ("a", "bc") hash identically.
     */
    public static byte[] sha256OfAll(String s, String... others) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s.getBytes(StandardCharsets.UTF_8));
            for (String some : others) {
                digest.update(some.getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // this should never happen
        }
    }

    /**
     * SHA-256 of an erasure-coded block's bytes, read buffer by buffer.
     */
    public static byte[] sha256(io.zalnetia.objectStorage.ec.EC.BlockBytes bytes) {
        return Sha2562.sha256Buffers(bytes);
    }
}
