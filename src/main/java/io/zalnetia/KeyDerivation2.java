package io.zalnetia;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KeyDerivation2 {

    public static final int KEY_LENGTH = 32;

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
        byte[] res = secretKey.getEncoded();
        return res;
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
