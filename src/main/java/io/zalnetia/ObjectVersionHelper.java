package io.zalnetia;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.S3Configuration;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.VersioningConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Version ID generation, parsing, and version management operations for objects.
 */
public class ObjectVersionHelper {
    
    /**
     * Length of a canonical UUID string (32 hex digits plus 4 hyphens). stripVersionPrefix cuts
     * exactly this many characters, so every encodeId result must have this length.
     */
    public static final int UUID_LENGTH = 36;
    /**
     * A leading "_" marks a delete-marker version ID. deleteEnabled adds it, and
     * resolveVersionIndex and deleteSpecificVersion strip it and switch to marker handling.
     */
    public static final String VERSION_SEPARATOR = "_";
    /**
     * Sequence used for the ID of a new object under ACTIVE versioning, so its ID is
     * encodeId(inode) followed by "0".
     */
    public static final int INITIAL_INDEX = 0;
    
    /**
     * Throws an InvalidArgument RequestException.
     */
    public static void throwInvalidArgument() throws RequestException {
        throw new RequestException(RequestException.Type.InvalidArgument);
    }
    
    /**
     * Encodes an inode ID or sequence number into a UUID string.
     * 
     * @param value The long value to encode (inode ID or sequence number)
     * @return A UUID string derived from the value
     */
    public static String encodeId(long value) {
        // findVersionLocation recomputes this for every inode in a chain and matches by prefix, so
        // the result must depend only on value.
        return CommonUtils.uuidFromString(String.valueOf(value));
    }
    
    /**
     * Builds a complete version key from inode ID and sequence number.
     * Format: encodeId(inodeId) + sequenceNumber
     * 
     * @param inodeId The inode ID
     * @param sequence The sequence number
     * @return The version key string
     */
    public static String buildVersionKey(long inodeId, long sequence) {
        // There is no separator between the two parts. The sequence is everything after the first
        // UUID_LENGTH characters, e.g. a 38-character key has sequence "12".
        return encodeId(inodeId) + sequence;
    }
    
    /**
     * Generates a version ID for a new object.
     * For ACTIVE versioning, generates a version ID based on the inode ID.
     * Otherwise returns "null".
     * 
     * @param inodeId The inode ID of the object
     * @param versioningState The versioning state of the bucket
     * @return The version ID string
     */
    public static String versionIdFor(long inodeId, BucketVersioningState versioningState) {
        switch (versioningState) {
            case ACTIVE:
                return buildVersionKey(inodeId, INITIAL_INDEX);
            case SUSPENDED:
                return "null";
            // Matching null here returns "null" for a missing state instead of throwing
            // NullPointerException. Note that "null" is a literal string ID, not a Java null.
            case null, default:
                return "null";
        }
    }
    
    /**
     * Generates a version ID for an existing FileNode.
     * 
     * @param fileNode The FileNode to generate a version ID for
     * @return The version ID string
     */
    public static String versionIdOf(FileNode fileNode) {
        // An unversioned node reports the same ID a new ACTIVE object gets, with sequence 0.
        if (!fileNode.isVersioned()) {
            return versionIdFor(fileNode.getInode(), BucketVersioningState.ACTIVE);
        }
        FileVersion latest = fileNode.getVersionChain().getLatestVersion();
        // a version's id starts with its own inode, as currentVersionId and findVersionLocation read it
        return buildVersionKey(latest.getInodeNumber(), latest.getFileVersion());
    }
    
    /**
     * Validates that a version ID matches the expected format for the given versioning state.
     * 
     * @param versionId The version ID to validate
     * @param fileNode The FileNode to check against
     * @param versioningState The versioning state of the bucket
     * @return 0 if the version ID matches, -2 otherwise
     */
    public static int checkVersionId(String versionId, FileNode fileNode, BucketVersioningState versioningState) {
        // Only the initial ID for the state is accepted. Later sequences in the chain never match
        // here, and -2 is the same "no match" code resolveVersionIndex uses.
        String expectedVersionId = versionIdFor(fileNode.getInode(), versioningState);
        if (versionId.equals(expectedVersionId)) {
            return 0;
        }
        return -2;
    }
    
