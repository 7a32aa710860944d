/*
 * Hashes email and password into Base64 text, and encrypts or decrypts bytes under keys derived
 * from passwords, with a mode number choosing between an older and a newer derivation. Byte
 * encryption derives an AesEncryption key set from a random salt and a random iteration count,
 * then prefixes both to the ciphertext so that decryption can read them back from the same bytes.
 * Most failures become a null result after a printed stack trace.
 */
package io.zalnetia;

import io.zalnetia.common.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

public class PasswordCrypto {

    /// Constants

    public static final int VERSION = 1;

    /**
     * STRONG_ITERATION_COUNT is the fixed count for the serialized-header format; the other two
     * are the bounds handed to randomInRange on every new encryption.
     */
    public static final int STRONG_ITERATION_COUNT = 1500000;
    public static final int ITERATION_COUNT = 300000;
    public static final int MIN_ITERATION_COUNT = 10000;

    public static final int KEY_LENGTH = 32;               // 256 bits

    private static final String AUTH_LABEL = "auth";       // Unused
    private static final String ENCRYPT_LABEL = "encrypt"; // Unused
    private static final String DECRYPT_LABEL = "decrypt"; // Unused

    /// Modes

    private static final int MODE_LEGACY      = 0; // Legacy behavior
    private static final int MODE_COMPATIBLE  = 1;

