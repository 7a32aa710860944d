/*
 * Converts between bytes and standard Base64 text with the JDK codec; both method pairs behave
 * alike, mapping null to null, and decoding throws IllegalArgumentException on text outside the
 * standard alphabet.
 */
package io.zalnetia;

import java.util.Base64;

public class Base64Codec {


    public static byte[] decode(String base64) {
        if (base64 == null) return null;
        return Base64.getDecoder().decode(base64);
    }

    public static String encode(byte[] bytes) {
        if (bytes == null) return null;
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeBase64(final String str) {
        return str == null ? null : Base64.getDecoder().decode(str);
    }

    public static String encodeBase64(final byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }
}
