/*
 * Keeps one namespace's filesystem metadata in its own RocksDB database under the app metadata
 * directory, with one typed store per record kind: node metadata, inode pairs, pending node and
 * fragment operations, fragments and their access times, children bases, super blocks, children
 * blocks, serialized dirty nodes and replaced blocks. Many writes come in two forms: one adds
 * deferred operations to a caller's BatchWriter through onCommit, and the other makes its own
 * batch and commits it at once. Node and folder reads try the FolderCache first and only then
 * build a FileNode from stored metadata, while children blocks go through a separate
 * MetadataCache. Block aggregation calls are handed to an AggregationRepository that shares the
 * same database. The constructor opens every store, and close or destroy releases the database.
 */
package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.AggregationKey;
import io.zalnetia.BatchWriter;
import io.zalnetia.Codec;
import io.zalnetia.DbInitException;
import io.zalnetia.DetailedException;
import io.zalnetia.EntryList;
import io.zalnetia.FolderCache;
import io.zalnetia.FolderHandle;
import io.zalnetia.MergeStore;
import io.zalnetia.MetadataCache;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksMapIterator;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.RocksValueIterator;
import io.zalnetia.StoreSchema;
import io.zalnetia.TimestampBuffer;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationDeletionResult;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationFragment;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationHandle;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationOperation;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersion;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.ChildrenMap;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FragmentHolder;
import io.zalnetia.core.rocksdb.repository.metadata.MetadataDBOperand;
import io.zalnetia.core.rocksdb.repository.metadata.MetadataOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.NodeMetadataMerge;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.SuperBlock;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.namespace.NamespaceBuildState;
import io.zalnetia.core.rocksdb.repository.metadata.namespace.NamespaceBuildStatus;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

public class RocksDbMetadataRepository {
  /**
   * Key of the single NamespaceBuildState record in the namespaceDBInfo store; loadNamespace and
   * setNamespaceBuildStatus both read and write under it.
   */
  private static final long ROOT_NAMESPACE_ID = 0;

  /**
   * These names are used both when the builder registers column options and when the stores are
   * opened, so the merge operator and cache options reach the matching stores only while the two
   * uses agree.
   */
  private static final String NODE_METADATA_COLUMN = "nodeMetadata";
  private static final String INODE_KEY_PAIR_COLUMN = "inodeKeyPair";

  private final DirectoryNamespace directoryService;
  private final Path databasePath;
  private final RocksDatabase database;
  private final TypedStore<Long, NamespaceBuildState> namespaceInfos;
  /**
   * Keyed by inode: saveNode writes a complete NodeMetadata, while writeNode and
   * applySerializedNode write partial MetadataDBOperand values that the NodeMetadataMerge operator
   * from the constructor folds in.
   */
  private final MergeStore<Long, NodeMetadata, MetadataDBOperand> nodeMetadata;
  /**
   * Maps an inode to its paired inode; getInodeKeyPair rebuilds a CacheValue from the key and the
   * stored long.
   */
  private final TypedStore<Long, Long> inodeKeyPairs;
  private final TypedStore<Long, NodeOperation> nodeOperations;
  private final TypedStore<String, FragmentMetadata> fragments;
  private final TypedStore<String, Instant> fragmentAccessTimes;
  private final TypedStore<String, FragmentOperation> fragmentOperations;
  /**
   * putPseudoRootNode writes under the record's offset, and the get and delete methods use the
   * long they are given as that same key.
   */
  private final TypedStore<Long, FragmentRecord> pseudoRootNodes;
  private final TypedStore<Long, FragmentHolder> childrenBases;
  private final TypedStore<Long, SuperBlock> childrenSuperBlocks;
  /**
   * Written under each ChildrenMap's version and read through childrenBlockCache.
   */
  private final TypedStore<Long, ChildrenMap> childrenBlocks;
  private final TypedStore<Long, MetadataOperation> serializedDirtyNodes;
  private final TypedStore<Long, EntryList> replacedBlocks;
  private final AggregationRepository blockAggregations;
  private final FolderCache nodeCache;
  private final MetadataCache childrenBlockCache;
  /**
   * Holds fragment keys with their access times until flushPendingFragmentDeletes writes them to
   * fragmentAccessTimes; removeFragment drops a key from it on commit.
   */
  private final TimestampBuffer pendingFragmentDeletes;
  /**
   * Loaded once in the constructor; setNamespaceBuildStatus changes this object in place and
   * writes it back, so the in-memory status and the stored copy stay the same.
   */
  private final NamespaceBuildState currentNamespace;

