/*
 * Stores block metadata for cache recovery in its own RocksDB database under the repositories
 * directory, keeps one entry per name, and lists all entries oldest first by creation time.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.DbInitException;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.RocksDatabase;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.core.rocksdb.repository.cache.BlockMetadata;

import java.util.Comparator;
import java.util.List;

import org.dratania.rocksdb.api.RocksDBException;

public class CacheRecoveryRepository {
    private static final String recoveryDirName = "cacheRecovery";

    private final RocksDatabase database;
    private final TypedStore<String, BlockMetadata> recoveryHistory;

    /**
     * Only RocksDB failures are wrapped in DbInitException; other exceptions propagate unchanged.
     */
    public CacheRecoveryRepository() throws DbInitException {
        try {
            var path = AppDirs.getRepositoriesDir()
                .resolve(recoveryDirName);

            database = new RocksDatabase.Builder(path.toString(), RocksOptionsFactory.createOptions())
                .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
                .build();
            recoveryHistory = database.openStringKeyStore("cacheRecoveryHistory", BlockMetadata.class);
        } catch (RocksDBException e) {
            throw new DbInitException(e);
        }
    }

    public void saveRecoveryEntry(BlockMetadata metadata) {
        // A later entry with the same name replaces the earlier one.
        this.recoveryHistory.put(metadata.getName(), metadata);
    }

    public List<BlockMetadata> listRecoveryEntries() {
        try (var iterator = this.recoveryHistory.valueIterator()) {
            // toList runs inside the try block, so every value is read before the iterator is
            // closed.
            return iterator.stream().sorted(Comparator.comparingLong(BlockMetadata::getCreatedAt)).toList();
        }
    }

    public void close() {
        this.database.close();
    }
}