    /**
     * Finds the file version index for a given version ID.
     * Supports both encoded UUID-based version IDs and simple "null" version IDs.
     * 
     * @param versionId The version ID to resolve
     * @param fileNode The FileNode to search in
     * @return The index in the FileVersion list, or an error code:
     *         - -1: the version is locked or is a delete marker
     *         - -2: no matching version
     */
    public static int resolveVersionIndex(String versionId, FileNode fileNode) {
        // The literal "null" is shorter than UUID_LENGTH, so it has to be handled before any
        // prefix parsing.
        if (versionId.equals("null")) {
            return findFirstActiveIndex(fileNode);
        }
        boolean isDeleteVersion = false;
        String workingVersionId = versionId;
        if (workingVersionId.startsWith(VERSION_SEPARATOR)) {
            workingVersionId = workingVersionId.substring(VERSION_SEPARATOR.length());
            isDeleteVersion = true;
        }
        // Only -1 is rejected here; findVersionLocation returns -2 for a key shorter than
        // UUID_LENGTH.
        long inodeId = findVersionLocation(workingVersionId, fileNode);
        if (inodeId == -1) {
            return -2;
        }
        // A short key fails in substring below. The catch turns that, and any non-numeric or
        // out-of-int-range suffix, into -2.
        try {
            String versionStr = stripVersionPrefix(workingVersionId);
            int fileVersion = Integer.parseInt(versionStr);
            // parseInt accepts a leading minus, so negative sequences are rejected explicitly.
            if (fileVersion < 0) {
                return -2;
            }
            return findLiveEntryIndex(fileNode, inodeId, fileVersion, isDeleteVersion);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Strips the encoded UUID prefix from a version key, returning
     * the sequence-number suffix.
     * Format: UUID(36 chars) + sequenceNumber
     */
    public static String stripVersionPrefix(String versionKey) {
        return versionKey.substring(UUID_LENGTH);
    }

    /**
     * The versions of the node that are not delete markers, in history order.
     */
    private static List<FileVersion> getLiveVersions(FileNode fileNode) {
        return fileNode.getFileVersions().stream()
                .filter(version -> version.getVersioningConf() == null || !version.getVersioningConf().isMfaDeleteEnabled())
                .toList();
    }

    /**
     * A key ending in "/" names a folder object.
     */
    private static boolean isDirectoryPath(String path) {
        return path.endsWith("/");
    }

    /**
     * Returns the inode whose encoded ID begins the key, -1 if none does, or -2 if the key is too
     * short. The loop does not stop at a match, so the last matching inode wins.
     */
    private static long findVersionLocation(String versionKey, FileNode fileNode) {
        long inodeId = -1;
        if (versionKey.length() < UUID_LENGTH) {
            return -2L;
        }
        for (Inode inode : fileNode.getVersionChain().getInodes()) {
            String prefix = encodeId(inode.getInode());
            if (versionKey.startsWith(prefix)) {
                inodeId = inode.getInode();
            }
        }
        return inodeId;
    }

    /**
     * The index of the matching live entry in the node's whole version list (delete markers
     * included).
     */
    private static int findLiveEntryIndex(
            FileNode fileNode, long inodeId, int fileVersion, boolean isDeleteVersion) {
        for (FileVersion entry : isDeleteVersion ? fileNode.getFileVersions() : getLiveVersions(fileNode)) {
            if (entry.getInodeNumber() == inodeId
                    && entry.getFileVersion() == fileVersion) {
                if (entry.getDeleteTime() > 0) {
                    return -2;
                }
                if (entry.getLockOwner() != null) {
                    return -1;
                }
                VersioningConfiguration vc = entry.getVersioningConf();
                if (isDeleteVersion) {
                    // setDeleteMarker records a marker by setting mfaDeleteEnabled, so a "_" ID
                    // resolves only to an entry carrying that flag. It then yields -1.
                    if (vc == null || !vc.isMfaDeleteEnabled()) {
                        return -2;
                    }
                    return -1;
                }
                // Entries flagged isVersioned are the ones addressed by the "null" ID and cannot
                // be reached through a UUID-based ID.
                if (vc != null && vc.isVersioned()) {
                    return -2;
                }
                return fileNode.getFileVersions().indexOf(entry);
            }
        }
        return -2;
    }

    /**
     * Finds the first non-deleted file version whose versioning configuration
     * is flagged as versioned.
     *
     * @param fileNode The FileNode to search in
     * @return The index of that version, -1 if it is locked, -2 if none exists
     */
    private static int findFirstActiveIndex(FileNode fileNode) {
        // The returned index counts every entry, including deleted ones that are skipped.
        List<FileVersion> versions = fileNode.getFileVersions();
        int index = 0;
        for (FileVersion fv : versions) {
            if (fv.getDeleteTime() > 0) {
                index++;
                continue;
            }
            VersioningConfiguration vc = fv.getVersioningConf();
            if (vc != null && vc.isVersioned()) {
                if (fv.getLockOwner() != null) {
                    return -1;
                }
                return index;
            }
            index++;
        }
        return -2;
    }
    
    /**
     * Returns the sequence number for the next version to be created.
     *
     * @param fileNode The FileNode to check
     * @return The next sequence number, or -1 if the latest version is a
     *         delete marker or locked
     */
    public static int nextSequenceNumber(FileNode fileNode) {
        // -1 covers both a latest version carrying the marker flag and a locked latest version.
        FileVersion fileVersion = fileNode.getVersionChain().getLatestVersion();
        VersioningConfiguration vc = fileVersion.getVersioningConf();
        if (vc != null && vc.isMfaDeleteEnabled()) {
            return -1;
        }
        if (fileVersion.getLockOwner() != null) {
            return -1;
        }
        if (fileNode.getFileVersions().size() == 1) {
            return fileNode.getVersionChain().getNextIndex();

        } else if (isDirectoryPath(fileNode.getPath())) {
            // Paths that isDirectoryPath accepts skip one index when more than one
            // version exists.
            return fileNode.getVersionChain().getNextIndex() + 1;

        } else {
            return fileNode.getVersionChain().getNextIndex();
        }
    }
    
    /**
     * Deletes an object version based on versioning state.
     * Handles both versioned and non-versioned bucket deletion logic.
     * 
     * @param versioningState The versioning state of the bucket
     * @param path The path to the object/folder
     * @param versionId The version ID to delete (null for latest)
     * @param isAdmin True if governance retention may be bypassed
     * @return A pair of (version ID, is delete marker)
     * @throws RequestException if deletion fails
     * @throws StreamException if the version could not be deleted
     */
    public static ZalnetiaPair<String, Boolean> deleteObjectVersion(BucketVersioningState versioningState,
            String path, String versionId, boolean isAdmin)
            throws RequestException, StreamException {

        // intern makes equal strings the same monitor, so deletes on one path are serialized
        // within this JVM. The prefix keeps the monitor distinct from the bare path string.
        synchronized(("versionDel" + path).intern()) {

            FileNode fileNode = ObjectStore.getInstance().getNode(path);

            // The access check runs before any version is touched.
            if (ObjectStore.getInstance().getCore().isAccessDenied(fileNode.getBucket(), fileNode.getPath())) {
                throw new RequestException(RequestException.Type.AccessDenied);
            }

            try {
                switch (versioningState) {
                case ACTIVE:
                    return deleteEnabled(fileNode, versionId, isAdmin);
                case SUSPENDED:
                    return deleteSuspended(fileNode, versionId, isAdmin);
                // With no known state nothing is deleted and no marker is reported.
                case null, default:
                    return new ZalnetiaPair<>(
                            "null", false);
                }
            } catch (RetryableException e) {
                if (e.isRetryable()) {
                    return new ZalnetiaPair<>(
                            versionId, false);
                }
                throw new StreamException();
            }
        }
    }
    
    /**
     * Deletes an object version when versioning is suspended.
     * 
     * @param fileNode The FileNode to modify
     * @param versionId The version ID to delete
     * @param isAdmin True if governance retention may be bypassed
     * @return A pair of (version ID, is delete marker)
     * @throws RequestException if deletion fails
     * @throws RetryableException if the version ID does not resolve to a deletable version
     */
    private static ZalnetiaPair<String, Boolean> deleteSuspended(
            FileNode fileNode, String versionId, boolean isAdmin)
            throws RetryableException, RequestException {
        // A null and an empty version ID both mean the current version.
        if (versionId == null || versionId.isEmpty()) {
            return deleteNullVersion(fileNode, isAdmin);
        } else {
            return deleteSpecificVersion(versionId, fileNode, BucketVersioningState.SUSPENDED, isAdmin);
        }
    }

    /**
     * If the latest entry is the "null" version it is removed; otherwise the latest entry gets the
     * marker flag. An unversioned node's entry is deleted outright. Both branches report ("null",
     * true).
     */
    private static ZalnetiaPair<String, Boolean> deleteNullVersion(
            FileNode fileNode, boolean isAdmin) throws RequestException {
        if (fileNode.isVersioned()) {
            FileVersion latestVersion = fileNode.getVersionChain().getLatestVersion();
            VersioningConfiguration latestVc = latestVersion.getVersioningConf();
            if (latestVc != null && latestVc.isVersioned()) {
                deleteLatestVersion(fileNode, isAdmin);
            } else {
                setDeleteMarker(latestVersion, fileNode);
            }
        } else {
            ObjectStore.getInstance().getS3Adapter()
                    .deleteEntry(fileNode.getPath());
        }
        return new ZalnetiaPair<>("null", true);
    }

    private static void deleteLatestVersion(FileNode fileNode, boolean isAdmin)
            throws RequestException {
        // Size is read before removal; a marker goes on the new latest entry only if another
        // version remained.
        int size = fileNode.getFileVersions().size();
        removeVersionData(fileNode, fileNode.getVersionChain().getLatestVersion(), isAdmin);
        if (size > 1) {
            setDeleteMarker(fileNode.getVersionChain().getLatestVersion(), fileNode);
        }
    }

    /**
     * Handles deletion when versioning is enabled.
     */
    private static ZalnetiaPair<String, Boolean> deleteEnabled(FileNode fileNode,
            String versionId, boolean isAdmin) throws RetryableException, RequestException {
        // Without a version ID no data is removed: a delete marker, an empty version, goes on top
        // and the versions below stay listed and readable. The returned ID is "_" plus its key.
        if (versionId == null || versionId.isEmpty()) {
            String deleteVersionId;
            if (fileNode.isVersioned()) {
                fileNode.setLastVersionCounter(fileNode.getVersionChain().getLatestVersion().getSequence(), 0);
                FileVersion latestVersion = fileNode.getVersionChain().getLatestVersion();
                fileNode.setVersionState(latestVersion, new HashMap<>());
                setDeleteMarker(latestVersion, fileNode);
                deleteVersionId = VERSION_SEPARATOR + buildVersionKey(latestVersion.getInodeNumber(), latestVersion.getFileVersion());
            } else {
                deleteVersionId = VERSION_SEPARATOR + versionIdFor(fileNode.getInode(), BucketVersioningState.ACTIVE);
            }
            return new ZalnetiaPair<>(deleteVersionId, true);
        } else {
            return deleteSpecificVersion(versionId, fileNode, BucketVersioningState.ACTIVE, isAdmin);
        }
    }

    /**
     * Deletes a specific version by its version ID.
     * Handles locking, delete markers, null-versioned objects, and version chain updates.
     *
     * @param versionId The version ID to delete
     * @param fileNode The FileNode to modify
     * @param versioningState The versioning state of the bucket
     * @param isAdmin True if governance retention may be bypassed
     * @return A pair of (version ID, is delete marker)
     * @throws RetryableException if the version ID does not resolve to a deletable version
     * @throws RequestException if deletion fails
     */
    private static ZalnetiaPair<String, Boolean> deleteSpecificVersion(
            String versionId, FileNode fileNode,
            BucketVersioningState versioningState, boolean isAdmin)
            throws RetryableException, RequestException {
        // The ID is echoed back as given, including any "_" prefix.
        String returnVersion = versionId;
        int versionIndex;

        // An unversioned node only accepts its initial ID for the state: "null" when SUSPENDED,
        // the sequence-0 key when ACTIVE.
        if (!fileNode.isVersioned()) {
            if (versionId.equals(versionIdFor(fileNode.getInode(), versioningState))) {
                ObjectStore.getInstance().getS3Adapter()
                        .deleteEntry(fileNode.getPath());
            } else {
                throw new RetryableException(false);
            }
            versionIndex = 0;
        } else {
            if (versionId.equals("null")) {
                versionIndex = deleteFirstMarked(fileNode, isAdmin);
                if (versionIndex == -2) {
                    throw new RetryableException(false);
                }
            } else {
                boolean isDelete = false;
                String workingVersionId = versionId;
                if (workingVersionId.startsWith(VERSION_SEPARATOR)) {
                    isDelete = true;
                    workingVersionId = workingVersionId.substring(VERSION_SEPARATOR.length());
                }
                long inodeId = findVersionLocation(workingVersionId, fileNode);
                // Catches both -1 (no inode) and -2 (key too short).
                if (inodeId < 0) {
                    throw new RetryableException(false);
                }
                int fileVersion;
                try {
                    String versionStr = stripVersionPrefix(workingVersionId);
                    fileVersion = Integer.parseInt(versionStr);
                } catch (Exception e) {
                    throw new RetryableException(false);
                }
                if (fileVersion < 0) {
                    throw new RetryableException(false);
                }
                versionIndex = deleteMatchingEntry(
                        fileNode, inodeId, fileVersion, isDelete, isAdmin);
                // -2 here means the inode exists but no entry matched or it may not be removed.
                // The caller turns true into a success response.
                if (versionIndex == -2) {
                    throw new RetryableException(true);
                }
            }
        }

        // -1 comes only from deleteMatchingEntry clearing a marker flag, which is reported as a
        // delete-marker deletion.
        return new ZalnetiaPair<>(returnVersion,
                versionIndex == -1);
    }

    /**
     * Scans the full version list, not only live entries. Returns -1 after clearing a marker for a
     * "_" ID, -2 when nothing deletable matched, and otherwise the removed entry's index.
     */
    private static int deleteMatchingEntry(
            FileNode fileNode, long inodeId,
            int fileVersion, boolean isDelete, boolean isAdmin)
            throws RequestException {
        int index = 0;
        boolean found = false;
        boolean purgingDeleteMarker = false;
        List<FileVersion> versions = fileNode.getFileVersions();
        while (index < versions.size()) {
            FileVersion fv = versions.get(index);
            if (fv.getInodeNumber() == inodeId
                    && fv.getFileVersion() == fileVersion) {
                VersioningConfiguration vc =
                        fv.getVersioningConf();
                // A "_" ID never removes data, and only names an entry that carries the marker flag:
                // a marker put on top holds no blocks and leaves the chain, another one is cleared.
                if (isDelete) {
                    if (vc != null && vc.isMfaDeleteEnabled()) {
                        if (fv.getBlocks().isEmpty()) {
                            fileNode.getVersionChain().removeVersion(fv);
                        }
                        applyDeleteMarker(fv, vc, fileNode, false);
                        return -1;
                    } else {
                        return -2;
                    }
                }
                if (vc != null && vc.isVersioned()) {
                    return -2;
                }
                // When a marked entry that is not last is removed, the entry that then sits at the
                // same index is re-marked.
                if (versions.size() > 1
                        && vc != null && vc.isMfaDeleteEnabled()) {
                    purgingDeleteMarker = index != versions.size() - 1;
                }
                removeVersionData(fileNode, fv, isAdmin);
                found = true;
                break;
            }
            index++;
        }
        if (!found) {
            return -2;
        }
        if (purgingDeleteMarker) {
            refreshEntryAt(fileNode, index);
        }
        return index;
    }

    /**
     * Find the first versioned entry and delete it (if
     * permitted).
     * Returns -2 if no suitable entry was found.
     */
    private static int deleteFirstMarked(FileNode fileNode,
            boolean isAdmin) throws RequestException {
        // Picks the first entry flagged isVersioned, i.e. the one the "null" ID names, and removes
        // it.
        int index = 0;
        boolean purgingMfa = false;
        boolean found = false;
        List<FileVersion> versions = fileNode.getFileVersions();
        while (index < versions.size()) {
            FileVersion fv = versions.get(index);
            VersioningConfiguration vc = fv.getVersioningConf();
            if (vc != null && vc.isVersioned()) {
                if (versions.size() > 1
                        && vc.isMfaDeleteEnabled()) {
                    purgingMfa = index != versions.size() - 1;
                }
                removeVersionData(fileNode, fv, isAdmin);
                found = true;
                break;
            }
            index++;
        }
        if (!found) {
            return -2;
        }
        if (purgingMfa) {
            refreshEntryAt(fileNode, index);
        }
        return index;
    }

    /**
     * Indexes the chain's version list; an empty slot is left alone.
     */
    private static void refreshEntryAt(
            FileNode fileNode, int index) {
        FileVersion fv = fileNode.getVersionChain().getVersionList().get(index);
        if (fv != null) {
            setDeleteMarker(fv, fileNode);
        }
    }

    /**
     * Marks a file version as a delete marker and persists the node.
     */
    private static void setDeleteMarker(FileVersion fileVersion,
            FileNode fileNode) {
        // A version without configuration gets a fresh one so the marker flag has somewhere to
        // live.
        VersioningConfiguration vc =
                fileVersion.getVersioningConf();
        if (vc == null) {
            vc = new VersioningConfiguration();
        }
        applyDeleteMarker(fileVersion, vc, fileNode, true);
    }

    /**
     * Every call persists the whole node at once, so each marker change is written separately.
     */
    private static void applyDeleteMarker(
            FileVersion fileVersion,
            VersioningConfiguration vc, FileNode fileNode,
            boolean enabled) {
        vc.setMfaDeleteEnabled(enabled);
        fileVersion.setVersioningConf(vc);
        fileNode.setDirty(true);
        fileNode.refreshMetadata();
        ObjectStore.getInstance().getCore().persistNode(fileNode);
    }

    /**
     * With one version the object may always go. Otherwise the flag must be set and every other
     * version already deleted. removeVersionData passes the volume's trash setting as this flag.
     */
    private static boolean canRemoveVersion(
            FileNode fileNode, FileVersion fileVersion,
            boolean isAdmin) {
        List<FileVersion> versions = fileNode.getFileVersions();
        if (versions.size() == 1) {
            return true;
        }
        if (isAdmin) {
            for (FileVersion fv : versions) {
                if (!fv.equals(fileVersion)
                        && fv.getDeleteTime() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static void removeVersionData(
            FileNode fileNode, FileVersion fileVersion,
            boolean isAdmin) throws RequestException {
        FileSystemCore common = ObjectStore
                .getInstance().getCore();
        // Active retention blocks removal unless the caller is an admin and the lock is a
        // governance hold; any other retention blocks admins too.
        ObjectLockConfiguration lockConf =
                common.getObjectLock(fileNode, fileVersion);
        if (lockConf != null
                && lockConf.isRetentionActive()
                && (!isAdmin
                || !lockConf.isGovernanceHold())) {
            throw new RequestException(
                    RequestException.Type.AccessDenied);
        }

        // A bucket whose volume cannot be found is refused as AccessDenied.
        Volume volume = ObjectStore.getInstance().getCore().getVolume(fileNode.getBucket().getVolumeName());
        if (volume == null) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
        boolean trashEnabled = volume.getTrashConf().hasRetention();

        // When allowed, the whole object at the path is deleted; otherwise only this version is
        // retired below.
        if (canRemoveVersion(fileNode, fileVersion, trashEnabled)) {
            ObjectStore.getInstance().getS3Adapter()
                    .removeEntry(fileNode.getPath(), isAdmin);
        } else {
            // Nothing is persisted for a version that is already deleted.
            if (fileVersion.getDeleteTime() > 0) {
                // Version already deleted
                return;
            }
            // The sequence and object maps are read before allocateVersionIndex changes the node.
            int seq = fileNode.getVersionChain()
                    .getNextIndex();
            Map versionFiles = fileVersion
                            .getObjects(true);
            Map ownerObjects = fileVersion
                            .getObjectsByOwner();
            if (trashEnabled) {
                // Index allocation and cost update happen under the node's lock so they see the
                // same chain.
                synchronized (fileNode.lock) {
                    int followOn =
                            fileNode.allocateVersionIndex(
                                    fileVersion,
                                    System.currentTimeMillis(),
                                    true);
                    VersionCostCalc
                            .applyVersionChange(
                                    seq, followOn,
                                    fileNode,
                                    fileVersion,
                                    common,
                                    versionFiles,
                                    ownerObjects);
                }
            } else {
                // indexOf gives -1 when the version is not in the node. The cost delta is applied
                // either way, but key map and operation log are updated only for a found version.
                int index = fileNode
                        .indexOfVersion(fileVersion);
                VersionCostCalc.applyVersionDelta(
                        seq, index, fileNode,
                        fileVersion, ObjectStore.getInstance().getCore(),
                        true, versionFiles,
                        ownerObjects);
                if (index != -1) {
                    RocksDbMetadataRepository repo =
                            fileNode.getBucket()
                                    .getMetadataStore()
                                    .getRepository();
                    // the blocks only this version holds lose their link, and an aggregated object goes
                    // with its last link (as TrashDeleter.deleteNode); the version leaves the file and
                    // its own blocks go (DirectoryService.applyNodeGc)
                    BatchWriter batch = repo.createWriteBatch();
                    var removed = repo.createBlockAggregation(fileVersion.getObjectsByOwner().values().stream()
                            .map(b -> b.getAggregation()).filter(Objects::nonNull).collect(Collectors.toSet()), batch)
                            .getRemoved();
                    fileNode.getBucket()
                            .updateObjects(removed);
                    batch.commit();
                    // the inode stays while an object packed for it lives, as FileVersionManager.restoreVersion keeps it
                    var living = fileVersion.getBlocks().values().stream().filter(b -> b.getAggregationKey() != null
                            && !removed.containsKey(AggregationKey.parse(b.getAggregationKey()))).toList();
                    common.getDirectoryService().applyNodeGc(fileNode, List.of(fileVersion), FragmentType.LIVE);
                    FileVersionManager.keepInodeOfPackedObject(fileNode, fileVersion, living.stream());
                    NodeOperation op = repo
                            .getNodeOperation(
                                    fileNode.getNodeId());
                    // An operation already pending for this node is reused so deleted versions
                    // accumulate in one record.
                    if (op == null) {
                        op = new NodeOperation(
                                fileNode.getCtime(),
                                fileNode.getInode(),
                                fileNode.getDbPointer(),
                                NodeOperationType.VERSION,
                                fileNode.getCloudVersion(),
                                System.currentTimeMillis(),
                                false, false, false,
                                null, false, 0L,
                                FragmentType.LIVE);
                    }
                    op.addVersionDeleted(
                            new VersionInfo(
                                    fileVersion
                                            .getInodeNumber(),
                                    fileVersion
                                            .getFileVersion()));
                    repo.putNodeOperation(op);
                }
            }
            // Both retire paths persist the node once here.
            fileNode.setDirty(true);
            ObjectStore.getInstance().getCore()
                    .persistNode(fileNode);
        }
    }

    /**
     * Checks if the latest version of the object is a delete marker.
     */
    public static boolean hasDeleteMarker(FileNode fileNode) {
        // Folders never report a delete marker.
        if (fileNode.isFolder()) {
            return false;
        }
        FileVersion fileVersion = fileNode.getVersionChain().getLatestVersion();
        VersioningConfiguration vc =
                fileVersion.getVersioningConf();
        if (vc != null && vc.isMfaDeleteEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Validates whether the requested state can be applied
     * to the current versioning configuration.
     */
    public static boolean canSetVersioningState(
            FileNode root, S3Configuration config) {
        // fromValue of an unknown or null state falls to the default case and refuses the change.
        switch (BucketVersioningState.fromValue(
                config.getBucketVersioningState())) {
        // Suspending is refused while the root's latest version is flagged as the "null" version.
        case SUSPENDED:
            FileVersion fileVersion = root.getVersionChain().
                    getLatestVersion();
            VersioningConfiguration vc = fileVersion.getVersioningConf();
            if (vc == null || !vc.isVersioned()) {
                return true;
            }
            return false;
        case ACTIVE:
            return true;
        case null, default:
            return false;
        }
    }
    
    /**
     * When versioning is suspended, clears the versioned flag on the previous
     * version and flags the latest version as versioned.
     */
    public static void suspendVersioning(FileNode fileNode,
            S3Configuration configuration, boolean isFolder) {
        // Takes the chain's second entry as the previous version. If it was the "null" version its
        // flag is moved to the latest entry; folders always get the flag. Nothing is persisted
        // here.
        switch (BucketVersioningState.fromValue(configuration.getBucketVersioningState())) {
        case ACTIVE:
            // No need to do anything here
            break;
        case SUSPENDED:
            boolean updateVersioned = false;
            FileVersion currentVersion = fileNode.getVersionChain().getLatestVersion();
            FileVersion oldVersion = null;
            try {
                // Chains with fewer than two entries have no previous version.
                oldVersion = fileNode.getVersionChain().getVersionList().get(1);
            } catch (IndexOutOfBoundsException e) {
                oldVersion = null;
            }
            if (oldVersion != null) {
                // Clear the versioned flag on the previous version
                VersioningConfiguration vc = oldVersion.getVersioningConf();
                if (vc != null && oldVersion.getVersioningConf().isVersioned()) {
                    vc.setVersioned(false);
                    oldVersion.setVersioningConf(vc);
                    updateVersioned = true;
                }
            }
            if (!isFolder && !updateVersioned) {
                return;
            }
            // The fresh configuration replaces the old one, dropping any marker flag on the latest
            // entry.
            VersioningConfiguration vc = new VersioningConfiguration();
            vc.setVersioned(true);
            currentVersion.setVersioningConf(vc);
            break;
        case null, default:
            break;
        }
    }

    /**
     * Flags the latest entry as the "null" version under SUSPENDED unless it already is. A
     * replaced configuration loses its marker flag.
     */
    public static void ensureSuspendedMarker(FileNode fileNode,
            S3Configuration configuration) {
        switch (BucketVersioningState.fromValue(configuration.getBucketVersioningState())) {
        case ACTIVE:
            // No need to do anything here
            break;
        case SUSPENDED:
            FileVersion currentVersion = fileNode.getVersionChain().getLatestVersion();
            VersioningConfiguration vc = currentVersion.getVersioningConf();
            if (vc == null || !vc.isVersioned()) {
                vc = new VersioningConfiguration();
                vc.setVersioned(true);
                currentVersion.setVersioningConf(vc);
            }
            break;
        case null, default:
            break;
        }
    }

    /**
     * Gets the version ID of the current (latest) version of a FileNode.
     * 
     * @param fileNode The FileNode
     * @param versioningState The versioning state of the bucket
     * @return The version ID string
     */
    public static String currentVersionId(FileNode fileNode, BucketVersioningState versioningState) {
        if (fileNode.isVersioned()) {
            FileVersion latestVersion = fileNode.getVersionChain().getLatestVersion();
            VersioningConfiguration vc = latestVersion.getVersioningConf();
            // A latest entry flagged as the "null" version is addressed as "null" even on a
            // versioned node.
            if (vc != null && vc.isVersioned()) {
                return "null";
            }
            return buildVersionKey(latestVersion.getInodeNumber(), latestVersion.getFileVersion());
        } else {
            return versionIdFor(fileNode.getInode(), versioningState);
        }
    }
}