  /**
   * The namespace id of directoryService decides the database directory, so each namespace gets
   * its own database; with recreate set, that directory is deleted before the database opens and
   * every store starts empty. dataService becomes the node cache and must not be null.
   */
  public RocksDbMetadataRepository(
      DirectoryNamespace directoryService, boolean recreate, FolderCache dataService)
      throws DbInitException {
    // Declared outside the try so the catch can close a database that opened before a later step,
    // such as opening a store, failed.
    RocksDatabase builtDatabase = null;
    try {
      // The namespace id becomes a UUID string that names the namespace's subdirectory of the
      // metadata directory.
      String namespaceUUID = CommonUtils.uuidFromString(directoryService.getNamespaceId());
      Path metadataDir = AppDirs.getMetadataDir();
      Path namespaceMetadataDir = metadataDir.resolve(namespaceUUID);

      System.out.println("-----> " + directoryService.getNamespaceId() + ", " + recreate);
      if (recreate) {
        CommonUtils.deleteRecursively(namespaceMetadataDir);
      }

      this.directoryService = directoryService;
      this.databasePath = namespaceMetadataDir;

      // The same schema goes to the merge operator and to the merge store, so both read and write
      // node keys and operands in one encoding.
      StoreSchema namespaceSchema =
          StoreSchema.ofLongKey(NodeMetadata.class, MetadataDBOperand.class);
      // Only the node-metadata column gets the merge operator, and only it and the inode-pair
      // column get cache options here; the other stores opened below get no column options in this
      // builder call.
      this.database = builtDatabase =
          new RocksDatabase.Builder(
                  namespaceMetadataDir.toString(), RocksOptionsFactory.createOptions())
              .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
              .addColumnFamilyOptions(
                  NODE_METADATA_COLUMN,
                  RocksOptionsFactory.createMergeOptionsWithCache(
                      new NodeMetadataMerge(directoryService, namespaceSchema), true))
              .addColumnFamilyOptions(
                  INODE_KEY_PAIR_COLUMN, RocksOptionsFactory.createOptionsWithCache(true))
              .build();

      this.namespaceInfos = database.openLongKeyStore("namespaceDBInfo", NamespaceBuildState.class);
      this.nodeMetadata = database.openMergeStore(NODE_METADATA_COLUMN, namespaceSchema);
      this.inodeKeyPairs = database.openLongStore(INODE_KEY_PAIR_COLUMN);
      this.nodeOperations = database.openLongKeyStore("nodeOperation", NodeOperation.class);
      this.fragments = database.openStringKeyStore("fragment", FragmentMetadata.class);
      this.fragmentAccessTimes =
          database.openStore("fragmentAccessTime", Codec.utf8(), Codec.instant());
      this.fragmentOperations =
          database.openStringKeyStore("fragmentOperation", FragmentOperation.class);
      this.pseudoRootNodes = database.openLongKeyStore("pseudoRootNode", FragmentRecord.class);
      this.childrenBases = database.openLongKeyStore("childrenBase", FragmentHolder.class);
      this.childrenSuperBlocks =
          database.openLongKeyStore("childrenSuperBlock", SuperBlock.class);
      this.childrenBlocks = database.openLongKeyStore("childrenBlock", ChildrenMap.class);
      this.serializedDirtyNodes =
          database.openLongKeyStore("serializedDirtyNodes", MetadataOperation.class);
      this.replacedBlocks = database.openLongKeyStore("replacedBlocks", EntryList.class);
      // A null dataService throws NullPointerException here, which the catch below turns into
      // DbInitException after closing the database.
      this.nodeCache = Objects.requireNonNull(dataService);
      this.childrenBlockCache = new MetadataCache();
      // Runs after namespaceInfos is opened, since loadNamespace reads and may write that store.
      this.currentNamespace = loadNamespace();
      // The aggregation repository works over the same database handle, so it must be built after
      // the database is open.
      this.blockAggregations = new AggregationRepository(database, directoryService.getInstanceId());
      this.pendingFragmentDeletes = new TimestampBuffer();
    } catch (RocksDBException | IOException | RuntimeException e) {
      if (builtDatabase != null) {
        builtDatabase.close();
      }
      e.printStackTrace();
      // Every store and cache failure during setup reaches the caller as DbInitException.
      throw new DbInitException(e);
    }
  }

  /**
   * Reads the build state under the root key; on the first open, when nothing is stored, it makes
   * a new one and stores it at once so later opens find the same record.
   */
  private NamespaceBuildState loadNamespace() {
    NamespaceBuildState namespaceInfo = namespaceInfos.get(ROOT_NAMESPACE_ID);
    if (namespaceInfo == null) {
      namespaceInfo = new NamespaceBuildState();
      namespaceInfos.put(ROOT_NAMESPACE_ID, namespaceInfo);
    }
    return namespaceInfo;
  }

  public BatchWriter createWriteBatch() {
    return database.newBatch();
  }

  /**
   * Does nothing once the database is closed; otherwise it only purges empty values from the
   * node-metadata store.
   */
  public void compactDatabase() {
    if (database.isOpen()) {
      nodeMetadata.purgeEmptyValues();
    }
  }

  /**
   * Reads without the lock that setNamespaceBuildStatus takes.
   */
  public NamespaceBuildStatus getNamespaceBuildStatus() {
    return this.currentNamespace.getStatus();
  }

  /**
   * The lock on currentNamespace keeps two concurrent setters from interleaving the in-memory
   * change and the write of the record.
   */
  public void setNamespaceBuildStatus(NamespaceBuildStatus namespaceStatus) {
    synchronized (this.currentNamespace) {
      this.currentNamespace.setStatus(namespaceStatus);
      this.namespaceInfos.put(ROOT_NAMESPACE_ID, this.currentNamespace);
    }
  }

