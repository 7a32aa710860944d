/*
 * Serializes a directory fragment's node subtree into a versioned JSON payload, splits fragments
 * that grow too large, and writes the tree of all fragments for upload. serializeFragment walks
 * the fragment through the recursive serializeNode, which checks locks, restores versions through
 * accumulateNodeStats, adds sizes into shared AtomicLong counters and builds a NodeCount tree.
 * Those counters then feed UsageTracker and the fragment itself. When the tree holds more than
 * 60000 nodes, the JSON is dropped, and splitFragmentChildren and recordFragmentCreation create a
 * fragment and re-parent child fragments in one batch. The split and serializeFragmentTree hold
 * the same per-namespace interned lock, and the two timestamps set by markModified are the
 * cut-offs that later methods use to prune, replay or reject pending operations.
 */
package io.zalnetia.core.directoryService;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import io.zalnetia.BasicException;
import io.zalnetia.BatchWriter;
import io.zalnetia.BlockCost;
import io.zalnetia.ByteCounts;
import io.zalnetia.FragmentStore;
import io.zalnetia.FragmentUpload;
import io.zalnetia.FolderHandle;
import io.zalnetia.InodeView;
import io.zalnetia.NodeCount;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.RepositoryState;
import io.zalnetia.TreeNodeState;
import io.zalnetia.UsageTracker;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.VersionMergeResult;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.MetadataOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FragmentSerializer {

    private final DirectoryService directoryService;
    private final DirectoryNamespace namespace;
    private final MetadataManager metadataManager;
    /**
     * Fragment index taken from the manager at construction; every key-to-fragment lookup here
     * goes through it, and new fragments are registered in it.
     */
    private final FragmentStore fragmentLookup;
    private final RocksDbMetadataRepository repository;
    /**
     * Millisecond time of the last LIVE change recorded by markModified, 0 until then;
     * flushTimestamps, loadTimestamps, replayPendingNodes and the conflict check in
     * serializeFragmentTree use it as their cut-off.
     */
    private long liveTimestamp;
    /**
     * TRASH counterpart of liveTimestamp, set only by markModified and read by flushTimestamps,
     * loadTimestamps and replayPendingNodes.
     */
    private long trashTimestamp;

    /**
     * Any null argument fails here with NullPointerException, before the fragment index and
     * repository are fetched from the manager.
     */
    public FragmentSerializer(DirectoryService directoryService, DirectoryNamespace namespace, MetadataManager metadataManager) {
        this.directoryService = Objects.requireNonNull(directoryService);
        this.namespace = Objects.requireNonNull(namespace);
        this.metadataManager = Objects.requireNonNull(metadataManager);
        this.fragmentLookup = this.metadataManager.getFragmentIndex();
        this.repository = this.metadataManager.getRepository();
        this.liveTimestamp = 0L;
        this.trashTimestamp = 0L;
    }

    /**
     * This instance has no DirectoryService, so any method that reads directoryService
     * (serializeFragment, serializeNode, replayPendingNodes, serializeRoot) cannot be used with
     * it.
     */
    public FragmentSerializer(DirectoryNamespace namespace, MetadataManager metadataManager) {
        this.directoryService = null;
        this.namespace = Objects.requireNonNull(namespace);
        this.metadataManager = Objects.requireNonNull(metadataManager);
        this.fragmentLookup = this.metadataManager.getFragmentIndex();
        this.repository = this.metadataManager.getRepository();
        this.liveTimestamp = 0L;
        this.trashTimestamp = 0L;
    }

    /**
     * Returns ERROR when the walk throws BasicException, NEW_FRAGMENTS_CREATED with the created
     * fragments when the subtree has more than 60000 nodes, and otherwise SUCCESS with the UTF-8
     * JSON bytes. Needs an instance built with a DirectoryService.
     */
    public SerializationResult serializeFragment(FragmentType fragmentType, Fragment fragment, long maxBytes, long timeBudgetMillis, SerializeOptions options, boolean forceVersionCalc) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JsonGenerator generator = new JsonFactory().createGenerator(bos, JsonEncoding.UTF8);
        generator.writeStartObject();
        // The header names the builder and lists a codeVersion and the field names for each record
        // type, so the positional values in the node arrays can be mapped back to fields.
        generator.writeStringField("serializationBuilder", "MetadataManager");
        generator.writeNumberField("codeVersion", 1);
        generator.writeObjectFieldStart("serializationMetadata");
        this.writeFieldDescriptor(generator, "NodeMetadata", 1, FileNode.getFieldNames());
        this.writeFieldDescriptor(generator, "FileHistory", 0, FileHistory.fieldNames());
        this.writeFieldDescriptor(generator, "Inode", 0, Inode.getFieldNames());
        this.writeFieldDescriptor(generator, "InodeVersion", 0, FileVersion.getFieldNames());
        this.writeFieldDescriptor(generator, "DataObjectMetadata", 0, BlockMetadata.getFieldNames());
        generator.writeEndObject();
        long start = System.currentTimeMillis();
        generator.writeArrayFieldStart("serializationValue");
        Loggers.systemLogger.info("||||||||||||||||||| START {} FRAGMENT SERIALIZATION for {}", fragmentType, fragment);
        // First element of serializationValue, holding the request as [inode, index, maxBytes,
        // timeBudgetMillis].
        generator.writeStartArray();
        generator.writeNumber(fragment.getInode());
        generator.writeNumber(fragment.getIndex());
        generator.writeNumber(maxBytes);
        generator.writeNumber(timeBudgetMillis);
        generator.writeEndArray();
        boolean versioningEnabled = options.getContext().getVersioningConf().isVersioningEnabled();
        // These accumulators are shared by every recursive serializeNode call; AtomicLong works
        // here as a mutable long passed by reference.
        AtomicLong fsSize = new AtomicLong(0L);
        AtomicLong versioningSize = new AtomicLong(0L);
        AtomicLong trashVersioningSize = new AtomicLong(0L);
        AtomicLong numOfObjects = new AtomicLong(0L);
        // The tracker decides how many entries the fragment may still take and collects the next
        // dtime and the deletable flag that are read once the walk ends.
        FragmentTracker tracker = new FragmentTracker(fragmentType, fragment, versioningEnabled);
        // Root of the NodeCount tree; serializeNode attaches a child NodeCount for each DIR below,
        // and the split search walks this tree later.
        NodeCount iCount = new NodeCount(fragment.getInode());
        // True when the caller forces it or when the fragment reports that it needs the versioning
        // calculation.
        boolean doVersioningCalc = forceVersionCalc ? forceVersionCalc : fragment.needsVersioningCalc();
        try {
            // The fragment's own index (>= 0) marks the root call: the root's entry isn't written,
            // only the children in that index range. A null skipArray means no extra array is
            // closed at this level.
            this.serializeNode(generator, fragment.getIndex(), fragment.getRootNode(), tracker, iCount, fsSize, versioningSize, trashVersioningSize, numOfObjects, null, options, doVersioningCalc);
        }
        catch (BasicException e) {
            return new SerializationResult(SerializationResult.ResultType.ERROR);
        }
        // Footer array: deep files, deep folders, namespace bytes, and the fragment's stored
        // versioning size (the fragment's own value, not the versioningSize accumulator).
        generator.writeStartArray();
        generator.writeNumber(iCount.getDeepFiles());
        generator.writeNumber(iCount.getDeepFolders());
        generator.writeNumber(fsSize.get());
        generator.writeNumber(fragment.getVersioningSize());
        generator.writeEndArray();
        // Namespace bytes are always pushed to UsageTracker. Versioning bytes are pushed only when
        // the calculation ran, and trash-versioning bytes only for LIVE fragments.
        UsageTracker.addTrash(fragment, fsSize.get());
        fragment.setNextDtimeToExpire(tracker.getNextDtime());
        if (doVersioningCalc) {
            UsageTracker.addCold(fragment, versioningSize.get());
            if (fragmentType == FragmentType.LIVE) {
                UsageTracker.addUpload(fragment, trashVersioningSize.get());
            }
        }
        UsageTracker.setNumOfFiles(fragment, iCount.getDeepFiles());
        UsageTracker.setNumOfDataObjects(fragment, numOfObjects.get());
        // Both values come from the tracker as the walk left it, so a walk that stopped early on a
        // full tracker reports only what it reached.
        fragment.setDeletable(tracker.isDeletable());
        Loggers.systemLogger.info("||||||||||||||||||| END {} FRAGMENT SERIALIZATION. took = {}", (Object)fragmentType, (Object)(System.currentTimeMillis() - start));
        Loggers.systemLogger.info("NUM OF DIRECT CHILDS = " + iCount.getDirectChildren());
        Loggers.systemLogger.info("NUM OF FILES = " + iCount.getDeepFiles());
        Loggers.systemLogger.info("   NUM OF DATA OBJECTS = " + numOfObjects.get());
        Loggers.systemLogger.info("NUM OF FOLDERS = " + iCount.getDeepFolders());
        Loggers.systemLogger.info("NUM OF NODES = " + iCount.getDeepCount());
        Loggers.systemLogger.info("NS SIZE = " + fsSize.get());
        Loggers.systemLogger.info("NS VERSIONING SIZE = " + fragment.getVersioningSize());
        long liveVersioningSize = fragment.getTrashVersionsSize();
        if (liveVersioningSize > 0L) {
            Loggers.systemLogger.info("NS TRASH VERSIONING (LIVE) SIZE = " + liveVersioningSize);
        }
        if (doVersioningCalc) {
            Loggers.systemLogger.info("- WITH FORCED VERSIONING CALCULATION");
        }
        if (fragmentType.equals((Object)FragmentType.TRASH)) {
            Loggers.systemLogger.info("TRASH FRAGMENT NEXT DTIME = " + tracker.getNextDtime());
        }
        Loggers.systemLogger.info("REACHED THRESHOLD LIMIT = " + tracker.isFull());
        Loggers.systemLogger.info("IS FRAGMENT DELETABLE = " + tracker.isDeletable());
        System.out.println();
        // Too many nodes for one fragment: split a subtree off into a new fragment
        if (iCount.getDeepCount() > 60000) {
            int targetSize;
            int idealSize;
            int threshold;
            // A full tracker aims at exactly 50000 nodes and tolerates a 45000 gap. Otherwise the
            // ideal is 30000, anything up to 45000 is accepted, and the gap threshold is 25000.
            if (tracker.isFull()) {
                idealSize = targetSize = 50000;
                threshold = 45000;
            } else {
                idealSize = 30000;
                targetSize = 45000;
                threshold = 25000;
            }
            TreeNodeState nodeState = new TreeNodeState();
            // The starting gap is the whole fragment's distance from the ideal: 70000 nodes
            // against an ideal of 30000 gives 40000. searchClosestNode may then replace the node
            // and the gap.
            nodeState.setNode(iCount, Math.abs(idealSize - iCount.getDeepCount()));
            boolean foundTarget = DirectoryMetadataCodec.searchClosestNode(iCount, nodeState, idealSize, targetSize);
            // When no subtree fits and the remaining gap still exceeds the threshold, the split
            // becomes pending: the root is taken with gap -1 and descendants are marked from half
            // the count, e.g. 70001 nodes gives ceilDiv 35001.
            if (!foundTarget && nodeState.getCount() > threshold) {
                Loggers.systemLogger.info("Creating special fragment, due to gap {}", (Object)nodeState.getCount());
                nodeState.setPending(true);
                nodeState.setNode(iCount, -1);
                DirectoryMetadataCodec.markDescendantsFrom(iCount, nodeState, Math.ceilDiv(iCount.getDeepCount(), 2));
            }
            Loggers.systemLogger.info("New fragment to be created. Inode = " + nodeState.getNode().getInode() + ", nodes = " + nodeState.getNode().getDeepCount() + ", gap = " + nodeState.getCount());
            // Loads the chosen split node with exclusive set to true; it becomes the root of the
            // new fragment or of the re-split range.
            FileNode rootNode = this.metadataManager.getNodeByInodePath(nodeState.getNode().getInode(), null, true, fragmentType);
            // Interned per-namespace string, so this split and serializeFragmentTree never change
            // or read the fragment tree of one namespace at the same time.
            synchronized (("LOOKUP_FRAGMENT" + this.namespace.getNamespaceId()).intern()) {
                BatchWriter bv = this.repository.createWriteBatch();
                ArrayList rv = new ArrayList();
                Fragment afFragment = null;
                // Four cases. A pending split at the fragment's own root, or any split at that
                // root, re-splits the root's index range under the parent fragment. A split lower
                // down hangs a new fragment under this one. A pending split lower down does both,
                // the range split then applying to the new child.
                if (nodeState.isPending()) {
                    if (fragment.getInode() == nodeState.getNode().getInode()) {
                        if (fragment.getParentKey() != null) {
                            // A root fragment has no parent key, so afFragment stays null and no
                            // parent gets the new child key.
                            afFragment = this.fragmentLookup.getFragment(fragment.getParentKey(), fragmentType);
                        }
                        this.recordFragmentCreation(fragment, afFragment, rootNode, nodeState, fragmentType, bv, rv);
                    } else {
                        afFragment = fragment;
                        Fragment child = this.splitFragmentChildren(fragment, afFragment, rootNode, fragmentType, bv, rv);
                        this.recordFragmentCreation(child, afFragment, rootNode, nodeState, fragmentType, bv, rv);
                    }
                } else if (fragment.getInode() == nodeState.getNode().getInode()) {
                    if (fragment.getParentKey() != null) {
                        afFragment = this.fragmentLookup.getFragment(fragment.getParentKey(), fragmentType);
                    }
                    this.recordFragmentCreation(fragment, afFragment, rootNode, nodeState, fragmentType, bv, rv);
                } else {
                    afFragment = fragment;
                    this.splitFragmentChildren(fragment, afFragment, rootNode, fragmentType, bv, rv);
                }
                // The parent or current fragment gained child keys in the helpers; persisting it
                // in the same batch keeps its key list in step with the re-parented children.
                if (afFragment != null) {
                    this.repository.updateFragment(afFragment, bv);
                }
                // Commit applies the fragment records, the operation logs and the split node
                // together. The helpers' own writeNode(rootNode) calls take no batch argument.
                this.repository.writeNode(rootNode, bv);
                bv.commit();
                // Returns before the JSON arrays are closed; the partly built payload is not
                // returned, only the new fragments.
                return new SerializationResult(SerializationResult.ResultType.NEW_FRAGMENTS_CREATED).setFragments(rv);
            }
        }
        // Closes the serializationValue array and the top-level object opened at the start.
        generator.writeEndArray();
        generator.writeEndObject();
        generator.close();
        byte[] data = bos.toByteArray();
        return new SerializationResult(SerializationResult.ResultType.SUCCESS).setPayload(data);
    }

    /**
     * Creates a fragment rooted at rootNode below afFragment and moves into it every existing
     * child fragment whose root path is the new root or lies under it. Returns the new fragment,
     * which is also appended to result.
     */
    private Fragment splitFragmentChildren(Fragment parentFragment, Fragment afFragment, FileNode rootNode, FragmentType fragmentType, BatchWriter batch, List<Fragment> result) {
        // createFragment on the node builds the fragment with afFragment's key as its parent key;
        // the node is written right away so the new fragment reference is persisted.
        Fragment pvFragment = rootNode.createFragment(afFragment.getKey());
        this.repository.writeNode(rootNode);
        Loggers.systemLogger.info("Creating new fragment. New Fragment: {}. Parent Fragment: {}", (Object)pvFragment, (Object)parentFragment);
        ArrayList<Fragment> replicas = new ArrayList<Fragment>();
        if (afFragment.getChildKeys() != null) {
            for (String childKey : afFragment.getChildKeys()) {
                Fragment child = this.fragmentLookup.getFragment(childKey, fragmentType);
                // Case-insensitive path test with a slash boundary: for a new root "/Docs",
                // "/docs/x" and "/DOCS" move, but "/DocsOld" stays. The new fragment itself is
                // skipped.
                if (child.equals((Object)pvFragment) || (!child.getRootNode().getFullPath().toUpperCase().startsWith(pvFragment.getRootNode().getFullPath().toUpperCase() + Constants.SLASH_STRING) && !child.getRootNode().getFullPath().equalsIgnoreCase(pvFragment.getRootNode().getFullPath()))) continue;
                replicas.add(child);
            }
        }
        // Moving happens in a second loop so that afFragment's child keys are not changed while
        // they are being iterated.
        for (Fragment moved : replicas) {
            afFragment.removeChildKey(moved.getKey());
            pvFragment.addChildKey(moved.getKey());
            moved.setParentKey(pvFragment.getKey());
            moved.getRootNode().setFragment(pvFragment);
            this.repository.updateFragment(moved, batch);
            Loggers.systemLogger.info("SERIALIZATION: Moving child key {} to fragment {} from fragment {} - case 2", new Object[]{moved.getKey(), pvFragment.getKey(), afFragment.getKey()});
            // Logs an UPDATE operation for the moved child, naming afFragment as the fragment it
            // left.
            this.recordFragmentUpdate(moved, afFragment, fragmentType, batch);
        }
        afFragment.addChildKey(pvFragment.getKey());
        // The new fragment's root node is pointed at afFragment, the fragment that now holds it as
        // a child.
        pvFragment.getRootNode().setFragment(afFragment);
        // The key is registered in the manager and the index before the batched save, so lookups
        // made before the commit already find it.
        this.updateFragmentKey(pvFragment, null);
        this.fragmentLookup.putFragment(pvFragment.getKey(), pvFragment, fragmentType);
        this.repository.saveFragment(pvFragment, batch);
        result.add(pvFragment);
        return pvFragment;
    }

    /**
     * Keeps at most one pending operation per fragment key: if one exists it is left as is, so the
     * first recorded operation wins until it is pruned.
     */
    private void recordFragmentUpdate(Fragment fragment, Fragment pvFragment, FragmentType fragmentType, BatchWriter batch) {
        FragmentOperation currOp = this.repository.getFragmentOperation(fragment.getKey());
        if (currOp != null) {
            return;
        }
        // The operation stores the fragment's path, cloud version and the current time, plus the
        // key of the fragment the child was moved away from.
        currOp = new FragmentOperation(fragment.getKey(), fragment.getPath(), FragmentOperationType.UPDATE, fragment.getCloudVersion(), System.currentTimeMillis(), fragmentType, pvFragment.getKey());
        this.repository.putFragmentOperation(currOp, batch);
    }

    /**
     * Splits parentFragment's index range at rootNode into a new sibling fragment with the same
     * parent key, then moves to it the child fragments whose first path segment now maps to the
     * new index.
     */
    private void recordFragmentCreation(Fragment parentFragment, Fragment afFragment, FileNode rootNode, TreeNodeState nodeState, FragmentType fragmentType, BatchWriter batch, List<Fragment> result) {
        // chooseSplitKey returns a (Long, Boolean) pair taken from the chosen node and the
        // parent's current child range; both values go unchanged into createFragment.
        ZalnetiaPair newKey = DirectoryMetadataCodec.chooseSplitKey(nodeState.getNode(), rootNode.getChildRange(parentFragment.getIndex()));
        Fragment pvFragment = rootNode.createFragment(parentFragment.getParentKey(), parentFragment.getIndex(), (Long)newKey.getK(), (Boolean)newKey.getV());
        this.repository.writeNode(rootNode);
        Loggers.systemLogger.info("Creating new fragment for a node that is already a fragment. New Fragment: {}. Parent Fragment: {}", (Object)pvFragment, (Object)parentFragment);
        boolean moved = false;
        if (parentFragment.getChildKeys() != null) {
            // Iterates a copy because removeChildKey below changes parentFragment's key list
            // during the loop.
            for (String childKey : new ArrayList<String>(parentFragment.getChildKeys())) {
                Fragment child = this.fragmentLookup.getFragment(childKey, fragmentType);
                String parentPath = parentFragment.getRootNode().getFullPath();
                String childPath = child.getRootNode().getFullPath();
                // Child paths begin with the parent's path, so cutting that prefix leaves a path
                // such as "/m/n" for parent "/a" and child "/a/m/n"; splitting on "/" gives ["",
                // "m", "n"], so index 1 is "m".
                String relativePath = childPath.substring(parentPath.length(), childPath.length());
                // first path segment below the parent fragment's node
                String firstSegment = relativePath.split("/")[1];
                Integer childIndex = parentFragment.getRootNode().getFragmentIndex(firstSegment);
                // Children whose segment has no index mapping, or maps to any index other than the
                // new fragment's, stay with the parent.
                if (childIndex == null || childIndex != pvFragment.getIndex()) continue;
                moved = true;
                Loggers.systemLogger.info("SERIALIZATION: Moving child key {} to fragment {} from fragment {}", new Object[]{childKey, pvFragment.getKey(), parentFragment.getKey()});
                parentFragment.removeChildKey(childKey);
                pvFragment.addChildKey(childKey);
                child.setParentKey(pvFragment.getKey());
                child.getRootNode().setFragment(pvFragment);
                this.repository.updateFragment(child, batch);
                this.recordFragmentUpdate(child, parentFragment, fragmentType, batch);
            }
        }
        // The new sibling is added to the grandparent's child keys; the caller persists afFragment
        // in its batch.
        if (afFragment != null) {
            afFragment.addChildKey(pvFragment.getKey());
        }
        // The parent is rewritten only when it lost a child key; otherwise its stored record is
        // unchanged.
        if (moved) {
            this.repository.updateFragment(parentFragment, batch);
        }
        this.updateFragmentKey(pvFragment, null);
        this.fragmentLookup.putFragment(pvFragment.getKey(), pvFragment, fragmentType);
        this.repository.saveFragment(pvFragment, batch);
        result.add(pvFragment);
    }

    /**
     * Writes "metadataKey": {"codeVersion": n, "fields": [names...]} into the open
     * serializationMetadata object.
     */
    private void writeFieldDescriptor(JsonGenerator generator, String metadataKey, int codeVersion, String[] names) throws IOException {
        generator.writeObjectFieldStart(metadataKey);
        generator.writeNumberField("codeVersion", codeVersion);
        generator.writeArrayFieldStart("fields");
        for (String name : names) {
            generator.writeString(name);
        }
        generator.writeEndArray();
        generator.writeEndObject();
    }

    /**
     * Writes one node's entry (for non-root calls) followed by an array of its serialized
     * children, recursing depth-first. It also adds sizes into the shared counters and counts
     * files and folders into iCount.
     */
    private void serializeNode(JsonGenerator generator, int fragmentIndex, FileNode node, FragmentTracker tracker, NodeCount iCount, AtomicLong fsSize, AtomicLong versioningSize, AtomicLong trashVersioningSize, AtomicLong numOfObjects, AtomicBoolean skipArray, SerializeOptions options, boolean forceVersionCalc) throws IOException, BasicException {
        try {
            boolean found = false;
            Map<Integer, Integer> versions = new HashMap<Integer, Integer>();
            boolean isVersioned = false;
            // Versions are restored only for attached versioned nodes; found becomes true when any
            // version survived or the restore reported a change, which later forces a node save.
            if (node.isVersioned()) {
                isVersioned = true;
                if (node.isAttached()) {
                    VersionResult versionResult = this.accumulateNodeStats(node, tracker.getFragment(), options);
                    versions = versionResult.getVersions();
                    found = !versions.isEmpty() || versionResult.isRestored();
                }
            }
            // Lock-file names are never written. Attached nodes are also skipped while their path,
            // or for shared nodes their inode, is locked in the DirectoryService.
            boolean skip = CommonUtils.isLockFileName(node.getName());
            if (node.isAttached()) {
                try {
                    if (node.isShared() && this.directoryService.isInodeLocked(node.getInode())) {
                        skip = true;
                    }
                    if (this.directoryService.isPathLocked(node.getPathKey())) {
                        skip = true;
                    }
                }
                catch (ReasonFailureException e) {
                    // The node has no file history: remove it and unbind it from its parent folder
                    BatchWriter batch = this.repository.createWriteBatch();
                    this.repository.deleteNodeById(node.getNodeId(), batch);
                    this.repository.deleteInodeKeyPair(node.getInode(), batch);
                    // The parent is locked by id and, if a handle comes back, rebound and written
                    // in the same batch. Without a handle the batch still commits the node removal
                    // alone, and the finally always hands the handle back, null or not.
                    FolderHandle parentHandle = this.metadataManager.lockNodeById(node.getParentRef().getParentId());
                    FileNode parent = null;
                    try {
                        if (parentHandle != null) {
                            parent = parentHandle.getFolder();
                            parent.bindFolder(node.getName(), true, parentHandle);
                            this.repository.writeNode(parent, batch);
                        }
                        batch.commit();
                    }
                    finally {
                        this.metadataManager.unlockNodeMetadata(parentHandle);
                    }
                    String parentName = parent == null ? "parent of " + node.getName() : parent.getName();
                    String parentInode = parent == null ? "null" : "" + parent.getInode();
                    Loggers.systemLogger.info("BAD SERIALIZATION: CHILD " + node.getName() + " inode: " + node.getInode() + " HAS NULL FILE HISTORY! for: " + parentName + " inode: " + parentInode);
                    // The removed node is treated as skipped: no size is counted and, for non-root
                    // calls, no entry is written.
                    skip = true;
                }
                // Only attached nodes that aren't skipped add their size and data-object count;
                // the per-node version cost is computed only when the calculation is forced or
                // required.
                if (!skip) {
                    fsSize.addAndGet(node.getSize());
                    numOfObjects.addAndGet(node.getDataObjectCount());
                    if (forceVersionCalc) {
                        ByteCounts counts = VersionCostCalc.computeVersionCostForBucket(node, options.getContext());
                        versioningSize.addAndGet(counts.getVersioningBytes());
                        trashVersioningSize.addAndGet(counts.getTrashBytes());
                    }
                }
            }
            boolean written = true;
            boolean needsRewrite = false;
            // Only non-root calls write the node itself; the fragment root, called with its index,
            // goes straight to its children.
            if (fragmentIndex == -1) {
                try {
                    boolean wasCached = node.isCached();
                    RepositoryState state = node.isAttached() ? this.directoryService.getRepositoryState(node.getNodeId()) : null;
                    // A node in a busy repository state is still written, but writeTo is told it
                    // is busy.
                    boolean busy = state != null && state.isBusy();
                    if (!skip) {
                        FileNode.WriteResult writeResult = node.writeTo(generator, skipArray, options.getFilter(), versions, isVersioned, busy);
                        written = writeResult.isWritten();
                        // Any change made during the write deactivates the tracker, and a retained
                        // tracker also has the updated entry garbage-collected through the
                        // DirectoryService.
                        if (writeResult.isChanged()) {
                            tracker.deactivate();
                            if (tracker.isRetained()) {
                                this.directoryService.applyNodeGc(node, writeResult.getUpdatedEntry(), tracker.getType());
                            }
                        }
                        // A node that was not cached before the write but overflowed or was
                        // compacted is flagged for a rewrite in the dirty-node record saved below.
                        if (!wasCached && (writeResult.hasOverflow() || writeResult.isCompacted())) {
                            needsRewrite = true;
                        }
                        if (writeResult.isCompacted()) {
                            tracker.deactivate();
                        }
                    } else {
                        written = false;
                    }
                    // Parsed as (became cached during this write) or found; in either case the
                    // node is saved unless its repository state is locked.
                    if (!wasCached && node.isCached() || found) {
                        state = this.directoryService.getRepositoryState(node.getNodeId());
                        if (state == null || !state.getLocked()) {
                            this.repository.saveNode(node);
                        }
                    }
                }
                catch (ReasonException e) {
                    // Resumes fragments through the manager, then turns the ReasonException into a
                    // plain IOException that carries no cause.
                    this.setSerializing(false);
                    Loggers.systemLogger.info("<<<<<<<<<<<<<<<<<<<<<<<< SPECIAL CASE ON SERIALIZATION: " + node.getName() + " | pair: " + node.getPathKey());
                    throw new IOException();
                }
            }
            // A node that wasn't written gets no child array either, so skipped folders drop their
            // whole subtree from the payload.
            if (written) {
                if (isVersioned) {
                    // Versioned nodes are recorded as serialized-dirty; replayPendingNodes applies
                    // these records later.
                    this.repository.saveSerializedDirtyNode(node, tracker.getFragment(), needsRewrite);
                }
                generator.writeStartArray();
                // The fragment's root folder writes the children in its index range. A folder below
                // it writes its child map, unless it heads fragments of its own, which hold its
                // children. The map reference is taken under the node's lock.
                if (node.isFolder() && fragmentIndex >= 0 || node.hasChildMap() && !node.hasFlatFragments()) {
                    NavigableMap<String, CacheValue> children = null;
                    synchronized (node.getLockObject()) {
                        // Non-root folders use their full child map. The fragment root uses only
                        // the slice for this fragment's index and first saves itself when its
                        // range needs fixing.
                        if (fragmentIndex < 0) {
                            children = node.getChildMap();
                        } else if (node.isFolder() && fragmentIndex >= 0) {
                            if (node.needsRangeFix()) {
                                Loggers.systemLogger.info("Special case - fix incorrect fragment range for {}.{}: {}", new Object[]{node.getInode(), fragmentIndex, node.getFullPath()});
                                this.repository.saveNode(node);
                            }
                            children = node.getChildRange(fragmentIndex);
                        }
                    }
                    for (Map.Entry<String, CacheValue> entry : children.entrySet()) {
                        // A child is resolved from the cache value first and loaded from the
                        // repository second; if both fail, a warning is logged and the child is
                        // left out.
                        FileNode child = this.directoryService.resolveCacheValue(entry.getValue(), tracker.getFragment());
                        if (child == null) {
                            child = this.repository.loadNode(entry.getValue().getKey(), true);
                        }
                        if (child == null) {
                            Loggers.systemLogger.warn("SERIAL. - Parent inode {} - children {} key of inode {} not found!", new Object[]{node.getInode(), entry.getKey(), entry.getValue().getInode()});
                            continue;
                        }
                        // VOLUME children are never written or counted.
                        if (child.getNodeType() == NodeType.VOLUME) continue;
                        // A refused entry ends this folder's loop before the child is counted;
                        // isFull below ends it after a written child.
                        if (!tracker.addEntry(child, options.getContext().getTrashConf())) break;
                        NodeCount childCount = null;
                        // Every directory counts as a folder, but only DIR nodes get their own
                        // NodeCount subtree; files are counted as deep files.
                        if (child.isDirectory()) {
                            iCount.incDeepFolders();
                            if (child.getNodeType() == NodeType.DIR) {
                                childCount = new NodeCount(child.getInode());
                            }
                        } else {
                            iCount.incDeepFiles();
                        }
                        iCount.incDirectChildren();
                        // Children are always non-root calls (index -1) with a fresh skipArray
                        // that writeTo can set to request one extra closing array.
                        this.serializeNode(generator, -1, child, tracker, childCount, fsSize, versioningSize, trashVersioningSize, numOfObjects, new AtomicBoolean(false), options, forceVersionCalc);
                        if (childCount != null) {
                            iCount.addChild(childCount);
                        }
                        if (tracker.isFull()) break;
                    }
                }
                generator.writeEndArray();
                // Closes the extra array that writeTo asked for, so the brackets stay balanced.
                if (skipArray != null && skipArray.get()) {
                    generator.writeEndArray();
                }
            }
        }
        catch (Exception e) {
            Loggers.systemLogger.error("Exception while processing node: " + (node == null ? "null" : node.getName() + " inode: " + node.getInode()), (Throwable)e);
            throw e;
        }
    }

    /**
     * Restores the node's versions, records surviving blocks in the DirectoryService, and moves
     * superseded block costs into the fragment's hot and pending usage. Returns the surviving
     * versions and the restore flag.
     */
    private VersionResult accumulateNodeStats(FileNode node, Fragment fragment, SerializeOptions options) {
        VersionMergeResult result = this.directoryService.getVersionCalc().restoreVersion(node, options.getContext().getTrashConf().isApplyToVersions());
        boolean doVersionCalc = VersionCostCalc.needsVersionCalc(options.getContext().getVersioningConf());
        long diffCost = 0L;
        long pendingCost = 0L;
        for (Map.Entry<Long, Set<BlockCost>> entry : result.getBlocksByFile().entrySet()) {
            Long entryKey = entry.getKey();
            for (BlockCost blockCost : entry.getValue()) {
                Integer startBlockId = blockCost.getIndex();
                BlockMetadata bm = blockCost.getBlockMetadata();
                Integer cost = blockCost.getCost();
                // With the versioning calculation on, a superseded block is only costed: e.g.
                // superseded costs 10 and a live block costing 5 give diffCost 15 and pendingCost
                // 10. Blocks without a cost are skipped.
                if (doVersionCalc && blockCost.isSuperseded()) {
                    if (cost == null) continue;
                    pendingCost += (long)cost.intValue();
                    diffCost += (long)cost.intValue();
                    continue;
                }
                // Each surviving block is recorded three ways: by entry key, by metadata, and by
                // offset, length and cost.
                this.directoryService.recordBlock(this.namespace.getNamespaceId(), entryKey, startBlockId, bm.getEntryKey());
                this.directoryService.recordBlock(this.namespace.getNamespaceId(), entryKey, startBlockId, bm);
                this.directoryService.recordBlock(this.namespace.getNamespaceId(), bm.getStartOffset(), bm.getLength(), blockCost.getCost());
                if (cost != null) {
                    if (doVersionCalc) {
                        diffCost += (long)cost.intValue();
                    }
                    // Access time is recorded only when the options ask for it and the block is
                    // cached; the last flag is true when the node's version counter is 0.
                    if (options.shouldRecordAccess() && bm.isCached()) {
                        Instant blockTime = VersionCostCalc.resolveEntryInstant(node, bm, options.getContext());
                        this.directoryService.recordAccessTime(node.getFragmentRef().getKey(), cost, blockTime, node.getVersionCounter() == 0L);
                    }
                }
                // Only non-superseded blocks that belong to an aggregation go on to the
                // aggregation update, each in its own committed batch.
                if (bm.getAggregationKey() == null || blockCost.isSuperseded()) continue;
                BatchWriter batch = this.repository.createWriteBatch();
                var removed = this.repository.createBlockAggregation(Set.of(bm.getAggregation()), batch).getRemoved();
                this.namespace.logAggregations(removed);
                // the inode a pruned version left for the object (FileVersionManager.restoreVersion) goes with it
                removed.keySet().forEach(k -> node.getHistory().getInodes().removeIf(i -> i.getInode() == io.zalnetia.BlockVersionId.parseVersionId(k.getVersionId()).getInode() && node.getHistory().versionsOfInode(i.getInode()).length == 0));
                batch.commit();
            }
        }
        // Hot usage is released only by the calculated cost. pendingCost can be positive only when
        // the calculation ran, since it grows only in that branch.
        if (doVersionCalc && diffCost > 0L) {
            UsageTracker.releaseHot(fragment, diffCost);
        }
        if (pendingCost > 0L) {
            UsageTracker.addPending(fragment, pendingCost);
        }
        return new VersionResult(result.isRestored(), result.getVersionsByFile());
    }

    /**
     * Applies upload results. Keys with no known fragment are ignored. Each uploaded fragment is
     * marked unchanged up to the local version it was serialized from, then persisted.
     */
    public void serializeFragment(FragmentType fragmentType, Collection<FragmentUpload> fragmentList) {
        Loggers.systemLogger.info("{} Fragments Uploaded:", (Object)fragmentType);
        for (FragmentUpload fp : fragmentList) {
            Loggers.systemLogger.info("--> " + fp.getKey());
            Fragment fragment = this.fragmentLookup.getFragment(fp.getKey(), fragmentType);
            // Keys unknown to the index are skipped.
            if (fragment == null) continue;
            fragment.setVersionsAndMergeInfo(fp.getVersion(), fp.getWriteProof(), fp.getSize(), fp.getMergeInfo());
            fragment.setDirtyForWrite(false);
            fragment.markUploaded(fp.getLocalVersion());
            this.repository.saveFragment(fragment);
        }
    }

    /**
     * Deletes stored node operations of each type using the matching timestamp from markModified,
     * with 0 when none was recorded.
     */
    public void flushTimestamps() {
        this.repository.deleteNodeOperationsOfType(this.liveTimestamp, FragmentType.LIVE);
        this.repository.deleteNodeOperationsOfType(this.trashTimestamp, FragmentType.TRASH);
    }

    /**
     * The try-with-resources closes the repository stream even when an operation fails partway.
     */
    public void replayPendingNodes() {
        try (Stream<MetadataOperation> operations = this.repository.getSerializedDirtyNodes()) {
            operations.forEach(operation -> {
                long time = operation.getCtime();
                long inode = operation.getInode();
                // Records are serialized on an interned string of the operation's ctime, which is
                // also the key the node is loaded by.
                synchronized (DirectoryMetadataCodec.toInternedString(time)) {
                    FileNode node = this.repository.loadNode(operation.getCtime(), false);
                    BatchWriter bv = this.repository.createWriteBatch();
                    this.repository.applySerializedNode(node, operation, bv);
                    this.repository.deleteExpiredNodeOperation(inode, this.liveTimestamp, this.trashTimestamp, bv);
                    bv.commit();
                    // The serialized-dirty record is removed only after the batch commits, so a
                    // failure before that leaves it for the next replay.
                    this.repository.deleteSerializedDirtyNode(time);
                }
            });
        }
    }

    /**
     * Prunes fragment operations for each type against its markModified timestamp.
     */
    public void loadTimestamps() {
        this.repository.pruneFragmentOperations(this.liveTimestamp, FragmentType.LIVE);
        this.repository.pruneFragmentOperations(this.trashTimestamp, FragmentType.TRASH);
    }

    public void storeNode(long parent, FileNode node) {
        this.repository.saveNode(parent, node);
    }

    public void flushRepository() {
        this.repository.clearSerializedDirtyNodes();
    }

    /**
     * Stamps the current time for LIVE or TRASH; other fragment types are ignored.
     */
    public void markModified(FragmentType liveFragment) {
        if (liveFragment.equals((Object)FragmentType.LIVE)) {
            this.liveTimestamp = System.currentTimeMillis();
        } else if (liveFragment.equals((Object)FragmentType.TRASH)) {
            this.trashTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Prints the NodeCount tree depth-first, one block per node, resolving names without exclusive
     * access; a missing node prints a placeholder name.
     */
    public void dumpTree(NodeCount iCount, FragmentType fragmentType) {
        System.out.println("#######");
        FileNode node = this.getNode(iCount.getInode(), null, false, fragmentType);
        System.out.println("name = " + (node != null ? node.getName() : "<!!! null node !!!>"));
        System.out.println("direct childs = " + iCount.getDirectChildren());
        System.out.println("files = " + iCount.getDeepFiles());
        System.out.println("folders = " + iCount.getDeepFolders());
        System.out.println("total = " + iCount.getDeepCount());
        System.out.println("childs = " + iCount.getChildren().size());
        System.out.println("#######");
        System.out.println();
        for (NodeCount ic : iCount.getChildren()) {
            this.dumpTree(ic, fragmentType);
        }
    }

    /**
     * Writes only the root node's own entry, passing the namespace's rollback time; I/O and
     * ReasonException failures are rethrown unchecked.
     */
    public byte[] serializeRoot(FragmentType fragmentType) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            JsonGenerator generator = new JsonFactory().createGenerator(bos, JsonEncoding.UTF8);
            FileNode root = this.getRootNode(fragmentType);
            root.writeTo(generator, null, RollbackService.getRollbackTime(this.directoryService.getVolumeSettings(this.namespace.getNamespaceId())), new HashMap<Integer, Integer>(), true);
            generator.close();
            return bos.toByteArray();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (ReasonException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces the JSON array of fragment levels, starting at the root node. Throws
     * ReasonFailureException when uploads are pending and fragment operations exist after the LIVE
     * timestamp, since the tree would no longer match what was serialized.
     */
    public byte[] serializeFragmentTree(FragmentType fragmentType, Map<String, FragmentUpload> uploadMap) throws ReasonFailureException, IOException {
        byte[] data;
        synchronized (("LOOKUP_FRAGMENT" + this.namespace.getNamespaceId()).intern()) {
            if (!uploadMap.isEmpty() && this.repository.hasFragmentOperationsAfter(this.liveTimestamp)) {
                throw new ReasonFailureException("Fragments changed between serialization and upload, retry whole serialization process");
            }
            System.out.println();
            System.out.printf("++++++++ SERIALIZE FRAGMENTS %s TREE ++++++++%n", (Object)fragmentType);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            JsonGenerator generator = new JsonFactory().createGenerator(bos, JsonEncoding.UTF8);
            generator.writeStartArray();
            FileNode root = this.getRootNode(fragmentType);
            this.writeFragmentLevel(generator, new InodeView(root, null), fragmentType, uploadMap);
            generator.writeEndArray();
            generator.close();
            System.out.printf("++++++++ END SERIALIZE FRAGMENTS %s TREE ++++++++%n", (Object)fragmentType);
            System.out.println();
            data = bos.toByteArray();
        }
        return data;
    }

    /**
     * Writes one level as two sibling arrays, [getSize value, block count, parent key of the first
     * fragment, [fragment arrays]] and [child levels], then recurses into the child levels.
     */
    private void writeFragmentLevel(JsonGenerator generator, InodeView view, FragmentType fragmentType, Map<String, FragmentUpload> uploadMap) throws IOException {
        // Fragments come from the node's metadata when it has any; otherwise they are looked up by
        // index from the fragment record, and keys with no fragment are dropped.
        Collection<Fragment> fraList = view.getMetadata() != null ? view.getMetadata().getFragments().values() : view.getFragmentRecord().getFragmentEntries().values().stream().map(index -> this.fragmentLookup.getFragment(DirectoryMetadataCodec.formatKey(view.getSize(), (int)index), fragmentType)).filter(Objects::nonNull).collect(Collectors.toList());
        // An empty level writes nothing, so its slot in the parent's child-level array is simply
        // missing.
        if (fraList.isEmpty()) {
            Loggers.systemLogger.error("SERIALIZE {} FRAGMENT - NO FLAT FRAGMENTS FOR NODE - {}", (Object)fragmentType, (Object)view.getSize());
            return;
        }
        generator.writeStartArray();
        generator.writeNumber(view.getSize());
        generator.writeNumber(view.getBlockCount());
        int fi = 0;
        HashMap<Long, InodeView> nextFraList = new HashMap<Long, InodeView>();
        for (Fragment fragment : fraList) {
            // The parent key of the first fragment stands for the whole level and opens the
            // fragment list.
            if (fi == 0) {
                generator.writeString(fragment.getParentKey());
                generator.writeStartArray();
            }
            generator.writeStartArray();
            generator.writeNumber(fragment.getIndex());
            // A fragment found in uploadMap reports the uploaded version and write proof instead
            // of its stored ones.
            if (uploadMap.containsKey(fragment.getKey())) {
                generator.writeNumber(uploadMap.get(fragment.getKey()).getVersion());
                generator.writeNumber(uploadMap.get(fragment.getKey()).getWriteProof());
            } else {
                generator.writeNumber(fragment.getCloudVersion());
                generator.writeNumber(fragment.getWriteProof());
            }
            // Each fragment array holds 12 values: index, version, write proof, min and max range
            // keys, namespace size, versioning size, next dtime, last modified, file count,
            // data-object count and trash versions size.
            StringBounds rangeBounds = view.getFragmentKey(fragment.getIndex());
            generator.writeString(rangeBounds.getMin());
            generator.writeString(rangeBounds.getMax());
            generator.writeNumber(fragment.getNamespaceSize());
            generator.writeNumber(fragment.getVersioningSize());
            generator.writeNumber(fragment.getNextDtimeToExpire());
            generator.writeNumber(fragment.getLastModified());
            generator.writeNumber(fragment.getNumOfFiles());
            generator.writeNumber(fragment.getNumOfDataObjects());
            generator.writeNumber(fragment.getTrashVersionsSize());
            generator.writeEndArray();
            System.out.println("\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");
            System.out.printf("-- %s FRAGMENT%n", (Object)fragmentType);
            System.out.println("-- inode = " + fragment.getInode());
            System.out.println("-- index = " + fragment.getIndex());
            if (uploadMap.containsKey(fragment.getKey())) {
                System.out.println("-- version = " + uploadMap.get(fragment.getKey()).getVersion());
                System.out.println("-- writeProof = " + uploadMap.get(fragment.getKey()).getWriteProof());
            } else {
                System.out.println("-- version = " + fragment.getCloudVersion());
                System.out.println("-- writeProof = " + fragment.getWriteProof());
            }
            System.out.println("-- parentKey = " + fragment.getParentKey());
            System.out.println("-- path = " + view.getPath());
            System.out.println("-- min key = " + rangeBounds.getMin());
            System.out.println("-- max key = " + rangeBounds.getMax());
            System.out.println("-- ns size = " + fragment.getNamespaceSize());
            System.out.println("-- versioning size = " + fragment.getVersioningSize());
            System.out.println("-- next dtime to expire = " + fragment.getNextDtimeToExpire());
            System.out.println("-- last modified = " + fragment.getLastModified());
            System.out.println("-- next fragment index = " + view.getBlockCount());
            System.out.println("-- num of files = " + fragment.getNumOfFiles());
            System.out.println("-- num of data objects = " + fragment.getNumOfDataObjects());
            System.out.println("-- trash version size = " + fragment.getTrashVersionsSize());
            System.out.println("\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");
            ++fi;
            if (fragment.getChildKeys() == null) continue;
            for (String childKey : fragment.getChildKeys()) {
                Fragment child = this.fragmentLookup.getFragment(childKey, fragmentType);
                // Child fragments are grouped by inode, so several child fragments of one node
                // produce a single next level; levels are emitted in HashMap iteration order.
                nextFraList.putIfAbsent(child.getInode(), new InodeView(child.getRootNode(), child.getPseudoRootNode()));
            }
        }
        // Closes the fragment list, then the level array; the child levels follow as a sibling
        // array.
        generator.writeEndArray();
        generator.writeEndArray();
        generator.writeStartArray();
        for (InodeView value : nextFraList.values()) {
            this.writeFragmentLevel(generator, value, fragmentType, uploadMap);
        }
        generator.writeEndArray();
    }

    private FileNode getRootNode(FragmentType fragmentType) {
        return this.metadataManager.getRootNode(fragmentType);
    }

    private FileNode getNode(long inode, String path, boolean exclusive, FragmentType fragmentType) {
        return this.metadataManager.getNodeByInodePath(inode, path, exclusive, fragmentType);
    }

    private void setSerializing(boolean serializing) {
        // true pauses fragments in the manager; serializeNode calls this with false when a write
        // fails with ReasonException.
        this.metadataManager.pauseFragments(serializing);
    }

    private void updateFragmentKey(Fragment rootFragment, String oldKey) {
        // Both callers pass a null old key for newly created fragments, and the flag is always
        // false here.
        this.metadataManager.trackFragmentWithPath(rootFragment, oldKey, false);
    }
}
