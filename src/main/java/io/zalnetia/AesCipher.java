/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a fresh random 16-byte IV that is
 * stored in front of the ciphertext. encrypt and decrypt use no prefix. encryptWithKeys and
 * decryptWithKeys reserve a 32-byte prefix holding the MAC key's encoded bytes, which decryption
 * compares before it decrypts. All four go through encryptWithIv and decryptWithIv, passing only a
 * different prefix length. deriveKeys splits one 64-byte derivation into the two keys held by
 * AesKeyPair.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Both the key length and the prefix length; the prefix copy and the comparison assume keys of
     * exactly 32 bytes.
     */
    private static final int KEY_BYTES = 32;
    private static final int BLOCK_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypts with the encryption key of {@code aesKeys}; layout:
     * {@code macKey bytes || iv || ciphertext}. See {@link #decryptWithKeys}.
     */
    public static byte[] encryptWithKeys(final AesKeyPair aesKeys, final byte[] data) {
        // encryptWithIv leaves the first KEY_BYTES bytes zero for this copy; for 20 data bytes the
        // envelope is 32 + 16 + 32 = 80 bytes.
        final byte[] envelope = encryptWithIv(aesKeys.encryptionKey, data, KEY_BYTES);
        // Prefix with the MAC key's bytes so decryption can check that the keys match the data
        System.arraycopy(aesKeys.macKey.getEncoded(), 0, envelope, 0, KEY_BYTES);
        return envelope;
    }

    /**
     * Inverse of {@link #encryptWithKeys}.
     *
     * @throws IllegalArgumentException if the keys do not match the data
     */
    public static byte[] decryptWithKeys(final AesKeyPair aesKeys, final byte[] encryptedKey) {
        // Check that the keys match before decrypting
        if (!Arrays.equals(aesKeys.macKey.getEncoded(), 0, KEY_BYTES, encryptedKey, 0, KEY_BYTES)) {
            throw new IllegalArgumentException("Invalid AESKeys for ciphered data.");
        }
        // Arrays.equals with a range throws if the input is shorter than 32 bytes. Decryption
        // reads the IV from bytes 32 to 47 and the ciphertext after it.
        return decryptWithIv(aesKeys.encryptionKey, encryptedKey, null, KEY_BYTES);
    }

    public static byte[] encrypt(final SecretKey key, final byte[] data) {
        return encryptWithIv(key, data, 0);
    }

    public static byte[] decrypt(final SecretKey key, final byte[] data) {
        return decryptWithIv(key, data, null, 0);
    }

    /**
     * Layout: [prefixLength bytes left free][16-byte IV][AES/CBC/PKCS5Padding ciphertext].
     */
    @SuppressFBWarnings(
            value = {"CIPHER_INTEGRITY", "PADDING_ORACLE"},
            justification = "Used only for the password-secured key pair and the session info, both received " +
                    "from the platform over TLS. Session info is public-key encrypted, so a MAC would not " +
                    "authenticate the platform as sender. Integrity relies on TLS. A padding oracle needs " +
                    "many decryptions of tampered ciphertexts with visible failures; these come only from " +
                    "the platform, which created or stores them, and are decrypted once per login"
    )
    private static byte[] encryptWithIv(final SecretKey key, final byte[] data, final int prefixLength) {
        // Each call draws a new IV, so equal plaintexts under one key give different outputs; the
        // IV is written into the output for decryption.
        final byte[] iv = new byte[BLOCK_BYTES];
        RANDOM.nextBytes(iv);
        // For 20 data bytes and prefix 0 this is 0 + 16 + 32 = 48 bytes. The padded length must
        // equal the cipher's output length or doFinal cannot fit.
        byte[] buffer = new byte[prefixLength + BLOCK_BYTES + paddedLength(data.length)];
        System.arraycopy(iv, 0, buffer, prefixLength, BLOCK_BYTES);
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            cipher.doFinal(data, 0, data.length, buffer, prefixLength + BLOCK_BYTES);
            return buffer;
        } catch (final Throwable e) {
            // Checked crypto exceptions and every other failure are rethrown unchecked, with the
            // original as cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * {@code iv} null takes the IV from the input at {@code prefixLength}; non-null a caller-supplied IV with
     * no IV in the input.
     */
    @SuppressFBWarnings(
            value = {"CIPHER_INTEGRITY", "PADDING_ORACLE"},
            justification = "Used only for the password-secured key pair and the session info, both received " +
                    "from the platform over TLS. Session info is public-key encrypted, so a MAC would not " +
                    "authenticate the platform as sender. Integrity relies on TLS. A padding oracle needs " +
                    "many decryptions of tampered ciphertexts with visible failures; these come only from " +
                    "the platform, which created or stores them, and are decrypted once per login"
    )
    private static byte[] decryptWithIv(final SecretKey key, final byte[] data, final byte[] iv, final int prefixLength) {
        int ivLength;
        IvParameterSpec ivSpec;
        if (iv == null) {
            ivLength = BLOCK_BYTES;
            ivSpec = new IvParameterSpec(data, prefixLength, BLOCK_BYTES);
        } else {
            ivLength = 0;
            ivSpec = new IvParameterSpec(iv);
        }
        try {
            // For example, an 80-byte envelope with prefix 32 leaves 80 - 32 - 16 = 32 ciphertext
            // bytes.
            final int length = data.length - prefixLength - ivLength;
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            return cipher.doFinal(data, prefixLength + ivLength, length);
        } catch (final Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static SecretKey toSecretKey(final byte[] rawKey) {
        // The whole array is the key. AES accepts 16, 24 or 32 bytes, and other lengths fail when
        // a cipher is initialised.
        return new SecretKeySpec(rawKey, 0, rawKey.length, "AES");
    }

    public static byte[] encodeKey(final SecretKey secretKey) {
        return secretKey.getEncoded();
    }

    /**
     * Padded length of {@code len} bytes: the next multiple of BLOCK_BYTES above {@code len}.
     */
    private static int paddedLength(final int len) {
        // PKCS5 always adds 1 to 16 bytes: 0 gives 16, 15 gives 16, 16 gives 32, and 20 gives 32.
        return (len / BLOCK_BYTES + 1) * BLOCK_BYTES;
    }

    /**
     * New random AES encryption key.
     */
    public static SecretKey generateKey() {
        try {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(8 * KEY_BYTES);
            return keyGenerator.generateKey();
        } catch (final NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static AesKeyPair deriveKeys(final char[] passphrase, final byte[] salt, final int iterations) {
        // Bytes 0-31 become the MAC key and bytes 32-63 the encryption key. The same passphrase,
        // salt and iteration count rebuild the same pair.
        final byte[] keyBytes = KeyDerivation.deriveKey(passphrase, salt, iterations, 2 * KEY_BYTES);
        final SecretKeySpec macKey = new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, KEY_BYTES), "AES");
        final SecretKeySpec encryptionKey = new SecretKeySpec(Arrays.copyOfRange(keyBytes, KEY_BYTES, keyBytes.length), "AES");
        return new AesKeyPair(encryptionKey, macKey);
    }

    public static class AesKeyPair {
        private final SecretKey encryptionKey;
        private final SecretKey macKey;

        private AesKeyPair(final SecretKey encryptionKey, final SecretKey macKey) {
            this.encryptionKey = encryptionKey;
            this.macKey = macKey;
        }

        public String serialize() {
            // The result is 64 bytes for two 32-byte keys: the MAC key and then the encryption
            // key, in the same order deriveKeys split them, then Base64-encoded.
            final byte[] result = Arrays.copyOf(macKey.getEncoded(), 2 * encryptionKey.getEncoded().length);
            System.arraycopy(encryptionKey.getEncoded(), 0, result, macKey.getEncoded().length, encryptionKey.getEncoded().length);
            return Base64Codec.encodeBase64(result);
        }

        public SecretKey getEncryptionKey() {
            return encryptionKey;
        }

        public SecretKey getMacKey() {
            return macKey;
        }
    }
}
