/*
 * Builds and opens password-protected envelopes and supplies random material. encryptSecret
 * derives a Base64 key from a password, for protocol version 1 only. encryptPayload derives AES
 * keys from a hash of two secrets with a random salt and iteration count, and stores both in front
 * of the ciphertext. decryptPayload first computes its secret with encryptSecret, then reads the
 * salt and count back to rebuild the keys. The other methods draw random bytes, tokens and counts,
 * or RSA-encrypt data for a public key.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorType;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.KeyGenerator;

public class ZeroKnowledge {

    private static final int KEY_BYTES = 32;
    private static final int DERIVED_KEY_BYTES = 32;
    private static final int LEGACY_VERSION = 1;
    public static final int PROTOCOL_VERSION = 1;
    private static final int MIN_ITERATIONS = 30_000;
    private static final int ITERATION_JITTER = 10_000;
    private static final int TOKEN_LENGTH = 20;
    private static final int SESSION_KEY_LENGTH = 40;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encryptSecret(final String password, final byte[] salt, final int iterations, final int protocolVersion)
            throws ProtocolVersionException {
        // Version 1 is the only value accepted: 0 or below gives
        // DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL, and 2 or above gives OUTDATED_APP.
        return switch (protocolVersion) {
            case LEGACY_VERSION -> Base64Codec.encodeBase64(
                    KeyDerivation.deriveKey(password.toCharArray(), salt, iterations, DERIVED_KEY_BYTES)
            );
            default -> throw new ProtocolVersionException(
                    protocolVersion < LEGACY_VERSION ? UserErrorType.DEPRECATED_ZERO_KNOWLEDGE_PROTOCOL : UserErrorType.OUTDATED_APP,
                    protocolVersion
            );
        };
    }

    /**
     * Encrypts {@code data} with {@link #encryptPayload}, using the hash of {@code email + password} as the secret.
     */
    public static String encryptForUser(final String email, final String password, final String password2, final byte[] data) {
        final String secret = HashUtil.hash(email + password);
        return encryptPayload(secret, password2, data);
    }

    /**
     * Envelope layout: [4-byte BE iteration count][32-byte salt][encrypted data].
     */
    public static String encryptPayload(final String userSecret, final String userPassword, final byte[] data) {
        // A fresh salt and count per call make two envelopes of the same data differ; both are
        // stored so the keys can be rebuilt.
        byte[] salt = randomKey();
        int iterations = randomIterations();
        final AesCipher.AesKeyPair aesKeys = AesCipher.deriveKeys(
                HashUtil.hash(userPassword + userSecret).toCharArray(),
                salt,
                iterations
        );
        byte[] ciphertext = AesCipher.encryptWithKeys(aesKeys, data);
        // For example, 20 data bytes give 4 + 32 + 80 = 116 bytes before Base64.
        return Base64Codec.encodeBase64(ByteUtils.concat(ByteUtils.intToBytes(iterations), salt, ciphertext));
    }

    /**
     * Random key of {@code KEY_BYTES} bytes.
     */
    public static byte[] randomKey() {
        return randomBytes(KEY_BYTES);
    }

    public static byte[] randomBytes(final int size) {
        return nextRandomBytes(size);
    }

    public static int randomIterations() {
        // nextInt(10000) + 1 ranges from 1 to 10000, so counts fall between 30001 and 40000
        // inclusive.
        return MIN_ITERATIONS + (new SecureRandom().nextInt(ITERATION_JITTER) + 1);
    }

    public static byte[] nextRandomBytes(final int size) {
        byte[] result = new byte[size];
        RANDOM.nextBytes(result);
        return result;
    }

    /**
     * Random uppercase alphanumeric token of {@code TOKEN_LENGTH} characters.
     */
    public static String randomToken() {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        char[] token = new char[TOKEN_LENGTH];
        for (int i = 0; i < token.length; i++) {
            // Each of the 20 positions is drawn independently from the 36 symbols.
            token[i] = chars[RANDOM.nextInt(chars.length)];
        }
        return new String(token);
    }

    public static String generateHmacKey() {
        try {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("HMACSHA1");
            // 240 bits, so the encoded key is 30 bytes, or 40 Base64 characters.
            keyGenerator.init(240);
            return Base64Codec.encodeBase64(keyGenerator.generateKey().getEncoded());
        } catch (final NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static byte[] decryptPayload(final String secret, final byte[] salt, final int iterations,
                                        final int protocolVersion, final String envelopeSecret)
            throws ProtocolVersionException {
        String userSecret = encryptSecret(secret, salt, iterations, protocolVersion);
        // The envelope is split into a 4-byte count, a 32-byte salt and the rest. It must be
        // longer than 36 bytes, or there is no third part for parts[2].
        byte[][] parts = ByteUtils.split(Base64Codec.decodeBase64(envelopeSecret), 4, KEY_BYTES);
        int decryptedIterations = ByteUtils.bytesToInt(parts[0]);
        byte[] innerSalt = parts[1];
        byte[] ciphertext = parts[2];
        // Hashes userSecret followed by secret, as encryptPayload hashes userPassword followed by
        // userSecret. The envelope opens only if its userPassword equals this derived value and
        // its userSecret equals secret.
        final AesCipher.AesKeyPair innerAesKeys = AesCipher.deriveKeys(
                HashUtil.hash(userSecret + secret).toCharArray(),
                innerSalt,
                decryptedIterations
        );
        // Throws IllegalArgumentException when the derived MAC key does not match the envelope's
        // prefix.
        return AesCipher.decryptWithKeys(innerAesKeys, ciphertext);
    }

    public static KeyPair decryptKeyPair(final String secret, final byte[] salt, final int iterations,
                                         final int protocolVersion, final String envelopeSecret) throws ProtocolVersionException {
        return RsaCipher.decodeKeyPair(decryptPayload(secret, salt, iterations, protocolVersion, envelopeSecret));
    }

    public static String encryptSigned(final String data, final KeyPair userKeys, final PublicKey recipientPublicKey) {
        Objects.requireNonNull(data);
        // data is Base64-decoded and RSA-encrypted with the user's own public key, then that
        // result is encrypted for the recipient by encryptFor.
        return encryptFor(RsaCipher.encrypt(
                userKeys.getPublic(),
                Base64Codec.decodeBase64(data)
        ), recipientPublicKey);
    }

    public static String encryptFor(final byte[] data, final PublicKey recipientPublic) {
        return Base64Codec.encodeBase64(RsaCipher.encrypt(recipientPublic, data));
    }
}
