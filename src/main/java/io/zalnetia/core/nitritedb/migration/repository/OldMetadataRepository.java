/*
 * Gives read access to one namespace's old metadata database, opened from a folder named after
 * CommonUtils.uuidFromString of the namespace. Seven stores share one adaptor and all use that
 * derived name as their collection, differing by stored type name: node metadata, children super
 * blocks and children blocks keyed by NitriteId, an inode-to-NitriteId pair table, fragments and
 * fragment operations keyed by String, and node operations keyed by Long. With a null base path or
 * no folder the instance is inert and every getter returns null or an empty iterator. Fragment and
 * node-metadata records are wrapped before return, the latter together with this repository and
 * the namespace secret key.
 */
package io.zalnetia.core.nitritedb.migration.repository;

import io.zalnetia.DbInitException;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.MigrationBackup;
import io.zalnetia.common.util.structs.CloseableIterator;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldChildrenBlock;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldChildrenBlockEntry;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldChildrenSuperBlock;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldFragment;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldFragmentDBObject;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldFragmentOperation;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldInodeNitriteIdPair;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldMetadataDBObject;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldNodeMetadata;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldNodeOperation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

public class OldMetadataRepository {

    private final Path repositoryPath;

    /**
     * Null only on an inert instance; when the database exists the constructor insists on a key.
     */
    private final SecretKey nsSecretKey;

    private final NitriteDBAdaptor nitriteDBAdaptor;

    private final NitriteDBAdaptor.Store<NitriteId, OldMetadataDBObject> nodeMetadataStore;
    private final NitriteDBAdaptor.Store<Long, OldInodeNitriteIdPair> inodeToNitriteIdStore;
    private final NitriteDBAdaptor.Store<NitriteId, OldChildrenSuperBlock> childrenSuperBlockStore;
    private final NitriteDBAdaptor.Store<NitriteId, OldChildrenBlock> childrenBlockStore;
    private final NitriteDBAdaptor.Store<String, OldFragmentDBObject> fragmentsStore;
    private final NitriteDBAdaptor.Store<String, OldFragmentOperation> fragmentOperationsStore;
    private final NitriteDBAdaptor.Store<Long, OldNodeOperation> nodeOperationsStore;

    /**
     * Same path-list-separator prefix as the upload queue, e.g. ":" plus the derived name on
     * Unix-like systems.
     */
    private static String getDBName(String namespaceName) {
        return File.pathSeparator + namespaceName;
    }

    public static boolean hasOldDBData(Path basePath, String namespace) {
        if (basePath == null) return false;
        // Applies the same name derivation as the constructor and backupRepositoryIfNeeded, so the
        // check, the backup and the opened folder agree.
        Path dbPath = basePath.resolve(getDBName(CommonUtils.uuidFromString(namespace)));
        return Files.exists(dbPath);
    }

    /**
     * Static, so the folder can be backed up without opening the database; nothing is copied when
     * it is absent, and the backup label carries the namespace.
     */
    public static void backupRepositoryIfNeeded(Path basePath, Path backupPath, String namespace) throws IOException {
        if (basePath == null) return;

        String dbName = getDBName(CommonUtils.uuidFromString(namespace));
        Path dbFile = basePath.resolve(dbName);
        if (Files.exists(dbFile)) {
            MigrationBackup.backupFolder("metadata DB (" + namespace + ")", dbFile, backupPath, dbName);
        }
    }

