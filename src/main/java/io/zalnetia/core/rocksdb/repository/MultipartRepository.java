/*
 * Keeps multipart upload state in a RocksDB database in the "multipart" repositories directory,
 * using two typed stores: upload settings keyed by upload id, and part records keyed by part name.
 * Parts are written either at once through savePart, or staged into a caller's batch through
 * putPart and deletePart, which write nothing until the caller commits that batch. Both stores are
 * opened on the one database, so every access must come before close.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.BatchWriter;
import io.zalnetia.DataPlaneInitException;
import io.zalnetia.MultipartPartHandler;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.S3Settings;
import io.zalnetia.SealedKeyRecord;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

public class MultipartRepository {
    private static final String DIRECTORY_NAME = "multipart";

    private final RocksDatabase database;
    private final TypedStore<String, S3Settings> uploadEntries;
    private final TypedStore<String, SealedKeyRecord> partEntries;

    public MultipartRepository() throws DataPlaneInitException {
        try {
            Path dir = AppDirs.getRepositoriesDir().resolve(DIRECTORY_NAME);
            AppDirs.ensureDirectory(dir);

            database = new RocksDatabase.Builder(dir.toString(), RocksOptionsFactory.createOptions())
                .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
                .build();
            uploadEntries = database.openStringKeyStore("multipart", S3Settings.class);
            partEntries = database.openStringKeyStore("partObject", SealedKeyRecord.class);
        } catch (RocksDBException e) {
            // Any RocksDB failure while opening becomes the one checked init exception, and no
            // half-built repository is returned.
            throw new DataPlaneInitException(e);
        }
    }

    public S3Settings findUpload(String uploadId) {
        return uploadEntries.get(uploadId);
    }

    public Stream<S3Settings> streamUploads() {
        return uploadEntries.valueIterator().stream();
    }

    /**
     * Seeks to the formatted name for this upload and part number, passing false where
     * UserActionRepository passes true for a closed lower bound. takeWhile stops at the first name
     * not starting with uploadId, because keys are sorted and parts of one upload are adjacent. A
     * maxParts of 0 gives an empty stream.
     */
    public Stream<SealedKeyRecord> streamParts(String uploadId, int partNumber, int maxParts) {
        String searchPartName = MultipartPartHandler.formatPartName(uploadId, partNumber);
        return partEntries.valueIterator(searchPartName, false)
            .stream()
            .takeWhile(part -> part.getName().startsWith(uploadId))
            .limit(maxParts);
    }

    public BatchWriter newWriteBatch() {
        return database.newBatch();
    }

    public void putUpload(String uploadId, S3Settings upload) {
        Loggers.systemLogger.debug("Setting upload entry in DB with id '{}'", uploadId);
        uploadEntries.put(uploadId, upload);
    }

    public void savePart(String partId, SealedKeyRecord part, S3Settings upload, boolean updateUpload) {
        Loggers.systemLogger.debug("Setting part entry in DB with id '{}'", partId);

        // Part and upload go into one batch, so they are committed together. The upload is keyed
        // by upload.getName(), not by partId.
        BatchWriter writeBatch = newWriteBatch();
        writeBatch.add(partEntries.putOperation(partId, part));
        if (updateUpload) {
            writeBatch.add(uploadEntries.putOperation(upload.getName(), upload));
        }
        writeBatch.commit();
    }

    public void putPart(String partId, SealedKeyRecord part, BatchWriter writeBatch) {
        writeBatch.add(partEntries.putOperation(partId, part));
    }

    public SealedKeyRecord getPart(String partId) {
        return partEntries.get(partId);
    }

    /**
     * Only the upload entry is removed, at once and outside any batch; its part entries are left
     * as they are.
     */
    public void deleteUpload(String uploadId) {
        Loggers.systemLogger.debug("Delete upload entry in DB with id '{}'", uploadId);

        uploadEntries.remove(uploadId);
    }

    public void deletePart(String partId, BatchWriter writeBatch) {
        Loggers.systemLogger.debug("Delete part entry in DB with id '{}'", partId);

        writeBatch.add(partEntries.deleteOperation(partId));
    }

    public final void close() {
        database.close();
    }
}
