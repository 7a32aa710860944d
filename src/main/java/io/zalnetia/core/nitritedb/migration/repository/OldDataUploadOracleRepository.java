/*
 * Opens the old upload-queue database under a base path and exposes two inode-keyed stores of
 * OldOracleNode records, one for objects still to sync and one for objects already synced. With a
 * null base path, or when neither the database folder nor its checkpoint folder exists, every
 * store stays null and each accessor does nothing or returns null or an empty iterator. A
 * checkpoint folder present at construction makes the constructor delete the database folder and
 * set hasPendingReload before opening the adaptor. resetWithCheckpoint closes the database, moves
 * its folder to the checkpoint path and opens a new one; deleteCheckpointFolder removes the
 * checkpoint and shutdown closes the adaptor.
 */
package io.zalnetia.core.nitritedb.migration.repository;

import io.zalnetia.DbInitException;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.MigrationBackup;
import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle.OldOracleNode;
import io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle.OldSyncedFileData;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldDataObjectMetadata;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldOldReedSolInfo;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldPositiveEfficientNumber;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public final class OldDataUploadOracleRepository {

    /**
     * File.pathSeparator is the path-list separator, so the folder is named ":queue" on Unix-like
     * systems and ";queue" on Windows; the checkpoint folder appends CHECKPOINT_SUFFIX to that
     * name.
     */
    private static final String DB_NAME = File.pathSeparator + "queue";
    private static final String CHECKPOINT_SUFFIX = "_backup";

    private final Path repositoryPath;
    private final Path checkpointPath;
    /**
     * Set once in the constructor: true only if the checkpoint folder existed then;
     * resetWithCheckpoint leaves it unchanged.
     */
    private final boolean hasPendingReload;

    /**
     * Not final because resetWithCheckpoint closes and replaces the adaptor and both stores.
     */
    private NitriteDBAdaptor nitriteDBAdaptor;

    private NitriteDBAdaptor.Store<Long, OldOracleNode> objectToSyncStore;
    private NitriteDBAdaptor.Store<Long, OldOracleNode> syncedObjectStore;

    /**
     * Same existence test as the constructor, without opening any database.
     */
    public static boolean hasOldDBData(Path basePath) {
        if (basePath == null) return false;
        Path oldRepositoryPath = basePath.resolve(DB_NAME);
        Path oldCheckpointPath = basePath.resolve(DB_NAME + CHECKPOINT_SUFFIX);
        return Files.exists(oldRepositoryPath) || Files.exists(oldCheckpointPath);
    }

    public OldDataUploadOracleRepository(Path basePath) throws DbInitException {
        if (basePath == null) {
            repositoryPath = null;
            checkpointPath = null;
            hasPendingReload = false;
            nitriteDBAdaptor = null;
            objectToSyncStore = null;
            syncedObjectStore = null;
            return;
        }

        Path oldRepositoryPath = basePath.resolve(DB_NAME);
        Path oldCheckpointPath = basePath.resolve(DB_NAME + CHECKPOINT_SUFFIX);

        if (Files.notExists(oldRepositoryPath) && Files.notExists(oldCheckpointPath)) {
            repositoryPath = null;
            checkpointPath = null;
            hasPendingReload = false;

            nitriteDBAdaptor = null;

            objectToSyncStore = null;
            syncedObjectStore = null;
            return;
        }

        repositoryPath = oldRepositoryPath;
        checkpointPath = oldCheckpointPath;

        boolean foundPendingReload = false;
        if (Files.exists(oldCheckpointPath)) {
            try {
                // A failed delete is ignored; the reload is still flagged and initDB opens
                // whatever is left at the path.
                CommonUtils.deleteRecursively(oldRepositoryPath);
            } catch (IOException ignored) {
            }

            foundPendingReload = true;
        }
        hasPendingReload = foundPendingReload;

        initDB();
    }

    private void initDB() throws DbInitException {
        // Map.of pairs stored class names with the Old* classes handed to the adaptor, and rejects
        // duplicate keys.
        nitriteDBAdaptor = new NitriteDBAdaptor(repositoryPath, Map.of(
                "org.zalnetia.core.nitritedb.metadata.SyncedFileData", OldSyncedFileData.class,
                "org.zalnetia.core.nitritedb.metadata.DataObjectMetadata", OldDataObjectMetadata.class,
                "org.zalnetia.core.nitritedb.metadata.PositiveEfficientNumber", OldPositiveEfficientNumber.class,
                "org.zalnetia.objectStorage.ec.ReedSolInfo", OldOldReedSolInfo.class
        ));

        // Both stores use the same type name and an index on "inode"; only the collection name,
        // "objectsToSync" or "syncedObjects", tells them apart.
        objectToSyncStore = nitriteDBAdaptor.getStoreWithIndex(
                "org.zalnetia.core.nitritedb.objects.OracleNode",
                "objectsToSync",
                OldOracleNode.DOC_CONVERTER,
                "inode",
                OldOracleNode.INDEX_KEY_TYPE
        );

        syncedObjectStore = nitriteDBAdaptor.getStoreWithIndex(
                "org.zalnetia.core.nitritedb.objects.OracleNode",
                "syncedObjects",
                OldOracleNode.DOC_CONVERTER,
                "inode",
                OldOracleNode.INDEX_KEY_TYPE
        );
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    // ---- OBJECTS TO SYNC ---- //

    public void putObjectToSync(OldOracleNode oracleNode) {
        if (objectToSyncStore != null) {
            objectToSyncStore.put(oracleNode.getInode(), oracleNode);
        }
    }

    public void updateObjectToSync(OldOracleNode oracleNode) {
        // Unlike putObjectToSync, only overwrites an inode already in the store; an absent inode
        // is skipped without error.
        if (objectToSyncStore != null && objectToSyncStore.contains(oracleNode.getInode())) {
            objectToSyncStore.put(oracleNode.getInode(), oracleNode);
        }
    }

    public OldOracleNode getObjectToSync(long inode) {
        return objectToSyncStore == null ? null : objectToSyncStore.get(inode);
    }

    public void deleteObjectToSync(long inode) {
        if (objectToSyncStore != null) {
            objectToSyncStore.delete(inode);
        }
    }

    public CloseableIterator<OldOracleNode> getAllObjectsToSync() {
        // The caller owns the returned iterator and should close it; an empty iterator is returned
        // when no database was opened.
        return objectToSyncStore == null ? CloseableIterator.emptyIterator() : objectToSyncStore.values();
    }

    // ---- SYNCED OBJECTS ---- //

    public void putSyncedObject(OldOracleNode oracleNode) {
        if (syncedObjectStore != null) {
            syncedObjectStore.put(oracleNode.getInode(), oracleNode);
        }
    }

    public void updateSyncedObject(OldOracleNode oracleNode) {
        if (syncedObjectStore != null && syncedObjectStore.contains(oracleNode.getInode())) {
            syncedObjectStore.put(oracleNode.getInode(), oracleNode);
        }
    }

    public OldOracleNode getSyncedObject(long inode) {
        return syncedObjectStore == null ? null : syncedObjectStore.get(inode);
    }

    public void deleteSyncedObject(long inode) {
        if (syncedObjectStore != null) {
            syncedObjectStore.delete(inode);
        }
    }

    public CloseableIterator<OldOracleNode> getAllSyncedObjects() {
        return syncedObjectStore == null ? CloseableIterator.emptyIterator() : syncedObjectStore.values();
    }

    // ---- MISC ---- //

    public void resetWithCheckpoint() {
        // An instance with no database returns without touching the disk.
        if (nitriteDBAdaptor == null || repositoryPath == null || checkpointPath == null) return;

        // close DB
        // move the repository folder to the checkpoint folder
        // recreate
        try {
            // The adaptor is closed before the move so the folder is not held open, and the move
            // precedes initDB so the new database starts at an empty path; Commons IO
            // moveDirectory throws if the checkpoint folder already exists, which leaves the
            // adaptor closed.
            nitriteDBAdaptor.close();
            FileUtils.moveDirectory(repositoryPath.toFile(), checkpointPath.toFile());

            // Cleared before reopening so that, if initDB fails, accessors see null stores and
            // become no-ops instead of using a closed adaptor.
            nitriteDBAdaptor = null;
            objectToSyncStore = null;
            syncedObjectStore = null;

            initDB(); // recreate DB
        } catch (IOException e) {
            // Checked failures are rethrown unchecked because this method declares no exceptions.
            throw new UncheckedIOException(e);
        } catch (DbInitException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteCheckpointFolder() {
        if (checkpointPath == null) return;

        try {
            // Delete failures are ignored, so the checkpoint folder may remain.
            CommonUtils.deleteRecursively(checkpointPath);
        } catch (IOException ignored) {
        }
    }

    public boolean hasPendingReload() {
        return hasPendingReload;
    }

    public void shutdown() {
        if (nitriteDBAdaptor != null) {
            nitriteDBAdaptor.close();
        }
    }

    public void backupRepository(Path backupPath) throws IOException {
        if (repositoryPath == null) return;

        // The copy is stored under the same DB_NAME; an instance with no database skips the
        // backup.
        MigrationBackup.backupFolder("upload queue DB", repositoryPath, backupPath, DB_NAME);
    }
}
