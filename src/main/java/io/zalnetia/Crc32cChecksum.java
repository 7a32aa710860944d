/*
 * Returns the CRC-32C of a whole byte array as an unsigned 32-bit value held in a long.
 */
package io.zalnetia;

import java.util.zip.CRC32C;

public class Crc32cChecksum {

    public static long checksum(byte[] bytes) {

        final CRC32C crc = new CRC32C();
        crc.update(bytes, 0, bytes.length);
        return crc.getValue();
    }
}
