package io.zalnetia.objectStorage.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Blocks written by each codec give the data back from any k of them, and not from fewer. */
class ErasureCodesTest {

    @Test
    void anyTwoOfFourBlocksRebuildTheData() throws Exception {
        byte[] data = new byte[10_001];
        new Random(7).nextBytes(data);
        for (EC.Version version : EC.Version.values()) {
            EC ec = EC.getInstance(version);
            try (var encoded = ec.encode(data, new EC.Configuration(2, 2))) {
                List<EC.Block> blocks = encoded.blocks();
                for (int i = 0; i < 4; i++) {
                    for (int j = i + 1; j < 4; j++) {
                        // Blocks travel as bytes, so each decode gets copies.
                        var pair = List.of(copy(blocks.get(j)), copy(blocks.get(i)));
                        assertArrayEquals(data, ec.decode(pair), version + " blocks " + i + "," + j);
                    }
                }
                assertThrows(UnsuccessfulDecodeException.class, () -> ec.decode(List.of(copy(blocks.get(3)))), version.toString());
            }
        }
    }

    @Test
    void blocksOfDifferentObjectsAreRejected() {
        EC ec = EC.getInstance(EC.Version.CAUCHY);
        try (var a = ec.encode(new byte[100], new EC.Configuration(2, 2));
             var b = ec.encode(new byte[200], new EC.Configuration(2, 2))) {
            assertThrows(UnsuccessfulDecodeException.class, () -> ec.decode(List.of(a.blocks().get(0), b.blocks().get(1))));
        }
    }

    private static EC.Block copy(EC.Block block) {
        return new EC.Block(block.parameters(), block.bytes().toByteArray());
    }
}
