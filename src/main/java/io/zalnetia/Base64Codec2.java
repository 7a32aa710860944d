package io.zalnetia;

import java.util.Base64;

public class Base64Codec2 {
    public static byte[] decodeBase64(final String str) {
        return str == null ? null : Base64.getDecoder().decode(str);
    }

    public static String encodeBase64(final byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }
}
