/*
 * Wraps one metadata record read from the old Nitrite store so it can be inspected and converted
 * into the new `FileNode` by `toNewNode`. The constructor requires a record and a namespace key.
 * For container types it builds a children map. For fragment-root types it also loads every
 * fragment that map references from the repository and links each one back to this node. A file's
 * version history is stored encrypted. It is decrypted with the namespace key on the first inode
 * or version query and kept in `fileHistory`. A failed or skipped decryption leaves the field
 * null, so the next query tries again. The path and the belonging fragment key are plain fields
 * set by callers, and the static helpers do string arithmetic on paths.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.AesEncryption;
import io.zalnetia.AesEncryption.DecryptionException;
import io.zalnetia.BlockKey;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.TimeUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.nitritedb.migration.repository.OldMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

public final class OldNodeMetadata {
    public static final int SERIALIZATION_VERSION = 1;

    public static final int MODE_DIR_DEFAULT = 16895;

    public static final int MODE_FILE_DEFAULT = 33188;
    /**
     * Backing record; nearly every getter reads straight through to it, so this wrapper holds no
     * copy of those fields.
     */
    private final OldMetadataDBObject dbObject;
    /**
     * Used only by `decryptFileHistory` to open the stored file history.
     */
    private final SecretKey nsSecretKey;
    private final String updateSynchronizer; // keep one synchronizing object per node metadata
    private final String VERSION_SYNCHRONIZER; // keep one synchronizing object per node metadata

    private OldFileHistory fileHistory; // for file nodes only - decrypted lazily and kept for quick lookup

    /**
     * Null for non-container nodes. The child and fragment accessors below therefore only work on
     * containers; `isEmptyDir` is the one that tolerates null.
     */
    private final OldChildrenMap children;
    private String path;
    // When splitting a large directory into multiple equal fragments this map contains ALL fragments of the directory,
    // including the one pointed to by currently instantiated OldNodeMetadata.
    private final ConcurrentHashMap<Integer, OldFragment> flatFragments;
    /**
     * Stays null until `setBelongingFragmentKey` is called; the constructor never sets it.
     */
    private String belongingFragmentKey;

    /**
     * Builds a new array on each call, so a caller can change its copy without affecting other
     * callers.
     */
    public static String[] getFields() {
        return (new String[] {
                "name",
                "nodeType",
                "mode",
                "ctime",
                "xttr",
                "dirValues",
                "history",
                "cloudVersion"
        });
    }

    public OldNodeMetadata(OldMetadataDBObject dbObject, OldMetadataRepository mr, SecretKey nsSecretKey) {
        this.dbObject = Objects.requireNonNull(dbObject);
        this.nsSecretKey = Objects.requireNonNull(nsSecretKey);
        // Interning makes every instance built for the same inode hold the identical `String`
        // object, so synchronizing on it serializes updates across separate wrappers of one node.
        this.updateSynchronizer = ("update_nm_" + dbObject.getInode()).intern();
        this.VERSION_SYNCHRONIZER = ("node_metadata_sync" + dbObject.getIdField().asString()).intern();

        if (dbObject.getNodeType().isContainer()) {
            this.children = newChildrenMap(mr, dbObject);

            if (dbObject.getNodeType().isFragmentRoot()) {
                this.flatFragments = new ConcurrentHashMap<>();
                // Fragment indices come from the children map as a `LinkedHashSet`, so fragments
                // are loaded in that map's order.
                for (int fragId : children.getFragmentIndices()) {
                    OldFragment fragment = mr.getFragment(OldMetadataUtils.getFragmentKey(dbObject.getInode(), fragId));
                    // A missing fragment is skipped with a warning instead of failing. For
                    // example, indices {0, 1, 2} with fragment 1 absent leave a map holding only 0
                    // and 2.
                    if (fragment != null) {
                        fragment.setRootNode(this);
                        flatFragments.put(fragId, fragment);
                    } else {
                        Loggers.systemLogger.warn("Found null fragment on read from nitrite DB for name={}, inode={}", dbObject.getName(), dbObject.getInode());
                    }
                }
                // The root is rejected only when every referenced fragment was missing, including
                // the case where the children map listed no indices at all.
                if (flatFragments.isEmpty()) {
                    throw new IllegalStateException(String.format("Discovered a fragment root node with no flat fragments! [name=%s, inode=%d]", dbObject.getName(), dbObject.getInode()));
                }
            } else {
                this.flatFragments = null;
            }
        } else {
            this.children = null;
            this.flatFragments = null;
        }
    }

    private static OldChildrenMap newChildrenMap(OldMetadataRepository mr, OldMetadataDBObject dbObject) {
        return new OldChildrenMap(mr, dbObject);
    }

    /**
     * The file history is passed on in its stored, still-encrypted form as the secret, so
     * conversion never needs the namespace key. Child ranges are serialized only for containers
     * and are null for files. A record without a parent gets a null location.
     */
    public FileNode toNewNode(DirectoryNamespace parent) {
        NodeMetadata metadata = new NodeMetadata();

        metadata.setCtime(dbObject.getIdField().asLong());
        metadata.setInode(dbObject.getInode());
        metadata.setName(dbObject.getName());
        metadata.setType(dbObject.getNodeType().toNewNodeType());
        metadata.setSize(dbObject.getSize());
        metadata.setXattrs(dbObject.getXttr());
        metadata.setUid(dbObject.getCtime());
        metadata.setAtime(dbObject.getAtime());
        metadata.setMode(dbObject.getMode());
        metadata.setMtime(dbObject.getMtime());
        metadata.setDtime(dbObject.getDtime());
        metadata.setLocation(dbObject.getParent() != null ? dbObject.getParent().toNewPair() : null);
        metadata.setSecret(dbObject.getSerializedFileHistory());
        metadata.setVersion(dbObject.getCloudVersion());
        metadata.setTrashed(dbObject.isDirty());
        metadata.setRestored(dbObject.isDirtyWhileBeingUploaded());

        return new FileNode(metadata, parent, children != null ? children.serializeRanges() : null);
    }

    /**
     * Returns the live map, so changes made by a caller are seen by this node. The result is null
     * for anything that is not a fragment root.
     */
    public ConcurrentHashMap<Integer, OldFragment> getFragments() { return flatFragments; }

    public OldInodeNitriteIdPair getInodeNitriteIdPair() {
        return new OldInodeNitriteIdPair(dbObject.getInode(), dbObject.getIdField());
    }

    public NitriteId getNitriteId() {
        return dbObject.getIdField();
    }

    public String getPath() {
        return path;
    }

    public OldInodeNitriteIdPair getParent() { return dbObject.getParent(); }

    /**
     * Reads the map stored on the record itself, whereas `getChildren` returns the
     * `OldChildrenMap` built in the constructor.
     */
    public NavigableMap<String, OldInodeNitriteIdPair> getOldChildren() {
        return dbObject.getOldChildren();
    }

    public NavigableMap<String, OldInodeNitriteIdPair> getChildren() {
        return children;
    }

    public NavigableMap<String, OldInodeNitriteIdPair> getChildrenCopy() {
        return children.toTreeMap();
    }

    public NavigableMap<String, OldInodeNitriteIdPair> getChildrenCopy(int fragId) {
        return children.getFragmentMap(fragId);
    }

    public List<NavigableMap<String, OldInodeNitriteIdPair>> getChildrenByFragments() {
        return children.getFragmentSubMaps();
    }

    public int getNumChildren(int fragId) {
        return children.countChildrenInFragment(fragId);
    }

    public ZalnetiaPair<String, String> getFragmentKeyRange(int fragId) {
        return children.getFragmentBounds(fragId);
    }

    public LinkedHashSet<Integer> getFragmentIndicesFromChildren() {
        return children.getFragmentIndices();
    }


    /**
     * Also true for file nodes, because their children map is null.
     */
    public boolean isEmptyDir() {
        return children == null || children.isEmpty();
    }

    public String getBelongingFragmentKey() {
        return belongingFragmentKey;
    }

    public boolean isContainer() { return dbObject.getNodeType().isContainer(); }

    public boolean isVolume() {
        return dbObject.getNodeType() == OldNodeType.VOLUME;
    }

    public boolean isDirectory() {
        return dbObject.getNodeType() == OldNodeType.DIR;
    }

    /**
     * Unlike `isDirectory`, this also counts `FRAGMENT`; `VOLUME` and `SHARED_FOLDER` still return
     * false.
     */
    public boolean isFolder() {
        return dbObject.getNodeType() == OldNodeType.DIR || dbObject.getNodeType() == OldNodeType.FRAGMENT;
    }

    public boolean isFile() { return dbObject.getNodeType() == OldNodeType.FILE; }

    /**
     * True for `FRAGMENT` and `VOLUME` only; `SHARED_FOLDER` returns false here even though
     * `OldNodeType` treats it as a fragment root.
     */
    public boolean isFragment() {
        return dbObject.getNodeType() == OldNodeType.FRAGMENT || dbObject.getNodeType() == OldNodeType.VOLUME;
    }

    public long getInode() {
        return dbObject.getInode();
    }

    public long getSize() {
        return dbObject.getSize();
    }

    public long getAtime() {
        return dbObject.getAtime();
    }

    public Instant getAtimeAsInstant() {
        return TimeUtils.instantFromEpoch(dbObject.getAtime());
    }

    public long getMtime() {
        return dbObject.getMtime();
    }

    public Instant getMtimeAsInstant() {
        return TimeUtils.instantFromEpoch(dbObject.getMtime());
    }

    public long getCtime() {
        return dbObject.getCtime();
    }

    public Instant getCtimeAsInstant() {
        return TimeUtils.instantFromEpoch(dbObject.getCtime());
    }

    public long getDtime() {
        return dbObject.getDtime();
    }

    public Instant getDtimeAsInstant() {
        return Instant.ofEpochMilli(dbObject.getDtime());
    }

    public String getName() {
        return dbObject.getName();
    }

    public long getMode() {
        return dbObject.getMode();
    }

    public OldNodeType getNodeType() { return dbObject.getNodeType(); }

    public Map<String, byte[]> getXattr() {
        return dbObject.getXttr();
    }

    /**
     * Decrypts only for `FILE` nodes and only while nothing is cached yet. A `ReasonException` is
     * printed and null is returned. Because `decryptFileHistory` swallows its own key, decryption
     * and parse errors, null also results from those, and each later call retries.
     */
    public OldFileHistory getFileHistory() {
        if (getNodeType() == OldNodeType.FILE && this.fileHistory == null) {
            try {
                decryptFileHistory();
            } catch (ReasonException e) {
                e.printStackTrace();
            }
        }
        return this.fileHistory;
    }

    /**
     * Same lazy load as `getFileHistory`, but a `ReasonException` reaches the caller instead of
     * being printed.
     */
    public OldFileHistory getFileHistorySpecial() throws ReasonException {
        if (getNodeType() == OldNodeType.FILE && this.fileHistory == null) {
            decryptFileHistory();
        }
        return this.fileHistory;
    }


    public long getCloudVersion() {
        return dbObject.getCloudVersion();
    }

    public boolean isDirty() { return dbObject.isDirty(); }

    public boolean isDirtyWhileBeingUploaded() { return dbObject.isDirtyWhileBeingUploaded(); }

    public String getUpdateSynchronizer() { return updateSynchronizer; }

    public void setPath(String path) { this.path = path; }

    public Integer getFragmentIndexByChildNameForRead(String childName) {
        return children.getFragmentIndexForRead(childName);
    }

    public int getFragmentIndexByChildNameForWrite(String childName) {
        return children.getFragmentIndexForWrite(childName);
    }

    public void setBelongingFragmentKey(String belongingFragmentKey) {
        this.belongingFragmentKey = belongingFragmentKey;
    }


    public SecretKey getSecretKey(long inode) {
        // Called only for its side effect of filling `fileHistory`; the result is then read from
        // the field.
        getFileHistory();
        OldInode oldInode = fileHistory != null ? fileHistory.getInode(inode) : null;
        // Null means there is no usable history, or the history has no entry for this inode.
        if (oldInode == null) {
            return null;
        }

        return oldInode.getSecretKey();
    }

    public boolean isInodeStillValid(long inode) {
        getFileHistory();
        return fileHistory != null && fileHistory.getInode(inode) != null;
    }

    public OldInodeVersion[] getInodeHistory(long inode) {
        getFileHistory();
        return fileHistory != null ? fileHistory.getInodeHistory(inode) : null;
    }

    public OldInodeVersion getInodeVersion(long inode, long fversion) {
        getFileHistory();
        if (fileHistory == null) {
            return null;
        }

        return fileHistory.getInodeVersion(inode, fversion);
    }

    public OldInodeVersion getMostRecentVersion() {
        getFileHistory();
        // Index 0 of the version list is taken as the most recent. An empty list makes `get(0)`
        // throw.
        return fileHistory != null ? fileHistory.getVersions().get(0) : null;
    }

    public List<OldInodeVersion> getVersions() {
        getFileHistory();
        // Non-file nodes and undecryptable histories yield an empty immutable list rather than
        // null.
        return fileHistory != null ? fileHistory.getVersions() : List.of();
    }

    /**
     * A block is live if any version with the block's inode has metadata at that block index with
     * the same data version; otherwise it is obsolete. For example, key (inode 7, block 3, version
     * 5) is live if some inode-7 version's block 3 carries version 5. Precondition: the history
     * must load, since `fileHistory` is read without a null check.
     */
    public boolean isBlockObsolete(BlockKey blockKey) {
        getFileHistory();
        long inode = blockKey.getInode();
        int blockIndex = blockKey.getBlockNumber();
        long dversion = blockKey.getVersion();
        boolean result = true;
        for (OldInodeVersion iversion : fileHistory.getVersions()) {
            long valueInode = iversion.getInode();
            if (valueInode == inode) {
                OldDataObjectMetadata objectMetadata = iversion.getBlocksMetadata().get(blockIndex);
                if (objectMetadata != null) {
                    long currentBlockDversion = objectMetadata.getVersion();
                    if (dversion == currentBlockDversion) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void decryptFileHistory() throws ReasonException {
        try {
            // Without stored history the field stays null, and every later query repeats this
            // check.
            if (dbObject.getSerializedFileHistory() == null) {
                return;
            }
            byte[] plainData = AesEncryption.decrypt(nsSecretKey, dbObject.getSerializedFileHistory());
            ObjectMapper om = new ObjectMapper();
            ByteArrayInputStream bis = new ByteArrayInputStream(plainData);
            JsonNode node = om.reader().readTree(bis);
            // The decrypted bytes must parse as a JSON array, which becomes the version list.
            fileHistory = new OldFileHistory((ArrayNode) node, true);
        } catch (InvalidKeyException | DecryptionException | IOException | ReasonFailureException e) {
            // failures leave the file history unset
        }
    }

    @Override
    public String toString() {
        return "[ " + getNodeType().getAsString() + ", " + getName() + ", inode=" + getInode() + ", size:" + getSize() + " ]";
    }


    /**
     * Expects an absolute path. `"/"` gives null. A trailing slash is dropped first, so `"/a/"`
     * and `"/a"` both contain one slash and give `"/"`. Deeper paths are cut at the last
     * `Constants.SLASH_STRING`. A path with no slash reaches `substring(0, -1)` and throws.
     */
    public static String getParentPath(String path) {
        if (path.equals("/")) {
            return null;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        if (path.chars().filter(c -> c == '/').count() == 1) {
            return "/";
        } else {
            return path.substring(0, path.lastIndexOf(Constants.SLASH_STRING));
        }
    }

    /**
     * The root case gives `"/" + name`, for example `"/x"`. Otherwise a separator is added only
     * when the path does not already end with one.
     */
    public static String getChildPath(String path, String name) {
        if (path.equals("/")) {
            return "/" + name;
        }

        if (path.endsWith(Constants.SLASH_STRING)) {
            return path + name;
        } else {
            return path + Constants.SLASH_STRING + name;
        }
    }

    /**
     * A child matches only when both the inode and the Nitrite id agree with the entry stored
     * under that name. An unknown name gives false. This goes through `getChildren`, so it needs a
     * container node.
     */
    public boolean isCorrectChild(String childName, OldInodeNitriteIdPair childInodeNitriteIdPair) {
        OldInodeNitriteIdPair pair = this.getChildren().get(childName);
        if (pair == null) {
            return false;
        }

        return childInodeNitriteIdPair.getInode() == pair.getInode() && childInodeNitriteIdPair.getNitriteId().equals(pair.getNitriteId());
    }

    /**
     * Adds the size of the version at index 1, plus index 2 (if present) when fileVersionNumber is at least 1.
     * Returns -1 when only one version is kept or the history has at most one version. Example:
     * sizes [10, 20, 30] give 20 + 30 = 50 for fileVersionNumber 1, and 20 for 0.
     */
    public long checkVersioningSizeChanges(int fileVersionNumber, Volume volume) {
        getFileHistory();
        int fileVersionCount = fileHistory.getVersions().size();
        // Fixed at 1, so the check below reduces to `fileVersionCount > 1`, and version 0 is never
        // counted.
        int lastOldestFileVersionToKeep = 1;
        int maxFileVersions = volume.getVersioningConf().getMaxVersions().intValue();

        // Returns before any size is read whenever the volume keeps a single version.
        if (maxFileVersions == 1) {
            return -1;
        }

        long deltaVersionSize = -1;

        if (lastOldestFileVersionToKeep > 0 && fileVersionCount > lastOldestFileVersionToKeep) {
            deltaVersionSize = fileHistory.getVersions().get(lastOldestFileVersionToKeep).getSize();
            if (fileVersionNumber > lastOldestFileVersionToKeep - 1 && fileVersionCount > lastOldestFileVersionToKeep + 1) {
                deltaVersionSize += fileHistory.getVersions().get(lastOldestFileVersionToKeep + 1).getSize();
            }
        }

        return deltaVersionSize;
    }

    /**
     * Sums the sizes of every version except index 0; for example, sizes [10, 20, 30] give 50.
     * With one version or none it returns -1 rather than 0.
     */
    public long calculateVersioningSize() {
        getFileHistory();
        long deltaVersionSize = 0;
        if (fileHistory.getVersions().size() > 1) {
            for (int i = 1; i < fileHistory.getVersions().size(); ++i) {
                deltaVersionSize += fileHistory.getVersions().get(i).getSize();
            }
            return deltaVersionSize;
        } else {
            return -1;
        }
    }

    /**
     * Throws when the history cannot be obtained (non-file node, no stored history, or failed
     * decryption). Exactly one version gives true if and only if it has no block metadata; any
     * other count gives false.
     */
    public boolean hasEmptyBlocks() throws ReasonFailureException {
        getFileHistory();
        if (fileHistory != null && fileHistory.getVersions() != null) {
            if (fileHistory.getVersions().size() == 1) {
                // i.e. when there is only an initial version
                OldInodeVersion inodeVersion = fileHistory.getVersions().get(0);
                return inodeVersion.getBlocksMetadata().size() == 0;
            }
            return false;
        } else {
            throw new ReasonFailureException();
        }
    }
}
