/*
 * Reads and edits an older namespaces database during migration, addressed by namespace id. The
 * constructor resolves DB_NAME against the root and opens a single indexed store only if that path
 * exists. Otherwise all fields stay null, lookups return null, listing yields an empty iterator,
 * and removal and shutDown do nothing. The static namespaceIsPresent helpers open a short-lived
 * instance, query it and close it on every return path, while other callers must pair the
 * constructor with shutDown.
 */
package io.zalnetia.core.nitritedb.migration.repository;

import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.repository.namespaces.OldNamespaceDBObject;
import io.zalnetia.DbInitException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class OldNamespacesRepository {

    private static final String DB_NAME = File.pathSeparator + "namespaces.db";

    private final Path repositoryPath;
    private final NitriteDBAdaptor nitriteDBAdaptor;
    private final NitriteDBAdaptor.Store<String, OldNamespaceDBObject> namespacesStore;

    public static boolean hasOldDBData(Path dbRoot) {
        if (dbRoot == null) {
            return false;
        }
        final Path namespacesDBPath = dbRoot.resolve(DB_NAME);
        return Files.exists(namespacesDBPath);
    }

    public static boolean namespaceIsPresent(Path dbRoot, String nsId)
            throws DbInitException {
        // List.of rejects a null id with NullPointerException before any database is opened.
        return namespaceIsPresent(dbRoot, List.of(nsId));
    }

    public static boolean namespaceIsPresent(Path dbRoot, List<String> nsIds)
            throws DbInitException {
        // If the constructor throws DbInitException, no instance exists and the finally block
        // below is never reached, so nothing is left to close.
        final OldNamespacesRepository oldNamespacesRepository = new OldNamespacesRepository(dbRoot);
        try {
            // true as soon as any of the given namespaces is found
            for (String nsId : nsIds) {
                final OldNamespaceDBObject namespace = oldNamespacesRepository.getNamespace(nsId);
                if (namespace != null) {
                    return true;
                }
            }
            // An empty list, a null root or a missing database all end here with false.
            return false;
        } finally {
            // Runs after the early true return as well, so the adaptor is closed once per call.
            oldNamespacesRepository.shutDown();
        }
    }

    public OldNamespacesRepository(Path rootDBPath)
            throws DbInitException {
        if (rootDBPath == null) {
            repositoryPath = null;
            nitriteDBAdaptor = null;
            namespacesStore = null;
        } else {
            final Path dbPath = rootDBPath.resolve(DB_NAME);
            if (Files.notExists(dbPath)) {
                // No DB
                repositoryPath = null;
                nitriteDBAdaptor = null;
                namespacesStore = null;
            } else {
                repositoryPath = dbPath;
                nitriteDBAdaptor = new NitriteDBAdaptor(dbPath);
                namespacesStore = nitriteDBAdaptor.getStoreWithIndex(
                        "org.zalnetia.core.nitritedb.objects.NamespaceDBObject",
                        OldNamespaceDBObject.DOC_CONVERTER,
                        "nsUuid",
                        OldNamespaceDBObject.INDEX_KEY_TYPE
                );
            }
        }
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    public OldNamespaceDBObject getNamespace(String id) {
        // The id is normalized with CommonUtils.uuidFromString so this lookup and removeNamespace
        // use the same key form; the conversion runs even when no store is open.
        final String uuid = CommonUtils.uuidFromString(id);
        return namespacesStore == null
                ? null
                : namespacesStore.get(uuid);
    }

    public CloseableIterator<OldNamespaceDBObject> listNamespaces() {
        return namespacesStore == null
                ? CloseableIterator.emptyIterator()
                : namespacesStore.values();
    }

    /**
     * Does nothing when no database was opened.
     */
    public void removeNamespace(String id) {
        if (namespacesStore != null) {
            final String uuid = CommonUtils.uuidFromString(id);
            namespacesStore.delete(uuid);
        }
    }

    public void shutDown() {
        if (nitriteDBAdaptor != null) {
            nitriteDBAdaptor.close();
        }
    }
}
