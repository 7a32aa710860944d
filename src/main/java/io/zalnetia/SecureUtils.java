/*
 * Generates random byte arrays from a fresh SecureRandom per call, and zeroes char arrays in
 * place, doing nothing when given null.
 */
package io.zalnetia;

import java.security.SecureRandom;
import java.util.Random;

public class SecureUtils {

    public static byte[] randomBytes(int count) {
        Random rand = new SecureRandom();
        byte[] nonce = new byte[count];
        rand.nextBytes(nonce);

        return nonce;
    }

    public static void wipe(char[] value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length; ++i) {
            value[i] = 0;
        }
    }
}