  /** Stores the node as a child of the folder with the given inode. */
  public void saveNode(long parentInode, FileNode node) {
    // Both inodes of the parent pointer are set to the parent inode.
    node.setParentPointer(new CacheValue(parentInode, parentInode));
    saveNode(node);
  }

  /**
   * Makes a single-use batch and commits it, so the metadata, the children base and the cache step
   * all apply in one commit.
   */
  public void saveNode(FileNode node) {
    BatchWriter batch = createWriteBatch();
    saveNode(node, batch);
    batch.commit();
  }

  /**
   * Writes a full NodeMetadata with putOperation, replacing whatever is stored for the inode
   * rather than merging into it. A directory also gets its children base, and the node reaches the
   * cache only when the batch commits.
   */
  public void saveNode(FileNode node, BatchWriter batch) {
    NodeMetadata nodeMetadata = new NodeMetadata();
    node.fillNodeMetadata(nodeMetadata);
    batch.onCommit(this.nodeMetadata.putOperation(node.getInode(), nodeMetadata));
    if (node.isDirectory()) {
      // Runs before getChildrenBase on the next line, whose result is passed to putOperation when
      // the operation is built, not at commit.
      node.writeChildrenBase(batch);
      batch.onCommit(childrenBases.putOperation(node.getInode(), node.getChildrenBase()));
    }
    // Deferred, so a batch that is never committed leaves the cache as it was.
    batch.onCommit(() -> nodeCache.getOrStore(node));
  }

  public void deleteNode(FileNode node) {
    nodeCache.cacheIfAbsent(node);
  }

  /**
   * Commits while still holding the node-name lock, so the write and the commit are not
   * interleaved with another writeNode on the same lock; the inner overload takes the same monitor
   * again, which Java allows because monitors are reentrant.
   */
  public void writeNode(FileNode node) {
    synchronized (node.getName()) {
      BatchWriter batch = createWriteBatch();
      writeNode(node, batch);
      batch.commit();
    }
  }

  /**
   * Writes only what changed: the children base when a directory's children changed, and a merge
   * operand when collectChanges reports field changes. Unlike saveNode, the cache is updated at
   * once rather than on commit, and only when one of the two writes happened. For example, a plain
   * file with no collected changes writes nothing and leaves the cache untouched.
   */
  public void writeNode(FileNode node, BatchWriter batch) {
    synchronized (node.getName()) {
      boolean nodeWritten = false;
      if (node.isDirectory() && node.isChildrenChanged()) {
        node.writeChildrenBase(batch);
        batch.onCommit(childrenBases.putOperation(node.getInode(), node.getChildrenBase()));
        nodeWritten = true;
      }
      MetadataDBOperand operand = new MetadataDBOperand();
      // collectChanges fills the operand and returns whether anything changed; the operand is
      // merged into the stored metadata, not written in its place.
      if (node.collectChanges(operand)) {
        // A path or location change removes the node's path entry through the directory service's
        // metadata store, inside the same batch as the merge.
        if (node.isPathChanged() || node.isLocationChanged()) {
          directoryService
              .getMetadataStore()
              .removePath(
                  node.getPath(),
                  batch);
        }
        batch.onCommit(this.nodeMetadata.deferredPut(node.getInode(), operand));
        nodeWritten = true;
        // For a versioned node, the aggregation entries for its affected paths are deleted in the
        // same batch; an empty set skips the call.
        if (node.hasVersions()) {
          Set<BlockVersionAggregation> affectedLinkKeys = node.getAffectedPaths();
          if (!affectedLinkKeys.isEmpty()) {
            deleteBlockAggregationSet(affectedLinkKeys, batch);
          }
        }
      }
      if (nodeWritten) {
        nodeCache.store(node);
      }
    }
  }

  /**
   * Replays one serialized MetadataOperation: it removes the inode key if the operation marks a
   * delete, removes the path if there is one, merges the operand under the operation's ctime,
   * records the operand's cloud version as the last-modified value in the node cache, and copies
   * that version onto node when one is given.
   */
  public void applySerializedNode(
      FileNode node, MetadataOperation nodeOperation, BatchWriter batch) {
    synchronized (nodeOperation.getName()) {
      MetadataDBOperand newContents = nodeOperation.getOperand();
      long ts = newContents.getCloudVersion();
      if (nodeOperation.isDeleted()) {
        CacheValue location = nodeOperation.getLocation();
        directoryService.getMetadataStore().removeInodeKey(location, batch);
      }

      String path = nodeOperation.getPath();
      if (!path.isEmpty()) {
        // Like the inode-key removal above, this path removal is part of the batch. An empty path
        // skips it.
        directoryService.getMetadataStore().removePath(path, batch);
      }

      // The operand is merged under getCtime(), not under a separately stored inode.
      batch.onCommit(nodeMetadata.deferredPut(nodeOperation.getCtime(), newContents));
      // Runs at once and not on commit, so the cache shows the new version even if the batch is
      // later dropped.
      nodeCache.updateLastModified(
          nodeOperation.getCtime(), this.directoryService.getNamespaceId(), ts);
      // node may be null, in which case only the stores and the cache are updated.
      if (node != null) {
        node.setCloudVersion(ts);
      }
    }
  }

