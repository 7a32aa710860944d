/*
 * Rebuilds the local fragment layout of a directory namespace from a serialized cloud fragment
 * tree and reconciles it with the nodes and fragments already stored locally. deserializeTree
 * parses nested JSON arrays into a FragmentIndex. deserializeOnStartup, deserializePartially or
 * deserializeFully then walk that index from the namespace root, while deserializeOnDemand starts
 * from a single fragment; along the way fragments are created, promoted, updated or downloaded in
 * the FragmentStore cache and the RocksDB repository, and downloaded bytes go to DirectoryMerger.
 * Nodes missing locally are represented by pseudo-root records until a download creates them, and
 * nodes under a not-downloaded parent can be turned back into pseudo roots. loadFragmentIndex
 * fills the pending-rename map that the merge passes consume and deleteRemotelyMissingNodes
 * finishes; shared cache and store updates run under interned string monitors built from the
 * namespace id or an inode.
 */
package io.zalnetia.core.directoryService;

import io.zalnetia.BatchWriter;
import io.zalnetia.DownloadScheduler;
import io.zalnetia.FolderHandle;
import io.zalnetia.FragmentStore;
import io.zalnetia.InodeEntry;
import io.zalnetia.InodeView;
import io.zalnetia.KeyRangeResolver;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.NotContainerException;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.RetryException;
import io.zalnetia.StateException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.common.Constants;
import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentEntry;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FragmentDeserializer {

    /**
     * Supplies the namespace id used in lock names, download requests and folder cancellations. It
     * also receives immutable-owner changes when LIVE renames are cleared and immutable-flag
     * changes when LIVE nodes are deleted.
     */
    private final DirectoryNamespace namespace;

    /**
     * Used by rebuildFolderConflict to pick a new name for a LIVE node that occupies a path needed
     * by a fragment of another inode. TRASH nodes are renamed through TrashInodes instead.
     */
    private final ConflictGenerator conflictGenerator;

    /**
     * Provides root nodes, node lookup and creation, node metadata locks and dirty-fragment
     * tracking. The constructor also takes the fragment cache and the repository from it.
     */
    private final MetadataManager metadataManager;

    /**
     * Performs the merge of downloaded fragment bytes, the deletion of pending nodes and
     * fragments, path collapsing and dummy-folder marking. This class decides which fragments
     * reach it and in what order.
     */
    private final DirectoryMerger directoryMerger;

    /**
     * Used for the blocking downloads on startup and on demand, and passed to every
     * DeletedNodeMigrator created here.
     */
    private final StorageAccessor cloudClient;

    /**
     * Receives prefetch requests from registerFragment and serves the fetches in
     * downloadAndMergeFragments. Its scheduled work for the namespace is cancelled when a partial
     * or full pass ends, whether or not the pass succeeded.
     */
    private final DownloadScheduler downloadScheduler;

    /**
     * In-memory fragments keyed by fragment key and FragmentType. Many lookups here assume that a
     * key resolves, and fail with NullPointerException when it does not.
     */
    private final FragmentStore fragmentCache;

    /**
     * Persistent node, fragment, pseudo-root, inode-pair and operation records. Related changes
     * are grouped into BatchWriter batches so that they are committed together.
     */
    private final RocksDbMetadataRepository metadataStore;

    /**
     * Pending rename and delete path histories, keyed by node db pointer and filled by
     * loadFragmentIndex. Merges and path rebuilds remove the entries they account for, and
     * deleteRemotelyMissingNodes acts on the unpinned remainder.
     */
    private Map<Long, PendingPaths> renamedFragments;

    /**
     * Keyed by node id and passed to the merges as their missing-fragment map. loadFragmentIndex
     * and reset empty it, rebuilt or downgraded nodes are removed from it, and
     * deleteRemotelyMissingNodes hands what is left to the merger.
     */
    private Map<Long, Fragment> fragmentsByKey;

    /**
     * Holds fragments whose downgrade depends on a parent fragment that was not downloaded when
     * they were merged. flushDeferredDowngrades checks and empties this set; reset does not touch
     * it.
     */
    private final Set<Fragment> deferredFragments;

    /**
     * A null dependency fails here with NullPointerException. The fragment cache and the
     * repository are fetched from metadataManager once and kept for the lifetime of this instance.
     */
    public FragmentDeserializer(DirectoryNamespace namespace,
            ConflictGenerator conflictGenerator,
            MetadataManager metadataManager,
            DirectoryMerger directoryMerger,
            StorageAccessor cloudClient,
            DownloadScheduler downloadScheduler) {
        this.namespace = Objects.requireNonNull(namespace);
        this.conflictGenerator = Objects.requireNonNull(conflictGenerator);
        this.metadataManager = Objects.requireNonNull(metadataManager);
        this.directoryMerger = Objects.requireNonNull(directoryMerger);
        this.cloudClient = Objects.requireNonNull(cloudClient);
        this.downloadScheduler = Objects.requireNonNull(downloadScheduler);

        this.fragmentCache = metadataManager.getFragmentIndex();
        this.metadataStore = metadataManager.getRepository();
        this.renamedFragments = new HashMap<>();
        this.fragmentsByKey = new HashMap<>();
        this.deferredFragments = new HashSet<>();
    }

    /**
     * Parses one serialized tree into a fresh FragmentIndex of the given type. An IOException is
     * logged with its cause to both loggers and rethrown as a PlainException that carries the type
     * and key in its message, without the cause attached.
     */
    public FragmentIndex deserializeTree(byte[] fragmentBytes, FragmentType fragmentType, String key) throws PlainException {
        try {
            FragmentIndex index = new FragmentIndex(fragmentType);
            JsonStreamReader stream = new JsonStreamReader(fragmentBytes);

            // The outer array is read as a single node: its entry array followed by its children
            // array, as deserializeNodeTree expects.
            stream.startArray();
            deserializeNodeTree(stream, index);
            stream.endArray();

            return index;
        } catch (IOException e) {
            Loggers.systemLogger.error("I/O error while deserializing {} fragments {}", fragmentType, key, e);
            Loggers.mergeLogger.error("I/O error while deserializing {} fragments {}", fragmentType, key, e);
            throw new PlainException(String.format("I/O error while deserializing %s fragments in %s", fragmentType, key));
        }
    }

    /**
     * Builds the fragment layout at startup. Root fragments come first, then the fragments of the
     * nodes below the root as not-downloaded flat entries, skipping the inodes that the startup
     * merge of the first root fragment already handled.
     */
    public void deserializeOnStartup(FragmentIndex fragmentIndex) throws PlainException {
        Loggers.mergeLogger.info("DESERIALIZE: Deserializing fragments on startup");

        FragmentType treeType = fragmentIndex.getType();
        // The index must contain an entry for the inode of the local root node of the same type;
        // otherwise a PlainException is thrown.
        InodeEntry root = fragmentIndex.getEntriesByInode().get(getRootNode(treeType).getInode());
        if (root == null) {
            throw new PlainException("Could not find NS root cloud information in deserialized fragment tree");
        }

        if (root.getFragmentTable().isEmpty()) {
            throw new PlainException("NS root cloud information has no flat fragments");
        }

        // Holds the inodes consumed by the merge of the first root fragment. When that fragment is
        // already downloaded the set is empty and no child is skipped.
        Set<Long> globalMergedInodes = buildRootFragments(root, fragmentIndex);

        // The skip applies to the root's direct children; deserializeChildNode recurses through
        // the deeper levels on its own.
        for (long child : root.getChildInodes()) {
            if (globalMergedInodes.contains(child)) continue;
            deserializeChildNode(child, fragmentIndex);
        }

        Loggers.systemLogger.log(MetadataManager.logLevel, "");
        Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
        Loggers.systemLogger.log(MetadataManager.logLevel, "AFTER {} STARTUP DESERIALIZATION", treeType);
        persistFragmentTree(treeType);
        Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
        Loggers.systemLogger.log(MetadataManager.logLevel, "");
    }

    /**
     * Recreates the root node's fragments from the index, registers them in the cache and store,
     * and installs the fragment table on the root node. It then downloads and merges the first
     * fragment of the table unless that fragment is already marked downloaded. Returns the inodes
     * whose fragments that merge replaced or discovered, so the caller does not build flat
     * fragments for them again. A failed download or merge is recorded on the fragment and thrown
     * as PlainException.
     */
    private Set<Long> buildRootFragments(InodeEntry rootEntry, FragmentIndex fragmentIndex) throws PlainException {
        FragmentType treeType = fragmentIndex.getType();
        Map<String, Fragment> fragments = fragmentIndex.getFragmentsByName();

        FileNode root = getRootNode(treeType);

        Map<Fragment, FragmentEntry> fragmentTable = new LinkedHashMap<>();

        // The iteration order of the entry's fragment table sets the order of the new table and
        // decides which fragment counts as first further down.
        for (Map.Entry<StringBounds, Integer> entry : rootEntry.getFragmentTable().entrySet()) {
            StringBounds mergeInfo = entry.getKey();
            int fragmentIdx = entry.getValue();
            String fragmentKey = DirectoryMetadataCodec.formatKey(root.getInode(), fragmentIdx);

            // The key is built from the root inode and the table index, so the parsed index must
            // hold a fragment under that name. A missing one makes the constructor call below fail
            // with NullPointerException.
            Fragment sourceFragment = fragments.get(fragmentKey);
            Loggers.mergeLogger.info("DESERIALIZE: create (flat) fragment {} for {} NS root {}", fragmentKey, treeType, root.getPath());
            // A new object bound to the root node takes the place of the parsed fragment, which
            // has no node. Identity, version, write proof and parent key are copied here; the
            // usage and time figures are copied below.
            Fragment masterFragment = new Fragment(
                    root,
                    sourceFragment.getInode(),
                    sourceFragment.getIndex(),
                    sourceFragment.getCloudVersion(),
                    sourceFragment.getWriteProof(),
                    sourceFragment.getParentKey());

            // A fragment without a positive cloud version goes through updateFragment(…, true)
            // before its table entry is built. This is the same call the class makes after a
            // fragment's content has been downloaded and merged.
            if (sourceFragment.getCloudVersion() <= 0) {
                fragmentCache.updateFragment(masterFragment, true);
            }
            // The entry stores isDownloaded() as it is after the update above, so these two steps
            // must stay in this order.
            fragmentTable.put(masterFragment, new FragmentEntry(fragmentIdx, mergeInfo, masterFragment.isDownloaded()));

            // The three counters receive the cloud namespace, versioning and trash-versions sizes
            // in this pairing, and every copy site in this class uses the same pairing.
            UsageTracker.addTrash(masterFragment, sourceFragment.getNamespaceSize());
            UsageTracker.addCold(masterFragment, sourceFragment.getVersioningSize());
            UsageTracker.addUpload(masterFragment, sourceFragment.getTrashVersionsSize());

            masterFragment.setNextDtimeToExpire(sourceFragment.getNextDtimeToExpire());
            masterFragment.setLastModified(sourceFragment.getLastModified());
            UsageTracker.setNumOfFiles(masterFragment, sourceFragment.getNumOfFiles());
            UsageTracker.setNumOfDataObjects(masterFragment, sourceFragment.getNumOfDataObjects());

            // intern() gives every thread in the JVM the same monitor for this namespace. The same
            // monitor is taken by deserializeChildNode and by the partial and full merges, so this
            // cache insertion and store save do not interleave with their changes.
            String fragmentLookupLockName = "LOOKUP_FRAGMENT" + namespace.getNamespaceId();
            synchronized (fragmentLookupLockName.intern()) {
                fragmentCache.putFragment(masterFragment.getKey(), masterFragment, treeType);
                metadataStore.saveFragment(masterFragment);
            }
        }

        // Installs the complete table and the entry's generation on the root node and persists the
        // node before any fragment content is fetched.
        root.replaceFragments(fragmentTable, rootEntry.getGeneration());
        metadataStore.writeNode(root);

        // The first entry of the root's table names the only fragment this method downloads; the
        // other root fragments remain as registered above.
        int firstFragmentIdx = rootEntry.getFragmentTable().firstEntry().getValue();
        String firstFragmentKey = DirectoryMetadataCodec.formatKey(root.getInode(), firstFragmentIdx);
        Fragment firstFragment = fragmentCache.getFragment(firstFragmentKey, treeType);
        Set<Long> newInodeList = new LinkedHashSet<>();
        if (!firstFragment.isDownloaded()) {
            try {
                // Blocking download of the exact version and write proof recorded in the index.
                Result result = cloudClient.downloadFragmentSync(false, namespace.getNamespaceId(), firstFragment.getKey(), firstFragment.getCloudVersion(), firstFragment.getWriteProof());
                if (!result.isOk()) {
                    Loggers.systemLogger.error("Startup fragment download failed for {}", firstFragment.getKey());
                    FileSystemCore.instance.recordFragmentError(firstFragment, "Result not ok");
                    // This PlainException is not handled by the catch below, which takes only
                    // merge failures, so it reaches the caller directly.
                    throw new PlainException("Startup fragment download failed for " + firstFragment.getKey());
                }

                // Each merged fragment gets its own migrator, which collects fragment roots,
                // deleted nodes and newly discovered fragment inodes. The loops below process
                // those three lists in that order.
                DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, false);
                Loggers.mergeLogger.info("MERGE: Merging fragment {} via startup", firstFragment.getKey());
                // The empty maps mean that the startup merge receives neither renamedFragments nor
                // fragmentsByKey.
                downloadAndMerge(firstFragment, treeType, result.getData(), new HashMap<>(), new HashMap<>(), migrator);

                // mergeNodeFragments adds the inode of each fragment root, and of the roots found
                // below it, to newInodeList. Each such inode must have an entry in the index.
                for (FileNode n : migrator.getFragmentRoots()) {
                    mergeNodeFragments(n, fragmentIndex, newInodeList, new HashMap<>(), new HashMap<>(), false);
                }
                for (FileNode n : migrator.getDeletedNodes()) {
                    migrator.handleDeletedDirectory(n, new HashMap<>(), new HashMap<>());
                }
                // Prunes deleted children from the root for this fragment's index, but only when
                // the migrator recorded deleted nodes.
                updateRootAfterMerge(firstFragment, migrator);

                // Discovered inodes join the returned set and their cached fragments of this type
                // are deleted, so the flat pass in the caller skips them.
                for (long inode : migrator.getDiscoveredFragmentInodes()) {
                    newInodeList.add(inode);
                    fragmentCache.getFragments(treeType)
                            .stream()
                            .filter(f -> f.getInode() == inode)
                            .forEach(f -> deleteFragmentRecord(f, treeType));
                }
            } catch (OutdatedMetadataError | ReasonFailureException e) {
                String stacktrace = FileSystemCore.instance.stackTraceToString(e.getStackTrace());
                FileSystemCore.instance.recordFragmentError(firstFragment, stacktrace);
                Loggers.systemLogger.error("Exception while building fragment on startup {}", firstFragment.getKey(), e);
                Loggers.mergeLogger.error("Exception while building fragment on startup {}", firstFragment.getKey(), e);
                throw new PlainException("Exception while merging fragment on startup - " + firstFragment.getKey());
            }

            // Reached only after a successful merge; marks and persists the first fragment's new
            // state.
            fragmentCache.updateFragment(firstFragment, true);
            metadataStore.updateFragment(firstFragment);
        }
        return newInodeList;
    }

    /**
     * Registers the fragments of one node, and recursively those of its descendants, as flat
     * entries without downloading anything. With no local node for the inode, the entry is stored
     * as a pseudo-root record and the fragments point to it. Otherwise the fragments form the
     * node's table and the node gets the parent fragment as its head. Each fragment is added to
     * the parent's child keys and saved together with the parent in one batch.
     */
    private void deserializeChildNode(long inode, FragmentIndex fragmentIndex) {
        FragmentType treeType = fragmentIndex.getType();
        InodeEntry child = fragmentIndex.getEntriesByInode().get(inode);
        FileNode existingNode = findNodeByInode(inode, treeType);

        // Built before the node check, so the same record serves as stored pseudo root and as the
        // fragments' link when no node exists.
        FragmentRecord pseudoRootNode = child.toFragmentRecord();

        // The entry's name serves as the parent fragment key. The preorder walk registers parent
        // fragments before their children; an unknown key stops here with NullPointerException.
        String parentKey = Objects.requireNonNull(child.getName());
        Fragment parent = Objects.requireNonNull(fragmentCache.getFragment(parentKey, treeType));

        Map<Fragment, FragmentEntry> fragmentTable = new LinkedHashMap<>();

        if (existingNode == null) {
            // A node missing locally is represented by this pseudo-root record until a later
            // download promotes it.
            metadataStore.putPseudoRootNode(pseudoRootNode);
        }

        for (Map.Entry<StringBounds, Integer> entry : child.getFragmentTable().entrySet()) {
            StringBounds mergeInfo = entry.getKey();
            int fragmentIdx = entry.getValue();
            String fragmentKey = DirectoryMetadataCodec.formatKey(inode, fragmentIdx);

            Fragment fragment = fragmentIndex.getFragmentsByName().get(fragmentKey);
            Loggers.mergeLogger.info("DESERIALIZE: create (flat) fragment {} ({}) below {} NS root", fragmentKey, existingNode == null ? "<has pseudo root node>" : existingNode.getPath(), treeType);
            // existingNode may be null here. Such a fragment is linked through setPseudoRootNode
            // below instead of getting a table entry.
            Fragment cachedFragment = new Fragment(
                    existingNode,
                    fragment.getInode(),
                    fragment.getIndex(),
                    fragment.getCloudVersion(),
                    fragment.getWriteProof(),
                    fragment.getParentKey());

            UsageTracker.addTrash(cachedFragment, fragment.getNamespaceSize());
            UsageTracker.addCold(cachedFragment, fragment.getVersioningSize());
            UsageTracker.addUpload(cachedFragment, fragment.getTrashVersionsSize());

            cachedFragment.setNextDtimeToExpire(fragment.getNextDtimeToExpire());
            cachedFragment.setLastModified(fragment.getLastModified());
            UsageTracker.setNumOfFiles(cachedFragment, fragment.getNumOfFiles());
            UsageTracker.setNumOfDataObjects(cachedFragment, fragment.getNumOfDataObjects());

            if (existingNode != null) {
                fragmentTable.put(cachedFragment, new FragmentEntry(fragmentIdx, mergeInfo, cachedFragment.isDownloaded()));
            } else {
                cachedFragment.setPseudoRootNode(pseudoRootNode);
            }

            // Same namespace monitor as in buildRootFragments. The in-memory child-key change on
            // the parent is committed in the same batch as the new fragment.
            String fragmentLookupLockName = "LOOKUP_FRAGMENT" + namespace.getNamespaceId();
            synchronized (fragmentLookupLockName.intern()) {
                fragmentCache.putFragment(cachedFragment.getKey(), cachedFragment, treeType);
                BatchWriter saveBatch = metadataStore.createWriteBatch();
                parent.addChildKey(cachedFragment.getKey());
                metadataStore.saveFragment(cachedFragment, saveBatch);
                metadataStore.updateFragment(parent, saveBatch);
                saveBatch.commit();
            }
        }

        // Promotes an existing node: it gets the fragment type if it has none, the parent as head
        // fragment, and the new table and generation. The node write and the removal of any
        // pseudo-root record for its inode are committed together.
        if (existingNode != null) {
            if (existingNode.hasNoNodeType()) {
                existingNode.setNodeType(NodeType.FRAGMENT);
            }
            existingNode.setHeadFragment(parent);
            existingNode.replaceFragments(fragmentTable, child.getGeneration());
            BatchWriter saveBatch = metadataStore.createWriteBatch();
            metadataStore.writeNode(existingNode, saveBatch);
            metadataStore.deletePseudoRootNode(existingNode.getInode(), saveBatch);
            saveBatch.commit();
        }

        // Recursion descends without consulting the startup skip set, so the whole subtree below
        // this node is handled here.
        for (long grandChild : child.getChildInodes()) {
            deserializeChildNode(grandChild, fragmentIndex);
        }
    }

    /**
     * Downloads and merges a single fragment, then promotes the pseudo roots of its child
     * fragments to real nodes. The lock is per inode, and isDownloaded is checked inside it, so a
     * caller that waited while another caller finished the download returns without doing any
     * work.
     */
    public void deserializeOnDemand(Fragment fragment, FragmentType fragmentType) throws PlainException {
        String downloadLockName = "downloadFragmentOnDemand" + fragment.getInode();
        synchronized (downloadLockName.intern()) {
            if (fragment.isDownloaded()) return;
            Loggers.mergeLogger.info("DESERIALIZE: Deserializing fragment {} on-demand", fragment.getKey());
            // Order matters: buildChildFragments reads the node structure that the merge has just
            // produced.
            downloadAndMergeFragment(fragment, fragmentType);
            buildChildFragments(fragment, fragmentType);

            Loggers.systemLogger.log(MetadataManager.logLevel, "");
            Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
            Loggers.systemLogger.log(MetadataManager.logLevel, "AFTER {} ON-DEMAND DESERIALIZATION", fragmentType);
            persistFragmentTree(fragmentType);
            Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
            Loggers.systemLogger.log(MetadataManager.logLevel, "");
        }
    }

    /**
     * Uses the same download, merge and migrator sequence as the startup path, except that child
     * fragment roots are resolved through this fragment's child keys by mergeFragmentChildren. On
     * success the fragment is marked downloaded, made visible, cleared of needsMerge and
     * persisted. Merge failures are recorded on the fragment and rethrown as PlainException.
     */
    private void downloadAndMergeFragment(Fragment fragment, FragmentType fragmentType) throws PlainException {
        try {
            Loggers.systemLogger.info("Downloading fragment {} from clouds via on-demand request", fragment.getKey());
            Result result = cloudClient.downloadFragmentSync(false, namespace.getNamespaceId(), fragment.getKey(), fragment.getCloudVersion(), fragment.getWriteProof());
            if (!result.isOk()) {
                Loggers.systemLogger.error("On-demand fragment download failed for {}", fragment.getKey());
                FileSystemCore.instance.recordFragmentError(fragment, "Result not ok");
                throw new PlainException("On-demand fragment download failed for " + fragment.getKey());
            }

            DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, false);
            Loggers.systemLogger.info("MERGE: Merging fragment {} via on-demand", fragment.getKey());
            Loggers.mergeLogger.info("MERGE: Merging fragment {} via on-demand", fragment.getKey());
            // Empty maps again, so the on-demand merge receives neither renamedFragments nor
            // fragmentsByKey.
            downloadAndMerge(fragment, fragmentType, result.getData(), new HashMap<>(), new HashMap<>(), migrator);

            for (FileNode n : migrator.getFragmentRoots()) {
                mergeFragmentChildren(n, fragment, fragmentType, new HashMap<>(), new HashMap<>());
            }
            for (FileNode n : migrator.getDeletedNodes()) {
                migrator.handleDeletedDirectory(n, new HashMap<>(), new HashMap<>());
            }
            updateRootAfterMerge(fragment, migrator);

            for (long inode : migrator.getDiscoveredFragmentInodes()) {
                fragmentCache.getFragments(fragmentType)
                        .stream()
                        .filter(f -> f.getInode() == inode)
                        .forEach(f -> deleteFragmentRecord(f, fragmentType));
            }
        } catch (OutdatedMetadataError | ReasonFailureException e) {
            String stacktrace = FileSystemCore.instance.stackTraceToString(e.getStackTrace());
            FileSystemCore.instance.recordFragmentError(fragment, stacktrace);
            Loggers.systemLogger.error("Exception while building fragment on-demand {}", fragment.getKey(), e);
            Loggers.mergeLogger.error("Exception while building fragment on-demand {}", fragment.getKey(), e);
            throw new PlainException("Exception while building fragment on-demand - " + fragment.getKey());
        }

        fragmentCache.updateFragment(fragment, true);
        fragment.setHidden(false);
        fragment.setNeedsMerge(false);
        metadataStore.updateFragment(fragment);
        Loggers.systemLogger.info("Finished downloading and merging fragment {} via on-demand request", fragment.getKey());
    }

    /**
     * For each inode that has a child fragment under this fragment, either promotes the
     * pseudo-root fragments to the node the merge created, or refreshes the stale path of an
     * existing root node. In both cases it then corrects the paths of root nodes further down.
     */
    private void buildChildFragments(Fragment fragment, FragmentType type) {
        Loggers.systemLogger.info("Building child fragments of fragment {} via on-demand", fragment.getKey());
        // Insertion order follows the child keys, and computeIfAbsent keeps the view of the first
        // child fragment seen for each inode.
        Map<Long, InodeView> discoveredInodes = new LinkedHashMap<>();

        for (String key : fragment.getChildKeys()) {
            // Each child key must be in the cache; a missing one fails with NullPointerException
            // on getInode.
            Fragment child = fragmentCache.getFragment(key, type);
            discoveredInodes.computeIfAbsent(child.getInode(),
                    childInode -> new InodeView(child.getRootNode(), child.getPseudoRootNode()));
        }

        for (var entry : discoveredInodes.entrySet()) {
            long inode = entry.getKey();
            FileNode node = entry.getValue().getMetadata();
            // A view without a metadata node means the child fragments still carry a pseudo-root
            // record. The merge must have created the node by now, otherwise requireNonNull
            // throws.
            if (node == null) {
                node = Objects.requireNonNull(findNodeByInode(inode, type));
                FragmentRecord fState = Objects.requireNonNull(entry.getValue().getFragmentRecord());

                if (node.hasNoNodeType()) {
                    node.setNodeType(NodeType.FRAGMENT);
                }

                Map<Fragment, FragmentEntry> fragmentTable = new LinkedHashMap<>();
                // Rebuilds the table from the pseudo-root record's entries. Each cached fragment
                // is rebound to the node and loses its pseudo-root link.
                for (Map.Entry<StringBounds, Integer> e : fState.getFragmentEntries().entrySet()) {
                    StringBounds mergeInfo = e.getKey();
                    int fragmentIdx = e.getValue();
                    String fKey = DirectoryMetadataCodec.formatKey(inode, fragmentIdx);
                    Fragment f = fragmentCache.getFragment(fKey, type);
                    f.setRootNode(node);
                    f.setPseudoRootNode((FragmentRecord) null);
                    fragmentTable.put(f, new FragmentEntry(fragmentIdx, mergeInfo, f.isDownloaded()));
                }

                // The downloaded fragment becomes the head, and the record's high-water mark
                // becomes the table generation. The node write and the pseudo-root deletion commit
                // together.
                node.setHeadFragment(fragment);
                node.replaceFragments(fragmentTable, fState.getHighWaterMark());
                BatchWriter saveBatch = metadataStore.createWriteBatch();
                metadataStore.writeNode(node, saveBatch);
                metadataStore.deletePseudoRootNode(inode, saveBatch);
                saveBatch.commit();
            } else {
                // An existing root object may still hold the path it had before the merge moved
                // its folder. refreshRootPath replaces that path with one rebuilt from parent
                // pointers.
                refreshRootPath(node, type);
            }
            // Runs in both branches, so moved nodes further down also get their cached paths
            // corrected.
            refreshDescendantRoots(node, type);
        }
        Loggers.systemLogger.info("Finished building child fragments of fragment {} via on-demand", fragment.getKey());
    }

    /**
     * Walks the child fragments of this node's fragments and refreshes root nodes whose path no
     * longer lies under this node's path; it recurses only into those. Example: node /ns/a and a
     * child root that still holds /ns/x/b. The case-sensitive prefix /ns/a/ does not match, so the
     * path is rebuilt from the store, say to /ns/a/b, and that node's children are checked next.
     */
    private void refreshDescendantRoots(FileNode node, FragmentType type) {
        if (node.getPath() == null || node.getFragments() == null) return;
        String prefix = node.getPath() + Constants.SLASH_STRING;
        for (Fragment nf : node.getFragments().values()) {
            if (nf.getChildKeys() == null) continue;
            for (String ck : nf.getChildKeys()) {
                Fragment cf = fragmentCache.getFragment(ck, type);
                FileNode child = cf == null ? null : cf.getRootNode();
                if (child == null || child.getPath() == null || child.getPath().startsWith(prefix)) continue;
                refreshRootPath(child, type);
                refreshDescendantRoots(child, type);
            }
        }
    }

    /**
     * Changes only the in-memory path of the given object and writes nothing. It does nothing for
     * a null node, or when the node cannot be found by inode or has no path.
     */
    private void refreshRootPath(FileNode rootNode, FragmentType type) {
        if (rootNode == null) return;
        String stalePath = rootNode.getPath();
        FileNode live = findNodeByInode(rootNode.getInode(), type);

        if (live == null || live.getPath() == null) return;

        if (!live.getPath().equals(stalePath)) {
            Loggers.mergeLogger.info("DESERIALIZE: root path of {} refreshed: {} -> {}",
                    rootNode.getInode(), stalePath, live.getPath());
            rootNode.setPath(live.getPath());
        }
    }

    /**
     * A fragment counts as orphaned when its parent key resolves to no cached fragment, or to one
     * whose child keys do not list it. It is then linked under the fragment that metadataManager
     * reports as holding its root node, and that holder is marked dirty unless it already has
     * local changes. The old parent's child list is not changed.
     */
    private void relinkOrphanedFragment(Fragment fragment, FragmentType type) {
        FileNode root = fragment.getRootNode();
        if (root == null || fragment.getParentKey() == null) return;

        Fragment parent = fragmentCache.getFragment(fragment.getParentKey(), type);
        if (parent != null && parent.getChildKeys() != null
                && parent.getChildKeys().contains(fragment.getKey())) {
            return;
        }

        Fragment holder = metadataManager.getFragmentForNode(root, type);
        if (holder == null) {
            Loggers.mergeLogger.warn("DESERIALIZE: fragment {} is orphaned, and the flat holding its root wasn't found",
                    fragment.getKey());
            return;
        }

        Loggers.mergeLogger.info("DESERIALIZE: orphaned fragment {} linked to {}, its parent {} being gone",
                fragment.getKey(), holder.getKey(), fragment.getParentKey());
        linkFragmentToParent(fragment, holder);

        if (!holder.hasLocalChanges()) {
            markDirty(holder);
        }
    }

    /**
     * Rebuilds the pending-path map from stored operations before a merge pass: rename operations
     * first, then delete operations that carry a path history, for pointers not already present.
     * fragmentsByKey is emptied, and the merger then collapses nested paths in the map.
     * Collectors.toMap without a merge function throws IllegalStateException when two rename
     * operations share a db pointer.
     */
    public void loadFragmentIndex() {
        metadataManager.clearDownloadPending();
        // try-with-resources closes the store stream even if collecting it fails.
        try (Stream<NodeOperation> renames = metadataStore.getRenameOperations()) {
            renamedFragments = renames
                    .collect(Collectors.toMap(
                            NodeOperation::getDbPointer,
                            op -> new PendingPaths(
                                    op.getPathHistory(),
                                    op.getFragmentType(),
                                    op.wasTrashed(),
                                    false))
                    );
            fragmentsByKey = new HashMap<>();
        }
        // putIfAbsent gives a rename entry precedence over a delete entry for the same pointer.
        // The last PendingPaths argument is true for deletes and false for renames.
        try (Stream<NodeOperation> deletes = metadataStore.getDeleteOperations()) {
            deletes
                    .filter(op -> op.getPathHistory() != null)
                    .forEach(op -> renamedFragments.putIfAbsent(
                            op.getDbPointer(),
                            new PendingPaths(op.getPathHistory(), op.getFragmentType(), op.wasTrashed(), true)));
        }
        directoryMerger.collapseNestedPaths(renamedFragments);
    }

    /**
     * Acts on what the merge passes left behind. Pending entries that no merge cleared and that
     * are not pinned go to the merger for deletion, then the missing-fragment map is merged as
     * deletions, and finally empty downloaded fragments are pruned under the LIVE and TRASH roots.
     */
    public void deleteRemotelyMissingNodes() {
        metadataManager.clearDownloadPending();
        Loggers.mergeLogger.info("MERGE: deleting renamed nodes not found remotely");
        deleteRenamedNodes(renamedFragments
                .entrySet()
                .stream()
                .filter(p -> !p.getValue().isPinned())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet()));

        Loggers.mergeLogger.info("MERGE: deleting nodes not found remotely");
        mergeDeletedFragmentsOnly(fragmentsByKey);
        cleanUpEmptyFragments(getRootNode(FragmentType.LIVE).getInode(), FragmentType.LIVE);
        cleanUpEmptyFragments(getRootNode(FragmentType.TRASH).getInode(), FragmentType.TRASH);
    }

    /**
     * Drops the pending paths and missing fragments; deferredFragments is kept until
     * flushDeferredDowngrades runs.
     */
    public void reset() {
        this.renamedFragments = new HashMap<>();
        this.fragmentsByKey = new HashMap<>();
    }

    /**
     * Merges a cloud index into local state without requiring parent fragments to be downloaded.
     * Nodes are walked from the root; fragments are created, updated or queued for download as
     * their versions require; nodes under a not-downloaded parent are downgraded afterwards. The
     * visited set gathers the keys of fragments that dropped out of a node's table, for removal by
     * cleanupStaleFragments.
     */
    public void deserializePartially(FragmentIndex fragmentIndex) throws PlainException {
        Loggers.mergeLogger.info("DESERIALIZE: Deserializing fragments partially");

        try {
            FragmentType type = fragmentIndex.getType();
            Set<String> visited = new HashSet<>();
            mergeNodePartially(getRootNode(type).getInode(), fragmentIndex, visited);
            cleanupStaleFragments(fragmentIndex.getFragmentsByName(), visited, type);

            Loggers.systemLogger.log(MetadataManager.logLevel, "");
            Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
            Loggers.systemLogger.log(MetadataManager.logLevel, "AFTER {} PARTIAL DESERIALIZATION", type);
            persistFragmentTree(type);
            Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
            Loggers.systemLogger.log(MetadataManager.logLevel, "");
        } finally {
            // Cancels the namespace's scheduled prefetches whether the pass succeeded or threw.
            downloadScheduler.cancelFolder(namespace.getNamespaceId());
        }
    }

    /**
     * Handles one node's entry in two phases. Under the node's inode lock, each cloud fragment is
     * matched with the cached one and set for creation, promotion, metadata update or download;
     * then usage and parent links are applied and the node's table is replaced. Downloads,
     * metadata pushes and the downgrade run after the lock is released. Child entries are visited
     * next unless a download merge consumed their inode, and renames covered by up-to-date
     * downloaded fragments are cleared last.
     */
    private void mergeNodePartially(long nodeInode, FragmentIndex fragmentIndex, Set<String> visited) throws PlainException {
        FragmentType type = fragmentIndex.getType();
        Map<String, Fragment> fragments = fragmentIndex.getFragmentsByName();
        Map<Long, InodeEntry> entries = fragmentIndex.getEntriesByInode();
        Map<Fragment, FragmentEntry> fragmentTable = new LinkedHashMap<>();
        Set<Fragment> toDownload = new LinkedHashSet<>();
        Set<Fragment> toUpdate = new LinkedHashSet<>();
        Set<Fragment> fileRenames = new LinkedHashSet<>();
        InodeEntry entry = entries.get(nodeInode);
        FileNode node = null;
        boolean mergedNode = false;
        // Collects the fragments matched or created for this entry; the second phase applies cloud
        // usage and parent links to them.
        Set<Fragment> visitedFragments = new LinkedHashSet<>();

        FragmentRecord pseudoRootNode;
        // The lock name is built from the inode alone, so concurrent passes over the same node
        // wait for each other; mergeNodeFully uses the same name.
        synchronized (("LOOKUP_FRAGMENT" + nodeInode).intern()) {
            FileNode existingNode = findNodeByInode(nodeInode, type);
            pseudoRootNode = entry.toFragmentRecord();
            boolean rootRebuilt = false;
            boolean parentDownloaded = false;
            boolean computedParents = false;

            if (existingNode == null) {
                metadataStore.putPseudoRootNode(pseudoRootNode);
            }
            boolean parentChanged = false;

            for (Map.Entry<StringBounds, Integer> e : entry.getFragmentTable().entrySet()) {
                StringBounds mergeInfo = e.getKey();
                int fragmentIdx = e.getValue();
                String fKey = DirectoryMetadataCodec.formatKey(nodeInode, fragmentIdx);
                Fragment nf = fragments.get(fKey);
                Fragment of = fragmentCache.getFragment(fKey, type);

                // All fragments of one entry share the entry's parent key (see
                // deserializeNodeEntry), so the parent state is computed from the first one. A
                // missing parent key or an uncached parent counts as downloaded and unchanged.
                if (!computedParents) {
                    Fragment fp = nf.getParentKey() == null ? null : fragmentCache.getFragment(nf.getParentKey(), type);
                    parentDownloaded = fp == null || fp.isDownloaded();
                    parentChanged = fp != null && fp.hasLocalChanges();

                    computedParents = true;
                }

                // Not in the cache: createFragmentFromOperation uses pending operations to decide
                // whether to create, rebuild or skip. A fragment it returns may carry a root node
                // that replaces existingNode.
                if (of == null) {
                    boolean isNewNode = existingNode == null;
                    of = createFragmentFromOperation(fragmentTable, toDownload, existingNode, pseudoRootNode, fragmentIdx, mergeInfo, fKey, nf, type, parentChanged);
                    if (of != null) {
                        existingNode = of.getRootNode();
                        if (existingNode != null && existingNode.hasNoNodeType()) {
                            existingNode.setNodeType(NodeType.FRAGMENT);
                            metadataStore.writeNode(existingNode);
                        }
                        // If the node did not exist before this fragment was created and now has a
                        // head fragment, the parent flags are taken from that head. rootRebuilt
                        // then makes mergeFragmentPair link the fragment under it.
                        if (isNewNode && existingNode != null && existingNode.getHeadFragment() != null) {
                            Fragment headFragment = existingNode.getHeadFragment();
                            parentDownloaded = headFragment.isDownloaded();
                            parentChanged = headFragment.hasLocalChanges();
                            rootRebuilt = true;
                        }
                    }
                } else {
                    // A cached fragment without a root, while the node now exists, is promoted in
                    // place; its cloud version and write proof are refreshed through toUpdate.
                    if (of.getRootNode() == null && existingNode != null) {
                        System.out.println("--- forcing yellow to become green: " + of);
                        of.setRootNode(existingNode);
                        of.setPseudoRootNode((FragmentRecord) null);
                        toUpdate.add(nf);
                        fragmentTable.put(of, new FragmentEntry(fragmentIdx, mergeInfo, of.isDownloaded()));
                    } else if (of.getRootNode() == null) {
                        // Still no node: the cloud version is refreshed, indexes dropped by the
                        // new pseudo-root record are marked stale, and the fragment switches to
                        // the new record. Example: old record indexes {0,1,2} and new {0,2} put
                        // the key of index 1 into visited.
                        toUpdate.add(nf);
                        collectStaleKeys(nodeInode, visited, pseudoRootNode, of);
                        of.setPseudoRootNode(pseudoRootNode);
                    } else {
                        // If the root object's path differs, ignoring case, from the node found by
                        // inode, fixRootPath merges it into that node. Otherwise the fragment's
                        // root becomes the node used from here on.
                        if (existingNode != null && !of.getPath().equalsIgnoreCase(existingNode.getPath())) {
                            fixRootPath(existingNode, of);
                        } else {
                            existingNode = of.getRootNode();
                        }

                        // Chooses between keeping the fragment, updating only its metadata and
                        // downloading it; see classifyExistingFragment.
                        classifyExistingFragment(fragmentTable, toDownload, fileRenames, fragmentIdx, mergeInfo, nf, of, toUpdate);
                    }
                }

                if (of != null) {
                    visitedFragments.add(of);
                }
            }

            // The second phase runs under the namespace monitor shared with the startup code, so
            // the cache and store changes for these fragments do not interleave with changes made
            // there.
            String fragmentLookupLockName = "LOOKUP_FRAGMENT" + namespace.getNamespaceId();
            synchronized (fragmentLookupLockName.intern()) {
                for (Fragment f : visitedFragments) {
                    Fragment cloudFragment = fragments.get(f.getKey());
                    // In this loop, sizes are added only to fragments that are not downloaded.
                    // downloadAndMergeFragments adds them to a downloaded fragment when that
                    // fragment was clean before its download.
                    if (!f.isDownloaded()) {
                        UsageTracker.addTrash(f, cloudFragment.getNamespaceSize());
                        UsageTracker.addCold(f, cloudFragment.getVersioningSize());
                        UsageTracker.addUpload(f, cloudFragment.getTrashVersionsSize());
                    }
                    UsageTracker.setNumOfFiles(f, cloudFragment.getNumOfFiles());
                    UsageTracker.setNumOfDataObjects(f, cloudFragment.getNumOfDataObjects());
                    // lastModified only moves forward: the later of the local and cloud values is
                    // kept.
                    f.setLastModified(Math.max(f.getLastModified(), cloudFragment.getLastModified()));

                    // A true result means a dirty downloaded fragment was deferred under a new
                    // parent that is not downloaded. That keeps downgradeNodeFragments from
                    // turning this node's fragments into pseudo roots.
                    boolean isDownloadReplay = applyMergeOperation(existingNode, f, cloudFragment, type, parentDownloaded, parentChanged, rootRebuilt, toDownload);

                    if (!mergedNode && isDownloadReplay) {
                        mergedNode = true;
                    }

                    // This comparison runs after applyMergeOperation, which may have replaced the
                    // local cloud version.
                    if (cloudFragment.getCloudVersion() > f.getCloudVersion()) {
                        f.setNextDtimeToExpire(cloudFragment.getNextDtimeToExpire());
                    }
                }
                if (existingNode != null) {
                    // Replaces the node's table and queues conflicting or overlapping fragments. A
                    // node whose parent fragment is not downloaded is remembered for downgrade
                    // once the downloads finish.
                    mergeChildren(fragmentTable, toDownload, parentDownloaded, entry, existingNode, fragments, visited);
                    if (!parentDownloaded) {
                        node = existingNode;
                    }
                }
            }
        }

        // Network work happens outside both locks. The returned inodes were handled by the merges
        // and are not visited as children below.
        Set<Long> removedNodes = downloadAndMergeFragments(toDownload, fragmentIndex, false);
        pushFragmentChanges(toUpdate, type);

        if (node != null) {
            downgradeNodeFragments(node, mergedNode, pseudoRootNode, fileRenames);
        }

        for (long child : entry.getChildInodes()) {
            if (removedNodes.contains(child)) continue;
            mergeNodePartially(child, fragmentIndex, visited);
        }
        // fileRenames holds up-to-date downloaded fragments. The pending renames they cover are
        // cleared after the whole subtree has been processed.
        removeFragmentRenames(fileRenames, type);
    }

    /**
     * Persists a fragment that is not yet in the cache, then lets mergeFragmentPair settle its
     * parent link. For such a new fragment with a positive version and a root node: if the parent
     * is not downloaded, the fragment is dropped from the download queue. If it is queued instead,
     * it gets the literal cloud version -3L and, when the parent has local changes, is tracked and
     * flagged for writing. hasLocalData is true when hasFragment reports the key as absent.
     */
    private boolean applyMergeOperation(
            FileNode existingNode,
            Fragment localFragment,
            Fragment cloudFragment,
            FragmentType type,
            boolean parentDownloaded,
            boolean parentChanged,
            boolean rootRebuilt,
            Set<Fragment> toDownload) {
        boolean hasLocalData = !fragmentCache.hasFragment(localFragment.getKey(), type);
        if (hasLocalData) {
            if (localFragment.getCloudVersion() > 0 && localFragment.getRootNode() != null) {
                if (!parentDownloaded) {
                    System.out.println("parent not downloaded, ignore this download: " + localFragment);
                    toDownload.remove(localFragment);
                } else if (toDownload.contains(localFragment)) {
                    localFragment.setCloudVersion(-3L);
                    if (parentChanged) {
                        fragmentCache.trackFragment(localFragment);
                        localFragment.setDirtyForWrite(true);
                    }
                }
            }
            // For an existing node, the node's pseudo-root record is deleted in the same batch as
            // the save. For a missing node the fragment is saved alone and the record stays.
            fragmentCache.putFragment(localFragment.getKey(), localFragment, type);
            if (existingNode == null) {
                metadataStore.saveFragment(localFragment);
            } else {
                BatchWriter saveBatch = metadataStore.createWriteBatch();
                metadataStore.saveFragment(localFragment, saveBatch);
                metadataStore.deletePseudoRootNode(existingNode.getInode(), saveBatch);
                saveBatch.commit();
            }
        }

        return mergeFragmentPair(existingNode, localFragment.getKey(), cloudFragment, localFragment, rootRebuilt, hasLocalData, type);
    }

    /**
     * Stores the cloud entry's pseudo-root record. Unless mergeFragmentPair deferred a fragment,
     * every fragment of the node loses its root and points to that record, and the node itself,
     * its inode pair and its entries in both pending maps are removed. All store changes go into
     * one batch.
     */
    private void downgradeNodeFragments(FileNode node, boolean mergedNode, FragmentRecord pseudoRootNode, Set<Fragment> fileRenames) {
        BatchWriter writeBatch = metadataStore.createWriteBatch();
        metadataStore.putPseudoRootNode(pseudoRootNode, writeBatch);
        if (!mergedNode) {
            for (Fragment f : node.getFragments().values()) {
                f.setPseudoRootNode(pseudoRootNode);
                f.setRootNode((FileNode) null);
                fragmentCache.updateFragment(f, false);
                metadataStore.updateFragment(f, writeBatch);
                // Removed from fileRenames because removeFragmentRenames dereferences
                // getRootNode(), which is now null.
                fileRenames.remove(f);
                Loggers.mergeLogger.info("Downgrading to yellow fragment fragment - {}", f.getKey());
            }

            metadataStore.deleteNodeById(node.getNodeId(), writeBatch);
            metadataStore.deleteInodeKeyPair(node.getInode(), writeBatch);
            // Marks the node id as awaiting download; loadFragmentIndex and
            // deleteRemotelyMissingNodes clear these marks.
            metadataManager.markDownloadPending(node.getNodeId());
            if (fragmentsByKey != null) {
                fragmentsByKey.remove(node.getNodeId());
            }
            if (renamedFragments != null) {
                renamedFragments.remove(node.getNodeId());
            }
        }
        writeBatch.commit();
    }

    /**
     * Adds to visited the keys of indexes that are present in the fragment's current pseudo-root
     * record but absent from the new one. The current record must be non-null.
     */
    private void collectStaleKeys(long inode, Set<String> visited, FragmentRecord pseudoRootNode, Fragment of) {
        for (int fragmentIdx : of.getPseudoRootNode().getFragmentEntries().values()) {
            if (!pseudoRootNode.getFragmentEntries().containsValue(fragmentIdx)) {
                visited.add(DirectoryMetadataCodec.formatKey(inode, fragmentIdx));
            }
        }
    }

    /**
     * Copies the cloud version and write proof from each cloud record onto the cached fragment
     * with the same key, then persists it. Every caller adds only fragments whose key is cached;
     * an uncached key would fail with NullPointerException.
     */
    private void pushFragmentChanges(Set<Fragment> toUpdate, FragmentType type) {
        for (Fragment f : toUpdate) {
            Fragment existing = fragmentCache.getFragment(f.getKey(), type);
            existing.setCloudVersionAndWriteProof(f.getCloudVersion(), f.getWriteProof());
            metadataStore.updateFragment(existing);
        }
    }

    /**
     * Fetches each queued cloud fragment and merges it into the cached fragment with the same key.
     * It then resolves the migrator's fragment roots, deleted nodes and discovered inodes, and
     * copies the version and write proof from the cloud record. Returns the inodes consumed by
     * these merges so the caller skips them. The first failure aborts the remaining downloads with
     * PlainException.
     */
    private Set<Long> downloadAndMergeFragments(Set<Fragment> toDownload, FragmentIndex fragmentIndex, boolean rollbackMode) throws PlainException {
        FragmentType type = fragmentIndex.getType();
        Set<Long> mergedInodes = new LinkedHashSet<>();

        for (Fragment f : toDownload) {
            // The cached fragment must exist; fragments created in this pass were put into the
            // cache by applyMergeOperation before this runs.
            Fragment lf = fragmentCache.getFragment(f.getKey(), type);
            // Captured before the merge changes the fragment. Only a fragment that was downloaded
            // and clean gets the cloud sizes added below, because the earlier usage step skipped
            // downloaded fragments.
            boolean cleanDownloaded = lf.isDownloaded() && !lf.hasLocalChanges();
            try {
                Result result = downloadScheduler.fetchFragment(namespace.getNamespaceId(), f.getKey(), f.getCloudVersion(), f.getWriteProof());
                if (!result.isOk()) {
                    FileSystemCore.instance.recordFragmentError(f, "Result not ok");
                    throw new PlainException("Fragment download failed for " + f.getKey());
                }

                DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, rollbackMode);
                Loggers.mergeLogger.info("MERGE: Merging fragment {}", lf.getKey());
                // Unlike the startup and on-demand paths, this merge works on the instance's
                // pending renames and missing map.
                downloadAndMerge(lf, type, result.getData(), renamedFragments, fragmentsByKey, migrator);

                for (FileNode n : migrator.getFragmentRoots()) {
                    mergedInodes.add(n.getInode());
                    mergeNodeFragments(n, fragmentIndex, mergedInodes, renamedFragments, fragmentsByKey, rollbackMode);
                }
                for (FileNode n : migrator.getDeletedNodes()) {
                    migrator.handleDeletedDirectory(n, renamedFragments, fragmentsByKey);
                }
                updateRootAfterMerge(lf, migrator);

                for (long inode : migrator.getDiscoveredFragmentInodes()) {
                    mergedInodes.add(inode);
                    fragmentCache.getFragments(type)
                            .stream()
                            .filter(fi -> fi.getInode() == inode)
                            .forEach(fi -> deleteFragmentRecord(fi, type));
                }
            } catch (OutdatedMetadataError | ReasonFailureException e) {
                String stacktrace = FileSystemCore.instance.stackTraceToString(e.getStackTrace());
                FileSystemCore.instance.recordFragmentError(f, stacktrace);
                Loggers.systemLogger.error("Exception while merging fragment {}", f.getKey(), e);
                Loggers.mergeLogger.error("Exception while merging fragment {}", f.getKey(), e);
                throw new PlainException("Exception while merging fragment - " + f.getKey());
            }

            if (cleanDownloaded) {
                UsageTracker.addTrash(lf, f.getNamespaceSize());
                UsageTracker.addCold(lf, f.getVersioningSize());
                UsageTracker.addUpload(lf, f.getTrashVersionsSize());
            }

            fragmentCache.updateFragment(lf, true);
            // Overwrites any temporary version that applyMergeOperation set with the downloaded
            // version and write proof.
            lf.setCloudVersionAndWriteProof(f.getCloudVersion(), f.getWriteProof());
            lf.setHidden(false);
            lf.setNeedsMerge(false);
            metadataStore.updateFragment(lf);
        }
        return mergedInodes;
    }

    /**
     * Acts only when the migrator recorded deleted nodes. The fragment's root node then prunes
     * deleted children for the fragment's index and is written back if it reports a change.
     */
    private void updateRootAfterMerge(Fragment localFragment, DeletedNodeMigrator migrator) {
        if (migrator.getDeletedNodes().isEmpty()) return;
        FileNode rootNode = localFragment.getRootNode();
        if (rootNode != null && rootNode.pruneDeletedChildren(localFragment.getIndex())) {
            metadataStore.writeNode(rootNode);
        }
    }

    /**
     * Installs the cloud table on the node and finds fragments whose content must be merged again:
     * takers of keys from changed donors, and current fragments that overlap the old range of a
     * dirty fragment. These are flagged needsMerge and persisted with the node in one batch under
     * the node lock, then queued for download. Old fragments whose index disappeared are marked
     * stale in visited.
     */
    private void mergeChildren(
            Map<Fragment, FragmentEntry> fragmentTable,
            Set<Fragment> toDownload,
            boolean parentDownloaded,
            InodeEntry entry,
            FileNode node,
            Map<String, Fragment> fragments,
            Set<String> visited) {
        // Snapshot of the node's fragments from getFragmentIndexes, with their key ranges, taken
        // before replaceFragments changes both.
        Map<Fragment, StringBounds> lostIndexes = new LinkedHashMap<>();
        if (node.getFragments() != null) {
            node.getFragmentIndexes()
                    .stream()
                    .map(i -> node.getFragments().get(i))
                    .filter(Objects::nonNull)
                    .forEach(i -> lostIndexes.put(i, node.getKeyRange(i.getIndex())));
        }

        Set<Fragment> toMerge;
        Set<Fragment> affectedFragments;
        synchronized (node.getLock()) {
            // The returned map describes indexes whose key ranges changed and drives the search
            // for takers.
            Map<Integer, FragmentInfo> changedDonors = node.replaceFragments(fragmentTable, entry.getGeneration());
            toMerge = collectConflictingFragments(changedDonors, lostIndexes.keySet(), toDownload, parentDownloaded, node);
            affectedFragments = collectMovedFragments(lostIndexes, node);

            BatchWriter saveBatch = metadataStore.createWriteBatch();
            for (Fragment f : toMerge) {
                f.setNeedsMerge(true);
                metadataStore.updateFragment(f, saveBatch);
            }
            for (Fragment f : affectedFragments) {
                f.setNeedsMerge(true);
                metadataStore.updateFragment(f, saveBatch);
            }
            metadataStore.writeNode(node, saveBatch);
            saveBatch.commit();
        }

        // Queuing happens outside the node lock. requestDownload is sent only when the cloud
        // record was newly added to the set.
        for (Fragment f : toMerge) {
            Fragment localFragment = resolveFragment(f, fragments);
            if (toDownload.add(localFragment)) {
                registerFragment(localFragment);
            }
            // With a parent that is not downloaded, the fragment is kept for
            // flushDeferredDowngrades.
            if (!parentDownloaded) deferredFragments.add(f);
        }

        for (Fragment f : affectedFragments) {
            // A fragment that overlaps a dirty range becomes dirty itself, unless it already has
            // local changes.
            if (!f.hasLocalChanges()) {
                markDirty(f);
            }
            Fragment localFragment = resolveFragment(f, fragments);
            if (toDownload.add(localFragment)) {
                registerFragment(localFragment);
            }
            if (!parentDownloaded) deferredFragments.add(f);
        }

        // An old fragment whose index is absent from the new table is stale and goes into visited
        // for removeStaleFlatFragments.
        for (Fragment f : lostIndexes.keySet()) {
            if (!node.getFragments().containsKey(f.getIndex())) {
                visited.add(f.getKey());
            }
        }
    }

    /**
     * Prefers the cloud index record for the key, so the download uses the cloud version and write
     * proof. Falls back to the given fragment when the index has no such key.
     */
    private static Fragment resolveFragment(Fragment cloudFragment, Map<String, Fragment> fragments) {
        return fragments.getOrDefault(cloudFragment.getKey(), cloudFragment);
    }

    /**
     * For each old fragment with local changes, reports the other current fragments at the indexes
     * node.findIndexesInRange returns for its old range. Clean old fragments are skipped.
     */
    private static Set<Fragment> collectMovedFragments(Map<Fragment, StringBounds> lostIndexes, FileNode node) {
        Set<Fragment> affectedFragments = new LinkedHashSet<>();
        for (var lostEntry : lostIndexes.entrySet()) {
            Fragment oldFragment = lostEntry.getKey();
            StringBounds mergeInfo = lostEntry.getValue();
            if (!oldFragment.hasLocalChanges()) continue;

            for (int anotherIdx : node.findIndexesInRange(mergeInfo)) {
                if (anotherIdx == oldFragment.getIndex()) continue;
                Fragment anotherFragment = node.getFragments().get(anotherIdx);
                Loggers.mergeLogger.info("DESERIALIZE: flat fragment {} now covers part of dirty {}'s previous range {}, it will be set as dirty and merged",
                        anotherFragment.getKey(),
                        oldFragment.getKey(),
                        mergeInfo);
                affectedFragments.add(anotherFragment);
            }
        }
        return affectedFragments;
    }

    /**
     * Builds a state per index (downloaded, queued) from the old fragments and then the current
     * ones, with current ones overwriting equal indexes. KeyRangeResolver then names the current
     * indexes that took keys from the changed donors. A taker is merged when the parent is
     * downloaded, or when it has local changes whatever the parent's state. No changed donors
     * gives an immutable empty set.
     */
    private static Set<Fragment> collectConflictingFragments(
            Map<Integer, FragmentInfo> changedDonors,
            Collection<Fragment> lostFragments,
            Set<Fragment> toDownload,
            boolean parentDownloaded,
            FileNode node) {
        if (changedDonors.isEmpty()) return Set.of();
        Map<Integer, Fragment> newFragments = node.getFragments();

        Map<Integer, KeyRangeResolver.FragmentState> allFragments = new HashMap<>();
        for (Fragment f : lostFragments) {
            allFragments.put(f.getIndex(), new KeyRangeResolver.FragmentState(
                    f.isDownloaded(),
                    toDownload.contains(f)));
        }
        for (Fragment f : newFragments.values()) {
            allFragments.put(f.getIndex(), new KeyRangeResolver.FragmentState(
                    f.isDownloaded(),
                    toDownload.contains(f)));
        }

        Set<Fragment> toMerge = new LinkedHashSet<>();
        for (int i : KeyRangeResolver.collectTakers(changedDonors, allFragments, newFragments.keySet())) {
            Fragment fragment = newFragments.get(i);
            if (fragment != null && (parentDownloaded || fragment.hasLocalChanges())) {
                Loggers.mergeLogger.info("DESERIALIZE: flat fragment {} took local keys from changed donors {}, it will be merged",
                        fragment.getKey(), changedDonors.get(i));
                toMerge.add(fragment);
            }
        }

        return toMerge;
    }

    /**
     * Chooses the parent fragment for a fragment and rewrites the parent-child link. A pending
     * MOVE operation keeps the local parent unless findReparentTarget finds a different holder.
     * Otherwise the cloud parent is used, replaced by the node's head after a path rebuild or when
     * the cloud parent is not cached, or else by the node's actual holder. Returns true when a
     * dirty downloaded fragment was deferred because its new parent is not downloaded.
     */
    private boolean mergeFragmentPair(
            FileNode node,
            String fragmentKey,
            Fragment cloudFragment,
            Fragment localFragment,
            boolean rootRebuilt,
            boolean hasLocalData,
            FragmentType type) {
        boolean mergedNode = false;
        boolean rebuiltByPath = false;
        boolean newRootNode = false;
        FragmentOperation op = metadataStore.getFragmentOperation(fragmentKey);
        Fragment newParent;
        if (op != null && op.getOpType() == FragmentOperationType.MOVE) {
            Fragment localParent = localFragment.getParentKey() == null ? null : fragmentCache.getFragment(localFragment.getParentKey(), type);
            newParent = findReparentTarget(node, localParent, localFragment, type);
            if (newParent == null) {
                Loggers.mergeLogger.info("MERGE: Nothing to do, fragment has move operation {}", op.getKey());
                return mergedNode;
            }
        } else {
            newParent = cloudFragment.getParentKey() == null ? null : fragmentCache.getFragment(cloudFragment.getParentKey(), type);

            // Handles an UPDATE operation whose extra value names the cloud parent, with the node
            // below that old parent. If the folder directly below the old parent belongs to a
            // fragment with the old parent's own index, the node now sits under a new locally
            // created fragment and nothing changes. Example: old parent /ns/a and node /ns/a/b/c;
            // the suffix /b/c splits into "", b and c, so b is looked up.
            if (op != null && op.getOpType() == FragmentOperationType.UPDATE) {
                String oldParentKey = op.getExtra();
                if (cloudFragment.getParentKey().equals(oldParentKey)) {
                    String nodePath = node.getPath();
                    Fragment oldParent = localFragment.getParentKey() == null ? null : fragmentCache.getFragment(localFragment.getParentKey(), type);
                    if (nodePath != null && oldParent != null && oldParent.getRootNode() != null
                            && (CommonUtils.startsWithIgnoreCase(nodePath, oldParent.getPath() + Constants.SLASH_STRING)
                            || nodePath.equalsIgnoreCase(oldParent.getPath()))) {
                        String[] segments = nodePath.substring(oldParent.getPath().length()).split("/");
                        String directChild = segments.length > 1 ? segments[1] : null;
                        Fragment newFragment = directChild == null ? null : oldParent.getRootNode().getFragmentByName(directChild);
                        if (newFragment != null && newFragment.getIndex() == oldParent.getIndex()) {
                            Loggers.mergeLogger.info("MERGE: Nothing to do, local fragment {} is under a new locally created fragment. Old parent {}", op.getKey(), oldParentKey);
                            return false;
                        }
                    }
                }
            }

            // rebuiltByPath means the node was created for this fragment during this pass, so its
            // head fragment takes precedence over the cloud parent.
            rebuiltByPath = rootRebuilt && node != null && node.getHeadFragment() != null;
            if (rebuiltByPath) {
                newParent = node.getHeadFragment();
            }
            // The cloud names a parent that is not cached while the node has a head; the head
            // takes its place and newRootNode is set.
            if (newParent == null && cloudFragment.getParentKey() != null
                    && node != null && node.getHeadFragment() != null) {
                newParent = node.getHeadFragment();
                newRootNode = true;
            }
            // In the remaining cases, for a new fragment or a changed parent, the fragment that
            // actually holds the node may replace the cloud parent.
            if (!rebuiltByPath && !newRootNode && newParent != null && localFragment.getParentKey() != null
                    && (hasLocalData || !localFragment.getParentKey().equals(newParent.getKey()))) {
                Fragment target = findReparentTarget(node, newParent, localFragment, type);
                if (target != null) newParent = target;
            }
        }
        if (newParent != null) {
            BatchWriter saveBatch = metadataStore.createWriteBatch();
            // The child key is added even when the parent stays the same. The old parent loses the
            // key only when the parent key differs.
            newParent.addChildKey(localFragment.getKey());
            if (localFragment.getParentKey() != null
                    && !localFragment.getParentKey().equals(newParent.getKey())) {
                if (rebuiltByPath) {
                    Loggers.mergeLogger.info("MERGE: Fragment root rebuilt by path, linking it under the fragment it was rebuilt in (local = {}, parent-local = {}, parent-rebuilt = {}, parent-cloud = {})",
                            localFragment.getKey(),
                            localFragment.getParentKey(),
                            newParent.getKey(),
                            cloudFragment.getParentKey());
                } else if (newRootNode) {
                    Loggers.mergeLogger.info("MERGE: Fragment parent was deleted locally, moving it under the rebuilt root's parent (local = {}, parent-local = {}, parent-rebuilt = {})",
                            localFragment.getKey(),
                            localFragment.getParentKey(),
                            newParent.getKey());
                } else {
                    Loggers.mergeLogger.info("MERGE: Fragment parent was moved in cloud (local = {}, parent-local = {}, parent-cloud = {})",
                            localFragment.getKey(),
                            localFragment.getParentKey(),
                            cloudFragment.getParentKey());
                }
                Fragment movedParent = fragmentCache.getFragment(localFragment.getParentKey(), type);
                if (movedParent != null) {
                    movedParent.removeChildKey(localFragment.getKey());
                    metadataStore.updateFragment(movedParent, saveBatch);
                }
                localFragment.setParentKey(newParent.getKey());
            }
            // The fragment, the new parent and any old parent are written in one batch.
            metadataStore.updateFragment(localFragment, saveBatch);
            metadataStore.updateFragment(newParent, saveBatch);
            saveBatch.commit();

            if (node != null) {
                // A dirty downloaded fragment under a parent that is not downloaded is deferred.
                // The true result keeps downgradeNodeFragments from deleting the node now.
                if (!newParent.isDownloaded() && localFragment.isDownloaded() && localFragment.hasLocalChanges()) {
                    Loggers.mergeLogger.info("MERGE: Will downgrade dirty fragment later due to parent fragment cloud move and parent not downloaded (fr = {}, parent = {})",
                            localFragment.getKey(),
                            newParent.getKey());
                    mergedNode = true;
                    deferredFragments.add(localFragment);
                }
                node.setHeadFragment(newParent);
            }
        }
        return mergedNode;
    }

    /**
     * Returns the fragment that metadataManager reports as holding the node, when it differs from
     * the assigned parent. Returns null when the node, the assigned parent or the local parent is
     * missing or not downloaded, or when the holder is the assigned parent.
     */
    private Fragment findReparentTarget(FileNode node, Fragment assignedParent, Fragment localFragment, FragmentType type) {
        if (node == null || assignedParent == null || !assignedParent.isDownloaded()
                || localFragment.getParentKey() == null) return null;

        Fragment localParent = fragmentCache.getFragment(localFragment.getParentKey(), type);
        if (localParent == null || !localParent.isDownloaded()) return null;

        Fragment actualParent = metadataManager.getFragmentForNode(node, type);
        if (actualParent == null || actualParent.getKey().equals(assignedParent.getKey())) {
            return null;
        }

        Loggers.mergeLogger.info("MERGE: Fragment root stayed where the merge left it, linking it there (local = {}, parent-local = {}, parent-holding = {}, parent-named = {})",
                localFragment.getKey(),
                localFragment.getParentKey(),
                actualParent.getKey(),
                assignedParent.getKey());
        return actualParent;
    }

    /**
     * Up to date means the cloud version is not newer and the fragment is neither hidden nor
     * flagged needsMerge; such a fragment is kept and, if downloaded, goes into fileRenames.
     * Otherwise a fragment that is neither downloaded nor flagged only gets its version refreshed,
     * and any other is downloaded. Example: local 5, cloud 7, not downloaded goes to toUpdate and
     * later gets version 7 without a download; equal versions but downloaded and flagged
     * needsMerge are downloaded.
     */
    private void classifyExistingFragment(
            Map<Fragment, FragmentEntry> fragmentTable,
            Set<Fragment> toDownload,
            Set<Fragment> fileRenames,
            int fragmentIdx,
            StringBounds mergeInfo,
            Fragment cloudFragment,
            Fragment localFragment,
            Set<Fragment> toUpdate) {
        if (cloudFragment.getCloudVersion() <= localFragment.getCloudVersion() && !localFragment.isHidden() && !localFragment.isNeedsMerge()) {
            if (localFragment.isDownloaded()) {
                fileRenames.add(localFragment);
            }
            fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
            Loggers.mergeLogger.info("MERGE: EXISTS AND IS UP-TO-DATE - {}", localFragment);
        } else {
            Loggers.mergeLogger.info("MERGE: cloud version is superior, merge the fragments if downloaded: {} | safeguard? {} | needs merge? {}",
                    localFragment,
                    localFragment.isHidden(),
                    localFragment.isNeedsMerge());

            if (!localFragment.isDownloaded() && !localFragment.isNeedsMerge()) {
                toUpdate.add(cloudFragment);
            } else {
                toDownload.add(cloudFragment);
                registerFragment(cloudFragment);
            }

            fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
        }
    }

    /**
     * Reconciles a fragment whose root object has a different path from the node found by inode.
     * The root's child entries are put into that node, each child record gets the node's pair, and
     * the node and its children are written in one batch under the node's metadata lock. The
     * fragment is then bound to the node; the old root object is not written.
     */
    private void fixRootPath(FileNode node, Fragment localFragment) {
        Loggers.mergeLogger.info("DESERIALIZE: fragment and node do not have the same path. Local is {}, Node is {}",
                localFragment.getPath(),
                node.getPath());
        System.out.println("THEY HAVE NOT THE SAME PATH -> we need to update the root node on the fragment");

        // The lock is released in finally even if loading a child record fails.
        FolderHandle parentGuard = metadataManager.lockNodeMetadata(node);
        try {
            BatchWriter saveBatch = metadataStore.createWriteBatch();
            for (Map.Entry<String, CacheValue> e : localFragment.getRootNode().getChildren().entrySet()) {
                node.putChild(e.getKey(), e.getValue(), false, parentGuard);

                FileNode fchild = metadataStore.loadNode(e.getValue().getNodeId(), false);
                fchild.setPair(node.getPair());
                metadataStore.writeNode(fchild, saveBatch);
            }
            metadataStore.writeNode(node, saveBatch);
            saveBatch.commit();
        } finally {
            metadataManager.unlockNodeMetadata(parentGuard);
        }

        localFragment.setRootNode(node);
    }

    /**
     * Decides, in partial mode, what to do with a cloud fragment that is not in the cache. A
     * pending DELETE operation older than the cloud version leads to a rebuilt path and a
     * download; otherwise renames under the deleted path are cleared and null is returned.
     * Example: op version 4 with cloud 6 rebuilds, 6 with 6 clears. With no such operation, a node
     * that is missing locally and deleted by a stored node operation is skipped. Any other case
     * gets a copy bound to the node or to the pseudo-root record, downloaded only when the parent
     * has local changes.
     */
    private Fragment createFragmentFromOperation(
            Map<Fragment, FragmentEntry> fragmentTable,
            Set<Fragment> toDownload,
            FileNode node,
            FragmentRecord pseudoRootNode,
            int fragmentIdx,
            StringBounds mergeInfo,
            String fragmentKey,
            Fragment cloudFragment,
            FragmentType type,
            boolean parentChanged) {
        Fragment localFragment = null;
        FragmentOperation op = metadataStore.getFragmentOperation(fragmentKey);
        if (op != null && op.getOpType() == FragmentOperationType.DELETE) {
            Loggers.mergeLogger.info("DESERIALIZE: Fragment deleted locally: {} | {}", fragmentKey, op.getPath());

            if (op.getCloudVersion() < cloudFragment.getCloudVersion()) {
                Loggers.mergeLogger.info("DESERIALIZE: Fragment {} deleted locally, but rebuilding path: {}",
                        fragmentKey, op.getPath());
                localFragment = rebuildDeletedFragmentPath(cloudFragment, node, op, type);
                if (localFragment != null && localFragment.getRootNode() != null) {
                    registerFragment(cloudFragment);
                    toDownload.add(cloudFragment);
                    fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
                }
            } else {
                clearRenamesUnder(op.getPath() + Constants.SLASH_STRING, Collections.emptySet(), mergeInfo, type, true);
            }
        } else {
            // The key id parsed from the fragment key is used as the inode for the
            // delete-operation lookup.
            NodeOperation rootOp = findNodeOperation(DirectoryMetadataCodec.parseKeyId(fragmentKey));
            if (node == null && rootOp != null && rootOp.getNodeType() == NodeOperationType.DELETE) {
                Loggers.mergeLogger.info("DESERIALIZE: Fragment root node was deleted locally and was not rebuilt, doing nothing for: {}", fragmentKey);
            } else {
                Loggers.mergeLogger.info("DESERIALIZE: create fragment {} for {}", fragmentKey, node == null ? "<no-path-due-to-pseudo-root-node>" : node.getPath());
                localFragment = copyFragmentForNode(node, cloudFragment, pseudoRootNode);

                if (node != null) {
                    if (parentChanged) {
                        registerFragment(cloudFragment);
                        toDownload.add(cloudFragment);
                    }
                    fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
                }
            }
        }
        return localFragment;
    }

    /**
     * Copies identity, version, write proof, parent key, usage and expiry from the cloud record.
     * Without a node, the pseudo-root record is attached instead.
     */
    private Fragment copyFragmentForNode(FileNode node, Fragment cloudFragment, FragmentRecord pseudoRootNode) {
        Fragment localFragment = new Fragment(
                node,
                cloudFragment.getInode(),
                cloudFragment.getIndex(),
                cloudFragment.getCloudVersion(),
                cloudFragment.getWriteProof(),
                cloudFragment.getParentKey());
        UsageTracker.addTrash(localFragment, cloudFragment.getNamespaceSize());
        UsageTracker.addCold(localFragment, cloudFragment.getVersioningSize());
        UsageTracker.addUpload(localFragment, cloudFragment.getTrashVersionsSize());
        UsageTracker.setNumOfFiles(localFragment, cloudFragment.getNumOfFiles());
        UsageTracker.setNumOfDataObjects(localFragment, cloudFragment.getNumOfDataObjects());
        localFragment.setNextDtimeToExpire(cloudFragment.getNextDtimeToExpire());
        if (node == null) localFragment.setPseudoRootNode(pseudoRootNode);
        return localFragment;
    }

    /**
     * Recreates a locally deleted fragment that the cloud has changed. Without a node, the folders
     * along the operation's path are recreated with commitChanges false. The fragment is marked
     * dirty through metadataManager; null is returned when the path cannot be rebuilt.
     */
    private Fragment rebuildDeletedFragmentPath(Fragment cloudFragment, FileNode node, FragmentOperation op, FragmentType type) {
        Fragment localFragment = new Fragment(
                node,
                cloudFragment.getInode(),
                cloudFragment.getIndex(),
                cloudFragment.getCloudVersion(),
                cloudFragment.getWriteProof(),
                cloudFragment.getParentKey());
        if (node == null) {
            FileNode rootNode = buildFragmentRootByPath(op.getPath(), cloudFragment.getInode(), localFragment, false, type);
            if (rootNode == null) {
                Loggers.mergeLogger.warn("MERGE: Fragment path rebuild returned null, should not happen: {} - {}",
                        localFragment.getKey(),
                        op.getPath());
                return null;
            }
            localFragment.setRootNode(rootNode);
        }
        markDirty(localFragment);
        return localFragment;
    }

    /**
     * Local fragments are first checked against the cloud index from the root down; after that,
     * the keys gathered as stale in visited are removed.
     */
    private void cleanupStaleFragments(Map<String, Fragment> fragments, Set<String> visited, FragmentType type) {
        cleanUpLocalFragments(getRootNode(type).getInode(), fragments, type);
        removeStaleFlatFragments(visited, fragments, type);
    }

    /**
     * A visited key is deleted only if it is still cached and absent from the cloud index; the
     * inodes of its child fragments are then cleaned recursively. The loop runs over a copy of the
     * child keys, so changes made during the cleanup cannot disturb it.
     */
    private void removeStaleFlatFragments(Set<String> visited, Map<String, Fragment> fragments, FragmentType type) {
        for (String key : visited) {
            Fragment fragment = fragmentCache.getFragment(key, type);
            if (fragment != null && !fragments.containsKey(key)) {
                System.out.println("--- REMOVING flat: " + fragment);
                deleteFragmentRecord(fragment, type);

                for (String childKey : new HashSet<>(fragment.getChildKeys())) {
                    System.out.println("~~~ going to cleanup children structure: " + childKey);
                    cleanUpLocalFragments(DirectoryMetadataCodec.parseKeyId(childKey), fragments, type);
                }
            }
        }
    }

    /**
     * The cache entry is removed at once. The parent's child-key removal and the record deletion
     * are committed in one batch; a parent that is not in the cache is left alone.
     */
    private void deleteFragmentRecord(Fragment fragment, FragmentType type) {
        BatchWriter saveBatch = metadataStore.createWriteBatch();
        fragmentCache.removeFragment(fragment.getKey(), type);
        if (fragment.getParentKey() != null) {
            Fragment parentFragment = fragmentCache.getFragment(fragment.getParentKey(), type);
            if (parentFragment != null) {
                parentFragment.removeChildKey(fragment.getKey());
                metadataStore.updateFragment(parentFragment, saveBatch);
            }
        }
        metadataStore.removeFragment(fragment.getKey(), saveBatch);
        saveBatch.commit();
        Loggers.mergeLogger.info("DESERIALIZE: Fragment deleted after cleanup fragment {}", fragment);
        FileSystemCore.instance.recordFragmentEvent(fragment, "Merge after cleanupFragment");
    }

    /**
     * Compares the local fragments of one folder with the cloud index and recurses into the inodes
     * of child fragments. Uploaded fragments (positive version) missing from the cloud are deleted
     * or, when downloaded with local changes, rebuilt at their path and merged. Fragments with
     * version 0 are kept, get their root path refreshed and any orphaned link repaired, and later
     * clear the renames they cover. Negative versions are left as they are.
     */
    private void cleanUpLocalFragments(long folderInode, Map<String, Fragment> fragments, FragmentType fragmentType) {
        System.out.println("###### CLEAN UP LOCAL FRAGMENTS :: " + folderInode);
        Set<Long> folderInodes = new HashSet<>();

        Set<Fragment> deletedFragments = new LinkedHashSet<>();

        FileNode fNode = getNodeByInode(folderInode, fragmentType);

        // Without a node, fragments are looked up through the inode's pseudo-root record; with
        // neither, there is nothing to clean.
        if (fNode == null) {
            FragmentRecord pseudoRoot = metadataStore.getPseudoRootNode(folderInode);
            if (pseudoRoot == null) return;
            System.out.println("ON CLEANUP AFTER MERGE, LOCAL FRAGMENT ROOT IS NULL BUT HAS PSEUDO-ROOT: "
                    + folderInode);
            // The iterator removes entries from the record's in-memory map. The pseudo-root record
            // in the store is not rewritten; it is deleted once its map is empty.
            for (Iterator<Integer> iterator = pseudoRoot.getFragmentEntries().values().iterator(); iterator.hasNext();) {
                int fragmentIdx = iterator.next();
                Fragment fragment = fragmentCache.getFragment(DirectoryMetadataCodec.formatKey(folderInode, fragmentIdx), fragmentType);
                if (fragment == null) continue;

                // Child inodes are collected before a possible deletion, so the subtrees of
                // deleted fragments are still scanned.
                if (fragment.getChildKeys() != null) {
                    for (String fragmentKey : fragment.getChildKeys()) {
                        folderInodes.add(DirectoryMetadataCodec.parseKeyId(fragmentKey));
                    }
                }

                if (fragment.getCloudVersion() > 0 && !fragments.containsKey(fragment.getKey())) {

                    Loggers.mergeLogger.info("ON CLEANUP AFTER MERGE, PSEUDO ROOT FRAGMENT DOES NOT EXIST IN THE CLOUD AND IS NOT DIRTY -> delete recursively: {}", fragment);
                    FileSystemCore.instance.recordFragmentEvent(fragment, "Cleanup after merge - pseudo root");
                    fragmentCache.removeFragment(fragment.getKey(), fragmentType);
                    iterator.remove();
                    BatchWriter saveBatch = metadataStore.createWriteBatch();
                    if (fragment.getParentKey() != null) {
                        Fragment parentFragment = fragmentCache.getFragment(fragment.getParentKey(), fragmentType);
                        if (parentFragment != null) {
                            parentFragment.removeChildKey(fragment.getKey());
                            metadataStore.updateFragment(parentFragment, saveBatch);
                        }
                    }
                    metadataStore.removeFragment(fragment.getKey(), saveBatch);
                    saveBatch.commit();
                }
            }
            if (pseudoRoot.getFragmentEntries().isEmpty()) {
                // no fragments left -> the pseudo-root node is useless
                Loggers.mergeLogger.info("ON CLEANUP AFTER MERGE, PSEUDO ROOT IS EMPTY -> removing it from DB: [inode = {}]", folderInode);
                metadataStore.deletePseudoRootNode(folderInode);
            }
        } else {
            // A node without fragments is logged as an error, and its subtree is not scanned.
            if (fNode.getFragments() == null) {
                Loggers.systemLogger.error("CLEANUP - checking node: " + fNode.getPath() + " inode: " + fNode.getInode() + " isFragment?: " + fNode.isFragmentRoot());
                Loggers.mergeLogger.error("CLEANUP - checking node: " + fNode.getPath() + " inode: " + fNode.getInode() + " isFragment?: " + fNode.isFragmentRoot());
                return;
            }

            for (Fragment fragment : fNode.getFragments().values()) {

                if (fragment.getChildKeys() != null) {
                    for (String fragmentKey : fragment.getChildKeys()) {
                        folderInodes.add(DirectoryMetadataCodec.parseKeyId(fragmentKey));
                    }
                }

                if (fragment.getCloudVersion() > 0 && !fragments.containsKey(fragment.getKey())) {
                    boolean rebuilt = false;

                    // A downloaded fragment with local changes is rebuilt at its path and merged.
                    // A StateException during the rebuild leaves rebuilt false, so the fragment is
                    // deleted and its changes are lost.
                    if (fragment.isDownloaded() && fragment.hasLocalChanges()) {
                        Loggers.mergeLogger.info("ON CLEANUP AFTER MERGE, FRAGMENT DOES NOT EXIST IN THE CLOUD AND IS DIRTY -> rebuild path: {}", fragment);
                        FileNode newFragmentRoot = null;
                        try {
                            newFragmentRoot = buildFragmentRootByPath(fragment.getPath(), folderInode, fragment, true, fragmentType);
                            // rebuilt is set as soon as buildFragmentRootByPath returns, including
                            // when it returns null. In that case the fragment is neither merged
                            // nor deleted in this pass.
                            rebuilt = true;
                        } catch (StateException e) {
                            Loggers.mergeLogger.warn("ON CLEANUP AFTER MERGE, FRAGMENT DOES NOT EXIST IN THE CLOUD AND IS DIRTY, BUT ITS PATH GOES THROUGH A NOT DOWNLOADED FRAGMENT -> delete recursively, its local changes are lost: {}", fragment, e);
                        }

                        if (newFragmentRoot != null) {
                            fragment.setRootNode(newFragmentRoot);
                            BuildContext context = BuildContext.create();
                            newFragmentRoot.addFragments(Set.of(fragment));
                            try {
                                // The merge uses the new root as both node and parent, the
                                // instance's pending maps and no migrator. Its last flag repeats
                                // the downloaded-and-dirty test. A ReasonFailureException is
                                // printed and not rethrown.
                                mergeFragmentNodes(fragment, fragmentType, newFragmentRoot, newFragmentRoot, context, renamedFragments, fragmentsByKey, null, true, false, fragment.isDownloaded() && fragment.hasLocalChanges());
                            } catch (ReasonFailureException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!rebuilt) {
                        if (!fragment.isDownloaded() || !fragment.hasLocalChanges()) {
                            Loggers.mergeLogger.info("ON CLEANUP AFTER MERGE, FRAGMENT DOES NOT EXIST IN THE CLOUD AND IS NOT DIRTY -> delete recursively: {}", fragment);
                        }
                        FileSystemCore.instance.recordFragmentEvent(fragment, "Cleanup after merge");

                        if (fragment.getRootNode() != null) {
                            // A value of 0 means this is the node's only fragment, which lets
                            // deleteNodeRecursively delete the node itself.
                            int lastFragment = fragment.getRootNode().getFragments().size() - 1;
                            FolderHandle parentGuard = metadataManager.lockNodeMetadata(fragment.getRootNode());
                            try {
                                // The children in this fragment's block are deleted only if the
                                // fragment was downloaded. The node is kept when a dirty uploaded
                                // sibling is also missing from the cloud.
                                deleteNodeRecursively(
                                        fragment.getRootNode(),
                                        parentGuard,
                                        fragment.getIndex(),
                                        lastFragment,
                                        fragmentType,
                                        fragment.isDownloaded(),
                                        hasDirtyUnsyncedSibling(fragment, fragments));
                            } finally {
                                metadataManager.unlockNodeMetadata(parentGuard);
                            }
                        }

                        fragmentCache.removeFragment(fragment.getKey(), fragmentType);
                        BatchWriter saveBatch = metadataStore.createWriteBatch();
                        // If other fragments remain, only this index is removed from the node; the
                        // pseudo-root record for the node's inode is deleted in the same batch.
                        if (fragment.getRootNode() != null && fragment.getRootNode().getFragments().size() > 1) {
                            fragment.getRootNode().removeFragmentIndex(fragment.getIndex());
                            metadataStore.writeNode(fragment.getRootNode(), saveBatch);
                        }
                        if (fragment.getParentKey() != null) {
                            Fragment parentFragment = fragmentCache.getFragment(fragment.getParentKey(), fragmentType);
                            if (parentFragment != null) {
                                parentFragment.removeChildKey(fragment.getKey());
                                metadataStore.updateFragment(parentFragment, saveBatch);
                            }
                        }
                        metadataStore.removeFragment(fragment.getKey(), saveBatch);
                        if (fragment.getRootNode() != null) {
                            metadataStore.deletePseudoRootNode(fragment.getRootNode().getInode(), saveBatch);
                        }
                        saveBatch.commit();
                    }
                } else if (fragment.getCloudVersion() == 0) {
                    // Version 0 means the fragment was created locally and has not been uploaded
                    // yet, so it is kept.
                    Loggers.mergeLogger.info("ON CLEANUP AFTER MERGE, FRAGMENT WAS RECENTLY CREATED, NOT IN CLOUD YET: {}", fragment);
                    refreshRootPath(fragment.getRootNode(), fragmentType);
                    relinkOrphanedFragment(fragment, fragmentType);
                    deletedFragments.add(fragment);
                }
            }
        }
        // scan folders below this one
        for (long fInode : folderInodes) {
            cleanUpLocalFragments(fInode, fragments, fragmentType);
        }
        removeFragmentRenames(deletedFragments, fragmentType);
    }

    /**
     * For each fragment, clears the pending renames below its path that fall within its key range
     * and outside its child fragments' paths. It also removes the pending entry of its own node
     * and clears renames under that entry's paths. The fragment must have a root node.
     */
    private void removeFragmentRenames(Set<Fragment> deletedFragments, FragmentType type) {
        for (Fragment deletedFragment : deletedFragments) {
            Set<String> lazyChildPaths = parentPathsOf(deletedFragment.getChildKeys(), type);
            Set<String> toRemove = new HashSet<>();
            PendingPaths tree = renamedFragments.remove(deletedFragment.getRootNode().getNodeId());
            if (tree != null) {
                toRemove.addAll(tree.getPaths());
            }
            toRemove.add(deletedFragment.getPath() + Constants.SLASH_STRING);
            for (String prefix : toRemove) {
                clearRenamesUnder(prefix, lazyChildPaths, deletedFragment.getMergeInfo(), type, true);
            }
        }
    }

    /**
     * Removes pending entries whose first path starts with the prefix, ignoring case, and whose
     * type matches (or, with considerTrashedFragments on LIVE, that were trashed), provided
     * isRenameCovered accepts them. Matching LIVE entries also clear the immutable owner between
     * the first and last path. Each removed entry's paths are then used as prefixes without a key
     * range; removing first keeps an entry from matching itself again. A prefix without a trailing
     * slash does nothing.
     */
    private void clearRenamesUnder(String prefix, Set<String> lazyChildPaths, StringBounds mergeInfo, FragmentType type, boolean considerTrashedFragments) {
        if (!prefix.endsWith(Constants.SLASH_STRING)) return;

        Map<Long, PendingPaths> toRemove = new HashMap<>();
        for (var e : renamedFragments.entrySet()) {
            String rootRenamePath = e.getValue().getPaths().getFirst();
            boolean importantTrashedFragment = considerTrashedFragments && type == FragmentType.LIVE && e.getValue().wasTrashed();
            if ((e.getValue().getType() != type && !importantTrashedFragment)
                    || !CommonUtils.startsWithIgnoreCase(rootRenamePath, prefix)) {
                continue;
            }

            if (!isRenameCovered(lazyChildPaths, mergeInfo, rootRenamePath, prefix)) {
                continue;
            }

            Loggers.mergeLogger.info("MERGE: cleared rename for {} via fragment", e.getValue().getPaths().getFirst());
            toRemove.put(e.getKey(), e.getValue());

            if (e.getValue().getType() == FragmentType.LIVE) {
                namespace.setImmutableOwner(rootRenamePath, e.getValue().getPaths().getLast(), false);
            }
        }
        for (var e : toRemove.entrySet()) {
            renamedFragments.remove(e.getKey());

            e.getValue().getPaths()
                    .forEach(trashPath -> clearRenamesUnder(trashPath, lazyChildPaths, null, type, considerTrashedFragments));
        }
    }

    /**
     * A rename under a child fragment's path is not covered. With a key range, the first segment
     * below the prefix must lie within the inclusive bounds, compared ignoring case, and a null
     * bound means not covered. Example: prefix /ns/a/ and bounds d..m cover /ns/a/kiwi/x but not
     * /ns/a/zebra.
     */
    private boolean isRenameCovered(Set<String> lazyChildPaths, StringBounds mergeInfo, String rootRenamePath, String prefix) {
        for (String lazyChild : lazyChildPaths) {
            if (CommonUtils.startsWithIgnoreCase(rootRenamePath, lazyChild)) {
                return false;
            }
        }

        if (mergeInfo != null) {
            String lowerBound = mergeInfo.getMin();
            String upperBound = mergeInfo.getMax();

            String subPath = rootRenamePath.substring(prefix.length()).split("/")[0];

            if (lowerBound == null || upperBound == null) return false;
            if (lowerBound.compareToIgnoreCase(subPath) > 0) return false;
            if (upperBound.compareToIgnoreCase(subPath) < 0) return false;
        }

        return true;
    }

    /**
     * Turns cached child fragment keys into their paths with a trailing slash, skipping uncached
     * keys and fragments without a path. childKeys must not be null.
     */
    private Set<String> parentPathsOf(List<String> childKeys, FragmentType type) {
        Set<String> lazyChildPaths = new LinkedHashSet<>();
        for (String childKey : childKeys) {
            Fragment lazyChild = fragmentCache.getFragment(childKey, type);
            if (lazyChild != null && lazyChild.getPath() != null) {
                lazyChildPaths.add(lazyChild.getPath() + Constants.SLASH_STRING);
            }
        }
        return lazyChildPaths;
    }

    /**
     * Walks the fragment path down from the namespace root and creates missing folders: DIR nodes,
     * plus a FRAGMENT node with the given inode for the last segment. An existing node with the
     * right inode is linked under its parent, and a different node at the final path is renamed
     * away by rebuildFolderConflict. The path must start with the root path plus a slash. Returns
     * the last node with its path set, or null when a node cannot be created.
     */
    private FileNode buildFragmentRootByPath(String fragmentPath, long fragmentInode, Fragment fragment, boolean commitChanges, FragmentType type) {
        FileNode rootNode = getRootNode(type);
        // Example: root /ns and path /ns/a/b give the segments a and b, so the loop visits /ns/a
        // and then /ns/a/b.
        String[] folders = fragmentPath.substring(rootNode.getPath().length()+1).split(Constants.SLASH_STRING);

        String currentPathItem = rootNode.getPath();
        FileNode current = null;

        FileNode parentNode = rootNode;
        FileNode dbPointer = null;

        // check if the nodes along the path exist locally, and create the missing ones
        NodeOperation deleteOp = findNodeOperation(fragmentInode);
        // ctime defaults to now and ntime to 0; a stored delete operation for the inode supplies
        // both values for the created fragment node.
        long ctime = Time.currentMonotonicMillis();
        long ntime = 0;
        for (int i=0; i<folders.length; i++) {
            currentPathItem = currentPathItem.concat(Constants.SLASH_STRING + folders[i]);
            // With commitChanges, the final segment uses the fragment's own root object, and
            // dbPointer records which node the store holds at that path, for the conflict check
            // below.
            if (fragmentPath.equalsIgnoreCase(currentPathItem) && commitChanges) {
                current = fragment.getRootNode();
                dbPointer = getNodeByPath(currentPathItem, type);
            } else {
                current = getNodeByPath(currentPathItem, type);
            }
            if (current == null) {
                try {
                    if (deleteOp != null) {
                        ctime = deleteOp.getCtime();
                        ntime = deleteOp.getDtime();
                    }
                    // The last segment becomes a FRAGMENT node with the requested inode, the fixed
                    // mode 16895L and the operation's ctime. Intermediate segments become DIR
                    // nodes created with the current time.
                    if (i == folders.length - 1) {
                        current = createNodeByPathWithInode(currentPathItem, fragmentInode, NodeType.FRAGMENT, 16895L, FileSystemCore.instance.currentUserId(), ctime, type);
                        Loggers.mergeLogger.info("MERGE: --- BUILD FRAGMENT BY PATH : NODE NOT EXISTS - FRAGMENT TYPE - for path: " + currentPathItem + " | inode: " + fragmentInode);
                        linkFragmentToParent(fragment, current.getHeadFragment());
                        // A dtime from the delete operation is set on the node and on the node
                        // operation stored under the ctime, in one batch.
                        if (ntime > 0) {
                            BatchWriter saveBatch = metadataStore.createWriteBatch();
                            current.setDtime(ntime);
                            NodeOperation extraOp = metadataStore.getNodeOperation(ctime);
                            if (extraOp != null) {
                                extraOp.setDtime(ntime);
                                metadataStore.putNodeOperation(extraOp, saveBatch);
                            }
                            metadataStore.writeNode(current, saveBatch);
                            saveBatch.commit();
                        }

                        // The merger turns nodes of non-trash inodes into dummy folders.
                        if (!TrashInodes.isTrashInode(fragmentInode)) {
                            BatchWriter saveBatch = metadataStore.createWriteBatch();
                            directoryMerger.makeFolderDummy(current, saveBatch);
                            saveBatch.commit();
                        }
                    } else {
                        current = createNodeByPath(currentPathItem, NodeType.DIR, 16895L, FileSystemCore.instance.currentUserId(), Time.currentMonotonicMillis(), type);
                        Loggers.mergeLogger.info("MERGE: --- BUILD FRAGMENT BY PATH : NODE NOT EXISTS - DIR TYPE - for path: " + currentPathItem + " | inode: " + fragmentInode);
                    }
                    // Unless it is dirty already, the parent's head fragment records the new child
                    // name as changed.
                    if (!current.getHeadFragment().hasLocalChanges()) {
                        markChildDirty(current.getHeadFragment(), current.getName());
                    }
                } catch (RetryException | NotContainerException | NoLockAvailableException |
                         OperationNotAllowedException e) {
                    Loggers.mergeLogger.warn("MERGE: --- BUILD FRAGMENT BY PATH : could not create node for path: {} | inode: {}", currentPathItem, fragmentInode, e);
                    return null;
                }
            } else {
                // Existing node with the expected inode. If the store holds another inode at this
                // path, that node gets a conflict name and the loop stops. Otherwise the node is
                // attached under its parent, and the fragment is linked to the parent's fragment
                // for that name, or to the parent's head.
                if (current.getInode() == fragmentInode) {
                    Loggers.mergeLogger.info("--- BUILD FRAGMENT BY PATH : FRAGMENT ROOT EXISTS - " + currentPathItem + " | inode: " + fragmentInode);
                    if (parentNode != null) {
                        if (dbPointer != null && dbPointer.getInode() != fragmentInode) {
                            current = rebuildFolderConflict(dbPointer, parentNode, fragmentInode, fragment, currentPathItem, type);
                            break;
                        }
                        FolderHandle parentGuard = metadataManager.lockNodeById(parentNode.getNodeId());
                        FileNode lockedParent = parentGuard.getFolder();
                        try {
                            // set the fragment node as child of this one in cloud structure
                            BatchWriter saveBatch = metadataStore.createWriteBatch();
                            lockedParent.attachChild(current.getName(), current.getPair(), true, parentGuard);
                            current.setPair(lockedParent.getPair());
                            metadataStore.writeNode(current, saveBatch);
                            metadataStore.writeNode(lockedParent, saveBatch);
                            saveBatch.commit();
                        } finally {
                            metadataManager.unlockNodeMetadata(parentGuard);
                        }
                        markChildDirty(current.getHeadFragment(), current.getName());
                        Fragment parentFragment;
                        if (lockedParent.isFragmentRoot()) {
                            parentFragment = lockedParent.getFragmentByName(current.getName());
                        } else {
                            parentFragment = lockedParent.getHeadFragment();
                        }
                        linkFragmentToParent(fragment, parentFragment);
                        current.setHeadFragment(parentFragment);
                    }
                } else if (fragmentPath.equalsIgnoreCase(currentPathItem)
                        && current.getInode() != fragmentInode && parentNode != null) {
                    current = rebuildFolderConflict(current, parentNode, fragmentInode, fragment, currentPathItem, type);
                }
                // The node found or rebuilt here is dropped from both pending maps.
                fragmentsByKey.remove(current.getNodeId());
                renamedFragments.remove(current.getNodeId());
            }
            parentNode = current;
        }
        if (current != null) {
            // The path is set in memory after the walk; nothing in this method writes it
            // afterwards.
            current.setPath(fragmentPath);
        }
        return current;
    }

    /**
     * Does nothing for a null parent or for the same key, compared ignoring case. The old parent's
     * child list is not changed. The fragment must have a non-null parent key.
     */
    private void linkFragmentToParent(Fragment localFragment, Fragment cloudParent) {
        if (cloudParent == null) return;
        if (localFragment.getParentKey().equalsIgnoreCase(cloudParent.getKey())) return;
        Loggers.mergeLogger.info("UPDATING FRAGMENT STRUCTURE (PARENT-CHILD LINK): current = {} | parent = {}", localFragment, cloudParent);
        BatchWriter saveBatch = metadataStore.createWriteBatch();
        localFragment.setParentKey(cloudParent.getKey());
        cloudParent.addChildKey(localFragment.getKey());
        metadataStore.updateFragment(localFragment, saveBatch);
        metadataStore.updateFragment(cloudParent, saveBatch);
        saveBatch.commit();
    }

    /**
     * Scans the stored delete operations in order and returns the first with this inode, or null.
     * The stream is closed on both exits.
     */
    private NodeOperation findNodeOperation(long inode) {
        try (Stream<NodeOperation> oldTrashOperations = metadataStore.getDeleteOperations()) {
            for (Iterator<NodeOperation> it = oldTrashOperations.iterator(); it.hasNext();) {
                NodeOperation op = it.next();
                if (op.getInode() == inode) {
                    return op;
                }
            }
            return null;
        }
    }

    /**
     * Frees a path for a fragment of another inode. Under the parent's lock, the occupying node is
     * renamed (trash naming for TRASH, a conflict name for LIVE), reattached under that name and
     * written with the parent. A FRAGMENT node with the expected inode is then created at the
     * path, with times from a stored delete operation. Checked creation errors are rethrown as
     * RuntimeException, and the lock is released in finally.
     */
    private FileNode rebuildFolderConflict(
            FileNode existingNode,
            FileNode parentNode,
            long inode,
            Fragment fragment,
            String currentPathItem,
            FragmentType type) {
        FolderHandle parentGuard = metadataManager.lockNodeById(parentNode.getNodeId());
        FileNode parent = parentGuard.getFolder();
        try {
            String posibleConflictName;
            if (type == FragmentType.TRASH) {
                posibleConflictName = TrashInodes.buildTrashName(parent, existingNode.getName());
            } else {
                posibleConflictName = this.conflictGenerator.allocateConflictName(parent, existingNode.getName());
            }

            parent.detachChild(existingNode.getName(), false, parentGuard);
            existingNode.setPairName(posibleConflictName);
            parent.attachChild(existingNode.getName(), existingNode.getPair(), true, parentGuard);
            directoryMerger.removeChildFragment(parent, posibleConflictName);
            existingNode.setPair(parent.getPair());
            BatchWriter saveBatch = metadataStore.createWriteBatch();
            metadataStore.writeNode(existingNode, saveBatch);
            metadataStore.writeNode(parent, saveBatch);
            saveBatch.commit();

            NodeOperation deleteOp = findNodeOperation(inode);
            long ctime = Time.currentMonotonicMillis();
            long ntime = 0;
            if (deleteOp != null) {
                ctime = deleteOp.getCtime();
                ntime = deleteOp.getDtime();
            }
            Loggers.mergeLogger.info("MERGE: rebuild path - GENERATING FOLDER CONFLICT FOR FRAGMENT. Inode expected {} vs obtained {}", inode, existingNode.getInode());
            FileNode current = createNodeByPathWithInode(currentPathItem, inode, NodeType.FRAGMENT, 16895L, FileSystemCore.instance.currentUserId(), ctime, type);
            linkFragmentToParent(fragment, current.getHeadFragment());

            if (ntime > 0) {
                BatchWriter saveBatchExtra = metadataStore.createWriteBatch();
                current.setDtime(ntime);
                NodeOperation extraOp = metadataStore.getNodeOperation(ctime);
                if (extraOp != null) {
                    extraOp.setDtime(ntime);
                    metadataStore.putNodeOperation(extraOp, saveBatchExtra);
                }
                metadataStore.writeNode(current, saveBatchExtra);
                saveBatchExtra.commit();
            }

            if (!TrashInodes.isTrashInode(inode)) {
                BatchWriter saveBatchExtra = metadataStore.createWriteBatch();
                directoryMerger.makeFolderDummy(current, saveBatchExtra);
                saveBatchExtra.commit();
            }

            if (!current.getHeadFragment().hasLocalChanges()) {
                markChildDirty(current.getHeadFragment(), current.getName());
            }
            return current;
        } catch (RetryException | NotContainerException | OperationNotAllowedException e2) {
            throw new RuntimeException(e2);
        } finally {
            metadataManager.unlockNodeMetadata(parentGuard);
        }
    }

    /**
     * True when another fragment of the same root node was uploaded (positive version), is absent
     * from the cloud index, is downloaded and is dirty. Such a sibling is due for a rebuild in
     * cleanUpLocalFragments, so the shared node's content is not deleted.
     */
    private static boolean hasDirtyUnsyncedSibling(Fragment fragment, Map<String, Fragment> cloudFragments) {
        return fragment.getRootNode().getFragments().values().stream()
                .anyMatch(f -> f.getIndex() != fragment.getIndex()
                        && f.getCloudVersion() > 0
                        && !cloudFragments.containsKey(f.getKey())
                        && f.isDownloaded()
                        && f.hasLocalChanges());
    }

    /**
     * Deletes a node's content depth first. existingFragment -1 marks a nested call, which takes
     * all children; otherwise only the fragment's child block is taken, and only when deleteTop is
     * set. A plain directory is deleted with its content. A fragment root is deleted only when no
     * dirty sibling blocks it and it has no fragments, lastFragment is 0, or its head fragment is
     * gone. Child fragment roots are skipped. A file deletes its record and the inode pairs that
     * still point to it.
     */
    private void deleteNodeRecursively(
            FileNode parent,
            FolderHandle parentGuard,
            int existingFragment,
            int lastFragment,
            FragmentType type,
            boolean deleteTop,
            boolean hasDirtyUnsyncedSibling) {
        if (parent == null) return;
        boolean deleteContent;
        Map<String, CacheValue> childs;
        if (parent.isDirectory()) {
            if (existingFragment != -1) {
                if (deleteTop) {
                    childs = parent.getChildBlock(existingFragment);
                } else {
                    childs = Collections.emptyMap();
                }
            } else {
                childs = parent.getAllChildren();
            }

            if (!parent.isFragmentRoot()) {
                deleteContent = true;
            } else if (hasDirtyUnsyncedSibling) {
                deleteContent = false;
            } else {
                deleteContent = parent.getFragments() == null || lastFragment == 0 || hasMissingParentFragment(parent, type);
            }

            if (childs != null) {
                for (CacheValue value : childs.values()) {
                    FileNode child = metadataStore.loadNode(value.getNodeId(), true);
                    if (child == null || child.isFragmentRoot()) {
                        continue;
                    }
                    if (parent.getPath() != null) {
                        String childPath = FileNode.joinPath(parent.getPath(), child.getName());
                        child.setPath(childPath);
                    }
                    FolderHandle nextParentGuard = null;
                    // Opened nodes are not locked, and unlockNodeMetadata receives null for them.
                    if (!child.isOpened()) {
                        nextParentGuard = metadataManager.lockNodeById(child.getNodeId());
                    }
                    try {
                        deleteNodeRecursively(child, nextParentGuard, -1, lastFragment, type, deleteTop, false);
                    } finally {
                        metadataManager.unlockNodeMetadata(nextParentGuard);
                    }

                    // A fragment root that is kept loses only the child links whose nodes were
                    // deleted.
                    if (!deleteContent) {
                        parent.detachChild(child.getName(), false, parentGuard);
                    }
                }
            }
            if (deleteContent) {
                if (parent.isFragmentRoot()) {
                    if (hasMissingParentFragment(parent, type)) {
                        Loggers.mergeLogger.info("MERGE: deleting fragment root node because parent fragment does not exist: {} | Pair: {}",
                                parent.getName(), parent.getPair());
                    }
                    if (lastFragment == 0) {
                        Loggers.mergeLogger.info("MERGE: deleting fragment root node because it will have no more indexes: {} | Pair: {}",
                                parent.getName(), parent.getPair());
                    }
                }
                Loggers.mergeLogger.info("MERGE: DELETE RECURSIVE OLD (container): {} | Pair: {}", parent.getName(), parent.getPair());
                BatchWriter saveBatch = metadataStore.createWriteBatch();
                metadataStore.deleteNodeById(parent.getNodeId(), saveBatch);
                metadataStore.deleteNodeOperation(parent.getDtime(), saveBatch);
                CacheValue val = metadataStore.getInodeKeyPair(parent.getInode());
                // The inode pair is deleted only if it still points to this node, and only in that
                // case is the LIVE immutable flag cleared.
                if (val != null && val.getNodeId() == parent.getNodeId()) {
                    metadataStore.deleteInodeKeyPair(parent.getInode(), saveBatch);

                    if (type == FragmentType.LIVE && parent.getPath() != null) {
                        namespace.setImmutableFlag(parent.getPath(), false);
                    }
                }

                FolderHandle grandParentGuard = null;
                try {
                    // A deleted fragment root is detached from its parent only if the parent still
                    // links it under this name and pair. The grandparent lock is held until the
                    // batch commits.
                    if (parent.isFragmentRoot()) {
                        CacheValue parentVal = parent.getParentPointer();
                        if (parentVal != null) {
                            grandParentGuard = metadataManager.lockNodeById(parentVal.getNodeId());

                            if (grandParentGuard != null) {
                                FileNode grandParent = grandParentGuard.getFolder();
                                if (grandParent.detachChildIfLinked(parent.getName(), parent.getPair(), true, grandParentGuard)) {
                                    metadataStore.writeNode(grandParent, saveBatch);
                                } else {
                                    Loggers.mergeLogger.info("MERGE: deleted node {} (isFragment={}) | Pair: {} isn't linked under its name in its parent, which is left as it is",
                                            parent.getName(), parent.isFragmentRoot(), parent.getPair());
                                }
                            }
                        }
                    }
                    saveBatch.commit();
                } finally {
                    metadataManager.unlockNodeMetadata(grandParentGuard);
                }
            } else {
                metadataStore.writeNode(parent);
            }
        } else {
            Loggers.mergeLogger.info("MERGE: DELETE RECURSIVE OLD (file): {} | Pair: {}", parent.getName(), parent.getPair());
            BatchWriter saveBatch = metadataStore.createWriteBatch();
            metadataStore.deleteNodeById(parent.getNodeId(), saveBatch);
            metadataStore.deleteNodeOperation(parent.getDtime(), saveBatch);
            List<Inode> inodes = parent.getInodeRecord().getOwnedInodes();
            if (inodes != null) {
                for (Inode vs : inodes) {
                    CacheValue val = metadataStore.getInodeKeyPair(vs.getInode());
                    if (val != null && val.getNodeId() == parent.getNodeId()) {
                        metadataStore.deleteInodeKeyPair(vs.getInode(), saveBatch);
                    }
                }
            }
            saveBatch.commit();
        }
    }

    /**
     * True when the node has a head fragment whose key is no longer in the cache.
     */
    private boolean hasMissingParentFragment(FileNode parent, FragmentType type) {
        if (parent.getHeadFragment() == null) return false;
        return fragmentCache.getFragment(parent.getHeadFragment().getKey(), type) == null;
    }

    /**
     * Prunes downloaded fragments whose reference count is zero, recursing through the inodes of
     * child fragments. When the node has several fragments, an empty one is removed from the
     * cache, the node, its parent and the store in one batch. A node's only fragment stays but has
     * its child keys reset when its range has a lower bound. Example: fragments 0, 1 and 2, with a
     * zero count for 1, leave 0 and 2.
     */
    private void cleanUpEmptyFragments(long folderInode, FragmentType fragmentType) {
        FileNode fNode = getNodeByInode(folderInode, fragmentType);
        if (fNode == null) return;

        Set<Long> folderInodes = new HashSet<>();

        if (fNode.getFragments() != null) {
            for (Fragment fragment : fNode.getFragments().values()) {

                if (!fragment.isDownloaded()) continue;

                if (fragment.getChildKeys() != null) {
                    for (String fragmentKey : fragment.getChildKeys()) {
                        folderInodes.add(DirectoryMetadataCodec.parseKeyId(fragmentKey));
                    }
                }

                // The interned node-id string serializes changes to this node's fragment list.
                synchronized (DirectoryMetadataCodec.toInternedString(fNode.getNodeId())) {
                    boolean singleEmptyFragment = fNode.getRefCount(fragment.getIndex()) == 0;

                    if (singleEmptyFragment && fNode.getFragments().size() > 1) {
                        Loggers.mergeLogger.info("CLEANUP EMPTY FLAT FRAGMENTS: FRAGMENT WILL BE CLEARED: {}", fragment);
                        FileSystemCore.instance.recordFragmentEvent(fragment, "Cleanup after merge and delete");

                        BatchWriter saveBatch = metadataStore.createWriteBatch();
                        fragmentCache.removeFragment(fragment.getKey(), fragmentType);
                        fNode.removeFragmentIndex(fragment.getIndex());
                        metadataStore.writeNode(fNode, saveBatch);
                        if (fragment.getParentKey() != null) {
                            Fragment parentFragment = fragmentCache.getFragment(fragment.getParentKey(), fragmentType);
                            if (parentFragment != null) {
                                parentFragment.removeChildKey(fragment.getKey());
                                metadataStore.updateFragment(parentFragment, saveBatch);
                            }
                        }
                        metadataStore.removeFragment(fragment.getKey(), saveBatch);
                        saveBatch.commit();
                    } else if (singleEmptyFragment && fNode.getFragments().size() == 1) {
                        StringBounds mergeInfo = fNode.getKeyRange(fragment.getIndex());
                        if (mergeInfo != null && mergeInfo.getMin() != null) {
                            Loggers.mergeLogger.info("CLEANUP EMPTY SINGLE FRAGMENT: CLEAR CHILD KEYS: {}", fragment);
                            BatchWriter saveBatch = metadataStore.createWriteBatch();
                            fNode.setChildKeys(false, saveBatch);
                            metadataStore.writeNode(fNode, saveBatch);
                            saveBatch.commit();
                        }
                    }
                }
            }
        }
        for (long fInode : folderInodes) {
            cleanUpEmptyFragments(fInode, fragmentType);
        }
    }

    /**
     * Asks the scheduler to fetch this key, version and write proof ahead of time;
     * downloadAndMergeFragments later obtains the data through fetchFragment.
     */
    private void registerFragment(Fragment fragment) {
        downloadScheduler.requestDownload(
                namespace.getNamespaceId(),
                fragment.getKey(),
                fragment.getCloudVersion(),
                fragment.getWriteProof());
    }

    /**
     * Reads a node's entry array and then its children array, in which each child is again an
     * entry array followed by its own children array. The entry goes into the index before its
     * children are read, so a child's fragments can find their parent fragments there by key.
     * Returns the inode so the parent can add it to its child list.
     */
    private long deserializeNodeTree(JsonStreamReader stream, FragmentIndex index) throws IOException {
        InodeEntry entry = deserializeNodeEntry(stream, index);
        stream.startArray();
        while (stream.hasMoreElements()) {
            long childInode = deserializeNodeTree(stream, index);
            System.out.println("ADD CHILD NODE :: current = " + entry.getInodeNumber() + ", child = " + childInode);
            entry.addChild(childInode);
        }
        stream.endArray();
        return entry.getInodeNumber();
    }

    /**
     * Field order: inode, next fragment index, parent key, then an array of fragment arrays. Each
     * fragment array holds index, version, write proof, min and max key, namespace size,
     * versioning size, next dtime to expire, last modified, file count, data-object count and
     * trash-versions size. Every fragment of the entry gets the entry's parent key, and is added
     * to the parent's child keys when that parent is already in the index.
     */
    private InodeEntry deserializeNodeEntry(JsonStreamReader stream, FragmentIndex index) throws IOException {
        stream.startArray();
        long inode = stream.readLong();
        int nextFragmentIndex = stream.readInt();
        String parentKey = stream.readString();
        System.out.println("<<<<<<<<<<<<<<<");
        System.out.println("-- DESERIALIZE FRAGMENT");
        System.out.println("-- inode = " + inode);
        System.out.println("-- next fragment index = " + nextFragmentIndex);
        System.out.println("-- parentKey = " + parentKey);
        System.out.println();
        InodeEntry entry = new InodeEntry(null, inode, nextFragmentIndex, parentKey);
        index.getEntriesByInode().put(inode, entry);
        stream.startArray();
        while (stream.hasMoreElements()) {
            stream.startArray();
            int fragmentIdx = stream.readInt();
            long version = stream.readLong();
            long writeProof = stream.readLong();
            String minKey = stream.readString();
            String maxKey = stream.readString();
            long namespaceSize = stream.readLong();
            long versioningSize = stream.readLong();
            long nextDtimeToExpire = stream.readLong();
            long lastModified = stream.readLong();
            int numOfFiles = stream.readInt();
            long numOfDataObjects = stream.readLong();
            long trashVersionsSize = stream.readLong();
            stream.endArray();
            Fragment fragment = new Fragment(inode, fragmentIdx, version, writeProof, parentKey,
                    new StringBounds(minKey, maxKey), namespaceSize, versioningSize, nextDtimeToExpire, lastModified,
                    numOfFiles, numOfDataObjects, trashVersionsSize);
            index.getFragmentsByName().put(fragment.getKey(), fragment);
            if (parentKey != null) {
                Fragment parent = index.getFragmentsByName().get(parentKey);
                if (parent != null) {
                    parent.addChildKey(fragment.getKey());
                }
            }
            // The table maps the key range to the fragment index; deserializeOnStartup and the
            // merges iterate it in its own order.
            entry.putFragmentEntry(fragmentIdx, minKey, maxKey);
            System.out.println("-- version = " + version);
            System.out.println("-- index = " + fragmentIdx);
            System.out.println("-- writeProof = " + writeProof);
            System.out.println("-- minKey = " + minKey);
            System.out.println("-- maxKey = " + maxKey);
            System.out.println("-- ns size = " + namespaceSize);
            System.out.println("-- versioning size = " + versioningSize);
            System.out.println("-- next dtime to expire = " + nextDtimeToExpire);
            System.out.println("-- last modified = " + lastModified);
            System.out.println("-- num of files = " + numOfFiles);
            System.out.println("-- num of data objects = " + numOfDataObjects);
            System.out.println("-- trash versions size = " + trashVersionsSize);
            System.out.println();
        }
        stream.endArray();
        stream.endArray();
        System.out.println(">>>>>>>>>>>>>>>");
        return entry;
    }

    /**
     * Only asks metadataManager to log the structure; nothing is written here.
     */
    private void persistFragmentTree(FragmentType fragmentType) {
        metadataManager.logFragmentStructure(fragmentType);
    }

    /**
     * Looks a node up by inode, rebuilding its path from the chain of parent pointers up to the root.
     */
    private FileNode findNodeByInode(long inode, FragmentType type) {
        // The root node is returned as is, and an unknown inode gives null. The walk stops at the
        // root's inode; if an ancestor record is missing, the node is returned with its stored
        // path unchanged. Example: node c, whose parent b sits directly under root /ns, gets the
        // path /ns/b/c.
        FileNode root = getRootNode(type);
        if (inode == root.getInode()) {
            return root;
        }
        CacheValue pointer = metadataStore.getInodeKeyPair(inode);
        if (pointer == null) {
            return null;
        }
        FileNode node = metadataStore.loadNode(pointer.getNodeId(), true);
        if (node != null) {
            String relativePath = node.getName();
            long parentInode = node.getParentPointer().getInode();
            long parentNodeId = node.getParentPointer().getNodeId();
            while (parentInode != root.getInode()) {
                FileNode ancestor = metadataStore.loadNode(parentNodeId, true);
                if (ancestor == null) {
                    return node;
                }
                relativePath = ancestor.getName() + Constants.SLASH_STRING + relativePath;
                parentInode = ancestor.getParentPointer().getInode();
                parentNodeId = ancestor.getParentPointer().getNodeId();
            }
            node.setPath(root.getPath() + Constants.SLASH_STRING + relativePath);
        }
        return node;
    }

    private FileNode getRootNode(FragmentType type) {
        return metadataManager.getRootNode(type);
    }

    /**
     * Thin delegation. Callers record OutdatedMetadataError and ReasonFailureException on the
     * fragment and turn them into PlainException.
     */
    private void downloadAndMerge(Fragment fragment, FragmentType type, byte[] data, Map<Long, PendingPaths> renames,
            Map<Long, Fragment> missing, DeletedNodeMigrator migrator)
            throws OutdatedMetadataError, ReasonFailureException, PlainException {
        directoryMerger.mergeFragment(fragment, type, data, renames, missing, migrator);
    }

    private void mergeFragmentNodes(Fragment fragment, FragmentType type, FileNode node, FileNode parentNode,
            BuildContext context, Map<Long, PendingPaths> renames, Map<Long, Fragment> missing,
            DeletedNodeMigrator migrator, boolean first, boolean second, boolean third) throws ReasonFailureException {
        directoryMerger.mergeDirectory(fragment, type, node, parentNode, context, renames, missing, migrator, first, second, third);
    }

    private void deleteRenamedNodes(Set<Long> nodeIds) {
        directoryMerger.mergeDeletedNodes(nodeIds);
    }

    private void mergeDeletedFragmentsOnly(Map<Long, Fragment> missing) {
        directoryMerger.mergeDeletedFragments(missing, false);
    }

    private FileNode getNodeByInode(long inode, FragmentType type) {
        return metadataManager.getNodeByInode(inode, true, false, type);
    }

    private FileNode getNodeByPath(String path, FragmentType type) {
        return metadataManager.findNodeByPath(path, true, type);
    }

    private FileNode createNodeByPath(String path, NodeType nodeType, long mode, String owner, long ctime,
            FragmentType fragmentType) throws RetryException, NotContainerException, NoLockAvailableException, OperationNotAllowedException {
        return metadataManager.createNode(path, nodeType, mode, owner, ctime, fragmentType);
    }

    private FileNode createNodeByPathWithInode(String path, long inode, NodeType nodeType, long mode, String owner,
            long ctime, FragmentType fragmentType) throws RetryException, OperationNotAllowedException, NotContainerException {
        return metadataManager.createNodeWithInode(path, Long.valueOf(inode), nodeType, mode, owner, ctime, fragmentType);
    }

    private void markChildDirty(Fragment fragment, String childName) {
        metadataManager.trackFragmentWithPath(fragment, childName, false);
    }

    private void markDirty(Fragment fragment) {
        metadataManager.touchFragment(fragment);
    }

    /**
     * Downgrades the node trees of deferred fragments whose parent is cached and still not
     * downloaded. Deferred fragments with a downloaded or uncached parent are dropped, and the set
     * is cleared afterwards in either case.
     */
    public void flushDeferredDowngrades() {
        for (Fragment fragment : deferredFragments) {
            Fragment parent = fragment.getParentKey() == null ? null : fragmentCache.getFragment(fragment.getParentKey(), fragment.getType());
            if (parent != null && !parent.isDownloaded()) {
                downgradeFragmentTree(fragment, fragment.getType());
            }
        }
        deferredFragments.clear();
    }

    /**
     * Turns a fragment's node, and the nodes of its child fragments, into pseudo roots. An
     * existing pseudo-root record is reused or one is generated from the node, the fragments lose
     * their root, and the node and its inode pair are deleted in one batch before the descent. A
     * fragment whose root is already gone stops the descent, so a repeated call on the same tree
     * does nothing.
     */
    private void downgradeFragmentTree(Fragment fragment, FragmentType type) {
        FileNode node = fragment.getRootNode();
        if (node != null) {
            BatchWriter saveBatch = metadataStore.createWriteBatch();
            Set<String> childKeys = new HashSet<>();
            FragmentRecord pseudoRoot = metadataStore.getPseudoRootNode(node.getInode());
            if (pseudoRoot == null) {
                pseudoRoot = node.toPseudoRootNode();
                System.out.println("GENERATING PSEUDO ROOT NODE to downgrade fragment for inode: " + node.getInode());
                metadataStore.putPseudoRootNode(pseudoRoot, saveBatch);
            }
            for (Fragment f : node.getFragments().values()) {
                if (f.getChildKeys() != null) {
                    childKeys.addAll(f.getChildKeys());
                }
                System.out.println("-->> downgrading pending fragment: " + fragment);
                f.setPseudoRootNode(pseudoRoot);
                f.setRootNode((FileNode) null);
                fragmentCache.updateFragment(f, false);
                metadataStore.updateFragment(f, saveBatch);
            }
            metadataStore.deleteNodeById(node.getNodeId(), saveBatch);
            metadataStore.deleteInodeKeyPair(node.getInode(), saveBatch);
            saveBatch.commit();
            for (String childKey : childKeys) {
                Fragment child = fragmentCache.getFragment(childKey, type);
                if (child != null) {
                    downgradeFragmentTree(child, type);
                }
            }
        } else {
            System.out.println("-- already dealt with this fragment: " + fragment);
        }
    }

    /**
     * Works like deserializePartially, but each parent fragment must already be downloaded
     * (checked per node), fragments that are not downloaded are queued for download instead of
     * only being updated, and rollbackMode is passed to the migrators. No node is downgraded in
     * this pass.
     */
    public void deserializeFully(FragmentIndex fragmentIndex, boolean rollbackMode) throws PlainException {
        Loggers.mergeLogger.info("DESERIALIZE: Deserializing fragments fully");
        try {
            FragmentType type = fragmentIndex.getType();
            Set<String> visited = new LinkedHashSet<>();
            mergeNodeFully(getRootNode(type).getInode(), fragmentIndex, visited, rollbackMode);
            cleanupStaleFragments(fragmentIndex.getFragmentsByName(), visited, type);

            Loggers.systemLogger.log(MetadataManager.logLevel, "");
            Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
            Loggers.systemLogger.log(MetadataManager.logLevel, "AFTER {} FULL DESERIALIZATION", type);
            persistFragmentTree(type);
            Loggers.systemLogger.log(MetadataManager.logLevel, "===========================================================================");
            Loggers.systemLogger.log(MetadataManager.logLevel, "");
        } finally {
            downloadScheduler.cancelFolder(namespace.getNamespaceId());
        }
    }

    /**
     * Runs the same two phases as mergeNodePartially under the same inode lock. Here a parent
     * fragment that is not downloaded raises IllegalStateException, and a created fragment must
     * come with a root node. applyMergeOperation runs with parentDownloaded true and no rebuilt
     * root, so its result is not used, and the node is not downgraded afterwards.
     */
    private void mergeNodeFully(long nodeInode, FragmentIndex fragmentIndex, Set<String> visited, boolean rollbackMode) throws PlainException {
        FragmentType type = fragmentIndex.getType();
        Map<String, Fragment> fragments = fragmentIndex.getFragmentsByName();
        Map<Long, InodeEntry> entries = fragmentIndex.getEntriesByInode();
        Map<Fragment, FragmentEntry> fragmentTable = new LinkedHashMap<>();
        Set<Fragment> toDownload = new LinkedHashSet<>();
        Set<Fragment> toUpdate = new LinkedHashSet<>();
        Set<Fragment> fileRenames = new LinkedHashSet<>();
        InodeEntry entry = entries.get(nodeInode);
        Set<Fragment> visitedFragments = new LinkedHashSet<>();
        synchronized (("LOOKUP_FRAGMENT" + nodeInode).intern()) {
            FileNode existingNode = findNodeByInode(nodeInode, type);
            FragmentRecord pseudoRootNode = entry.toFragmentRecord();
            if (existingNode == null) {
                metadataStore.putPseudoRootNode(pseudoRootNode);
            }
            boolean computedParents = false;
            boolean parentChanged = false;
            for (Map.Entry<StringBounds, Integer> e : entry.getFragmentTable().entrySet()) {
                StringBounds mergeInfo = e.getKey();
                int fragmentIdx = e.getValue();
                String fKey = DirectoryMetadataCodec.formatKey(nodeInode, fragmentIdx);
                Fragment nf = fragments.get(fKey);
                Fragment of = fragmentCache.getFragment(fKey, type);

                if (!computedParents) {
                    Fragment fp = nf.getParentKey() == null ? null : fragmentCache.getFragment(nf.getParentKey(), type);
                    requireState(fp == null || fp.isDownloaded(),
                            "Non-downloaded parent fragment (key = %s) when building/merging all cloud fragments",
                            nf.getParentKey());
                    parentChanged = fp != null && fp.hasLocalChanges();
                    computedParents = true;
                }

                if (of == null) {
                    of = createFragmentForFullMerge(fragmentTable, toDownload, existingNode, fragmentIdx, mergeInfo, fKey, nf, type);
                    if (of != null) {
                        existingNode = of.getRootNode();
                        requireState(existingNode != null,
                                "Missing root node in new local fragment (inode = %d) when building/merging all cloud fragments",
                                Long.valueOf(nodeInode));
                        if (existingNode.hasNoNodeType()) {
                            existingNode.setNodeType(NodeType.FRAGMENT);
                            metadataStore.writeNode(existingNode);
                        }
                    }
                } else if (of.getRootNode() == null) {
                    // Promoted to the known node and classified; unlike the partial pass, its
                    // metadata is not pushed through toUpdate.
                    if (existingNode != null) {
                        of.setRootNode(existingNode);
                        of.setPseudoRootNode((FragmentRecord) null);
                        classifyForFullMerge(fragmentTable, toDownload, fileRenames, fragmentIdx, mergeInfo, nf, of);
                    } else {
                        toUpdate.add(nf);
                        collectStaleKeys(nodeInode, visited, pseudoRootNode, of);
                        of.setPseudoRootNode(pseudoRootNode);
                    }
                } else {
                    if (existingNode != null && !of.getPath().equalsIgnoreCase(existingNode.getPath())) {
                        fixRootPath(existingNode, of);
                    } else {
                        existingNode = of.getRootNode();
                    }
                    classifyForFullMerge(fragmentTable, toDownload, fileRenames, fragmentIdx, mergeInfo, nf, of);
                }

                if (of != null) {
                    visitedFragments.add(of);
                }
            }

            String fragmentLookupLockName = "LOOKUP_FRAGMENT" + namespace.getNamespaceId();
            synchronized (fragmentLookupLockName.intern()) {
                for (Fragment f : visitedFragments) {
                    Fragment cloudFragment = fragments.get(f.getKey());
                    if (!f.isDownloaded()) {
                        UsageTracker.addTrash(f, cloudFragment.getNamespaceSize());
                        UsageTracker.addCold(f, cloudFragment.getVersioningSize());
                        UsageTracker.addUpload(f, cloudFragment.getTrashVersionsSize());
                    }
                    UsageTracker.setNumOfFiles(f, cloudFragment.getNumOfFiles());
                    UsageTracker.setNumOfDataObjects(f, cloudFragment.getNumOfDataObjects());
                    f.setLastModified(Math.max(f.getLastModified(), cloudFragment.getLastModified()));

                    applyMergeOperation(existingNode, f, cloudFragment, type, true, parentChanged, false, toDownload);

                    if (cloudFragment.getCloudVersion() > f.getCloudVersion()) {
                        f.setNextDtimeToExpire(cloudFragment.getNextDtimeToExpire());
                    }
                }
                if (existingNode != null) {
                    mergeChildren(fragmentTable, toDownload, true, entry, existingNode, fragments, visited);
                }
            }
        }

        Set<Long> removedNodes = downloadAndMergeFragments(toDownload, fragmentIndex, rollbackMode);
        pushFragmentChanges(toUpdate, type);

        for (long child : entry.getChildInodes()) {
            if (removedNodes.contains(child)) continue;
            mergeNodeFully(child, fragmentIndex, visited, rollbackMode);
        }
        removeFragmentRenames(fileRenames, type);
    }

    /**
     * Full-mode counterpart of createFragmentFromOperation. A pending DELETE whose version is not
     * older than the cloud version skips the fragment and clears renames under its path within its
     * range; an older one rebuilds the path and downloads. Example: op 6 with cloud 6 skips, op 4
     * with cloud 6 rebuilds. With no such operation, a known node gets a new fragment that is
     * queued for download at once. With no node, the fragment is skipped with a warning and null
     * is returned.
     */
    private Fragment createFragmentForFullMerge(
            Map<Fragment, FragmentEntry> fragmentTable,
            Set<Fragment> toDownload,
            FileNode node,
            int fragmentIdx,
            StringBounds mergeInfo,
            String fragmentKey,
            Fragment cloudFragment,
            FragmentType type) {
        FragmentOperation op = metadataStore.getFragmentOperation(fragmentKey);
        if (op != null && op.getOpType() == FragmentOperationType.DELETE) {
            if (op.getCloudVersion() >= cloudFragment.getCloudVersion()) {
                Loggers.mergeLogger.info("MERGE: Fragment deleted locally and cloud has no changes, skipping it: {} - {}",
                        op.getKey(), op.getPath());
                clearRenamesUnder(op.getPath() + Constants.SLASH_STRING, Collections.emptySet(), mergeInfo, type, true);
                return null;
            }
            Loggers.mergeLogger.info("MERGE: Fragment deleted locally, but cloud has changes so rebuilding path: {} - {}",
                    op.getKey(), op.getPath());
            Fragment localFragment = rebuildDeletedFragmentPath(cloudFragment, node, op, type);
            if (localFragment != null && localFragment.getRootNode() != null) {
                registerFragment(cloudFragment);
                toDownload.add(cloudFragment);
                fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
            }
            return localFragment;
        }
        if (node != null) {
            Fragment localFragment = new Fragment(
                    node,
                    cloudFragment.getInode(),
                    cloudFragment.getIndex(),
                    cloudFragment.getCloudVersion(),
                    cloudFragment.getWriteProof(),
                    cloudFragment.getParentKey());
            Loggers.mergeLogger.info("MERGE: New fragment was created remotely, will download in order to build it: {} - {}",
                    localFragment.getKey(), localFragment.getPath());
            UsageTracker.addTrash(localFragment, cloudFragment.getNamespaceSize());
            UsageTracker.addCold(localFragment, cloudFragment.getVersioningSize());
            UsageTracker.addUpload(localFragment, cloudFragment.getTrashVersionsSize());
            UsageTracker.setNumOfFiles(localFragment, cloudFragment.getNumOfFiles());
            UsageTracker.setNumOfDataObjects(localFragment, cloudFragment.getNumOfDataObjects());
            localFragment.setNextDtimeToExpire(cloudFragment.getNextDtimeToExpire());
            registerFragment(cloudFragment);
            toDownload.add(cloudFragment);
            fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
            return localFragment;
        }
        Loggers.mergeLogger.warn("MERGE: Fragment does not exist locally but no root node or fragment DELETE operation found, skipping it: {}",
                fragmentKey);
        return null;
    }

    /**
     * A fragment that is not downloaded is downloaded whatever the versions. A downloaded one
     * whose cloud version is not newer and that is not flagged needsMerge is kept and goes into
     * fileRenames; otherwise it is downloaded. Unlike classifyExistingFragment, the hidden flag
     * plays no part.
     */
    private void classifyForFullMerge(
            Map<Fragment, FragmentEntry> fragmentTable,
            Set<Fragment> toDownload,
            Set<Fragment> fileRenames,
            int fragmentIdx,
            StringBounds mergeInfo,
            Fragment cloudFragment,
            Fragment localFragment) {
        if (!localFragment.isDownloaded()) {
            Loggers.mergeLogger.info("MERGE: local fragment is not downloaded, will build it: {}", localFragment);
            toDownload.add(cloudFragment);
            registerFragment(cloudFragment);
            fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
        } else if (cloudFragment.getCloudVersion() <= localFragment.getCloudVersion() && !localFragment.isNeedsMerge()) {
            if (localFragment.isDownloaded()) {
                fileRenames.add(localFragment);
            }
            fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
            Loggers.mergeLogger.info("MERGE: EXISTS AND IS UP-TO-DATE - {}", localFragment);
        } else {
            Loggers.mergeLogger.info("MERGE: cloud version is superior, will merge the fragments: {} | needs merge? {}",
                    localFragment, localFragment.isNeedsMerge());
            toDownload.add(cloudFragment);
            registerFragment(cloudFragment);
            fragmentTable.put(localFragment, new FragmentEntry(fragmentIdx, mergeInfo, localFragment.isDownloaded()));
        }
    }

    /**
     * Passes each cloud fragment listed in the node's index entry to a DeletedNodeMigrator,
     * recurses into the roots that migrator reports, and deletes the local fragment record. The
     * node then goes through handleFragmentRoot, and the fragments of discovered inodes are
     * deleted. The node's inode, those of nested roots and the discovered inodes are added to
     * mergedInodes. The node's inode must have an entry in the index.
     */
    private void mergeNodeFragments(FileNode node, FragmentIndex fragmentIndex, Set<Long> mergedInodes,
            Map<Long, PendingPaths> renames, Map<Long, Fragment> missing, boolean rollbackMode) throws PlainException {
        mergedInodes.add(node.getInode());
        long inode = node.getInode();
        FragmentType type = fragmentIndex.getType();
        Map<String, Fragment> fragments = fragmentIndex.getFragmentsByName();
        for (Integer fragmentIdx : fragmentIndex.getEntriesByInode().get(inode).getFragmentTable().values()) {
            String fKey = DirectoryMetadataCodec.formatKey(inode, fragmentIdx.intValue());
            Fragment cloudFragment = fragments.get(fKey);
            DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, rollbackMode);
            migrator.handleDeletedFragment(node, cloudFragment, renames, missing);
            for (FileNode n : migrator.getFragmentRoots()) {
                mergeNodeFragments(n, fragmentIndex, mergedInodes, renames, missing, rollbackMode);
            }
            Fragment localFragment = fragmentCache.getFragment(fKey, type);
            if (localFragment != null) {
                deleteFragmentRecord(localFragment, type);
            }
        }
        DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, rollbackMode);
        migrator.handleFragmentRoot(node, renames, missing);
        for (long discovered : migrator.getDiscoveredFragmentInodes()) {
            mergedInodes.add(discovered);
            fragmentCache.getFragments(type)
                    .stream()
                    .filter(f -> f.getInode() == discovered)
                    .forEach(f -> deleteFragmentRecord(f, type));
        }
    }

    /**
     * On-demand counterpart of mergeNodeFragments. The downloaded fragment's child fragments that
     * belong to the node's inode are collected first, so deleting them during the loop cannot
     * disturb the iteration. Each goes through handleDeletedFragment, nested roots are handled
     * with that child as their parent fragment, and then its record is deleted. Afterwards
     * handleFragmentRoot runs and the fragments of discovered inodes are deleted.
     */
    private void mergeFragmentChildren(FileNode node, Fragment fragment, FragmentType type,
            Map<Long, PendingPaths> renames, Map<Long, Fragment> missing) throws PlainException {
        for (Fragment child : fragment.getChildKeys().stream()
                .map(key -> fragmentCache.getFragment(key, type))
                .filter(f -> f != null && f.getInode() == node.getInode())
                .collect(LinkedHashSet<Fragment>::new, Set::add, Set::addAll)) {
            DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, false);
            migrator.handleDeletedFragment(node, child, renames, missing);
            for (FileNode n : migrator.getFragmentRoots()) {
                mergeFragmentChildren(n, child, type, renames, missing);
            }
            deleteFragmentRecord(child, type);
        }
        DeletedNodeMigrator migrator = new DeletedNodeMigrator(namespace, cloudClient, false);
        migrator.handleFragmentRoot(node, renames, missing);
        for (long discovered : migrator.getDiscoveredFragmentInodes()) {
            fragmentCache.getFragments(type)
                    .stream()
                    .filter(f -> f.getInode() == discovered)
                    .forEach(f -> deleteFragmentRecord(f, type));
        }
    }

    /**
     * Formats the message with String.formatted only when the condition fails, then throws
     * IllegalStateException.
     */
    private static void requireState(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IllegalStateException(message.formatted(args));
        }
    }
}
