package io.zalnetia;

/**
 * A secret encrypted with a password-derived key: format version, Base64 cipher text, PBKDF2
 * iteration count and Base64 salt.
 */
public record EncryptedBlob(int version, String content, int iterationCount, String salt) {
}
