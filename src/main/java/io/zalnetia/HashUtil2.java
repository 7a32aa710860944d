package io.zalnetia;

import java.util.HexFormat;

/**
 * Text form of hashes kept in block metadata: lowercase hex.
 */
public class HashUtil2 {

    public static String toHex(byte[] hash) {
        return HexFormat.of().formatHex(hash);
    }

    public static String toHashString(byte[] hash) {
        return toHex(hash);
    }

    public static String hash(byte[] hash) {
        return toHex(hash);
    }
}
