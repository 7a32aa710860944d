package org.dratania.rocksdb.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dratania.rocksdb.api.callbacks.ColumnFamilyOptionsProvider;
import org.dratania.rocksdb.api.callbacks.CompactionFilter;
import org.dratania.rocksdb.api.callbacks.MergeOperator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binding over the native library, as TestRocksDB drives it. */
class RocksDBBindingTest {

    @TempDir
    Path dir;

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String s(byte[] v) {
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** Concatenates operands onto the value; drops "drop" and rewrites "old" on compaction. */
    private static Options options() {
        return new Options.Builder()
                .setCreateIfMissing(true)
                .setTableFormatOptions(new BlockBasedTableOptions.Builder()
                        .setFilterPolicy(new BloomFilter(10)).setLRUBlockCacheCapacity(1 << 20).build())
                .setMergeOperator(new MergeOperator() {
                    public String name() {
                        return "concat";
                    }

                    public Result partialMerge(byte[] key, List<byte[]> operands) {
                        return Result.error();
                    }

                    public Result fullMerge(byte[] key, byte[] existing, List<byte[]> operands) {
                        StringBuilder sb = new StringBuilder(existing == null ? "" : s(existing));
                        operands.forEach(o -> sb.append(s(o)));
                        return Result.ok(b(sb.toString()));
                    }
                })
                .setCompactionFilter(new CompactionFilter() {
                    public String name() {
                        return "dropper";
                    }

                    public Result filter(int level, byte[] key, byte[] value) {
                        return switch (s(value)) {
                            case "drop" -> Result.toFilterOut();
                            case "old" -> Result.toChange(b("new"));
                            default -> Result.toKeep();
                        };
                    }
                })
                .build();
    }

    private static RocksDB open(Path dir, Options options) throws RocksDBException {
        return RocksDB.open(options, dir.toString(), ColumnFamilyOptionsProvider.fromSingle(options));
    }

    @Test
    void dataSurvivesReopenAndBatchesSnapshotsAndMergesWork() throws Exception {
        try (Options options = options()) {
            RocksDB db = open(dir, options);
            ColumnFamilyHandle cf = db.getColumnFamily("test");
            db.put(cf, b("k1"), b("a"));
            db.put(cf, b("k3"), b("gone"));
            Snapshot snapshot = db.newSnapshot();
            try (WriteBatch batch = db.newWriteBatch()) {
                batch.put(cf, b("k2"), b("b"));
                batch.delete(cf, b("k3"));
                batch.merge(cf, b("k1"), b("+"));
                db.writeBatch(batch);
            }
            try (ReadOptions atSnapshot = new ReadOptions.Builder().setSnapshot(snapshot).build()) {
                assertEquals("gone", s(db.get(atSnapshot, cf, b("k3"))));
                assertNull(db.get(atSnapshot, cf, b("k2")));
            }
            snapshot.close();
            db.close();

            db = open(dir, options);
            assertEquals(java.util.Set.of("default", "test"), db.getAllColumnFamilyNames());
            cf = db.getColumnFamily("test");
            assertEquals("a+", s(db.get(cf, b("k1"))));
            assertNull(db.get(cf, b("k3")));
            List<String> keys = new ArrayList<>();
            try (RocksIterator it = db.newIterator(cf)) {
                for (it.seekToFirst(); it.isValid(); it.next()) {
                    keys.add(s(it.key()) + "=" + s(it.value()));
                }
            }
            assertEquals(List.of("k1=a+", "k2=b"), keys);
            db.close();
        }
    }

    @Test
    void compactionFilterDropsAndRewritesValues() throws Exception {
        try (Options options = options(); RocksDB db = open(dir, options)) {
            db.put(b("x"), b("drop"));
            db.put(b("y"), b("old"));
            db.put(b("z"), b("keep"));
            db.compactRange(null, null);
            assertNull(db.get(b("x")));
            assertArrayEquals(b("new"), db.get(b("y")));
            assertArrayEquals(b("keep"), db.get(b("z")));
        }
    }

    @Test
    void closingTheDatabaseClosesItsObjectsAndRejectsCalls() throws Exception {
        try (Options options = options()) {
            RocksDB db = open(dir, options);
            RocksIterator it = db.newIterator();
            WriteBatch batch = db.newWriteBatch();
            db.close();
            assertFalse(it.isOwningHandle());
            assertFalse(batch.isOwningHandle());
            assertThrows(IllegalStateException.class, () -> db.get(b("k")));
            assertThrows(IllegalStateException.class, it::seekToFirst);
        }
    }
}