    public OldMetadataRepository(Path basePath, String namespace, SecretKey nsSecretKey) throws DbInitException {
        if (basePath == null) {
            this.repositoryPath = null;
            this.nsSecretKey = null;
            this.nitriteDBAdaptor = null;

            this.nodeMetadataStore = null;
            this.inodeToNitriteIdStore = null;
            this.childrenSuperBlockStore = null;
            this.childrenBlockStore = null;
            this.fragmentsStore = null;
            this.fragmentOperationsStore = null;
            this.nodeOperationsStore = null;
            return;
        }

        String namespaceName = CommonUtils.uuidFromString(namespace);
        Path repositoryPath = basePath.resolve(getDBName(namespaceName));

        // A missing folder makes the instance inert without checking the key, so callers may pass
        // null for it here.
        if (Files.notExists(repositoryPath)) {
            this.repositoryPath = null;
            this.nsSecretKey = null;
            this.nitriteDBAdaptor = null;

            this.nodeMetadataStore = null;
            this.inodeToNitriteIdStore = null;
            this.childrenSuperBlockStore = null;
            this.childrenBlockStore = null;
            this.fragmentsStore = null;
            this.fragmentOperationsStore = null;
            this.nodeOperationsStore = null;
            return;
        }

        this.repositoryPath = repositoryPath;
        // Throws NullPointerException with the message "namespace secret key" when the database
        // exists but no key was given.
        this.nsSecretKey = Objects.requireNonNull(nsSecretKey, "namespace secret key");

        // Only two stored class names are mapped to Old* classes for this database.
        nitriteDBAdaptor = new NitriteDBAdaptor(repositoryPath, Map.of(
            "org.zalnetia.core.nitritedb.metadata.ChildrenBlockEntry", OldChildrenBlockEntry.class,
            "org.zalnetia.core.nitritedb.objects.InodeNitriteIdPair", OldInodeNitriteIdPair.class
        ));

        // getStore opens a store without an index; the getStoreWithIndex calls also name the
        // indexed field and its key type, "ctime" for node operations.
        nodeMetadataStore = nitriteDBAdaptor.getStore("org.zalnetia.core.nitritedb.metadata.NodeMetadata", namespaceName, OldMetadataDBObject.DOC_CONVERTER);
        inodeToNitriteIdStore = nitriteDBAdaptor.getStoreWithIndex("org.zalnetia.core.nitritedb.objects.InodeNitriteIdPair", namespaceName, OldInodeNitriteIdPair.DOC_CONVERTER, "inode", OldInodeNitriteIdPair.INDEX_KEY_TYPE);
        childrenSuperBlockStore = nitriteDBAdaptor.getStore("org.zalnetia.core.nitritedb.metadata.ChildrenSuperBlock", namespaceName, OldChildrenSuperBlock.DOC_CONVERTER);
        childrenBlockStore = nitriteDBAdaptor.getStore("org.zalnetia.core.nitritedb.metadata.ChildrenBlock", namespaceName, OldChildrenBlock.DOC_CONVERTER);
        fragmentsStore = nitriteDBAdaptor.getStoreWithIndex("org.zalnetia.core.nitritedb.metadata.Fragment", namespaceName, OldFragmentDBObject.DOC_CONVERTER, "key", OldFragmentDBObject.INDEX_KEY_TYPE);
        fragmentOperationsStore = nitriteDBAdaptor.getStoreWithIndex("org.zalnetia.core.nitritedb.objects.FragmentOperation", namespaceName, OldFragmentOperation.DOC_CONVERTER, "key", OldFragmentOperation.INDEX_KEY_TYPE);
        nodeOperationsStore = nitriteDBAdaptor.getStoreWithIndex("org.zalnetia.core.nitritedb.objects.NodeOperation", namespaceName, OldNodeOperation.DOC_CONVERTER, "ctime", OldNodeOperation.INDEX_KEY_TYPE);
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    // ---- GETTERS ---- //

    public OldFragment getFragment(String key) {
        if (fragmentsStore == null) return null;
        OldFragmentDBObject obj = fragmentsStore.get(key);
        // A missing key gives null; a found record is wrapped in a new OldFragment on each call.
        return obj == null ? null : new OldFragment(obj);
    }

    public OldFragmentOperation getFragmentOperation(String key) {
        if (fragmentOperationsStore == null) return null;
        // Returned as stored, without wrapping.
        return fragmentOperationsStore.get(key);
    }

    public CloseableIterator<OldFragmentOperation> listFragmentOperations() {
        if (fragmentOperationsStore == null) return CloseableIterator.emptyIterator();
        // The caller must close the returned iterator.
        return fragmentOperationsStore.values();
    }

    public OldChildrenSuperBlock getChildrenSuperBlock(NitriteId id) {
        return childrenSuperBlockStore == null ? null : childrenSuperBlockStore.get(id);
    }

    public OldChildrenBlock getChildrenBlock(NitriteId id) {
        return childrenBlockStore == null ? null : childrenBlockStore.get(id);
    }

    public OldNodeMetadata getNodeMetadata(NitriteId id) {
        if (nodeMetadataStore == null) return null;
        OldMetadataDBObject obj = nodeMetadataStore.get(id);
        // Builds a fresh OldNodeMetadata on each call from the record, this repository and the
        // namespace key; null when the id is absent.
        return obj == null ? null : new OldNodeMetadata(obj, this, nsSecretKey);
    }

    public OldInodeNitriteIdPair getInodeNitriteIdPair(long inode) {
        return inodeToNitriteIdStore == null ? null : inodeToNitriteIdStore.get(inode);
    }

    public CloseableIterator<Long> listInodes() {
        if (inodeToNitriteIdStore == null) return CloseableIterator.emptyIterator();
        // Iterates the keys of the inode-to-NitriteId store, that is every inode with a stored
        // pair; closing the iterator is the caller's job.
        return inodeToNitriteIdStore.keys();
    }

    public OldNodeOperation getNodeOperation(long inode) {
        return nodeOperationsStore == null ? null : nodeOperationsStore.get(inode);
    }

    public CloseableIterator<OldNodeOperation> listNodeOperations() {
        if (nodeOperationsStore == null) return CloseableIterator.emptyIterator();
        return nodeOperationsStore.values();
    }

    public void shutDown() {
        // Closes the shared adaptor; inert instances have none to close.
        if (nitriteDBAdaptor != null) {
            nitriteDBAdaptor.close();
        }
    }
}