  /**
   * Looks in the cache first, then reads stored metadata. Containers are built under a per-inode
   * lock with a second cache lookup, while other nodes are built directly. With transientOnly the
   * new node is returned without being handed to the cache. Returns null when no metadata is
   * stored or a container has no children base.
   */
  public FileNode loadNode(long inode, boolean transientOnly) {
    FileNode node = nodeCache.lookup(directoryService, inode, transientOnly);
    if (node == null) {
      NodeMetadata nodeMetadata = this.nodeMetadata.get(inode);
      if (nodeMetadata != null) {
        if (nodeMetadata.getType().isContainer()) {
          // Serializes folder construction per inode.
          synchronized (("folderBuild" + inode).intern()) {
            // Another thread may have built and cached the folder while this one waited for the
            // lock.
            node = nodeCache.lookup(directoryService, inode, transientOnly);
            if (node == null) {
              FragmentHolder childrenBase = childrenBases.get(inode);
              // A container without a stored children base cannot be built; the case is only
              // logged, and the method returns null.
              if (childrenBase == null) {
                Loggers.systemLogger.warn(
                    "GET - null children base for node {} | inode {}",
                    nodeMetadata.getName(),
                    nodeMetadata.getInode());
              } else {
                FileNode tmpNode = new FileNode(nodeMetadata, directoryService, childrenBase);
                node = transientOnly ? tmpNode : nodeCache.getOrStore(tmpNode);
              }
            }
          }
        } else {
          // Non-container nodes get no children base and are built without the per-inode lock.
          FileNode tmpNode = new FileNode(nodeMetadata, directoryService, null);
          node = transientOnly ? tmpNode : nodeCache.getOrStore(tmpNode);
        }
      }
    }
    return node;
  }

  public void deleteNodeById(long inode) {
    BatchWriter batch = createWriteBatch();
    deleteNodeById(inode, batch);
    batch.commit();
  }

  /**
   * Removes both the metadata and the children base in the caller's batch; the cache entry is
   * invalidated only after commit, so readers keep seeing the cached node until then.
   */
  public void deleteNodeById(long inode, BatchWriter batch) {
    batch.onCommit(nodeMetadata.deleteOperation(inode));
    batch.onCommit(childrenBases.deleteOperation(inode));
    batch.onCommit(() -> nodeCache.invalidate(directoryService, inode));
  }

  /**
   * Writes straight to the stores rather than through a batch, and does nothing once the database
   * is closed.
   */
  public void deleteNodeRange(long begin, long end) {
    if (database.isOpen()) {
      this.nodeMetadata.deleteRange(begin, end);
      this.childrenBases.deleteRange(begin, end);
    }
  }

  public void deleteAllNodes() {
    if (database.isOpen()) {
      // Both range bounds are null here, where deleteNodeRange passes explicit bounds.
      this.nodeMetadata.deleteRange(null, null);
      this.childrenBases.deleteRange(null, null);
    }
  }

  public void putInodeKeyPair(CacheValue cacheValue) {
    this.inodeKeyPairs.put(cacheValue.getInode(), cacheValue.getPairedInode());
  }

  public void putInodeKeyPair(CacheValue cacheValue, BatchWriter batch) {
    batch.onCommit(
        this.inodeKeyPairs.putOperation(cacheValue.getInode(), cacheValue.getPairedInode()));
  }

  public CacheValue getInodeKeyPair(long inode) {
    Long inodeValue = this.inodeKeyPairs.get(inode);
    // A missing pair gives null instead of a CacheValue.
    return inodeValue == null ? null : new CacheValue(inode, inodeValue);
  }

  public boolean hasInodeKeyPair(long inode) {
    return this.inodeKeyPairs.containsKey(inode);
  }

  public void deleteInodeKeyPair(long inode) {
    this.inodeKeyPairs.remove(inode);
  }

  public void deleteInodeKeyPair(long inode, BatchWriter batch) {
    batch.onCommit(this.inodeKeyPairs.deleteOperation(inode));
  }

  /**
   * Does nothing once the database is closed, like the other range deletes.
   */
  public void deleteInodeKeyPairRange(long begin, long end) {
    if (database.isOpen()) {
      this.inodeKeyPairs.deleteRange(begin, end);
    }
  }

  public void deleteAllInodeKeyPairs() {
    if (database.isOpen()) {
      this.inodeKeyPairs.deleteRange(null, null);
    }
  }

  /**
   * Same build pattern as loadNode but returns a folder handle: the cache handle is tried first,
   * and a handle is built only for container metadata with a stored children base. Missing
   * metadata or a non-container returns null without taking the lock.
   */
  public FolderHandle loadFolder(long inode) {
    FolderHandle folderHandle = nodeCache.acquireHandle(directoryService, inode);
    if (folderHandle == null) {
      NodeMetadata nodeMetadata = this.nodeMetadata.get(inode);
      if (nodeMetadata != null && nodeMetadata.getType().isContainer()) {
        // Serializes folder construction per inode.
        synchronized (("folderBuild" + inode).intern()) {
          folderHandle = nodeCache.acquireHandle(directoryService, inode);
          if (folderHandle == null) {
            FragmentHolder childrenBase = childrenBases.get(inode);
            if (childrenBase == null) {
              Loggers.systemLogger.warn(
                  "GET FOLDER FROM HANDLER - null children base for node {} | inode {}",
                  nodeMetadata.getName(),
                  nodeMetadata.getInode());
            } else {
              FileNode node = new FileNode(nodeMetadata, directoryService, childrenBase);
              folderHandle = nodeCache.newHandle(node);
            }
          }
        }
      }
    }
    return folderHandle;
  }

