package io.zalnetia.core.rocksdb.repository.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.AggregationKey;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The metadata records every volume job stores: versions, their blocks and block sharing. */
class MetadataRecordsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void fileVersionWithItsBlocksSurvivesItsJsonForm() throws Exception {
        Inode inode = new Inode(7L);
        FileVersion version = new FileVersion(inode, 100L, (short) 1, 5L, 6_000_000L);
        version.setBlockSize(4_194_304);
        BlockMetadata first = new BlockMetadata(7L, (short) 0, 3L, (short) 0, 4_194_304L, "aa");
        BlockMetadata second = new BlockMetadata(7L, (short) 1, 3L, (short) 0, 1_805_696L, "bb");
        second.setAggregation(new BlockVersionAggregation("100_0/7_1_3", (short) 2));
        inode.addObjects(version, Map.of(0, first, 1, second));
        first.setInCloud(true);

        StringWriter out = new StringWriter();
        try (var generator = JSON.getFactory().createGenerator(out)) {
            version.writeTo(generator);
        }
        Inode reloaded = new Inode(7L);
        FileVersion copy = new FileVersion((ArrayNode) JSON.readTree(out.toString()), List.of(reloaded), false);

        assertEquals(version, copy);
        assertEquals(6_000_000L, copy.getSize());
        Map<Integer, BlockMetadata> blocks = copy.getBlocks();
        assertEquals(Set.of(0, 1), blocks.keySet());
        assertTrue(blocks.get(0).isInCloud());
        assertEquals("100_0/7_1_3", blocks.get(1).getAggregationKey());
        assertEquals("bb", blocks.get(1).getHash());
        assertEquals(second, copy.getTail());
        assertThrows(io.zalnetia.ReasonFailureException.class,
                () -> new FileVersion((ArrayNode) JSON.readTree(out.toString()), List.of(new Inode(8L)), false));

        // nodes are stamped with the monotonic clock (epoch nanoseconds) or with epoch milliseconds
        long now = io.zalnetia.common.Time.currentMonotonicMillis();
        FileVersion stamped = new FileVersion(new Inode(8L), 1L, (short) 1, now, 0L);
        assertTrue(java.time.Duration.between(stamped.getCreatedAt(), java.time.Instant.now()).abs().toMinutes() < 1);
        assertEquals(java.time.Instant.ofEpochMilli(5L), copy.getCreatedAt().truncatedTo(java.time.temporal.ChronoUnit.MILLIS));
    }

    @Test
    void aBlockSharedByTwoVersionsBelongsToNeitherAloneUntilOneLetsGo() {
        Inode inode = new Inode(9L);
        FileVersion older = new FileVersion(inode, 1L, (short) 1, 1L, 10L);
        FileVersion newer = new FileVersion(inode, 2L, (short) 1, 2L, 10L);
        BlockMetadata shared = new BlockMetadata(9L, (short) 0, 1L, (short) 0, 10L, "h");
        inode.addObjects(older, Map.of(0, shared));
        inode.putObject(newer, 0, new BlockMetadata(9L, (short) 0, 1L, (short) 0, 10L, "h"));

        assertEquals(1, inode.getObjects().size());
        assertTrue(older.getObjectsByOwner().isEmpty());
        assertTrue(newer.getObjectsByOwner().isEmpty());

        inode.removeOwner(older);
        assertEquals(Map.of(0, shared), newer.getObjectsByOwner());
        inode.removeOwner(newer);
        assertTrue(inode.getObjects().isEmpty());
    }

    @Test
    void aVersionMovedToAnotherInodeKeepsItsBlocks() {
        Inode inode = new Inode(9L);
        FileVersion version = new FileVersion(inode, 1L, (short) 1, 1L, 10L);
        BlockMetadata block = new BlockMetadata(9L, (short) 0, 1L, (short) 0, 10L, "h");
        inode.addObjects(version, Map.of(0, block));

        version.setInodeId(12L);
        assertEquals(12L, version.getInodeNumber());
        assertEquals(Map.of(0, block), version.getBlocks());
        assertTrue(inode.getObjects().isEmpty());
    }

    @Test
    void aStoredVersionThatFailsToLoadLeavesTheCurrentOneCurrent() throws Exception {
        FileHistory history = new FileHistory(7L, 1L, 10L, (short) 1);
        Inode inode = history.getCurrentVersion().getInode();
        history.appendVersion(new FileVersion(inode, 2L, (short) 1, 2L, 20L), Map.of());
        history.appendVersion(new FileVersion(inode, 3L, (short) 1, 3L, 30L), Map.of());
        StringWriter out = new StringWriter();
        try (var generator = JSON.getFactory().createGenerator(out)) {
            history.writeTo(generator);
        }
        ArrayNode stored = (ArrayNode) JSON.readTree(out.toString());
        // the second version is current; the first names an inode the history does not hold
        stored.set(0, JSON.getNodeFactory().numberNode(1));
        ((ArrayNode) stored.get(4).get(0)).set(0, JSON.getNodeFactory().numberNode(99L));

        assertEquals(2L, new FileHistory(stored, false).getCurrentVersion().getVmtime());
    }

    @Test
    void aggregationKeysAndPairsKeepTheirParts() {
        AggregationKey key = AggregationKey.parse("100_3/7_1_3");
        assertEquals("100_3", key.getFragment());
        assertEquals("7_1_3", key.getVersionId());
        assertEquals(key, AggregationKey.parse(key.toString()));
        assertEquals(3, AggregationKey.fragmentIndex("100_3", 100));
        assertEquals(-1, AggregationKey.fragmentIndex("50_3", 100));
        assertThrows(IllegalArgumentException.class, () -> AggregationKey.parse("no-separator"));

        CacheValue pointer = new CacheValue(12L, 34L);
        assertEquals(12L, pointer.getParentInode());
        assertEquals(34L, pointer.getNodeKey());
        assertEquals(pointer, new CacheValue(12L, 34L));
    }
}
