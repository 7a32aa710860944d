/*
 * Splits a secret into shares with the com.codahale.shamir Scheme and joins them back. Each share
 * is stored as a 4-byte index followed by the share bytes, so the index travels with it. The
 * String variants take and return Base64.
 */
package io.zalnetia;

import com.codahale.shamir.Scheme;

import io.zalnetia.common.util.CommonUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ShamirSecretSharing {

    /**
     * The secret text is Base64 that is decoded before splitting, not arbitrary text.
     */
    public static String[] splitText(final String secretText, final int maxShards, final int minShards) {
        return splitBytes(Base64Codec.decodeBase64(secretText), maxShards, minShards);
    }

    public static String[] splitBytes(final byte[] secretBytes, final int maxShards, final int minShards) {
        return Arrays.stream(splitSecret(secretBytes, maxShards, minShards)).map(b -> Base64Codec.encodeBase64(b)).toArray(String[]::new);
    }

    public static String joinShares(final String[] sharesBase64, final int maxShards, final int minShards) throws IOException {
        final byte[] secret = combineSecret(Arrays.stream(sharesBase64).map(s -> Base64Codec.decodeBase64(s)).toArray(byte[][]::new), maxShards, minShards);
        return Base64Codec.encodeBase64(secret);
    }

    /**
     * Scheme numbers its shares 1 to maxShards, and each share is prefixed with its number.
     * Example: maxShards 5 and minShards 3 give five shards numbered 1 to 5, any three of which
     * recover the secret.
     */
    public static byte[][] splitSecret(final byte[] secret, final int maxShards, final int minShards) {
        Scheme scheme = new Scheme(new SecureRandom(), maxShards, minShards);
        Map<Integer, byte[]> shareMap = scheme.split(secret);
        byte[][] result = new byte[shareMap.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = CommonUtils.concatBytes(CommonUtils.intToBytes(i + 1), shareMap.get(i + 1));
        }
        return result;
    }

    /**
     * Shards whose first four bytes repeat overwrite one another in the map, so duplicates count
     * once. A shard that does not split into an index and a body raises IOException.
     */
    public static byte[] combineSecret(final byte[][] shards, final int maxShards, final int minShards) throws IOException {
        Map<Integer, byte[]> shareMap = new HashMap<>();
        for (byte[] shard : shards) {
            final byte[][] kv = CommonUtils.splitBytes(shard, new int[] {4});
            if (kv == null || kv.length != 2) {
                throw new IOException();
            }
            shareMap.put(CommonUtils.bytesToInt(kv[0]), kv[1]);
        }
        Scheme scheme = new Scheme(new SecureRandom(), maxShards, minShards);
        return scheme.join(shareMap);
    }
}