  /**
   * Asks the cache for a handle to an existing node without reading any store.
   */
  public FolderHandle toFolder(FileNode fileNode) {
    return nodeCache.createHandle(fileNode);
  }

  /**
   * Operations are stored under their ctime; getNodeOperation and the delete methods take that
   * same key in their inode parameter.
   */
  public void putNodeOperation(NodeOperation nodeOperation) {
    nodeOperations.put(nodeOperation.getCtime(), nodeOperation);
  }

  public void putNodeOperation(NodeOperation nodeOperation, BatchWriter batch) {
    batch.onCommit(nodeOperations.putOperation(nodeOperation.getCtime(), nodeOperation));
  }

  public NodeOperation getNodeOperation(long inode) {
    return nodeOperations.get(inode);
  }

  public void deleteNodeOperation(long inode) {
    nodeOperations.remove(inode);
  }

  public void deleteNodeOperation(long inode, BatchWriter batch) {
    batch.onCommit(nodeOperations.deleteOperation(inode));
  }

  /**
   * Deletes the operation only when it is LIVE and older than liveTimestamp, or TRASH and older
   * than trashTimestamp; any other fragment type, or a missing operation, leaves the store
   * unchanged. For example, a LIVE operation with putTime 100 is deleted when liveTimestamp is 150
   * whatever trashTimestamp is, but kept when liveTimestamp is 100, since the test is strict.
   */
  public void deleteExpiredNodeOperation(
      long inode, long liveTimestamp, long trashTimestamp, BatchWriter batch) {
    NodeOperation nodeOperation = this.nodeOperations.get(inode);
    if (nodeOperation != null) {
      if (nodeOperation.getFragmentType().equals(FragmentType.LIVE)
          && nodeOperation.getPutTime() < liveTimestamp) {
        batch.onCommit(nodeOperations.deleteOperation(inode));
      } else if (nodeOperation.getFragmentType().equals(FragmentType.TRASH)
          && nodeOperation.getPutTime() < trashTimestamp) {
        batch.onCommit(nodeOperations.deleteOperation(inode));
      }
    }
  }

  /**
   * Scans every stored operation and removes, directly and during the scan, each DELETE operation
   * of the given fragment type whose putTime is below timestamp; RENAME and CREATE operations are
   * never removed here.
   */
  public void deleteNodeOperationsOfType(long timestamp, FragmentType fragmentType) {
    try (RocksMapIterator<Long, NodeOperation> iterator = this.nodeOperations.entryIterator()) {
      while (iterator.hasNext()) {
        Map.Entry<Long, NodeOperation> entry = iterator.next();
        NodeOperation nodeOperation = entry.getValue();
        if (nodeOperation.getFragmentType().equals(fragmentType)
            && nodeOperation.getNodeType().equals(NodeOperationType.DELETE)
            && nodeOperation.getPutTime() < timestamp) {
          nodeOperations.remove(entry.getKey());
        }
      }
    }
  }

  /**
   * Each of these three streams scans the whole store and filters by operation type.
   */
  public Stream<NodeOperation> getDeleteOperations() {
    return nodeOperations.valueIterator().stream()
        .filter(nodeOperation -> nodeOperation.getNodeType().equals(NodeOperationType.DELETE));
  }

  public Stream<NodeOperation> getRenameOperations() {
    return nodeOperations.valueIterator().stream()
        .filter(nodeOperation -> nodeOperation.getNodeType().equals(NodeOperationType.RENAME));
  }

  public Stream<NodeOperation> getCreateOperations() {
    return nodeOperations.valueIterator().stream()
        .filter(nodeOperation -> nodeOperation.getNodeType().equals(NodeOperationType.CREATE));
  }

  public void saveFragment(Fragment fragment) {
    BatchWriter batch = createWriteBatch();
    saveFragment(fragment, batch);
    batch.commit();
  }

  /**
   * The metadata and the access time go into the same batch under the fragment key, so after
   * commit getFragment finds both.
   */
  public void saveFragment(Fragment fragment, BatchWriter batch) {
    FragmentMetadata fragmentMetadata = new FragmentMetadata(fragment.getKey());
    fragment.writeTo(fragmentMetadata);
    batch.onCommit(this.fragments.putOperation(fragmentMetadata.getKey(), fragmentMetadata));
    batch.onCommit(
        fragmentAccessTimes.putOperation(fragmentMetadata.getKey(), fragment.getLastAccessTime()));
  }

  public void deleteFragment(Fragment fragment) {
    // The access time is buffered; flushPendingFragmentDeletes() writes it later.
    pendingFragmentDeletes.put(fragment.getKey(), fragment.getLastAccessTime());
  }

  public void flushPendingFragmentDeletes() {
    // Only access-time entries are written here. The fragment metadata itself stays.
    pendingFragmentDeletes.drain().forEach(fragmentAccessTimes::put);
  }

