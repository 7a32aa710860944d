/*
 * Extends a typed store with RocksDB merge writes whose operands use the schema's secondary codec,
 * kept separate from the value codec passed to the parent. A merge can go straight to the
 * database, or be wrapped as a batch operation for a BatchWriter to apply at commit.
 * purgeEmptyValues scans the whole column family and deletes each entry whose stored value is null
 * or empty.
 */
package io.zalnetia;

import java.util.Objects;

import org.dratania.rocksdb.api.ColumnFamilyHandle;
import org.dratania.rocksdb.api.RocksDBException;
import org.dratania.rocksdb.api.RocksIterator;
import org.dratania.rocksdb.api.WriteBatch;

public class MergeStore<K, V, O> extends TypedStore<K, V> {

    private final Codec<O> secondaryCodec;

    MergeStore(final RocksDatabase database, final String name, final ColumnFamilyHandle columnFamily,
               final StoreSchema<K, V, O> schema) {
        super(database, name, columnFamily, true, schema.getKeyCodec(), schema.getValueCodec());
        this.secondaryCodec = schema.getSecondaryCodec();
    }

    public void merge(final K key, final O value) {
        try {
            // Key and operand are serialised here with the key and secondary codecs, and how the
            // operand combines with the existing value is left to the column family's merge
            // operator.
            database.merge(columnFamily, keySerde.serialise(key), this.secondaryCodec.serialise(value));
        } catch (RocksDBException e) {
            throw new RuntimeException(e);
        }
    }

    public BatchWriter.BatchOperation deferredPut(final K key, final O value) {
        // Serialises eagerly, so codec errors surface when the operation is built rather than at
        // commit, and the captured bytes reflect the value at this moment.
        return new MergeOperation(columnFamily, keySerde.serialise(key), secondaryCodec.serialise(value));
    }

    public void purgeEmptyValues() {
        try (final RocksIterator iterator = database.newIterator(columnFamily)) {
            iterator.seekToFirst();
            while (iterator.isValid()) {
                final byte[] value = iterator.value();
                if (value == null || value.length == 0) {
                    // Each delete is written directly to the database as the scan reaches it, and
                    // the warning decodes the key with the key codec so the log shows it readably.
                    database.delete(columnFamily, iterator.key());
                    io.zalnetia.common.Loggers.systemLogger.warn("DELETED EMPTY VALUE IN DB STORE '{}' WITH KEY '{}'", getName(), keySerde.deserialise(iterator.key()));
                }
                iterator.next();
            }
            // status() raises any error the scan hit, and that error is wrapped like the write
            // errors.
            iterator.status();
        } catch (RocksDBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Batch form of merge holding already serialised bytes; apply adds the merge to the batch so
     * it is written together with the rest at commit.
     */
    private static final class MergeOperation implements BatchWriter.BatchOperation {

        private final ColumnFamilyHandle handle;
        private final byte[] key;
        private final byte[] value;

        MergeOperation(ColumnFamilyHandle handle, byte[] key, byte[] value) {
            this.handle = Objects.requireNonNull(handle);
            this.key = Objects.requireNonNull(key);
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public void apply(WriteBatch batch) {
            batch.merge(handle, key, value);
        }
    }
}
