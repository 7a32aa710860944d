package io.zalnetia;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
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

/**
 * RSA key generation, encryption and decryption.
 */
public class RsaCipher {

    /**
     * OAEP with a 2048-bit key holds at most 256 - 2*32 - 2 = 190 bytes of plaintext when SHA-256
     * is the digest.
     */
    private static final int MAX_PUBLIC_ENCRYPT_SIZE = 190; // RSA/ECB/OAEPWithSHA-256AndMGF1Padding
    /**
     * A 2048-bit modulus makes every RSA ciphertext exactly 256 bytes. decrypt and decryptHybrid
     * rely on this to find the wrapped key.
     */
    private static final int PRIVATE_BLOCK_SIZE = 256; // key length 2048

    /**
     * Generates a public-private keypair
     *
     * @return the keypair
     */
    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // Both size constants above assume this key length. Changing it here breaks how
            // encrypt and decrypt split their input.
            keyGen.initialize(2048);
            return keyGen.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts a payload using a public key. If the payload is too large, hybrid encryption with a randomly generated secret AES key is used.
     *
     * @param publicKey the public key to encrypt with
     * @param payload   the payload to encrypt
     * @return the encrypted payload : RSA Cipher text, or the RSA encrypted AES key followed by the AES encrypted payload
     */
    public static byte[] encrypt(PublicKey publicKey, byte[] payload) {
        // Payloads of up to 190 bytes are sealed with RSA alone. Anything larger gets a fresh AES
        // key.
        if (payload.length > MAX_PUBLIC_ENCRYPT_SIZE)
            return encryptHybrid(publicKey, payload);

        return rsaEncryptOaep(publicKey, payload);
    }

    /**
     * Decrypts a payload using a private key. If the payload is too large, hybrid decryption is used.
     *
     * @param privateKey the private key to decrypt with
     * @param payload    the RSA cipher text, or the RSA encrypted AES key followed by the AES encrypted payload
     * @return the payload decrypted
     */
    public static byte[] decrypt(PrivateKey privateKey, byte[] payload) {
        // Input is told apart only by its length. Anything of 256 bytes or less is taken as one
        // RSA block, and anything longer as a wrapped key followed by AES data.
        if (payload.length > PRIVATE_BLOCK_SIZE)
            return decryptHybrid(privateKey, payload);

        return rsaDecryptOaep(privateKey, payload);
    }

    /**
     * Encodes a keypair.
     *
     * @param keyPair the keypair to encode
     * @return the encoded keypair
     */
    public static byte[] encodeKeyPair(KeyPair keyPair) {
        if (keyPair == null || keyPair.getPublic() == null || keyPair.getPrivate() == null)
            throw new IllegalArgumentException("Invalid keypair");

        byte[] publicBytes = keyPair.getPublic().getEncoded();
        byte[] publicBytesLen = ByteUtils.shortToBytes((short) publicBytes.length);
        byte[] privateBytes = keyPair.getPrivate().getEncoded();
        byte[] privateBytesLen = ByteUtils.shortToBytes((short) privateBytes.length);

        // Layout: 2-byte public length, 2-byte private length, X.509 public bytes, PKCS#8 private
        // bytes. Each length must fit in a short.
        byte[] encodedKeyPair = ByteUtils.concat(new byte[][]{publicBytesLen, privateBytesLen, publicBytes, privateBytes});

        return encodedKeyPair;
    }