  /**
   * Holds the fragment's lock across the update and the commit, so another updateFragment on the
   * same lock key cannot read the stored metadata in between.
   */
  public void updateFragment(Fragment fragment) {
    synchronized (fragment.getLockKey()) {
      BatchWriter batch = createWriteBatch();
      updateFragment(fragment, batch);
      batch.commit();
    }
  }

  /**
   * Reads the stored metadata and lets flushDirtyTo copy the fragment's changed fields into it; a
   * write is added only when the fragment is stored and flushDirtyTo reports a change. The access
   * time is not written here.
   */
  public void updateFragment(Fragment fragment, BatchWriter batch) {
    synchronized (fragment.getLockKey()) {
      FragmentMetadata fragmentMetadata = fragments.get(fragment.getKey());
      if (fragmentMetadata != null && fragment.flushDirtyTo(fragmentMetadata)) {
        batch.onCommit(fragments.putOperation(fragmentMetadata.getKey(), fragmentMetadata));
      }
    }
  }

  /**
   * Returns null when no metadata is stored. A missing access time is set to now and written at
   * once, so later calls return the same time instead of a new one each time.
   */
  public Fragment getFragment(String fragmentKey) {
    FragmentMetadata fragmentMetadata = fragments.get(fragmentKey);
    if (fragmentMetadata == null) {
      return null;
    }
    Instant lastAccessTime = fragmentAccessTimes.get(fragmentKey);
    if (lastAccessTime == null) {
      lastAccessTime = Instant.now();
      fragmentAccessTimes.put(fragmentKey, lastAccessTime);
    }
    return new Fragment(fragmentMetadata, lastAccessTime);
  }

  public void removeFragment(String fragmentKey) {
    BatchWriter batch = createWriteBatch();
    removeFragment(fragmentKey, batch);
    batch.commit();
  }

  /**
   * Metadata and access time go in the same batch, so after commit neither remains.
   */
  public void removeFragment(String fragmentKey, BatchWriter batch) {
    batch.onCommit(fragments.deleteOperation(fragmentKey));
    batch.onCommit(fragmentAccessTimes.deleteOperation(fragmentKey));
    // Dropping the buffered entry on commit keeps a later flush from writing the access time
    // back.
    batch.onCommit(() -> pendingFragmentDeletes.remove(fragmentKey));
  }

  public void putFragmentOperation(FragmentOperation fragmentOperation) {
    fragmentOperations.put(fragmentOperation.getKey(), fragmentOperation);
  }

  public void putFragmentOperation(FragmentOperation fragmentOperation, BatchWriter batch) {
    batch.onCommit(
        fragmentOperations.putOperation(fragmentOperation.getKey(), fragmentOperation));
  }

  public FragmentOperation getFragmentOperation(String fragmentKey) {
    return fragmentOperations.get(fragmentKey);
  }

  public void deleteFragmentOperation(String fragmentKey) {
    fragmentOperations.remove(fragmentKey);
  }

  public void deleteFragmentOperation(String fragmentKey, BatchWriter batch) {
    batch.onCommit(fragmentOperations.deleteOperation(fragmentKey));
  }

