/*
 * Provides RSA-2048 key handling, signing and encryption. encrypt and decrypt choose their method
 * by length. Short plaintexts are encrypted directly with RSA-OAEP. Longer ones use a fresh AES
 * key from AesEncryption, which is itself RSA-wrapped and placed in front of the AES output, and
 * decrypt uses the input length to tell the two forms apart. Keys are serialized with 2-byte
 * length prefixes through CommonUtils. Many failures are printed and turned into null or false
 * instead of being thrown, so callers must check results.
 */
package io.zalnetia;

import io.zalnetia.common.util.CommonUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RsaCrypto {

    /**
     * Largest OAEP-with-SHA-256 payload for a 2048-bit key: 256 - 2*32 - 2 = 190 bytes.
     */
    private static final int MAX_DIRECT_PLAINTEXT = 190;
    /**
     * Size of one RSA-2048 ciphertext, which is also the length of the wrapped AES key at the
     * front of a hybrid message.
     */
    private static final int RSA_BLOCK_SIZE = 256;

    /**
     * Returns a new 2048-bit pair, or null if the platform has no RSA generator.
     */
    public static KeyPair generateKeyPair() {
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.genKeyPair();
            return kp;
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }
    }

    /**
     * A 190-byte plaintext still goes direct; at 191 bytes the hybrid form takes over.
     */
    public static byte[] encrypt(PublicKey key, byte[] plaintext) throws InvalidKeyException {
        if (plaintext.length > MAX_DIRECT_PLAINTEXT) {
            return hybridEncrypt(key, plaintext);
        } else {
            return rsaEncryptOaep(key, plaintext);
        }
    }

    public static byte[] decrypt(PrivateKey key, byte[] ciphertext)
            throws IOException, InvalidKeyException {
        // Direct OAEP output is exactly 256 bytes for a 2048-bit key. Hybrid output is 256 bytes
        // plus at least 32 AES bytes (IV and one block), so length alone separates the two forms.
        if (ciphertext.length > RSA_BLOCK_SIZE) {
            return hybridDecrypt(key, ciphertext);
        } else {
            return rsaDecryptOaep(key, ciphertext);
        }
    }

    /**
     * Returns null if SHA256withRSA is unavailable; an invalid key or a signing error is thrown
     * instead.
     */
    public static byte[] sign(PrivateKey privateKey, byte[] dataBytes)
            throws InvalidKeyException, SignatureException {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            sig.update(dataBytes);
            return sig.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean verifyText(
            PublicKey publicKey, String signatureBase64, String dataBase64) {
        // Both arguments are Base64 text, and the signature is checked over the decoded data
        // bytes, not over the text.
        return verifySignature(
                publicKey, Base64Codec.decodeBase64(signatureBase64), Base64Codec.decodeBase64(dataBase64));
    }

    /**
     * False means either a signature mismatch or a printed failure in setup or verification;
     * callers cannot tell which.
     */
    public static boolean verifySignature(
            PublicKey publicKey, byte[] signatureBytes, byte[] dataBytes) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(dataBytes);
            return sig.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Layout is a 2-byte public length, a 2-byte private length, the X.509 public encoding and
     * then the PKCS#8 private encoding; decodeKeyPair reads the same order. Returns null if either
     * half is missing.
     */
    public static byte[] encodeKeyPair(final KeyPair keyPair) {
        if (keyPair == null || keyPair.getPublic() == null || keyPair.getPrivate() == null) {
            return null;
        }

        byte[] publicBytes = keyPair.getPublic().getEncoded();
        byte[] publicLen = CommonUtils.shortToBytes((short) publicBytes.length);
        byte[] privateBytes = keyPair.getPrivate().getEncoded();
        byte[] privateLen = CommonUtils.shortToBytes((short) privateBytes.length);
        return CommonUtils.concatBytes(publicLen, privateLen, publicBytes, privateBytes);
    }

    public static KeyPair decodeKeyPair(byte[] keyBytes)
            throws IOException, InvalidKeyException {
        // Input too short to hold the two length fields gives null rather than an exception.
        if (keyBytes == null || keyBytes.length < 4) {
            return null;
        }

        // Must split into exactly three parts: the two length fields and the remainder holding
        // both encodings.
        byte[][] parts = CommonUtils.splitBytes(keyBytes, new int[] {2, 2});
        if (parts.length != 3) {
            throw new InvalidKeyException();
        }

        short publicLen = CommonUtils.bytesToShort(parts[0]);
        short privateLen = CommonUtils.bytesToShort(parts[1]);

        // The remainder is cut by the stored lengths, and anything other than two pieces is
        // rejected.
        byte[][] keys = CommonUtils.splitBytes(parts[2], new int[] {publicLen, privateLen});
        if (keys.length != 2) {
            throw new InvalidKeyException();
        }

        // A failure to parse either encoding is printed and gives null.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keys[0]);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keys[1]);
            PublicKey pub = keyFactory.generatePublic(publicKeySpec);
            PrivateKey priv = keyFactory.generatePrivate(privateKeySpec);
            return new KeyPair(pub, priv);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encodeKey(Key key) {
        return Base64Codec.encodeBase64(encodeKeyBytes(key));
    }

    /**
     * Prefixes the key's encoding with its length in two bytes, the form that decodePrivateKey and
     * decodePublicKey read.
     */
    public static byte[] encodeKeyBytes(Key key) {
        byte[] keyBytes = key.getEncoded();
        byte[] keyLen = CommonUtils.shortToBytes((short) keyBytes.length);
        return CommonUtils.concatBytes(keyLen, keyBytes);
    }

    public static PrivateKey parsePrivateKey(String privateKeyEncoded) {
        return decodePrivateKey(Base64Codec.decodeBase64(privateKeyEncoded));
    }

    public static PrivateKey decodePrivateKey(byte[] keyBytes) {
        // Reads the 2-byte length, then copies that many bytes from offset 2. Trailing bytes are
        // ignored, and a shorter input throws from System.arraycopy.
        short keyLen = CommonUtils.bytesToShort(new byte[] {keyBytes[0], keyBytes[1]});
        byte[] buf = new byte[keyLen];
        System.arraycopy(keyBytes, 2, buf, 0, keyLen);
        try {
            // The bytes must be PKCS#8; a parse failure is printed and gives null.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(buf));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PublicKey parsePublicKey(String publicKeyEncoded) {
        return decodePublicKey(Base64Codec.decodeBase64(publicKeyEncoded));
    }

    public static PublicKey decodePublicKey(byte[] keyBytes) {
        // Same length-prefixed read as decodePrivateKey, but parses X.509 public key bytes.
        short keyLen = CommonUtils.bytesToShort(new byte[] {keyBytes[0], keyBytes[1]});
        byte[] buf = new byte[keyLen];
        System.arraycopy(keyBytes, 2, buf, 0, keyLen);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(buf));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Result is the 256-byte RSA-wrapped AES key followed by the AesEncryption.encrypt output
     * (16-byte IV, then ciphertext). Example: a 300-byte plaintext gives 256 + 16 + 304 = 576
     * bytes.
     */
    private static byte[] hybridEncrypt(final PublicKey publicKey, final byte[] plaintext)
            throws InvalidKeyException {
        final SecretKey aesKey = AesEncryption.generateKey();

        // The 32-byte AES key fits well under the 190-byte OAEP limit.
        final byte[] keyBytes = rsaEncryptOaep(publicKey, AesEncryption.getKeyBytes(aesKey));
        final byte[] dataBytes = AesEncryption.encrypt(aesKey, plaintext);

        return CommonUtils.concatBytes(keyBytes, dataBytes);
    }

    private static byte[] rsaEncryptOaep(final PublicKey publicKey, final byte[] plaintext)
            throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // No parameter spec is passed, so the OAEP settings beyond what the transformation
            // string names come from the provider's defaults for that name.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(plaintext);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | IllegalBlockSizeException
                | BadPaddingException e) {
            // Provider, size and padding failures are printed and give null.
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] hybridDecrypt(final PrivateKey privateKey, final byte[] ciphertext )
            throws InvalidKeyException, IOException {
        // Requires more than one RSA block, so that AES data follows the wrapped key.
        if (ciphertext.length <= RSA_BLOCK_SIZE) {
            throw new IOException("Invalid input.");
        }

        // Splits off the first 256 bytes as the wrapped key; the rest is the IV plus the AES
        // ciphertext.
        byte[][] encParts =
                CommonUtils.splitBytes(
                        ciphertext,
                        new int[] {RSA_BLOCK_SIZE});

        final byte[] aesKeyBytes = rsaDecryptOaep(privateKey, encParts[0]);
        final SecretKey aesKey = AesEncryption.aesKeyFromBytes(aesKeyBytes);
        try {
            final byte[] plainBytes = AesEncryption.decrypt(aesKey, encParts[1]);
            return plainBytes;
        } catch (AesEncryption.DecryptionException ex) {
            // AES failures here and RSA padding failures in rsaDecryptOaep both surface as the
            // same IOException message.
            throw new IOException("Invalid input.");
        }
    }

    private static byte[] rsaDecryptOaep(final PrivateKey privateKey, final byte[] ciphertext)
            throws InvalidKeyException, IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(ciphertext);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException ex) {
            // A wrong private key or altered ciphertext fails the OAEP check and is reported as
            // IOException.
            throw new IOException("Invalid input.");
        }
        return null;
    }

    /**
     * Sets SHA-256 explicitly for both the OAEP digest and MGF1, with the default empty label.
     * Data longer than 190 bytes for a 2048-bit key fails with IllegalBlockSizeException, which is
     * printed and gives null.
     */
    public static byte[] encryptOaepSha256(PublicKey pubKey, byte[] data) throws InvalidKeyException, IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1",
                new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey, oaepParams);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
            throw new IOException("Invalid input.");
        } catch (InvalidKeyException e) {
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counterpart of encryptOaepSha256 with the same explicit parameters. A padding failure
     * becomes IOException, an invalid key is rethrown, and other failures give null.
     */
    public static byte[] decryptOaepSha256(PrivateKey privKey, byte[] ciphertext)
            throws InvalidKeyException, IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1",
                new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, privKey, oaepParams);
            return cipher.doFinal(ciphertext);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
            throw new IOException("Invalid input.");
        } catch (InvalidKeyException e) {
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
