/*
 * Runs an end-to-end exercise of the wrapper against a database kept under the user's home
 * directory. It opens the database with a custom merge operator and compaction filter, drops any
 * column family named test left by an earlier run, and then obtains a handle by that name. It
 * writes ten keys, walks them forward and backward with iterators, deletes and merges random keys,
 * and applies a write batch. Finally it reads through an iterator bound to a snapshot taken before
 * those changes.
 */
package org.dratania.rocksdb.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.dratania.rocksdb.api.callbacks.ColumnFamilyOptionsProvider;
import org.dratania.rocksdb.api.callbacks.CompactionFilter;
import org.dratania.rocksdb.api.callbacks.MergeOperator;

public class TestRocksDB {

    /**
     * 512 MiB; the product is computed in int and fits, as 536,870,912.
     */
    private static final long MAX_TOTAL_WAL_SIZE = 512 * 1024 * 1024;

    private static final int MAX_LOG_FILE_NUM = 1;

    private static final int MAX_LOG_FILE_SIZE = 1;

    private static final long DEFAULT_COMPACTION_MEMTABLE_MEMORY_BUDGET = 512 * 1024 * 1024;

    private static final long MAX_BYTES_FOR_LEVEL_BASE = 256 * 1024 * 1024;

    private static final int BLOOM_FILTER_BITS_PER_KEY = 10;

    /**
     * 8 MiB, that is 8,388,608 bytes.
     */
    private static final long LRU_BLOCK_CACHE_CAPACITY = 8 * 1024 * 1024;

    public static void main(final String[] args) throws RocksDBException, InterruptedException, IOException {
        final Path testDir = Files.createDirectories(Path.of(System.getProperty("user.home"), ".rocksdb-test"));
        System.out.println("====================================================================================");
        System.out.println("Using this directory to store DB and library file: " + testDir);
        System.out.println("====================================================================================");
        // Set before any options or database object is built below, so the library directory
        // points at the test directory.
        System.setProperty("jnr-rocksdb.lib.path.dir", testDir.toString());

        // Database-wide settings; per-column-family settings, including the merge operator and
        // compaction filter, go into cfOptions instead.
        final Options dbOptions = new Options.Builder()
            .setMaxTotalWalSize(MAX_TOTAL_WAL_SIZE)
            .setKeepLogFileNum(MAX_LOG_FILE_NUM)
            .setMaxLogFileSize(MAX_LOG_FILE_SIZE)
            .setCreateIfMissing(true)
            .build();

        final Options cfOptions = new Options.Builder()
            .optimizeUniversalStyleCompaction(DEFAULT_COMPACTION_MEMTABLE_MEMORY_BUDGET)
            .setMaxBytesForLevelBase(MAX_BYTES_FOR_LEVEL_BASE)
            .setTableFormatOptions(
                new BlockBasedTableOptions.Builder()
                    .setFilterPolicy(new BloomFilter(BLOOM_FILTER_BITS_PER_KEY))
                    .setLRUBlockCacheCapacity(LRU_BLOCK_CACHE_CAPACITY)
                    .build()
            )
            .setMergeOperator(newMergeOperator())
            .setCompactionFilter(newCompactionFilter())
            .build();

        final String dbPath = testDir.resolve("test-db").toString();

        // The column family options reach open through ColumnFamilyOptionsProvider.fromSingle
        // wrapping cfOptions.
        final RocksDB db = RocksDB.open(dbOptions, dbPath, ColumnFamilyOptionsProvider.fromSingle(cfOptions));

        System.out.println(db.nativeHandle);
        System.out.println(db.getAllColumnFamilyNames());

        // Drops a test family from an earlier run before the handle below is obtained.
        if (db.containsColumnFamily("test")) {
            db.dropColumnFamily("test");
        }

        final ColumnFamilyHandle cf = db.getColumnFamily("test");

        final int dbSize = 10;

        for (int i = 0; i < dbSize; i++) {
            // Zero-padding to eight digits, e.g. 7 becomes 00000007, makes byte order of the keys
            // match numeric order for the iterators.
            final String key = String.format("%08d", i);
            // Read once before the put and once after it, so each key prints its absent and then
            // present state.
            System.out.printf("GET = \"%s\"%n", s(safeGetWithIOBypass(db, cf, b(key))));
            db.put(cf, b(key), b("123"));
            System.out.printf("GET = \"%s\"%n", s(safeGetWithIOBypass(db, cf, b(key))));
        }

        System.out.println();

        try (final RocksIterator it = db.newIterator(cf)) {
            it.seekToFirst();
            while (it.isValid()) {
                System.out.printf("ITER-KEY = \"%s\"%n", s(it.key()));
                System.out.printf("ITER-VAL = \"%s\"%n", s(it.value()));
                System.out.println();
                it.next();
            }
        }

        System.out.println();

        try (final RocksIterator it = db.newIterator(cf)) {
            // Same walk in reverse, starting from the largest key and moving with prev.
            it.seekToLast();
            while (it.isValid()) {
                System.out.printf("ITER-KEY = \"%s\"%n", s(it.key()));
                System.out.printf("ITER-VAL = \"%s\"%n", s(it.value()));
                System.out.println();
                it.prev();
            }
        }

        // Taken after the ten puts and before the random deletes and merges, so reads through it
        // see the store as of this point.
        final Snapshot snapshot = db.newSnapshot();

        // The fixed seed makes the sequence of chosen keys the same on every run.
        final Random rnd = new Random(1234);

        for (int i = 0; i < 100; i++) {
            System.out.println("================");
            System.out.println(i);
            System.out.println("================");
            // nextInt(10) yields 0 to 9, matching exactly the ten keys written above.
            final String key = String.format("%08d", rnd.nextInt(10));
            final byte[] val = safeGetWithIOBypass(db, cf, b(key));
            if (val != null) {
                // Delete followed by merge leaves a merge operand over a tombstone; fullMerge
                // below returns existingValue and ignores the one-byte operand.
                db.delete(cf, b(key));
                db.merge(cf, b(key), new byte[1]);
                System.out.printf("GET = \"%s\"%n", s(safeGetWithIOBypass(db, cf, b(key))));
            } else {
                System.out.println("GET = \"null\"");
            }
        }

        System.out.println("--------------------------");

        db.put(cf, b("haha"), b("nope"));
        db.put(cf, b("heh?"), b("what"));

        // All three writes are applied together by the single writeBatch call, and
        // try-with-resources closes the batch afterwards.
        try (final WriteBatch batch = db.newWriteBatch()) {
            batch.put(cf, b("bela"), b("ciao"));
            batch.delete(cf, b("haha"));
            batch.merge(cf, b("heh?"), new byte[1]);
            db.writeBatch(batch);
        }

        // haha was deleted in the batch; heh? keeps what because fullMerge returns the existing
        // value and drops the operand.
        System.out.printf("haha = \"%s\"%n", s(safeGet(db, cf, b("haha"))));
        System.out.printf("heh? = \"%s\"%n", s(safeGet(db, cf, b("heh?"))));
        System.out.printf("bela = \"%s\"%n", s(safeGet(db, cf, b("bela"))));

        System.out.println("--------------------------");

        final ReadOptions readOptions = new ReadOptions.Builder().setSnapshot(snapshot).build();

        System.out.println();

        // Bound to the earlier snapshot, so this walk lists the keys as they stood at that point,
        // without haha, heh? or bela.
        try (final RocksIterator it = db.newIterator(readOptions, cf)) {
            it.seekToFirst();
            while (it.isValid()) {
                System.out.printf("ITER-KEY = \"%s\"%n", s(it.key()));
                System.out.printf("ITER-VAL = \"%s\"%n", s(it.value()));
                System.out.println();
                it.next();
            }
        }

        db.newIterator(readOptions, cf);
        db.newSnapshot();
        db.newWriteBatch();

        // The snapshot is closed before db.close because its release passes the database handle.
        snapshot.close();
        readOptions.close();
        db.close();
        dbOptions.close();
        cfOptions.close();

        System.out.println("Sleeping...");
        TimeUnit.SECONDS.sleep(3);
        System.out.println("WOKE UP!");
    }