  /**
   * Reads every stored operation into a map; the iterator is closed when the try block ends, after
   * the map is built.
   */
  public Map<String, FragmentOperation> getAllFragmentOperations() {
    try (RocksMapIterator<String, FragmentOperation> iterator = fragmentOperations.entryIterator()) {
      return iterator.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
  }

  /**
   * Within the given fragment type, UPDATE operations are removed whatever their putTime, and
   * other operations only when putTime is below timestamp. For example, with timestamp 200, an
   * UPDATE at 500 is removed, a non-UPDATE at 150 is removed and one at 250 is kept; operations of
   * other fragment types are kept.
   */
  public void pruneFragmentOperations(long timestamp, FragmentType fragmentType) {
    try (RocksMapIterator<String, FragmentOperation> iterator = fragmentOperations.entryIterator()) {
      while (iterator.hasNext()) {
        Map.Entry<String, FragmentOperation> entry = iterator.next();
        FragmentOperation fragmentOperation = entry.getValue();
        if (fragmentOperation.getFragmentType().equals(fragmentType)) {
          if (fragmentOperation.getOpType() == FragmentOperationType.UPDATE) {
            fragmentOperations.remove(entry.getKey());
          } else if (fragmentOperation.getPutTime() < timestamp) {
            fragmentOperations.remove(entry.getKey());
          }
        }
      }
    }
  }

  /**
   * Ignores UPDATE operations and uses a strict test, so an operation whose putTime equals the
   * argument does not count; the scan stops at the first match.
   */
  public boolean hasFragmentOperationsAfter(long putTime) {
    try (RocksValueIterator<FragmentOperation> iterator = fragmentOperations.valueIterator()) {
      while (iterator.hasNext()) {
        FragmentOperation fragmentOperation = iterator.next();
        if (fragmentOperation.getOpType() != FragmentOperationType.UPDATE
            && fragmentOperation.getPutTime() > putTime) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Returns at the first operation of the type and scans the whole store when there is none.
   */
  public boolean hasFragmentOperationOfType(FragmentOperationType fragmentOperationType) {
    try (RocksValueIterator<FragmentOperation> iterator = fragmentOperations.valueIterator()) {
      while (iterator.hasNext()) {
        FragmentOperation fragmentOperation = iterator.next();
        if (fragmentOperation.getOpType().equals(fragmentOperationType)) {
          return true;
        }
      }
      return false;
    }
  }

  public FragmentRecord getPseudoRootNode(long inode) {
    return this.pseudoRootNodes.get(inode);
  }

  public void putPseudoRootNode(FragmentRecord record) {
    this.pseudoRootNodes.put(record.getOffset(), record);
  }

  public void putPseudoRootNode(FragmentRecord record, BatchWriter batch) {
    batch.onCommit(this.pseudoRootNodes.putOperation(record.getOffset(), record));
  }

  public void deletePseudoRootNode(long inode) {
    this.pseudoRootNodes.remove(inode);
  }

  public void deletePseudoRootNode(long inode, BatchWriter batch) {
    batch.onCommit(this.pseudoRootNodes.deleteOperation(inode));
  }

  /**
   * Stored under the super block's id, which getChildrenSuperBlock and deleteChildrenSuperBlock
   * take as listInode.
   */
  public void putChildrenSuperBlock(SuperBlock superBlock, BatchWriter batch) {
    batch.onCommit(childrenSuperBlocks.putOperation(superBlock.getId(), superBlock));
  }

  public SuperBlock getChildrenSuperBlock(long listInode) {
    return childrenSuperBlocks.get(listInode);
  }

  public void deleteChildrenSuperBlock(long listInode, BatchWriter batch) {
    batch.onCommit(childrenSuperBlocks.deleteOperation(listInode));
  }

  public void deleteAllChildrenSuperBlocks() {
    if (database.isOpen()) {
      childrenSuperBlocks.deleteRange(null, null);
    }
  }

  /**
   * The block is stored under its version, and the cache entry is replaced both at once and again
   * on commit, so reads through getChildrenBlock see the new block before the batch commits.
   */
  public void putChildrenBlock(ChildrenMap childrenMap, BatchWriter batch) {
    batch.onCommit(childrenBlocks.putOperation(childrenMap.getVersion(), childrenMap));
    this.childrenBlockCache.replaceEntry(childrenMap.getVersion(), childrenMap);
    batch.onCommit(
        () ->
            this.childrenBlockCache.replaceEntry(
                childrenMap.getVersion(), childrenMap));
  }

  /**
   * On a cache miss, computeEntry loads the block from childrenBlocks with the given key; the key
   * is the ChildrenMap version used by putChildrenBlock.
   */
  public ChildrenMap getChildrenBlock(long nodeInode) {
    return childrenBlockCache.computeEntry(nodeInode, childrenBlocks::get);
  }

  public void deleteChildrenBlock(long nodeInode, BatchWriter batch) {
    batch.onCommit(childrenBlocks.deleteOperation(nodeInode));
    batch.onCommit(() -> childrenBlockCache.removeEntry(nodeInode));
    // The cache entry goes now and again on commit, while the stored block stays until the batch
    // commits.
    childrenBlockCache.removeEntry(nodeInode);
  }

  public void deleteAllChildrenBlocks() {
    if (database.isOpen()) {
      childrenBlocks.deleteRange(null, null);
    }
  }

  /**
   * Builds a MetadataOperation snapshot of the node and writes it directly, not through a batch,
   * under the node's inode. The fragment key is filled only for a versioned node whose location
   * changed when live is false, and stays an empty string otherwise; fragment is read only in that
   * case, so other callers may pass null.
   */
  public void saveSerializedDirtyNode(FileNode node, Fragment fragment, boolean live) {
    ZalnetiaPair<MetadataDBOperand, Boolean> vs = node.getOperandWithFlag();
    long parentId = node.getParentInode();
    long inode = node.getInode();
    String fragmentKey = "";
    if (node.hasVersions() && node.isLocationChanged() && !live) {
      fragmentKey = fragment.getKey();
    }
    MetadataOperation ns =
        new MetadataOperation(
            inode,
            parentId,
            vs.getK(),
            node.getName(),
            node.getLocation(),
            node.hasVersions(),
            fragmentKey,
            vs.getV(),
            node.getVersion());
    serializedDirtyNodes.put(inode, ns);
  }

  /**
   * Moves the record from oldKey to the node's current inode and refreshes its inode, parent and
   * name; if nothing is stored under oldKey, nothing happens. The delete comes before the put, so
   * when oldKey equals the new inode the record is still present afterwards.
   */
  public void updateSerializedDirtyNode(long oldKey, FileNode node) {
    MetadataOperation ns = serializedDirtyNodes.get(oldKey);
    if (ns != null) {
      deleteSerializedDirtyNode(oldKey);
      ns.setInode(node.getInode());
      ns.setParentInode(node.getParentInode());
      ns.setName(node.getName());
      serializedDirtyNodes.put(node.getInode(), ns);
    }
  }

  public void deleteSerializedDirtyNode(long inode) {
    serializedDirtyNodes.remove(inode);
  }

  public Stream<MetadataOperation> getSerializedDirtyNodes() {
    return serializedDirtyNodes.valueIterator().stream();
  }

  /**
   * Deletes keys one by one while streaming them; try-with-resources closes the key stream when
   * done.
   */
  public void clearSerializedDirtyNodes() {
    try (Stream<Long> stream = serializedDirtyNodes.keyIterator().stream()) {
      stream.forEach(this::deleteSerializedDirtyNode);
    }
  }

  public void putReplacedBlock(long oNodeId, EntryList entryList) {
    replacedBlocks.put(oNodeId, entryList);
  }

  public EntryList getReplacedBlock(long oNodeId) {
    return replacedBlocks.get(oNodeId);
  }

  public void deleteReplacedBlock(long oNodeId) {
    replacedBlocks.remove(oNodeId);
  }

  /**
   * Each method from here to close's neighbours hands its arguments to the AggregationRepository
   * built in the constructor and returns its result; none touches this class's own stores or
   * caches.
   */
  public AggregationFragment findBlockAggregation(AggregationKey key) throws DetailedException {
    return blockAggregations.getAggregationObject(key);
  }

  public AggregationHandle findBlockAggregationByName(String name) {
    return blockAggregations.getAggregation(name);
  }

  public void addBlockAggregationEntry(AggregationHandle node) {
    blockAggregations.persistAggregation(node);
  }

  public AggregationDeletionResult createBlockAggregation(
      Set<BlockVersionAggregation> operations, BatchWriter batch) {
    return blockAggregations.removeLinks(operations, batch);
  }

  public AggregationDeletionResult createBlockAggregation(
      List<BlockVersionAggregation> attributes) {
    return blockAggregations.collectDeletableLinks(attributes);
  }

  /**
   * writeNode calls this for a versioned node's affected paths, adding the deletions to its batch.
   */
  public void deleteBlockAggregationSet(Set<BlockVersionAggregation> entries, BatchWriter batch) {
    blockAggregations.commitLinkDeletions(entries, batch);
  }

  public ZalnetiaPair<AggregationKey, Boolean> lookupBlockAggregation(String name, AggregationFragment entry)
      throws DetailedException {
    return blockAggregations.addObject(name, entry);
  }

  public void deleteBlockAggregationByName(String name) {
    blockAggregations.registerFragmentStore(name);
  }

  public void putBlockAggregationRecord(BlockVersion record) {
    blockAggregations.refreshFragment(record);
  }

  public void deleteBlockAggregationRecord(BlockVersion record) {
    blockAggregations.putFragment(record);
  }

  public void clearBlockAggregation(String name) {
    blockAggregations.updateCurrentFragment(name);
  }

  public void updateBlockAggregationRecord(BlockVersion record) {
    blockAggregations.commitFragment(record);
  }

  public void deleteAllBlockAggregations() {
    blockAggregations.collectGarbageFragments();
  }

  public void resetBlockAggregations() {
    blockAggregations.compactObjectStores();
  }

  public void linkBlockAggregation(AggregationKey key, AggregationFragment entry) {
    this.blockAggregations.putObject(key, entry);
  }

  public Set<AggregationHandle> getAllBlockAggregationEntries() {
    return blockAggregations.getAllAggregations();
  }

  public Set<AggregationHandle> getAllBlockAggregationRecords() {
    return blockAggregations.getUnusedAggregations();
  }

  public Stream<AggregationFragment> streamBlockAggregations(String name) {
    return blockAggregations.streamObjects(name);
  }

  public void deleteBlockAggregation(long timestamp) {
    blockAggregations.deleteObjectOperationsBefore(timestamp);
  }

  public void deleteBlockAggregationById(long timestamp) {
    blockAggregations.deleteFragmentOperationsBefore(timestamp);
  }

  public boolean hasBlockAggregation(long putTime) {
    return blockAggregations.hasNewerFragmentOperation(putTime);
  }

  public AggregationOperation getBlockAggregationByKey(String key) {
    return this.blockAggregations.getObjectOperation(key);
  }

  public io.zalnetia.core.rocksdb.repository.blockAggregation.FragmentOperation getBlockAggregationIndex(String entryId) {
    return this.blockAggregations.getFragmentOperation(entryId);
  }

  public void deleteBlockAggregationIndex(String entryId) {
    this.blockAggregations.removeFragment(entryId);
  }

  public void putBlockAggregationEntry(String entryId, AggregationHandle entry) {
    this.blockAggregations.unmarkDeleted(entryId, entry);
  }

  public void putBlockAggregationEntry(AggregationFragment key, AggregationHandle value) {
    this.blockAggregations.addObjectToFragment(key, value);
  }

  public void putBlockAggregationEntry(AggregationFragment key, String value) {
    this.blockAggregations.registerObjectReference(key, value);
  }

  /**
   * Closes the database before deleting its directory. An IOException from the deletion is only
   * logged, and the repository cannot be used after either way.
   */
  public void destroy() {
    try {
      database.close();
      CommonUtils.deleteRecursively(databasePath);
    } catch (IOException e) {
      Loggers.systemLogger.error(
          "Error while deleting metadata repository for namespace {}",
          directoryService.getNamespaceId(),
          e);
    }
  }

  /**
   * Closes the database but keeps its files, so a later instance for the same namespace without
   * recreate reopens the stored data.
   */
  public void close() {
    database.close();
  }
}
