/*
 * Keeps a persistent rollback queue in the "rollback" repositories directory, with one metadata
 * reference per file node keyed by node id, and a single info record holding a delete process id.
 * processQueue removes every queued key and then the info record, which resets the repository.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.Codec;
import io.zalnetia.DataPlaneInitException;
import io.zalnetia.MetadataReference;
import io.zalnetia.NameHolder;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

public class RollbackRepository {
    private static final String DIRECTORY_NAME = "rollback";

    /**
     * The one fixed key of rollbackInfo, so that store holds at most one record.
     */
    private static final byte ROLLBACK_KEY = 0;

    private final TypedStore<String, MetadataReference> rollbackQueue;
    private final TypedStore<Byte, NameHolder> rollbackInfo;
    private final RocksDatabase database;

    public RollbackRepository() throws DataPlaneInitException {
        try {
            Path dir = AppDirs.getRepositoriesDir().resolve(DIRECTORY_NAME);

            database = new RocksDatabase.Builder(dir.toString(), RocksOptionsFactory.createOptions())
                .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
                .build();
            rollbackQueue = database.openStringKeyStore("rollbackQueueObjects", MetadataReference.class);
            // Info keys use a one-byte codec and values are stored as JSON.
            rollbackInfo = database.openStore("rollbackInfo", Codec.singleByte(), Codec.json(NameHolder.class));
        } catch (RocksDBException e) {
            throw new DataPlaneInitException(e);
        }
    }

    public void enqueue(FileNode fileNode) {
        String name = fileNode.getId();
        NodeMetadata metadata = fileNode.getMetadata();
        MetadataReference fileContainer = new MetadataReference(name, metadata);
        // Keyed by node id, so enqueuing the same node again replaces its earlier entry.
        rollbackQueue.put(name, fileContainer);
    }

    public Stream<MetadataReference> streamQueue() {
        return rollbackQueue.valueIterator().stream();
    }

    public void removeFromQueue(String name) {
        rollbackQueue.remove(name);
    }

    public void saveInfo(String deleteProcessId) {
        NameHolder info = new NameHolder(deleteProcessId);
        // Replaces any id saved before.
        rollbackInfo.put(ROLLBACK_KEY, info);
    }

    public void deleteInfo() {
        rollbackInfo.remove(ROLLBACK_KEY);
    }

    public NameHolder getInfo() {
        return rollbackInfo.get(ROLLBACK_KEY);
    }

    public void processQueue() {
        // The try block closes the key iterator once the queue has been walked.
        try (Stream<String> queueStream = rollbackQueue.keyIterator().stream()) {
            queueStream.forEach(this::removeFromQueue);
        }

        // Runs only after every queued key is removed, so if a removal throws, the info record
        // stays.
        deleteInfo();
    }

    public void close() {
        database.close();
    }
}
