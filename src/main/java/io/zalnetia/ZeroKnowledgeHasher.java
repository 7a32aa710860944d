/*
 * Derives a Base64-encoded 32-byte key from a passphrase with PBKDF2; only protocol version 1 is
 * accepted, and any other version raises UnsupportedVersionException.
 */
package io.zalnetia;

import java.security.SecureRandom;

public class ZeroKnowledgeHasher {

    private static final int KEY_LENGTH = 32;
    private static final int VERSION = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String deriveKey(String passphrase, byte[] salt, int iterations, int version) throws UnsupportedVersionException {
        switch (version) {
            case VERSION:
                return Base64Codec.encode(Pbkdf2.deriveKey(passphrase.toCharArray(), salt, iterations, KEY_LENGTH));
        }
        throw new UnsupportedVersionException(version);
    }

}