    /**
     * Treats an empty value as absent: it compacts only the range from key to key, so the
     * compaction filter, which drops zero-length values, can remove it, and returns null.
     */
    private static byte[] safeGet(final RocksDB db, final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
        byte[] bytes = db.get(cf, key);
        if (bytes != null && bytes.length == 0) {
            System.out.println("GET returned empty value, calling manual compaction...");
            db.compactRange(cf, key, key);
            bytes = null;
        }
        return bytes;
    }

    /**
     * keyMayExist returning false means the key is surely absent, so get is skipped; true may be a
     * false positive, so get still runs.
     */
    private static byte[] safeGetWithIOBypass(final RocksDB db, final ColumnFamilyHandle cf, final byte[] key) throws RocksDBException {
        if (!db.keyMayExist(cf, key)) {
            return null;
        }
        byte[] bytes = db.get(cf, key);
        if (bytes != null && bytes.length == 0) {
            System.out.println("GET returned empty value, calling manual compaction...");
            db.compactRange(cf, key, key);
            bytes = null;
        }
        return bytes;
    }

    private static byte[] b(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps null to null so missing values print as null.
     */
    private static String s(final byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * partialMerge always reports an error, so operands are not combined pairwise; fullMerge
     * returns the existing value unchanged, ignoring every operand.
     */
    private static MergeOperator newMergeOperator() {
        return new MergeOperator() {
            @Override
            public String name() {
                return "test";
            }

            @Override
            public Result partialMerge(final byte[] key, final List<byte[]> operandsList) {
                return Result.error();
            }

            @Override
            public Result fullMerge(final byte[] key, final byte[] existingValue, final List<byte[]> operandsList) {
                return Result.ok(existingValue);
            }
        };
    }

    private static CompactionFilter newCompactionFilter() {
        return new CompactionFilter() {
            @Override
            public String name() {
                return "test";
            }

            @Override
            public Result filter(final int level, final byte[] key, final byte[] existingValue) {
                // Keeps non-empty values and filters out zero-length ones, which is what the read
                // helpers rely on when they compact after an empty get.
                return existingValue.length > 0 ? Result.toKeep() : Result.toFilterOut();
            }
        };
    }
}
