/*
 * Static helpers that convert ints and shorts to and from big-endian byte arrays, join arrays, and
 * cut an array into chunks of given sizes.
 */
package io.zalnetia;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;

import java.util.Arrays;
import java.util.stream.IntStream;

public class ByteUtils {

    /** Convenience byte array representation of int **/
    public static byte[] intToBytes(final int value) {
        return Ints.toByteArray(value);
    }

    /** bytes must be of length 4 **/
    public static int bytesToInt(final byte... bytes) throws IllegalArgumentException {
        // Guava would accept a longer array and read its first four bytes; this check rejects any
        // length but 4.
        if (bytes.length != 4) {
            throw new IllegalArgumentException("Argument length must be 4");
        }
        return Ints.fromByteArray(bytes);
    }

    /** Convenience byte array representation of short **/
    public static byte[] shortToBytes(final short value) {
        return Shorts.toByteArray(value);
    }

    /** bytes must be of length 2 **/
    public static short bytesToShort(final byte... bytes) {
        if (bytes.length != 2) {
            throw new IllegalArgumentException("Argument length must be 2");
        }
        return Shorts.fromByteArray(bytes);
    }

    public static byte[] concat(final byte[]... arrays) {
        int totalSize = 0;
        for (final byte[] array : arrays) {
            // Null entries are skipped in both passes, so concat(a, null, b) equals concat(a, b).
            // With no arrays the result is empty.
            if (array != null) {
                totalSize += array.length;
            }
        }
        final byte[] result = new byte[totalSize];
        int offset = 0;
        for (final byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }

    /** splits bytes in chunks **/
    public static byte[][] split(final byte[] bytes, final int... sizes) {
        final int totalSize = IntStream.of(sizes).sum();
        if (totalSize > bytes.length) {
            // Sizes that ask for more bytes than exist fail before any copy is made.
            throw new ArrayIndexOutOfBoundsException(bytes.length);
        }
        // one extra chunk if bytes are left over after the given sizes
        final byte[][] result = new byte[sizes.length + (bytes.length == totalSize ? 0 : 1)][];
        int offset = 0;
        for (int i = 0; i < sizes.length; i++) {
            result[i] = Arrays.copyOfRange(bytes, offset, offset + sizes[i]);
            offset += sizes[i];
        }
        if (result.length > sizes.length) {
            // get leftovers
            result[result.length - 1] = Arrays.copyOfRange(bytes, offset, bytes.length);
        }
        return result;
    }
}