    /**
     * Decodes a keypair.
     *
     * @param encodedKeyPair the encoded keypair
     * @return the decoded keypair
     */
    public static KeyPair decodeKeyPair(byte[] encodedKeyPair) {
        if (encodedKeyPair == null || encodedKeyPair.length < 4)
            throw new IllegalArgumentException("Invalid encodedKeyPair bytes");

        // Expects the two 2-byte length headers plus a remainder. Any other piece count is
        // rejected.
        byte[][] split1 = ByteUtils.split(encodedKeyPair, new int[]{2, 2});
        if (split1.length != 3)
            throw new IllegalArgumentException("Invalid encodedKeyPair format");
        int publicSize = ByteUtils.bytesToShort(split1[0]);
        int privateSize = ByteUtils.bytesToShort(split1[1]);

        // The remainder is cut by the stored lengths into public and private key bytes.
        byte[][] split2 = ByteUtils.split(split1[2], new int[]{publicSize, privateSize});
        if (split2.length != 2)
            throw new IllegalArgumentException("Invalid encodedKeyPair format");

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // These specs match what getEncoded returns for RSA keys: X.509 for the public key and
            // PKCS#8 for the private key.
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(split2[0]);
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(split2[1]);

            PublicKey publicKey = keyFactory.generatePublic(pubSpec);
            PrivateKey privateKey = keyFactory.generatePrivate(privSpec);

            return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes a key.
     *
     * @param privateKey the private key to encode
     * @return the key bytes
     */
    public static byte[] encodeKey(Key privateKey) {
        // Any key is accepted. The output is a 2-byte length followed by the encoding, the form
        // that privateKeyFromBytes and publicKeyFromBytes read.
        byte[] encoded = privateKey.getEncoded();
        byte[] lengthBytes = ByteUtils.shortToBytes((short) encoded.length);
        byte[] keyBytes = ByteUtils.concat(new byte[][]{lengthBytes, encoded});
        return keyBytes;
    }

    /**
     * Loads a private key from its Base64 representation.
     *
     * @param privateKeyInBase64 the private key in Base64
     * @return the private key
     */
    public static PrivateKey loadPrivateKey(String privateKeyInBase64) {
        return privateKeyFromBytes(Base64Codec.decodeBase64(privateKeyInBase64));
    }

    public static PrivateKey privateKeyFromBytes(byte[] keyBytes) {
        // Reads the length written by encodeKey and copies exactly that many bytes, ignoring any
        // after them. Input shorter than 2 + len makes the copy throw.
        short len = ByteUtils.bytesToShort(keyBytes[0], keyBytes[1]);
        byte[] cleanKeyBytes = new byte[len];
        System.arraycopy(keyBytes, 2, cleanKeyBytes, 0, len);
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(cleanKeyBytes));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads a public key from its Base64 representation.
     *
     * @param publicKeyInBase64 the public key in Base64
     * @return the public key
     */
    public static PublicKey loadPublicKey(String publicKeyInBase64) {
        return publicKeyFromBytes(Base64Codec.decodeBase64(publicKeyInBase64));
    }

    public static PublicKey publicKeyFromBytes(byte[] keyBytes) {
        // Same length-prefixed layout as privateKeyFromBytes, parsed as an X.509 public key.
        short len = ByteUtils.bytesToShort(keyBytes[0], keyBytes[1]);
        byte[] cleanKeyBytes = new byte[len];
        System.arraycopy(keyBytes, 2, cleanKeyBytes, 0, len);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(cleanKeyBytes));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }


    private static byte[] encryptHybrid(PublicKey publicKey, byte[] payload) {
        // Each call uses a new AES key. Only its encoding goes through RSA, so that encoding must
        // stay within 190 bytes.
        SecretKey secretKey = AesCipher.generateKey();
        byte[] secretKeyBytes = AesCipher.encodeKey(secretKey);

        byte[] encryptedSecretKeyBytes = rsaEncryptOaep(publicKey, secretKeyBytes);
        byte[] encryptedPayload = AesCipher.encrypt(secretKey, payload);

        // Output is the 256-byte RSA block followed by the AES ciphertext, the order decryptHybrid
        // splits on.
        return ByteUtils.concat(new byte[][]{encryptedSecretKeyBytes, encryptedPayload});
    }

    private static byte[] rsaEncryptOaep(PublicKey publicKey, byte[] payload) {
        Cipher cipher;
        try {
            // With the SunJCE provider this transformation uses SHA-1 for MGF1, unlike the
            // explicit parameters of encryptOaepSha256. Ciphertext from one pair cannot be opened
            // by the other.
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        try {
            return cipher.doFinal(payload);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] decryptHybrid(PrivateKey privateKey, byte[] encryptedSecretKeyBytesAndPayload) {
        // At least one byte must follow the 256-byte wrapped key.
        if (encryptedSecretKeyBytesAndPayload.length <= PRIVATE_BLOCK_SIZE)
            throw new IllegalArgumentException("Invalid input length");

        byte[][] bytes = ByteUtils.split(encryptedSecretKeyBytesAndPayload, new int[]{PRIVATE_BLOCK_SIZE});
        byte[] secretKeyBytes = bytes[0];
        byte[] payload = bytes[1];

        // A wrong private key or a damaged block fails in rsaDecryptOaep with a wrapped
        // BadPaddingException before AES is tried.
        SecretKey secretKey = AesCipher.toSecretKey(rsaDecryptOaep(privateKey, secretKeyBytes));
        return AesCipher.decrypt(secretKey, payload);
    }

    private static byte[] rsaDecryptOaep(PrivateKey privateKey, byte[] payload) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        try {
            return cipher.doFinal(payload);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts a payload with RSA alone, using the RSA/ECB/OAEPPadding mode with SHA-256 and MGF1.
     *
     * @param publicKey the public key to encrypt with
     * @param payload   the payload to encrypt
     * @return the encrypted payload : RSA Cipher text
     */
    public static byte[] encryptOaepSha256(PublicKey publicKey, byte[] payload) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            // Sets SHA-256 for both the OAEP digest and MGF1, with the default empty label.
            // decryptOaepSha256 must use the same parameters.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        } catch (InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException |
                 InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        try {
            return cipher.doFinal(payload);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts a payload with RSA alone, using the RSA/ECB/OAEPPadding mode with SHA-256 and MGF1.
     *
     * @param privateKey the private key to decrypt with
     * @param payload    the RSA cipher text
     * @return the payload decrypted
     */
    public static byte[] decryptOaepSha256(PrivateKey privateKey, byte[] payload) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        } catch (InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException |
                 InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        try {
            return cipher.doFinal(payload);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

}
