package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Cache pages are encrypted in place, and blocks waiting for upload are stored as JSON. */
class CacheCipherAndQueueTest {

    private static byte[] random(int length, long seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void pagesEncryptInPlaceAndDecryptBack() {
        var cipher = new AdiantumCipher(random(32, 1), 12);
        byte[] tweak = "volume-block1".getBytes(StandardCharsets.UTF_8);
        for (int length : new int[] {5, 16, 37856, 131072}) {
            byte[] page = random(length, length);
            byte[] encrypted = cipher.encrypt(page, tweak);
            assertEquals(length, encrypted.length);
            assertFalse(Arrays.equals(page, encrypted));
            assertArrayEquals(page, cipher.decrypt(encrypted, tweak));
        }
        byte[] page = random(4096, 7);
        byte[] a = cipher.encrypt(page, "k0".getBytes(StandardCharsets.UTF_8));
        byte[] b = cipher.encrypt(page, "k1".getBytes(StandardCharsets.UTF_8));
        // another page index changes the whole page, not only a prefix
        assertNotEquals(a[0], b[0]);
        assertNotEquals(a[4095], b[4095]);
        // a wrong key does not decrypt
        assertFalse(Arrays.equals(page, new AdiantumCipher(random(32, 2), 12).decrypt(a, "k0".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void queuedBlockReadsBackWithItsSequenceAndKey() throws Exception {
        var block = new BlockInfo("42_3_7", "volume-1", (short) 2, 4096, 9L);
        block.setSourcePath("000017");
        var mapper = new ObjectMapper();
        var read = mapper.readValue(mapper.writeValueAsString(block), BlockInfo.class);
        assertEquals("42_3_7", read.getPath());
        assertEquals("volume-1", read.getName());
        assertEquals("000017", read.getSourcePath());
        assertEquals(4096, read.getSize());
        assertEquals(9L, read.getTimestamp());
        assertEquals(2, read.getFlags());
        assertEquals(42L, read.toKey().getInode());
        assertEquals(3, read.toKey().getBlockNumber());
        assertFalse(read.isCompressed());
        // the queue's mark on a failed block survives the store
        block.setCompressed(true);
        assertEquals(true, mapper.readValue(mapper.writeValueAsString(block), BlockInfo.class).isCompressed());
        // a written block whose stored bytes are fewer than its data is compressed
        assertEquals(true, new BlockInfo("42_3_8", "volume-1", 16777216L, 4096, 9L).isCompressed());
    }
}
