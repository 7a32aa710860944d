/*
 * Wraps AES-256 in CBC mode with PKCS#5 padding. The public methods build or parse keys and decide
 * where the 16-byte IV sits, and all encryption and decryption goes through encryptWithRandomIv
 * and decryptInternal, which share a per-thread Cipher. Password-based keys come from deriveKeys,
 * which splits one derived byte string into a MAC key and a cipher key and memoizes the pair in a
 * process-wide cache. The keyed format puts the MAC key's 32 encoded bytes in front of the IV and
 * ciphertext, and decryptWithKeys checks that prefix before decrypting.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressFBWarnings(
        value = {"CIPHER_INTEGRITY", "PADDING_ORACLE"},
        justification =
                "Cloud objects are encrypted with the volume key, which only the volume's users hold, so"
                    + " no one else can produce a ciphertext that decrypts; metadata objects are also"
                    + " signed over their ciphertext with a key from the session info. The other inputs"
                    + " come from the platform over TLS or from local files. A padding oracle needs many"
                    + " decryptions of tampered ciphertexts with visible failures, and only the agent sees"
                    + " whether a decryption failed")
public class AesEncryption {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BYTES = 32;
    // 256 bits; also the size reported in UnsupportedKeySizeException when the Cipher rejects a
    // derived key.
    public static final int KEY_BITS = KEY_BYTES * 8;
    // AES block size in bytes, which is also the IV length.
    private static final int BLOCK_SIZE = 16;

    private static final SecureRandom RANDOM = new SecureRandom();
    // Keyed by cacheKey(). Nothing here removes entries, so each distinct password, salt and count
    // combination stays in memory for the life of the process.
    private static Map<String, KeySet> keyCache = new ConcurrentHashMap<>();

    public static class UnsupportedKeySizeException extends Exception {

        private static final long serialVersionUID = -2037192802315002264L;

        public UnsupportedKeySizeException(final int bits) {
            super(bits + "-bit AES encryption is not available on this Java platform.");
        }
    }

    public static class DecryptionException extends Exception {

        private static final long serialVersionUID = 1028221686287362406L;

        public DecryptionException() {
            super();
        }

        public DecryptionException(final Exception e) {
            super(e);
        }

        public DecryptionException(final Throwable e) {
            super(e);
        }
    }

    // Derives the key pair from password, salt and iteration count, then returns the decryption of
    // the keyed ciphertext through decryptWithKeys. An InvalidKeyException from the Cipher becomes
    // UnsupportedKeySizeException(256), and deriveKeys may wipe the password array.
    public static byte[] encryptWithPassword(
            char[] password, byte[] paramsIv, int iterations, byte[] ciphertext)
            throws AesEncryption.UnsupportedKeySizeException, AuthenticationException,
                    DecryptionException {
        final KeySet keys = deriveKeys(password, paramsIv, iterations);
        try {
            return decryptWithKeys(keys, ciphertext);
        } catch (InvalidKeyException e) {
            throw new AesEncryption.UnsupportedKeySizeException(KEY_BITS);
        }
    }

    // Output layout is 32 bytes of the MAC key's encoding, then the random IV, then the
    // ciphertext. encryptWithRandomIv leaves the first 32 bytes free for the copy below. For a
    // 20-byte plaintext the result is 32 + 16 + 32 = 80 bytes.
    public static byte[] encryptWithKeys(KeySet keys, byte[] plaintext) throws InvalidKeyException {
        final byte[] output = encryptWithRandomIv(keys.cipherKey, plaintext, KEY_BYTES);
        System.arraycopy(keys.macKey.getEncoded(), 0, output, 0, KEY_BYTES);
        return output;
    }

    public static byte[] decryptWithKeys(KeySet keys, byte[] ciphertext)
            throws DecryptionException, AesEncryption.AuthenticationException, InvalidKeyException {

        // Constant-time comparison of the 32-byte prefix with the MAC key. A mismatch, as with a
        // different password, is reported as an authentication failure before any padding is
        // checked. Arrays.copyOf zero-fills when the input is shorter than 32 bytes.
        if (!MessageDigest.isEqual(
                getKeyBytes(keys.macKey), Arrays.copyOf(ciphertext, KEY_BYTES))) {
            throw new AesEncryption.AuthenticationException(
                    "Invalid email or password from application. (1)");
        }
        // With no explicit IV, the IV is read from bytes 32..47 and the ciphertext starts at byte
        // 48.
        return decryptInternal(keys.cipherKey, ciphertext, null, KEY_BYTES);
    }

    // Output is the 16-byte IV followed by the ciphertext, the form decrypt() reads back.
    public static byte[] encrypt(SecretKey cipherKey, byte[] plaintext)
            throws InvalidKeyException {
        return encryptWithRandomIv(cipherKey, plaintext, 0);
    }

    public static byte[] decrypt(SecretKey cipherKey, byte[] ciphertext)
            throws InvalidKeyException, DecryptionException {
        return decryptInternal(cipherKey, ciphertext, null, 0);
    }

    // The whole input is ciphertext here; the IV comes only from the caller.
    public static byte[] decryptWithIv(SecretKey cipherKey, byte[] ciphertext, byte[] iv)
            throws InvalidKeyException, DecryptionException {
        return decryptInternal(cipherKey, ciphertext, iv, 0);
    }

    // One Cipher per thread, created on first use.
    private static final ThreadLocal<Cipher> cipherHolder =
            ThreadLocal.withInitial(
                    () -> {
                        try {
                            return Cipher.getInstance(CIPHER_TRANSFORMATION);
                        } catch (GeneralSecurityException e) {
                            throw new RuntimeException(e);
                        }
                    });

    private static Cipher getCipher() throws GeneralSecurityException {
        try {
            return cipherHolder.get();
        } catch (RuntimeException e) {
            // The ThreadLocal initializer can throw only unchecked exceptions, so it wraps the
            // GeneralSecurityException; this unwraps it so that callers see the checked type.
            if (e.getCause() instanceof GeneralSecurityException) {
                throw (GeneralSecurityException) e.getCause();
            }
            throw e;
        }
    }

    private static void clearCipher() {
        // discard this thread's Cipher; the next getCipher() creates a new one
        cipherHolder.remove();
    }

    // Reserves ivOffset leading bytes for the caller, writes the IV at ivOffset and the ciphertext
    // right after it. The array is sized with paddedLength so that doFinal can write into it in
    // place.
    private static byte[] encryptWithRandomIv(
            SecretKey cipherKey, byte[] plaintext, int ivOffset) throws InvalidKeyException {
        final byte[] iv = new byte[BLOCK_SIZE];
        RANDOM.nextBytes(iv);

        final byte[] output = new byte[ivOffset + BLOCK_SIZE + paddedLength(plaintext.length)];
        System.arraycopy(iv, 0, output, ivOffset, BLOCK_SIZE);

        try {
            final Cipher cipher = getCipher();
            // The Cipher is reused across calls on this thread, so each call must init it with its
            // own key and IV.
            cipher.init(
                    Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
            cipher.doFinal(plaintext, 0, plaintext.length, output, ivOffset + BLOCK_SIZE);
        } catch (InvalidKeyException e) {
            // After a failure the Cipher's state is uncertain, so it is dropped before rethrowing.
            clearCipher();
            throw e;
        } catch (GeneralSecurityException e) {
            clearCipher();
            e.printStackTrace();
        }

        return output;
    }

    private static byte[] decryptInternal(
            SecretKey cipherKey, byte[] ciphertext, byte[] iv, int ivOffset)
            throws DecryptionException, InvalidKeyException {
        // startOffset says whether an IV block sits in the input. With no IV argument, the IV is
        // the 16 bytes at ivOffset and the ciphertext follows it. With one, the ciphertext begins
        // at ivOffset itself.
        final int startOffset = (iv == null ? BLOCK_SIZE : 0);
        final IvParameterSpec ivSpec =
                (iv == null)
                        ? new IvParameterSpec(ciphertext, ivOffset, BLOCK_SIZE)
                        : new IvParameterSpec(iv);

        try {
            // Example: decrypt() on 48 bytes uses bytes 0..15 as the IV and decrypts the 32 bytes
            // from offset 16.
            final int paddedLength = ciphertext.length - ivOffset - startOffset;
            final Cipher cipher = getCipher();
            cipher.init(Cipher.DECRYPT_MODE, cipherKey, ivSpec);
            return cipher.doFinal(ciphertext, ivOffset + startOffset, paddedLength);
        } catch (InvalidKeyException e) {
            clearCipher();
            throw e;
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            clearCipher();
            throw new DecryptionException(e);
        } catch (GeneralSecurityException e) {
            clearCipher();
            throw new DecryptionException(e);
        }
    }

    // Prints the stack trace and returns null when Base64 decoding or key construction throws
    // IllegalArgumentException, so callers must check for null.
    public static SecretKey aesKeyFromString(final String str) {
        try {
            return aesKeyFromBytes(Base64Codec.decodeBase64(str));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SecretKey aesKeyFromBytes(final byte[] bytes) {
        try {
            // SecretKeySpec accepts any non-empty length, so a wrongly sized key is rejected only
            // later, as InvalidKeyException from Cipher.init.
            return new SecretKeySpec(bytes, 0, bytes.length, "AES");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encodeKey(final SecretKey key) {
        return Base64Codec.encodeBase64(key.getEncoded());
    }

    public static byte[] getKeyBytes(SecretKey key) {
        return key.getEncoded();
    }

    private static int paddedLength(final int plaintextLen) {
        // PKCS#5 always adds 1 to 16 bytes. A length of 0 gives 16, 15 gives 16, and 16 gives 32.
        return ((plaintextLen / BLOCK_SIZE) + 1) * BLOCK_SIZE;
    }

    // Same construction as aesKeyFromBytes, but also turns ArrayIndexOutOfBoundsException into a
    // null result.
    public static SecretKey aesKeyFromRawBytes(final byte[] bytes) {
        try {
            return new SecretKeySpec(bytes, 0, bytes.length, "AES");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns a random 256-bit key, or null if the platform has no AES key generator.
    public static SecretKey generateKey() {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(KEY_BITS);
            return kg.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    // On a cache hit the stored pair is returned at once. On a miss, the first 32 derived bytes
    // become the MAC key and the rest the cipher key. Changing that split changes both keys and
    // the prefix that decryptWithKeys compares.
    public static KeySet deriveKeys(
            final char[] password, final byte[] salt, final int sc) {
        // Computed before the wipe below, because the cache key depends on the password's
        // contents.
        final String keyCacheStr = cacheKey(password, salt, sc);

        KeySet result = keyCache.get(keyCacheStr);
        if (result != null) {
            return result;
        }

        final byte[] bytes = KeyDerivation.pbkdf2(password, salt, sc, 64);
        final SecretKeySpec macKey = new SecretKeySpec(Arrays.copyOfRange(bytes, 0, 32), "AES");
        final SecretKeySpec cipherKey =
                new SecretKeySpec(Arrays.copyOfRange(bytes, 32, bytes.length), "AES");

        result = new KeySet(cipherKey, macKey);

        // Hands the caller's password array to SecureUtils.wipe after derivation, so callers
        // should not rely on its contents afterwards.
        SecureUtils.wipe(password);

        keyCache.put(keyCacheStr, result);

        return result;
    }

    // Concatenates the salted password digest, the Base64 salt and the iteration count in decimal,
    // so the raw password is not part of the map key. A change in any of the three gives a
    // separate entry.
    private static String cacheKey(final char[] password, final byte[] salt, final int sc) {
        final StringBuilder sb = new StringBuilder();
        sb.append(passwordDigest(password, salt));
        sb.append(Base64Codec.encodeBase64(salt));
        sb.append(sc);
        return sb.toString();
    }

    private static String passwordDigest(final char[] password, final byte[] salt) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            // Each char is fed in as two bytes, high then low, so 'A' (0x0041) contributes 0x00
            // and then 0x41.
            for (final char c : password) {
                md.update((byte) (c >> 8));
                md.update((byte) c);
            }
            return Base64Codec.encodeBase64(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class KeySet {
        private final SecretKey cipherKey;
        private final SecretKey macKey;

        private KeySet(final SecretKey theCipherKey, final SecretKey theMacKey) {
            this.cipherKey = theCipherKey;
            this.macKey = theMacKey;
        }

        /**
         * Returns Base64 of the MAC key bytes followed by the cipher key bytes. With two 32-byte
         * keys that is 64 bytes, or 88 Base64 characters.
         */
        public String fingerprint() {
            final byte[] bytes =
                    Arrays.copyOf(macKey.getEncoded(), cipherKey.getEncoded().length * 2);
            System.arraycopy(
                    cipherKey.getEncoded(), 0, bytes, macKey.getEncoded().length, cipherKey.getEncoded().length);
            return Base64Codec.encodeBase64(bytes);
        }

        public SecretKey getCipherKey() {
            return cipherKey;
        }

        public SecretKey getMacKey() {
            return macKey;
        }
    }

    // getMessage is overridden to return the field below, so only the String constructor yields a
    // message. The other constructors leave it null even when a cause is given.
    public static class AuthenticationException extends Exception {

        private static final long serialVersionUID = -6085834497959899237L;

        private String message;

        public AuthenticationException() {
            super();
        }

        public AuthenticationException(String msg) {
            this.message = msg;
        }

        public AuthenticationException(Throwable e) {
            super(e);
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