    public static EncryptedBlob createEncryptedBlob(String userEmail, String secret) {
        // Salt and iteration count are random per blob and stored in it, so the same email and
        // secret give different content on each call.
        String salt = Base64Codec.encodeBase64(KeyDerivation.randomKey());
        int itCount = KeyDerivation.randomInRange(ITERATION_COUNT, MIN_ITERATION_COUNT);
        try {
            String content = PasswordCrypto.encryptHashedText(userEmail, secret, itCount, salt);
            return new EncryptedBlob(VERSION, content, itCount, salt);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String processText(int mode, String userEmail, String password, int iterations, String salt) {
        try {
            // Mode 0 gives pbkdf2WithTextSalt the raw email+password string, and mode 1 gives it
            // the sha256Encoded value of that string; any other mode returns null, as do argument
            // and security errors.
            return switch (mode) {
                case MODE_LEGACY ->        encryptText(userEmail, password, iterations, salt);
                case MODE_COMPATIBLE ->    encryptHashedText(userEmail, password, iterations, salt);
                default -> null;
            };
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] processBytes(int mode, byte[] data, String password, String secret, String subject) {
        try {
            return switch (mode) {
                case MODE_LEGACY ->        legacyEncryptStub(data, password, secret, subject);
                case MODE_COMPATIBLE ->    encryptBytesHashed(data, password, secret, subject);
                default -> null;
            };
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encryptBytes(byte[] data, String password, String secret, String subject) {
        // Always mode 1, the format that decryptBytesByMode reads with mode 1.
        return processBytes(MODE_COMPATIBLE, data, password, secret, subject);
    }

    public static byte[] decryptBytesByMode(int mode, byte[] data, String password, String secret, String subject)
            throws AesEncryption.AuthenticationException, AesEncryption.DecryptionException {
        try {
            return switch (mode) {
                case MODE_LEGACY ->        decryptBytesWithHeader(data, password, secret, subject);
                case MODE_COMPATIBLE ->    decryptBytesVerbose(data, password, secret, subject);
                default -> null;
            };
        } catch (IllegalArgumentException | AesEncryption.UnsupportedKeySizeException | SecurityException e) {
            // Caught errors are rethrown wrapped, as AuthenticationException when of that type and
            // otherwise as DecryptionException, so they reach callers as one of the declared
            // types.
            if (e instanceof AesEncryption.AuthenticationException)
                throw new AesEncryption.AuthenticationException(e);
            else if (e instanceof AesEncryption.DecryptionException) {
                throw new AesEncryption.DecryptionException(e);
            } else {
                throw new AesEncryption.DecryptionException(e);
            }
        }
    }

    public static void dumpBytes(byte[] data) {
        // Prints the length and then each byte as an unsigned value, so a byte of -1 prints as
        // 255.
        System.out.print("[" + data.length + "] ");
        for (byte x: data) {
            System.out.print((x & 0xFF) +  " ");
        }
        System.out.println("");
    }

    ///
    ///     Keep 'encryptWithPasswordAndMac' format consistent!
    ///
    ///     [[ Total Bytes ]]
    ///     [        4        ][ 32 bytes  ][  variable  ]
    ///     [ iteration count ]( salt bytes )( cipherText )
    ///
    public static byte[] decryptWithPassword(byte[] data, String password)
            throws AesEncryption.DecryptionException, AesEncryption.AuthenticationException {
        // Slices the header written by encryptWithPasswordAndMac: bytes 0-3 hold the count, 4-35
        // the salt, the rest the ciphertext, so a 100-byte input leaves 64 bytes of ciphertext.
        // Any input shorter than 36 bytes makes the slicing throw.
        int itCount = CommonUtils.bytesToInt(Arrays.copyOf(data, 4));
        byte[] salt = Arrays.copyOfRange(data, 4, 4 + 32);
        byte[] cipherText = Arrays.copyOfRange(data, 4 + 32, data.length);
        AesEncryption.KeySet keys = AesEncryption.deriveKeys(password.toCharArray(), salt, itCount);
        try {
            return AesEncryption.decryptWithKeys(keys, cipherText);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encryptWithPasswordAndMac(byte[] data, String password) {
        try {
            // The salt must stay 32 bytes, the length decryptWithPassword slices off, or round
            // trips fail.
            byte[] salt = KeyDerivation.randomKey();
            int itCount = KeyDerivation.randomInRange(ITERATION_COUNT, MIN_ITERATION_COUNT);
            AesEncryption.KeySet keys = AesEncryption.deriveKeys(password.toCharArray(), salt, itCount);
            byte[] cipherText = AesEncryption.encryptWithKeys(keys, data);
            byte[] itCountBytes = CommonUtils.intToBytes(itCount);
            return CommonUtils.concatBytes(new byte[][]{itCountBytes, salt, cipherText});
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }

    /// Encryption implementations

    private static String encryptText(String userEmail, String password, int iterations, String salt) {
        String auth = userEmail + password;
        byte[] cipherText = KeyDerivation.pbkdf2WithTextSalt(auth, salt, iterations, KEY_LENGTH);
        return Base64Codec.encodeBase64(cipherText);
    }

    private static String encryptHashedText(String userEmail, String password, int iterations, String salt) {
        // Because of this hashing step, results from encryptText and this method differ for the
        // same inputs.
        String secretSha256 = Sha2562.sha256Encoded(userEmail + password);
        byte[] cipherText = KeyDerivation.pbkdf2WithTextSalt(secretSha256, salt, iterations, KEY_LENGTH);
        return Base64Codec.encodeBase64(cipherText);
    }

    private static byte[] legacyEncryptStub(byte[] data, String password, String secret, String subject) {
        // Placeholder
        return null;
    }

    ///
    ///     [[ Total Bytes ]]
    ///     [     4      ][ 32 bytes  ][  variable  ]
    ///     [ itCount    ]( salt bytes )( cipherText )
    ///
    private static byte[] encryptBytesHashed(byte[] data, String password, String secret, String subject) {
        try {
            // The key material is nested: sha256Encoded of secret+subject, then sha256Encoded of
            // password plus that value. decryptBytesVerbose rebuilds the same string when both
            // secret and subject are non-null.
            String userSha256 = Sha2562.sha256Encoded(secret + subject);
            String authSha256 = Sha2562.sha256Encoded(password + userSha256);

            byte[] salt = KeyDerivation.randomKey();
            int itCount = KeyDerivation.randomInRange(ITERATION_COUNT, MIN_ITERATION_COUNT);
            AesEncryption.KeySet keys = AesEncryption.deriveKeys(authSha256.toCharArray(), salt, itCount);
            byte[] cipherText = AesEncryption.encryptWithKeys(keys, data);
            byte[] itCountBytes = CommonUtils.intToBytes(itCount);
            return CommonUtils.concatBytes(new byte[][]{itCountBytes, salt, cipherText});
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] decryptBytesWithHeader(byte[] data, String password, String secret, String subject)
            throws AesEncryption.DecryptionException, AesEncryption.AuthenticationException,
            AesEncryption.UnsupportedKeySizeException {

        byte[] encryptedBlob;

        // The input is a Java serialization stream: a UTF string holding Base64 of the encrypted
        // blob, followed by a second UTF string and an int that are read only to move past them.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
             ObjectInputStream in = new ObjectInputStream(bis)) {

            String content = in.readUTF();
            in.readUTF();
            in.readInt();

            encryptedBlob = Base64Codec.decodeBase64(content);
        }
        catch (IOException e) {
            throw new AesEncryption.DecryptionException(e);
        }

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ByteArrayInputStream bis = new ByteArrayInputStream(encryptedBlob)) {

            // The decoded blob holds a 32-byte salt, a 32-byte expected MAC key, a 16-byte IV and
            // then the ciphertext, so a 100-byte blob leaves 20 bytes of ciphertext.
            // ByteArrayInputStream.read fills only what remains, so a short blob leaves zeros at
            // the end of these arrays.
            byte[] salt = new byte[32];
            bis.read(salt);
            // This format always derives from secret+password with the fixed strong count, not
            // from a stored count.
            AesEncryption.KeySet keys = AesEncryption.deriveKeys((secret + password).toCharArray(), salt, STRONG_ITERATION_COUNT);

            byte[] putativeMac = new byte[32];
            bis.read(putativeMac);

            byte[] realMac = keys.getMacKey().getEncoded();
            // MessageDigest.isEqual takes the same time wherever the arrays differ, and a mismatch
            // stops here before any decryption.
            if (!MessageDigest.isEqual(realMac, putativeMac)) {
                throw new AesEncryption.AuthenticationException("Invalid email or password from application. (2)");
            }

            byte[] iv = new byte[16];
            bis.read(iv);
            byte[] cipherText = bis.readAllBytes();

            return AesEncryption.decryptWithIv(keys.getCipherKey(), cipherText, iv);
        }
        catch (IOException e) {
            throw new AesEncryption.DecryptionException(e);
        }
        catch (InvalidKeyException e) {
            // A key that the cipher rejects is reported as an unsupported 256-bit key size.
            throw new AesEncryption.UnsupportedKeySizeException(256);
        }
    }

    private static byte[] decryptBytesVerbose(byte[] data, String password, String secret, String subject)
            throws AesEncryption.AuthenticationException, AesEncryption.DecryptionException {
        System.out.println("\n ==== DECRYPT1 ========");
        String auth = password;
        // Unless both secret and subject are given, the password alone is the derivation input.
        if (subject != null && secret != null) {
            String secretSha256 = Sha2562.sha256Encoded(secret + subject);
            auth = Sha2562.sha256Encoded(password + secretSha256);
        }
        int itCount = CommonUtils.bytesToInt(Arrays.copyOf(data, 4));
        byte[] salt = Arrays.copyOfRange(data, 4, 4 + 32);
        byte[] cipherText = Arrays.copyOfRange(data, 4 + 32, data.length);
        AesEncryption.KeySet keys = AesEncryption.deriveKeys(auth.toCharArray(), salt, itCount);
        try {
            return AesEncryption.decryptWithKeys(keys, cipherText);
        }
        catch (AesEncryption.AuthenticationException e) {
            // On an authentication failure the inputs and the key fingerprint go to standard
            // output, and the exception is then rethrown unchanged.
            System.out.println("itCount = " + itCount);
            System.out.println("salt = " + Base64Codec.encodeBase64(salt));
            System.out.println("keys = " + keys.fingerprint());
            System.out.println("cipherText = " + Base64Codec.encodeBase64(cipherText));
            System.out.println("======================\n");

            throw e;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }
}
