/*
 * Gives migration code access to an older multipart database kept in a "multipart" folder under a
 * DB root, exposing its upload and part pointer records. The constructor opens the database only
 * when that folder exists. With a null root or no folder every field stays null, both list methods
 * return empty iterators, and shutDown and backupRepository do nothing. Callers list uploads and
 * parts while the instance is open, may back the folder up, and call shutDown to close the
 * adaptor.
 */
package io.zalnetia.core.nitritedb.migration.repository;

import io.zalnetia.common.util.MigrationBackup;
import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.repository.multipart.OldPartPointer;
import io.zalnetia.core.nitritedb.migration.repository.multipart.OldUploadPointer;
import io.zalnetia.DbInitException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class OldMultipartRepository {

    private static final String DB_NAME = "multipart";

    private final Path repositoryPath;
    private final NitriteDBAdaptor nitriteDBAdaptor;
    private final NitriteDBAdaptor.Store<String, OldUploadPointer> uploadStore;
    private final NitriteDBAdaptor.Store<String, OldPartPointer> partStore;

    /**
     * Only checks that the folder exists, without opening it, so it costs less than building the
     * repository.
     */
    public static boolean hasOldDBData(Path dbRoot) {
        if (dbRoot == null) {
            return false;
        }
        final Path dbPath = dbRoot.resolve(DB_NAME);
        return Files.exists(dbPath);
    }

    public OldMultipartRepository(Path dbRoot) throws DbInitException {
        if (dbRoot == null) {
            repositoryPath = null;
            nitriteDBAdaptor = null;
            uploadStore = null;
            partStore = null;
        } else {
            final Path dbPath = dbRoot.resolve(DB_NAME);
            if (Files.notExists(dbPath)) {
                // No DB
                repositoryPath = null;
                nitriteDBAdaptor = null;
                uploadStore = null;
                partStore = null;
            } else {
                repositoryPath = dbPath;
                nitriteDBAdaptor = new NitriteDBAdaptor(repositoryPath);
                // Both stores are opened over the one adaptor, each keyed by a String and indexed
                // on the named field, so they share its lifetime and are closed together by
                // shutDown.
                uploadStore = nitriteDBAdaptor.getStoreWithIndex(
                        "org.zalnetia.core.nitritedb.multipart.UploadPointer",
                        "upload",
                        OldUploadPointer.DOC_CONVERTER,
                        "uploadId",
                        OldUploadPointer.INDEX_KEY_TYPE
                );
                partStore = nitriteDBAdaptor.getStoreWithIndex(
                        "org.zalnetia.core.nitritedb.multipart.PartPointer",
                        "part",
                        OldPartPointer.DOC_CONVERTER,
                        "partId",
                        OldPartPointer.INDEX_KEY_TYPE
                );
            }
        }
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    /**
     * An empty iterator stands in when no old database was found, so callers can loop without null
     * checks.
     */
    public CloseableIterator<OldUploadPointer> listUploads() {
        return uploadStore == null
                ? CloseableIterator.emptyIterator()
                : uploadStore.values();
    }

    public CloseableIterator<OldPartPointer> listParts() {
        return partStore == null
                ? CloseableIterator.emptyIterator()
                : partStore.values();
    }

    public void shutDown() {
        if (nitriteDBAdaptor != null) {
            nitriteDBAdaptor.close();
        }
    }

    /**
     * Copies the opened folder under backupRoot with the name multipart; nothing is written when
     * no database was opened.
     */
    public void backupRepository(Path backupRoot) throws IOException {
        if (repositoryPath != null) {
            MigrationBackup.backupFolder("multipart DB", repositoryPath, backupRoot, DB_NAME);
        }
    }
}
