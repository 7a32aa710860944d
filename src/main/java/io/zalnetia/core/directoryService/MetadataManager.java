package io.zalnetia.core.directoryService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.InodeView;
import io.zalnetia.UploadHandler;
import io.zalnetia.StateException;
import io.zalnetia.InvalidMoveException;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.NoSpaceException;
import io.zalnetia.NotContainerException;
import io.zalnetia.ParentNotDownloadedException;
import io.zalnetia.RetryException;
import io.zalnetia.DbInitException;
import io.zalnetia.NotEmptyDirectoryException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.InternalErrorException;
import io.zalnetia.FragmentStore;
import io.zalnetia.FragmentRegistry;
import io.zalnetia.FolderHandle;
import io.zalnetia.FolderCache;
import io.zalnetia.RestoreProvider;
import io.zalnetia.TrashInodes;
import io.zalnetia.BatchWriter;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.Constants;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.dataPlane.s3.S3SyncFilter;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CloudObjectsUpdate;
import io.zalnetia.core.rocksdb.repository.metadata.FragmentHolder;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;
import io.zalnetia.core.rocksdb.repository.metadata.namespace.NamespaceBuildStatus;

import java.io.ByteArrayInputStream;
import java.nio.file.InvalidPathException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;

public class MetadataManager {
  /**
   * Level of the fragment-structure dumps; when the system logger has it disabled,
   * logFragmentStructure logs only the one-line summary from logFragmentSummary.
   */
  final static Level logLevel = Level.DEBUG;

  /**
   * Index of the first character after the leading slash, which is also the length of the path
   * "/". Path walks start here when the fragment root is "/"; otherwise they start one past the
   * root's path, e.g. root "/vol" and path "/vol/a/b" start at 5 and read "a" first.
   */
  static final int ROOT_DEPTH = 1;

  private final DirectoryService directoryService;
  private final DirectoryNamespace namespace;

  /**
   * Shared roots keyed by name in case-insensitive order, so "Docs" and "docs" are one key. Live
   * ones are appended to every listing of the live root and walked by getNodeForPath; removePath
   * drops a name from both maps.
   */
  private final NavigableMap<String, FileNode> liveSharedRoots;
  private final NavigableMap<String, FileNode> trashSharedRoots;

  private final RocksDbMetadataRepository repository;

  /**
   * In-memory index of fragments per FragmentType, filled by loadNamespaceFromDb and by root
   * creation; lookups by path, collectDirtyFragments and the logging walks all read from it.
   */
  private final FragmentStore fragmentCache;

  /**
   * Folder keys registered through markDownloadPending and emptied by clearDownloadPending; a
   * checked path discovery in applyNodePathUpdate raises StateException when a missing parent's
   * key is in it. A concurrent set, so registering and checking need no outside lock.
   */
  private final Set<Long> downgradedRoots = ConcurrentHashMap.newKeySet();

  /**
   * Null until one of the root set-up methods runs; getRootNode returns these two by FragmentType,
   * and trash inodes are derived from the live root's inode through TrashInodes.
   */
  private FileNode liveRootNode;
  private FileNode trashRootNode;
  private FileNode mountNode;
  /**
   * Set by pauseFragments, cleared by resume and read through isPaused.
   */
  private boolean paused;

  /**
   * Without a repository, directory service or fragment store, only the namespace context and the
   * shared-root maps can be used.
   */
  public MetadataManager() {
    this.directoryService = null;
    this.namespace = DirectoryNamespace.create(this);
    this.repository = null;
    this.mountNode = null;
    this.liveSharedRoots = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    this.trashSharedRoots = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    this.fragmentCache = null;
    this.paused = false;
  }

  /**
   * Opens the repository for the namespace with the service's folder cache and builds the fragment
   * store under the namespace id, registered with the service's fragment registry. Roots stay
   * unset until a root set-up method runs; a failure to open the database surfaces as
   * DbInitException.
   */
  public MetadataManager(
      DirectoryService directoryService,
      DirectoryNamespace namespacePaths,
      FileNode mountNode,
      boolean readOnly) throws DbInitException {
    this.directoryService = directoryService;
    this.namespace = namespacePaths;
    this.repository = new RocksDbMetadataRepository(namespacePaths, readOnly, directoryService.getFolderCache());
    this.mountNode = mountNode;
    this.liveSharedRoots = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    this.trashSharedRoots = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    this.fragmentCache = new FragmentStore(namespacePaths.getNamespaceId(), directoryService.getFragmentRegistry());
    this.paused = false;
  }

  /**
   * Same as the service constructor, but with a FolderCache and FragmentRegistry of its own and no
   * directory service. mountNode is left null, so setMountNode must be called before any method
   * that builds a root path from it, such as createRootNodes or loadRootsFromInodes.
   */
  public MetadataManager(DirectoryNamespace namespacePaths, boolean readOnly) throws DbInitException {
    this.directoryService = null;
    this.namespace = namespacePaths;
    this.repository = new RocksDbMetadataRepository(namespacePaths, readOnly, new FolderCache());
    this.liveSharedRoots = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    this.trashSharedRoots = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    this.fragmentCache = new FragmentStore(namespacePaths.getNamespaceId(), new FragmentRegistry());
    this.paused = false;
  }
  
  /**
   * Marks a downloaded fragment dirty for the next upload and persists it. The repository is
   * written when setDirtyForWrite(true) returns true, or always with forceUpdate, which callers
   * pass after changing a fragment's lastModified or entries while it may already be dirty. Null
   * and non-downloaded fragments are ignored, as are changes under a lock-file name.
   */
  public void trackFragmentWithPath(Fragment fragment, String path, boolean forceUpdate) {
    if (fragment == null)
      return;

    if (!fragment.isDownloaded()) {
      return;
    }
    // Lock files do not mark their fragment as dirty
    if (path != null && CommonUtils.isLockFileName(path))
      return;

    fragmentCache.trackFragment(fragment);

    // The returned flag decides whether the record must be rewritten; false means no write unless
    // forced.
    boolean updateDb = fragment.setDirtyForWrite(true);

    if (updateDb) {
      repository.updateFragment(fragment);
    } else if (forceUpdate) {
      repository.updateFragment(fragment);
    }
  }

  /**
   * Looks the fragment up by path in the store without a FragmentType; no path is passed on, so
   * the lock-file check does not apply, and a path with no fragment is a no-op.
   */
  public void trackFragmentByPath(String path) {
    Fragment fragment = fragmentCache.getFragment(path);
    trackFragmentWithPath(fragment, null, false);
  }

  /**
   * As trackFragmentWithPath with no path and no forced write.
   */
  public void trackFragment(Fragment fragment) {
    if (fragment == null)
      return;

    if (!fragment.isDownloaded()) {
      return;
    }

    fragmentCache.trackFragment(fragment);
    if (fragment.setDirtyForWrite(true)) {
      repository.updateFragment(fragment);
    }
  }

  /**
   * Unlike trackFragment, also takes fragments that are not downloaded, so a non-downloaded
   * fragment is likewise marked dirty and written when its flag changes.
   */
  public void persistFragment(Fragment fragment) {
    if (fragment == null)
      return;

    fragmentCache.trackFragment(fragment);
    if (fragment.setDirtyForWrite(true)) {
      repository.updateFragment(fragment);
    }
  }

  /** Records that the fragment was just used, so the cache keeps it longer. */
  public void markAccessed(Fragment fragment) {
    if (fragment == null)
      return;

    fragmentCache.untrackFragment(fragment);
  }

  /** Drops the shared-root entry kept under the node's old path, live or trash, at once. */
  public void removePath(String path) {
    liveSharedRoots.remove(path);
    trashSharedRoots.remove(path);
  }

  /** As removePath(path), but only when the batch commits, together with the node's new record. */
  public void removePath(String path, BatchWriter batch) {
    // Deferred to the batch's commit hook; if the batch is never committed the shared-root entries
    // stay in place.
    batch.onCommit(() -> removePath(path));
  }

  /** Drops the inode-key pair that the given location registered, within the batch. */
  public void removeInodeKey(CacheValue location, BatchWriter batch) {
    // A null location is ignored; only the inode's pair is deleted, the node record stays.
    if (location != null) {
      repository.deleteInodeKeyPair(location.getInode(), batch);
    }
  }

  /**
   * Marks the fragment dirty in memory only: there is no download check and no repository write,
   * so the caller must save the fragment itself, as setTrashRootFromLive does in its batch right
   * after.
   */
  public void touchFragment(Fragment fragment) {
    if (fragment == null)
      return;

    fragmentCache.trackFragment(fragment);
    fragment.setDirtyForWrite(true);
  }

  /**
   * Returns the downloaded fragments of the type that have local changes, in store order, for
   * upload. A non-downloaded fragment with changes is never returned: if it needs a merge it stays
   * dirty and untouched, otherwise it is marked uploaded and persisted so it stops showing up.
   */
  public List<Fragment> collectDirtyFragments(FragmentType fragmentType) {
    List<Fragment> dirty = new LinkedList<>();
    Collection<Fragment> fragments = fragmentCache.getFragments(fragmentType);
    for (Fragment fragment : fragments) {
      // Null entries in the store's collection are skipped.
      if (fragment != null && fragment.hasLocalChanges()) {
        if (!fragment.isDownloaded()) {
          if (fragment.isNeedsMerge()) {
            // Merging, not good for upload
            Loggers.systemLogger.warn("===== DIRTY FRAGMENT NOT DOWNLOADED, NEEDS MERGE -> not uploaded, kept dirty for its merge: {}", fragment);
          } else {
            Loggers.systemLogger.error("===== DIRTY FRAGMENT NOT DOWNLOADED -> not uploaded, its dirty state is cleared: {}", fragment);
            fragment.markUploaded();
            repository.updateFragment(fragment);
          }
          // Either way a non-downloaded fragment goes no further in this pass.
          continue;
        }
        dirty.add(fragment);
        Loggers.systemLogger.info("===== DIRTY FRAGMENT TO UPLOAD = " + fragment.getKey());
      }
    }
    return dirty;
  }

  /**
   * Counts fragments that are not downloaded too, so this can be true while collectDirtyFragments
   * returns an empty list.
   */
  public boolean hasDirtyFragments(FragmentType fragmentType) {
    for (Fragment fragment : fragmentCache.getFragments(fragmentType)) {
      if (fragment.hasLocalChanges()) {
        return true;
      }
    }
    return false;
  }

  /**
   * DELETE operations are queued by detachFlatFragments when a fragment loses its last entry or
   * its heading folder is removed.
   */
  public boolean hasPendingDeletes() {
    return repository.hasFragmentOperationOfType(FragmentOperationType.DELETE);
  }

  public NamespaceBuildStatus getBuildStatus() {
    return repository.getNamespaceBuildStatus();
  }

  public void markStartupFinished() {
    repository.setNamespaceBuildStatus(NamespaceBuildStatus.STARTUP_FINISHED);
  }

  /**
   * True only when every FragmentType value, live and trash, has a root node and at least one
   * fragment in the store.
   */
  public boolean areAllNamespacesReady() {
    return Stream.of(FragmentType.values()).allMatch(this::isNamespaceReady);
  }

  public boolean isNamespaceReady(FragmentType type) {
      return getRootNode(type) != null && fragmentCache.hasFragments(type);
  }

  /**
   * Rebuilds the store's fragments of one type from the repository, starting at the type's root
   * node. The root must be set: a null root fails with a NullPointerException naming the type.
   * Entries of the type are cleared first, so fragments held from before are dropped from the
   * store.
   */
  public void loadNamespaceFromDb(FragmentType namespaceType) {
    FileNode rootNode = Objects.requireNonNull(getRootNode(namespaceType), () -> "NS %s root is null".formatted(namespaceType));
    fragmentCache.clearType(namespaceType);
    loadFragmentsForInode(new InodeView(rootNode, null), namespaceType);
    Loggers.systemLogger.log(logLevel, "===========================================================================");
    Loggers.systemLogger.log(logLevel, "AFTER READ FROM DB FOR {}", namespaceType);
    logFragmentStructure(namespaceType);
    Loggers.systemLogger.log(logLevel, "===========================================================================");
  }

  /**
   * Depth-first rebuild of one fragment root and everything below it. Each fragment named by the
   * view is bound to the view's node or, when there is none, to its pseudo root record, tracked
   * again if a crash left it unsaved, and registered; every child key is then resolved to the
   * child's node or pseudo root, with mismatches between the two repaired in the repository, and
   * each resolved child is loaded the same way.
   */
  private void loadFragmentsForInode(InodeView inodeView, FragmentType fragmentType) {
    // Keyed by child inode, so several child keys of one inode, from several fragments of this
    // level, are resolved and recursed into once.
    Map<Long, InodeView> children = new LinkedHashMap<>();

    LinkedHashSet<Fragment> fragments = fragmentsOf(inodeView);

    FileNode fragmentRootNode = inodeView.getMetadata();
    FragmentRecord pseudoRoot = inodeView.getFragmentRecord();
    // A view node that reports no flat fragments is rewritten here with the type FRAGMENT, its
    // record deleted and written again, and its root fragment tracked as dirty.
    if ((fragmentRootNode != null) && !fragmentRootNode.hasFlatFragments()) {
      // Correct the node type of a fragment root node
      fragmentRootNode.setNodeType(NodeType.FRAGMENT);
      repository.deleteNode(fragmentRootNode);
      repository.writeNode(fragmentRootNode);
      trackFragment(fragmentRootNode.getRootFragment());
      Loggers.systemLogger.info("CORRECTING NodeType FOR NODE: {} | inode: {}", fragmentRootNode.getPath(), inodeView.getSize());
    }
    for (Fragment fragment : fragments) {
      // With a real root node each fragment is bound to it and its index recorded on the node;
      // with only a pseudo root record, each index goes to updateHighWaterMark instead.
      if (fragmentRootNode != null) {
        fragment.setRootNode(fragmentRootNode);
        fragmentRootNode.setFragmentIndex(fragment.getIndex());
      } else {
        fragment.setPseudoRootNode(pseudoRoot);
        pseudoRoot.updateHighWaterMark(fragment.getIndex());
      }   

      // Per the logs, a cloud version of 0 marks a fragment lost on a crash and a set dirty flag
      // one not serialized before it; both are tracked again so the next upload carries them.
      if (fragment.getCloudVersion() == 0) {
        Loggers.systemLogger.info("This fragment was lost on crash, re-adding it: {}", fragment);
        trackFragment(fragment);
      } else if (fragment.isDirtyForWrite()) {
        Loggers.systemLogger.info("This fragment was not serialized before crash, setting it as dirty: {}", fragment);
        trackFragment(fragment);
      }

      Loggers.systemLogger.log(logLevel, "BUILD FRAGMENT FROM DB: {}", fragment);

      // Registered under the type being loaded, so later typed lookups by key find it.
      fragmentCache.putFragment(fragment.getKey(), fragment, fragmentType);

      List<String> childrenFragmentKeys = fragment.getChildKeys();

      if (childrenFragmentKeys != null) {
        // Iterates a copy because the resolver below may remove the key from this same list.
        for (String childKey : new ArrayList<>(childrenFragmentKeys)) {
          // Returning null from the computeIfAbsent function stores no mapping, so a dropped child
          // is neither recorded nor recursed into.
          children.computeIfAbsent(DirectoryMetadataCodec.parseKeyId(childKey), childInode -> {
            // The child's root node is looked up by inode, with its path, in the type being
            // loaded; null when the inode has no pair or no record.
            FileNode childFragmentRootNode = getNodeByInode(childInode, false, true, fragmentType);
            FragmentRecord childPseudoRoot = null;

            if (childFragmentRootNode != null) {
              // There exists a node in the child fragment
              FragmentRecord pseudoRootNodeToBeDeleted = repository.getPseudoRootNode(childInode);

              // Node present and no pseudo root: the node simply becomes the child fragment's root
              // under this fragment.
              if (pseudoRootNodeToBeDeleted == null) {
                // No pseudo root node in the DB
                childFragmentRootNode.setRootNode(fragment);
              } else if (fragment.isDownloaded()) {
                Loggers.systemLogger.warn(
                    "Parent fragment {} is downloaded and pseudo root exists in child fragment, deciding to fix the existing root node {}",
                    fragment.getKey(), childInode);

                // Parent downloaded and both records present: the node takes over the pseudo
                // root's fragment entries, and the node write and the pseudo root delete go in one
                // batch.
                childFragmentRootNode.setFragmentEntries(pseudoRootNodeToBeDeleted.getFragmentEntries());
                BatchWriter batch = getRepository().createWriteBatch();
                repository.writeNode(childFragmentRootNode, batch);
                repository.deletePseudoRootNode(childInode, batch);
                batch.commit();

                childFragmentRootNode.setRootNode(fragment);
              } else {
                Loggers.systemLogger.warn(
                    "Parent fragment {} is not downloaded and node exists in child fragment, deciding to keep the pseudo root {}",
                    fragment.getKey(), childInode);

                // Parent not downloaded: the node and its inode-key pair are deleted together and
                // the pseudo root stays, so the child is loaded through the pseudo root.
                BatchWriter batch = repository.createWriteBatch();
                repository.deleteInodeKeyPair(childFragmentRootNode.getInode(), batch);
                repository.deleteNodeById(childFragmentRootNode.getFolderId(), batch);
                batch.commit();

                childFragmentRootNode = null;
                childPseudoRoot = pseudoRootNodeToBeDeleted;
              }
            } else {
              // There's no node in the child fragment
              childPseudoRoot = repository.getPseudoRootNode(childInode);
              // No node: a child with no pseudo root either, or any child of a downloaded parent,
              // is dropped from the parent fragment, which is persisted; a downloaded parent's
              // child first has its pseudo root deleted, and the downloaded parent is hidden.
              if (childPseudoRoot == null || fragment.isDownloaded()) {
                if (childPseudoRoot == null) {
                  Loggers.systemLogger.error("Could not get fragment root node or pseudo root node from DB: {}", childKey);
                } else {
                  Loggers.systemLogger.error("Found a yellow fragment under a blue fragment, undo to force green root node recreation: {}", childKey);
                  repository.deletePseudoRootNode(childInode);
                }

                fragment.removeChildKey(childKey);
                repository.updateFragment(fragment);

                if (fragment.isDownloaded())
                  fragment.setHidden(true);

                return null;
              }
            }

            // Exactly one of the node and the pseudo root is non-null on every path that reaches
            // here.
            return new InodeView(childFragmentRootNode, childPseudoRoot);
          });
        }
      }
    }

    // An empty result is reported but not fatal: the node still receives the empty set below.
    if (fragments.isEmpty()) {
      FileSystemCore.instance.reportError("MetadataManager", "", "Could not get fragments from DB - "+inodeView.getSize()+", "+inodeView.getPath(), "");
    }

    if (fragmentRootNode != null) {
      fragmentRootNode.setFragmentSet(fragments);
    }

    // Recursion comes after every fragment of this level is registered, so a child's lookups by
    // key can find its parent fragment in the store.
    for (InodeView child : children.values()) {
      loadFragmentsForInode(child, fragmentType);
    }
  }

  /**
   * Reads one fragment per index of the view, keyed by DirectoryMetadataCodec.formatKey of the
   * view's getSize() value and the index; missing records are dropped, and the LinkedHashSet keeps
   * index order while removing duplicates.
   */
  private LinkedHashSet<Fragment> fragmentsOf(InodeView inodeView) {
    return inodeView.getIndexValues().stream()
        .map(index -> repository.getFragment(DirectoryMetadataCodec.formatKey(inodeView.getSize(), index)))
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Replays the stored CREATE operations, then the RENAME ones, through processNodeOperation and
   * logs a count summary for each pass. Every CREATE, and every RENAME flagged new, passes its
   * inode to namespace.setVersion. The counters are AtomicIntegers because the forEach lambdas
   * need effectively final holders.
   */
  public void summarizeNodeOperations() {
    // The stream is closed by try-with-resources when the pass ends or throws.
    try (var stream = repository.getCreateOperations()) {
      AtomicInteger totalCalls = new AtomicInteger();
      AtomicInteger summaryDirty = new AtomicInteger();
      AtomicInteger summaryDeletedOps = new AtomicInteger();
      AtomicInteger summaryDeletedTempFiles = new AtomicInteger();
      AtomicInteger errors = new AtomicInteger();

      stream.forEach(op -> {
        totalCalls.incrementAndGet();

        processNodeOperation(op, summaryDirty, summaryDeletedOps, summaryDeletedTempFiles, errors);

        namespace.setVersion(op.getInode());     
      });

      Loggers.systemLogger.info("Summary for CREATE node operations - totalCalls: {}, setDirty: {}, deletedOps: {}, deletedTempFiles: {}, errors: {}",
          totalCalls.get(), summaryDirty.get(), summaryDeletedOps.get(), summaryDeletedTempFiles.get(), errors.get());
    }

    try (var stream = repository.getRenameOperations()) {
      AtomicInteger totalCalls = new AtomicInteger();
      AtomicInteger summaryDirty = new AtomicInteger();
      AtomicInteger summaryDeletedOps = new AtomicInteger();
      AtomicInteger summaryDeletedTempFiles = new AtomicInteger();
      AtomicInteger errors = new AtomicInteger();

      stream.forEach(op -> {
        totalCalls.incrementAndGet();

        processNodeOperation(op, summaryDirty, summaryDeletedOps, summaryDeletedTempFiles, errors);

        if (op.isNew())
          namespace.setVersion(op.getInode());
      });
        
      Loggers.systemLogger.info("Summary for RENAME node operations - totalCalls: {}, setDirty: {}, deletedOps: {}, deletedTempFiles: {}, errors: {}",
          totalCalls.get(), summaryDirty.get(), summaryDeletedOps.get(), summaryDeletedTempFiles.get(), errors.get());
    }
  }

  /**
   * Handles one stored operation: a node that still exists has its fragment tracked and, if not
   * yet dirty, is set dirty and written; a lock-file node is deleted as a temp node instead; a
   * missing node has its operation deleted. Any exception is logged and counted, so one bad
   * operation does not stop the pass.
   */
  private void processNodeOperation(NodeOperation op, AtomicInteger summaryDirty, AtomicInteger summaryDeletedOps, AtomicInteger summaryDeletedTempFiles, AtomicInteger errors) {
    try {
      // The operation's db pointer is a node key, resolved in the operation's own fragment type
      // with parent relinking through getNodeByInodeType.
      FileNode node = getNodeByInodeType(op.getDbPointer(), op.getFragmentType());

      if (node != null) {
        if (CommonUtils.isLockFileName(node.getName())) {
          Loggers.systemLogger.debug("NodeOperation:: " + node.getName() + " - " + node.getInode() + " for operation " + op.getNodeType() + " belongs to a temp file, deleting it");
          directoryService.deleteTempNode(node);
          summaryDeletedTempFiles.incrementAndGet();
          return;
        }
        // Tracking comes before the dirty check, so the fragment is marked even for a node that is
        // already dirty.
        trackFragmentWithPath(node.getRootFragment(), node.getName(), false);

        FileHistory fileHistory = node.getFileHistory();

        // Used only in the log lines; a node without a file history counts as having local blocks.
        boolean hasLocalBlocks = true;
        if (fileHistory != null) {
          hasLocalBlocks = fileHistory.getCurrentVersion().hasLocalBlocks();
        }

        if (!node.isDirty()) {
          Loggers.systemLogger.debug("NodeOperation:: " + node.getName() + " - " + node.getInode() + " for operation " +
              op.getNodeType() + " was not dirty, setting it dirty. Has local blocks? " + hasLocalBlocks);

          node.setDirty(true);
          putNode(node);
          summaryDirty.incrementAndGet();
        } else {
          Loggers.systemLogger.debug("NodeOperation:: " + node.getName() + " - " + node.getInode() + " for operation " +
              op.getNodeType() + " is dirty. Has local blocks? " + hasLocalBlocks);
        }
      } else {
        String opName = null;

        // Only a RENAME carries a path history; its last entry is the latest path, e.g. ["/v/a/",
        // "/v/b/"] logs "/v/b/".
        if (op.getNodeType() == NodeOperationType.RENAME) {
          List<String> pathHistory = op.getPathHistory();

          if (pathHistory != null) {
            opName = pathHistory.get(pathHistory.size() - 1);
          }
        }

        Loggers.systemLogger.debug("NodeOperation:: " + opName + " - " + op.getInode() + " for operation " + op.getNodeType() + " no longer exists, deleting it");
        // The operation is deleted by its ctime.
        repository.deleteNodeOperation(op.getCtime());
        summaryDeletedOps.incrementAndGet();
      }
    } catch (Exception e) {
      Loggers.systemLogger.error("Error while processing initial NodeOperations on {} to set dirty fragment for operation {}", namespace.getNamespaceId(), op, e);
      errors.incrementAndGet();
    }
  }

  public DirectoryNamespace getContext() {
    return namespace;
  }

  /**
   * Finds which namespace owns a path by descending through nested shared roots. Example: target
   * "/Vol/docs/x" with "Vol" among the shared roots: index 1, next 4, name "Vol", index 5; "Vol"
   * is not the last segment, so the walk moves to Vol's store, where "docs" is no shared root and
   * Vol's namespace is returned.
   */
  public DirectoryNamespace getNodeForPath(String target, FragmentType fragmentType) throws InternalErrorException {
    FileNode declaredRoot = getRootNode(fragmentType);
    // Only a root named "/" may resolve across namespaces.
    if (!declaredRoot.getName().equals("/")) {
      throw new InternalErrorException("This is not the root manager");
    }

    if (declaredRoot.getPath().equalsIgnoreCase(target)) {
      return namespace;
    }

    int index = ROOT_DEPTH;
    FileNode resolved = declaredRoot;
    // With no shared roots at all, the call fails rather than answering with this namespace.
    if (getSharedRoots(fragmentType).size() == 0) {
      throw new InternalErrorException("There are no volumes nor shared folders!");
    }

    while (resolved.getNamespace().getMetadataStore().getSharedRoots(fragmentType) != null) {
      int next = target.indexOf(Constants.SLASH_STRING, index);
      if (next == -1)
        next = target.length();
      String name = target.substring(index, next);
      index = next + 1;
      NavigableMap<String, FileNode> childVolumes = resolved.getNamespace().getMetadataStore().getSharedRoots(fragmentType);
      // A matching name that is not the last segment descends; a match on the last segment returns
      // that shared root's namespace; no match returns the namespace reached so far.
      if (childVolumes.containsKey(name) && next != target.length()) {
        resolved = childVolumes.get(name);
      } else {
        if (childVolumes.containsKey(name) && next == target.length()) {
          return childVolumes.get(name).getNamespace();
        } else {
          return resolved.getNamespace();
        }
      }
    }

    throw new InternalErrorException("There are no volumes nor shared folders!");
  }

  /**
   * Drops the fragment from the store's tracking and from the repository; a null fragment is
   * ignored.
   */
  public void removeFragment(Fragment fragment) {
    if (fragment == null)
      return;

    fragmentCache.untrackFragment(fragment);
    repository.deleteFragment(fragment);
  }

  /**
   * Flushes the repository's pending fragment deletes.
   */
  public void clearDownloadQueue() {
    repository.flushPendingFragmentDeletes();
  }

  /**
   * Flat traversal that downloads a missing fragment on the way.
   */
  public Fragment getFragmentByPath(String path, FragmentType fragmentType) {
    return findFragmentByPath(path, false, fragmentType);
  }

  /**
   * With noDownload, a non-downloaded fragment on the path is not fetched: lookupFragmentOutcome
   * throws StateException for it, except one with cloud version -3, which is walked through, and
   * the fragment found is returned as is.
   */
  public Fragment findFragmentByPath(String path, boolean noDownload, FragmentType fragmentType) {
    return resolveFragmentByPath(path, TraversalKind.flat(), noDownload, fragmentType);
  }

  /**
   * Deep traversal resolves child indexes with flatIndexOf instead of lookupFlatIndex, and always
   * downloads a non-downloaded fragment.
   */
  public Fragment downloadFragmentByPath(String path, FragmentType fragmentType) {
    return resolveFragmentByPath(path, TraversalKind.deep(), false, fragmentType);
  }

  /**
   * Looks the path up and, while the outcome says a fragment must be downloaded, waits for disk
   * space, downloads it and looks the path up again, since a freshly read fragment can lead the
   * walk into a child fragment that also needs downloading. Returns the final fragment, the
   * fragment as first found when noDownload is set or nothing is missing, or null when a download
   * fails.
   */
  private Fragment resolveFragmentByPath(String path, TraversalKind kind, boolean noDownload, FragmentType fragmentType) {
    FragmentOutcome outcome = lookupFragmentOutcome(path, fragmentType, kind, noDownload);
    // Existing outcome or noDownload: the fragment is returned without any download.
    if (!outcome.isCreated() || noDownload) {
      return outcome.getFragment();
    }

    while (outcome.isCreated()) {
      // Only a fragment still not downloaded is fetched; otherwise the path is simply looked up
      // again.
      if (!outcome.getFragment().isDownloadedLocked()) {
        // A non-downloaded fragment has been found: wait until space is available
        while (!hasDiskSpace()) {
          Loggers.systemLogger.warn("Waiting for available space to download fragment {} ....", outcome.getFragment().getKey());
          try {
            // Polls every 2500 ms with no upper bound; an interrupt restores the flag and ends the
            // wait with a RuntimeException.
            Thread.sleep(2500);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
          }
        }

        namespace.lockRead();
        // The namespace read lock is held for the whole download attempt and released in the
        // finally below, whatever happens.
        try {
          String parentFragmentKey = outcome.getFragment().getParentKey();
          // A parent counts as downloaded when a reference on it can be taken, and a null key
          // always does; the reference keeps it while the child is read and is dropped in the
          // finally. When it cannot be taken nothing is downloaded and the path is looked up again
          // at once.
          if (isParentDownloaded(parentFragmentKey, fragmentType)) {
            boolean lookupAgain = true;
            try {
              // Checked again under the read lock, since another thread may have downloaded it
              // while this one waited for space.
              if (!outcome.getFragment().isDownloadedLocked()) {
                if (hasDiskSpace()) {
                  Loggers.systemLogger.info("Starting fragment download on demand {} via path request '{}'", outcome.getFragment().getKey(), path);

                  // The fragment holds a reference during deserialization, released even if it
                  // throws.
                  outcome.getFragment().addReference();
                  try {
                    namespace.getFragmentDeserializer().deserializeOnDemand(outcome.getFragment(), fragmentType);
                  } finally {
                    outcome.getFragment().releaseReference();
                  }
                } else {
                  lookupAgain = false;
                }
              }
            } finally {
              releaseParentFragment(parentFragmentKey, fragmentType);
            }
            // No space left in the meantime: retry without looking up again
            if (!lookupAgain)
              continue;
          }
        } catch (PlainException e) {
          // A failed download ends the whole request with null; the read lock is still released by
          // the finally.
          Loggers.systemLogger.error("Could not download fragment on demand for path '{}'", path, e);
          return null;
        } finally {
          namespace.unlockRead();
        }
      }

      // Looked up again with download allowed, as the walk may now pass the fragment just read.
      outcome = lookupFragmentOutcome(path, fragmentType, kind, false);
    }

    return outcome.getFragment();
  }

  /**
   * Walks from the type's root node down the fragment tree to the fragment holding the path, under
   * the namespace-wide monitor shared with detachFlatFragments and moveFragmentRoots, so those
   * cannot change the tree mid-walk. Returns empty for a "/" root, a foreign path or the root path
   * itself, created for a fragment that must be downloaded first, and existing otherwise.
   */
  private FragmentOutcome lookupFragmentOutcome(String path, FragmentType fragmentType, TraversalKind kind, boolean noDownload) {
    // Interning gives every caller with the same namespace id the same monitor object; a thread
    // already holding it, as when moveFragmentRoots calls detachFlatFragments, re-enters it.
    synchronized (("LOOKUP_FRAGMENT" + namespace.getNamespaceId()).intern())  {

      FileNode declaredRoot = getRootNode(fragmentType);

      // The root fragment (of a namespace) contains nodes of all volumes
      if (declaredRoot.getPath().equals("/")) {
        return FragmentOutcome.empty();
      }

      // A path that does not start with the root path cannot belong to the namespace
      if (!CommonUtils.startsWithIgnoreCase(path, declaredRoot.getPath())) {
        Loggers.systemLogger.error("!!! PATH DOES NOT BELONG TO CORRECT NAMESPACE", new Exception("just for the stack trace"));
        return FragmentOutcome.empty();
      }

      if (declaredRoot.getPath().equalsIgnoreCase(path)) {
        Loggers.systemLogger.error("!!! FRAGMENT PATH IS ROOT PATH {}", declaredRoot.getPath(), new Exception("just for the stack trace"));
        return FragmentOutcome.empty();
      }

      // The answer so far; it ends as the deepest fragment reached on the path.
      Fragment fragment = null;
      boolean dive = true;
      FileNode current = declaredRoot;
      // Drill down the fragments nodes to extract the leaf fragment
      while (dive) {
        dive = false;
        var flatFragments = current.getFlatFragments();
        if (flatFragments == null) {
          Loggers.systemLogger.error("!!! FRAGMENT NODE (BY PATH {}) HAS NO FLAT FRAGMENTS ON {} | {}", path, current.getPath(), current.getInode());
          return FragmentOutcome.empty();
        }

        if (current.getPath().equalsIgnoreCase(path)) {
          fragment = current.getRootFragment();
          break;
        }

        // The first name below the current fragment root: for current "/v" and path "/v/a/b" the
        // rest is "/a/b", which splits into "", "a", "b", so "a" is taken.
        String childName = path.substring(current.getPath().length(), path.length()).split("/")[1];
        // Flat traversal uses lookupFlatIndex and deep traversal flatIndexOf, both turning the
        // child name into a flat-fragment index; null means no flat fragment covers the name.
        Integer resolvedIndex = switch (kind) {
          case TraversalKind.FlatTraversal ignored -> current.lookupFlatIndex(childName);
          case TraversalKind.DeepTraversal ignored -> current.flatIndexOf(childName);
        };
        if (resolvedIndex == null) {
          return FragmentOutcome.empty();
        }
        int childIndex = resolvedIndex;
        // The index must exist in the node's flat fragments; a missing entry stops the lookup with
        // IllegalStateException.
        fragment = flatFragments.get(childIndex);
        if (fragment == null) {
          Loggers.systemLogger.error("!!! COULD NOT FIND FLAT FRAGMENT (path = {} | current path = {} | child name = {} | child index = {} | indexes = {})", path, current.getPath(), childName, childIndex, flatFragments.keySet());
          throw new IllegalStateException("could not find flat fragment from index " + childIndex);
        }

        // A fragment with cloud version -3 may be passed through when no download is requested
        if (!fragment.isDownloadedLocked() && (!noDownload || fragment.getCloudVersion() != -3L)) {
          // With noDownload only cloud version -3 passes; any other non-downloaded fragment is
          // refused with StateException rather than returned for download.
          if (noDownload) {
            Loggers.systemLogger.error("!!! REQUEST BY PATH FOR A NON-DOWNLOADED FRAGMENT WHEN IT IS BEING MERGED (path = {}, key = {})", fragment.getPath(), fragment.getKey());
            throw new StateException(String.format("request by path for a non-downloaded fragment when it is being merged: %s", fragment.getKey()));
          }

          // The caller, resolveFragmentByPath, downloads it and walks again.
          Loggers.systemLogger.info("Fragment {} needs to be downloaded via path request '{}'", fragment.getKey(), path);
          return FragmentOutcome.ofCreated(fragment);
        }

        // No child fragments: this fragment holds the path.
        List<String> indexedFragments = fragment.getChildKeys();

        if (indexedFragments == null || indexedFragments.isEmpty())
          break;

        // Finds the child fragment whose root node's path equals the path or prefixes it followed
        // by a slash, so "/v/ab" is not taken for "/v/a"; keys not in the store are skipped, and
        // fragments without a root node are logged and skipped.
        for (String key : indexedFragments) {
          Fragment subFragment = fragmentCache.getFragment(key, fragmentType);

          if (subFragment != null) {
            if (subFragment.getRootNode() == null) {
              Loggers.systemLogger.error("NO ROOT NODE FOUND FOR {} on current {}", subFragment.getKey(), current.getInode());
              continue;
            }

            if (CommonUtils.startsWithIgnoreCase(path, subFragment.getRootNode().getPath() + Constants.SLASH_STRING) || path.equalsIgnoreCase(subFragment.getRootNode().getPath())) {
              current = subFragment.getRootNode();
              dive = true;

              break;
            }
          }
        }
      }

      // Reached when the walk stops at a leaf fragment, at a fragment with no matching child, or
      // at a fragment root whose path is the path.
      return FragmentOutcome.ofExisting(fragment);
    }
  }

  /**
   * Climbs parents without relinking.
   */
  public Fragment getFragmentForNode(FileNode node, FragmentType fragmentType) {
    return findFragmentForNode(node, fragmentType, false);
  }

  /**
   * Climbs parent pointers from the node, loading each parent from the repository, until a parent
   * heads fragments (fragment-root type or flat fragments), then asks that parent which flat
   * fragment holds the child it was reached from. For /v/a/b/f with only a heading fragments, the
   * climb goes f, b, a and returns a's fragment for "b". The live and trash roots belong to no
   * fragment. With onlyInTree, a parent that does not list its child by name is relinked first.
   */
  private Fragment findFragmentForNode(FileNode node, FragmentType fragmentType, boolean onlyInTree) {
    if (fragmentType.equals(FragmentType.LIVE) && (node.getInode() == liveRootNode.getInode())) {
      // The root of the namespace does not belong to any fragment
      return null;
    }

    if (fragmentType.equals(FragmentType.TRASH) && (node.getInode() == trashRootNode.getInode())) {
      // The trash of the namespace does not belong to any fragment
      return null;
    }

    FileNode lastValidParent = null;
    FileNode child = node;
    do {
      // From the second pass on, the parent found last becomes the child whose parent is loaded.
      child = lastValidParent != null ? lastValidParent : child;
      CacheValue childPointer = child.getParentPointer();

      // Loaded by the parent pointer's node key; null when that record is gone.
      lastValidParent = repository.loadNode(childPointer.getNodeKey(), false);

      // Ensure correct parent is linked to the child
      if (onlyInTree && (lastValidParent == null || lastValidParent.getChildren().get(child.getName()) == null)) {
        lastValidParent = relinkParent(childPointer, lastValidParent, child, node);
      }
      // When no parent is found, the inode-key table is read for the parent inode only to log what
      // exists there; the loop then ends with no parent.
      if (lastValidParent == null) {
        CacheValue potentialParent = repository.getInodeKeyPair(childPointer.getParentInode());
        if (potentialParent != null) {
          FileNode potentialParentNode = repository.loadNode(potentialParent.getNodeKey(), false);
          if (potentialParentNode == null) {
            Loggers.systemLogger.info("INFO: PARENT OF {} | parent of inode {} is null! Parent inode: {}. " +
                "Searching fragment for node {} | inode: {} | InodeCheck: {}", child.getName(), child.getInode(), child.getParentPointer().getParentInode(), node.getName(), node.getInode(), false);
          } else {
            // Diagnostic values for the log only: whether the found parent has children, and the
            // first block of the node's current version.
            boolean firstInodeKeyPairCheck = !potentialParentNode.getChildren().isEmpty();
            boolean secondInodeKeyPairCheck = false;
            String secondNameCheck = null;
            if (node.isVersioned()) {
              BlockMetadata blockMetadata = node.getFileHistory().getCurrentVersion().getBlocks().get(0);
              if (blockMetadata != null) {
                secondInodeKeyPairCheck = blockMetadata.isInPlace();
                secondNameCheck = blockMetadata.getDataId();
              }
            }
            Loggers.systemLogger.info("INFO: PARENT OF {} | parent of inode {} is null! Parent inode: {}. " +
                "Searching fragment for node {} | inode: {} | InodeCheck: {} | NameChecks: {} | isInPlace: {} | ExtraInternalId: {}", child.getName(), child.getInode(), child.getParentPointer().getParentInode(), node.getName(), node.getInode(), true, firstInodeKeyPairCheck, secondInodeKeyPairCheck, secondNameCheck);
          }
        } else {
          Loggers.systemLogger.info("ERROR: PARENT OF {} | parent of inode {} is null! Parent inode: {}. " +
              "Searching fragment for node {} | inode: {}", child.getName(), child.getInode(), child.getParentPointer().getParentInode(), node.getName(), node.getInode());
        }
      }
      // a folder heading fragments of its own mostly keeps the type DIR (a split sets none, nor a read from the clouds):
      // its flat fragments tell it, as they tell it to the serializer
    } while (lastValidParent != null && !lastValidParent.getNodeType().isFragmentRoot() && !lastValidParent.hasFlatFragments());

    // A parent reached without any flat fragments yields null.
    if ((lastValidParent.getFlatFragments() == null) || lastValidParent.getFlatFragments().isEmpty()) {
      Loggers.systemLogger.error("!!! FRAGMENT NODE (BY INODE) HAS NO FLAT FRAGMENTS: {}", lastValidParent.getName());
      return null;
    }

    // The answer is the parent's flat fragment covering the child's name; none gives null.
    Fragment fragment = lastValidParent.getChildFragment(child.getName());

    if (fragment == null) {
      Loggers.systemLogger.error("!!! FRAGMENT NODE (BY INODE) HAS NO FLAT FRAGMENT BY CHILD NAME: {} -> {}", lastValidParent.getName(), child.getName());
      return null;
    }

    return fragment;
  }

  /**
   * Make sure the parent points to the right child.
   * @param childPointer pointer in the inode-key pairs table to get the parent inode and parent key from
   * @param lastValidParent node object if it is found after loading, otherwise null
   * @param child child node of the parent
   * @param node initial node that was checked for its fragment
   * @return a valid parent node with the right child linked if possible, otherwise null
   */
  private FileNode relinkParent(CacheValue childPointer, FileNode lastValidParent, FileNode child, FileNode node) {
    // A versioned node is relinked only when its current version has no local blocks, and one
    // without a file history not at all; a non-versioned node always is.
    boolean needsRelink = false;
    if (node.isVersioned()) {
      FileHistory fileHistory = node.getFileHistory();
      if (fileHistory != null) {
        needsRelink = !fileHistory.getCurrentVersion().hasLocalBlocks();
      }
    } else {
      needsRelink = true;
    }

    if (!needsRelink) {
      return null;
    }

    // A parent not loadable through the child's pointer is looked for through the inode-key pair
    // of the parent inode; with neither, there is no relink.
    if (lastValidParent == null) {
      CacheValue potentialParent = repository.getInodeKeyPair(childPointer.getParentInode());
      if (potentialParent != null) {
        lastValidParent = repository.loadNode(potentialParent.getNodeKey(), false);
      }

      if (lastValidParent == null)
        return null;
    }

    // The parent is reloaded under its folder lock, so the children checked and changed are those
    // of the locked copy; if no lock is obtained nothing is linked and the unlocked parent is
    // returned.
    FolderHandle lockHandle = lockNodeById(lastValidParent.getFolderId());
    try {
      if (lockHandle != null) {
        lastValidParent = lockHandle.getFolder();

        CacheValue validChild = lastValidParent.getChildren().get(child.getName());

        // Free name: the child is added under its own name, its parent pointer set, and both
        // records written in one batch.
        if (validChild == null) {
          lastValidParent.putChild(child.getName(), child.getPointer(), true, lockHandle);
          child.setParentPointer(lastValidParent.getPointer());

          BatchWriter batch = repository.createWriteBatch();
          repository.writeNode(lastValidParent, batch);
          repository.writeNode(child, batch);
          batch.commit();

          Loggers.systemLogger.info("Child-Parent link - {}-{} - {}-{}", lastValidParent.getName(), lastValidParent.getInode(), child.getName(), child.getInode());
        } else if (validChild.getParentInode() != child.getInode()) {
          // The name is taken by another node: link the child under a free name
          String suffix = "_new_link";
          // Example: "a" becomes "a_new_link", and "a_new_link_new_link" if that is also taken;
          // the child record is renamed to match.
          String newName = child.getName() + suffix;
          while (lastValidParent.getChildren().containsKey(newName)) {
            newName += suffix;
          }

          child.setName(newName);

          lastValidParent.putChild(newName, child.getPointer(), true, lockHandle);
          child.setParentPointer(lastValidParent.getPointer());

          BatchWriter batch = repository.createWriteBatch();
          repository.writeNode(lastValidParent, batch);
          repository.writeNode(child, batch);
          batch.commit();

          Loggers.systemLogger.info("Child-Parent link on 2nd clause - {}-{} - {}-{}", lastValidParent.getName(), lastValidParent.getInode(), child.getName(), child.getInode());
        }
      }
    } finally {
      unlockNodeMetadata(lockHandle);
    }

    // Returned even when the lock could not be taken, so the caller goes on with the parent as
    // loaded.
    return lastValidParent;
  }

  /**
   * Delegates to the directory service.
   */
  public boolean hasDiskSpace() {
    return directoryService.hasFreeSpace();
  }

  /**
   * Removes fragments left empty or orphaned when a node leaves a folder; callers pass the folder
   * as node and the leaving node as lastValidParent. If the folder spreads its children over more
   * than one flat fragment and none of its entries still refers to the leaving node's fragment,
   * that fragment gets a DELETE operation and is unlinked. With the flag false, every flat
   * fragment of the leaving node is also scheduled for DELETE. Nothing happens when the leaving
   * node is the type's root.
   */
  public void detachFlatFragments(FileNode node, FileNode lastValidParent, boolean isDeleteOrvolumeParent, FragmentType fragmentType, BatchWriter batch) {
    synchronized (("LOOKUP_FRAGMENT" + namespace.getNamespaceId()).intern())  {

      FileNode fragmentRootNode = getRootNode(fragmentType);
      if (lastValidParent.getInode() == fragmentRootNode.getInode()) {
        return;
      }

      if (node.hasFlatFragments()) {
        // A folder whose flat fragments are null counts as one, so its single fragment is never
        // deleted here.
        int flatFragmentsCount = 1;
        if (node.getFlatFragments() != null)
          flatFragmentsCount = node.getFlatFragments().size();
        if (flatFragmentsCount > 1) {
          // The fragment that held the leaving node's entry, e.g. flat fragment 2 of a folder with
          // {0, 1, 2}; with no entry of the folder still counted for index 2, fragment 2 is
          // deleted and its slot released.
          Fragment fragment = lastValidParent.getRootFragment();
          int refCounter = node.countFragmentRefs(fragment.getIndex());
          if (refCounter == 0) {
            // The DELETE is recorded as an operation in the caller's batch, while the fragment
            // leaves the store at once, before the batch commits.
            FragmentOperation run = new FragmentOperation(
                fragment.getKey(),
                fragment.getRootNode().getPath(),
                FragmentOperationType.DELETE,
                fragment.getCloudVersion(),
                System.currentTimeMillis(),
                fragmentType,
                null);
            repository.putFragmentOperation(run, batch);
            Loggers.systemLogger.info("===== Deleting {} fragment belonging to deleted node {}", fragmentType, fragment);
            FileSystemCore.instance.logManualDelete(fragment, "Manually #1 via " + (isDeleteOrvolumeParent ? "rename" : "delete"));
            fragmentCache.removeFragment(fragment.getKey(), fragmentType);
            // The parent fragment drops the key, is written in the batch and is tracked for
            // upload.
            if (fragment.getParentKey() != null) {
              Fragment parentFragment = fragmentCache.getFragment(fragment.getParentKey(), fragmentType);
              parentFragment.removeChildKey(fragment.getKey());
              repository.updateFragment(parentFragment, batch);
              trackFragmentWithPath(parentFragment, null, false);
            }
            // The folder's flat-fragment slot is released and the folder rewritten in the same
            // batch.
            node.releaseFlatFragment(fragment.getIndex());
            repository.writeNode(node, batch);
          }
        }
      }
      
      // With the flag false the leaving node's own flat fragments all go with it; with true they
      // stay, and moveFragmentRoots, which passes true, moves them under the new fragment itself.
      if (lastValidParent.hasFlatFragments() && !isDeleteOrvolumeParent) {
        ConcurrentNavigableMap<Integer, Fragment> flatFrags = lastValidParent.getFlatFragments();
        if (flatFrags != null && !flatFrags.isEmpty()) {
          // A parent fragment not found in the store is skipped.
          for (Fragment fragment : flatFrags.values()) {
            FragmentOperation run = new FragmentOperation(
                fragment.getKey(),
                fragment.getRootNode().getPath(),
                FragmentOperationType.DELETE,
                fragment.getCloudVersion(),
                System.currentTimeMillis(),
                fragmentType,
                null);
            repository.putFragmentOperation(run, batch);
            fragmentCache.removeFragment(fragment.getKey(), fragmentType);
            if (fragment.getParentKey() != null) {
              Fragment parentFragment = fragmentCache.getFragment(fragment.getParentKey(), fragmentType);
              if (parentFragment != null) {
                parentFragment.removeChildKey(fragment.getKey());
                repository.updateFragment(parentFragment, batch);
                trackFragmentWithPath(parentFragment, null, false);
              }
            }
            Loggers.systemLogger.info("===== Deleting {} flat fragment of deleted node {}", fragmentType, fragment);
            FileSystemCore.instance.logManualDelete(fragment, "Manually #2 via delete");
          }
        }
      }
    }
  }

  /**
   * Keeps the fragment tree in step with a node's move or rename from oldFragment to newFragment.
   * Fragment root paths in the moved subtree are rewritten first; if the fragment changed, the old
   * folder may lose the node's slot through detachFlatFragments, and every child fragment that
   * moves with the node is reparented to newFragment, placed in the target tree's type and
   * recorded as a MOVE operation in the batch. Volumes are left alone.
   */
  public void moveFragmentRoots(FileNode node, Fragment oldFragment, Fragment newFragment, CacheValue oldParentPointer, String newPath, FragmentType fragmentType, BatchWriter batch) {
    if (node.isVolume()) {
      return;
    }
    synchronized (("LOOKUP_FRAGMENT" + namespace.getNamespaceId()).intern())  {

      // Only non-versioned nodes rewrite subtree paths here; a versioned node just takes its new
      // path below.
      if (!node.isVersioned()) {
        // Adjust the path of this node and its children that are directories.
        if (!node.hasFlatFragments()) {
          // A folder that heads no fragments may still contain child fragments of the old
          // fragment; the distinct root nodes below the folder are renamed, then the folder's own
          // path.
          List<FileNode> parentFragmentRoots = collectFragmentParentNodes(node, oldFragment, fragmentType);
          for (FileNode onfn : parentFragmentRoots)
            renameSubtreePaths(onfn, node.getPath(), newPath, fragmentType);
          node.setPath(newPath);
        } else {
          // A folder heading fragments rewrites its own path and walks down its child fragments.
          renameSubtreePaths(node, node.getPath(), newPath, fragmentType);
        }
      }

      // Same fragment: only paths change, no fragment record moves.
      if (newFragment.equals(oldFragment)) {
        return;
      }

      // Detach only when the old parent pointer still matches the old fragment root pointer
      CacheValue previousParentPointer = oldFragment.getRootNode().getPointer();
      if (oldParentPointer != null && (oldParentPointer.getParentInode() == previousParentPointer.getParentInode() && oldParentPointer.getNodeKey() == previousParentPointer.getNodeKey())) {
        // Passed in rename mode, so only the slot cleanup of the old folder can run.
        detachFlatFragments(oldFragment.getRootNode(), node, true, fragmentType, batch);
      }

      if (node.isVersioned()) {
        node.setPath(newPath);
        return;
      }

      // Each of the node's own flat fragments moves under newFragment as its child.
      if (node.hasFlatFragments()) {
        Loggers.systemLogger.info("Moving an entire {} fragment if needed: {} - {}", fragmentType, node.getName(), node.getInode());
        if (node.getFlatFragments() != null) {
          for (Fragment fragment : node.getFlatFragments().values()) {
            Loggers.systemLogger.info("- Moving flat fragment {} to {}", fragment, newFragment.getKey());
            fragment.setParentKey(newFragment.getKey());
            oldFragment.removeChildKey(fragment.getKey());
            newFragment.addChildKey(fragment.getKey());
            repository.updateFragment(fragment, batch);
            // The fragment's root node points at its new parent fragment.
            fragment.getRootNode().setRootNode(newFragment);
            // Also moves it and its descendants between the live and trash trees when the types
            // differ.
            moveFragmentType(fragment, fragmentType);

            // The MOVE operation carries the fragment's current cloud version and new root path.
            FragmentOperation run = new FragmentOperation(
                fragment.getKey(),
                fragment.getRootNode().getPath(),
                FragmentOperationType.MOVE,
                fragment.getCloudVersion(),
                System.currentTimeMillis(),
                fragmentType,
                null);
            repository.putFragmentOperation(run, batch);
          }
        }

        // Both parent fragments are written once, after all children moved.
        repository.updateFragment(newFragment, batch);
        repository.updateFragment(oldFragment, batch);
      } else if (oldFragment.getChildKeys() != null && !oldFragment.getChildKeys().isEmpty()) {
        // A plain folder inside oldFragment: the child fragments of oldFragment rooted at or below
        // the folder move with it.
        Loggers.systemLogger.info("Moving a folder inside a {} fragment: {} - {}. Fragment: {}", fragmentType, node.getName(), node.getInode(), oldFragment);

        // Iterate over a copy since the child keys are modified in the loop
        for (String childKey : new ArrayList<>(oldFragment.getChildKeys())) {

          // Looked up in the store without a type.
          Fragment fragment = fragmentCache.getFragment(childKey);

          // Prefix plus slash, or an exact match, so a sibling "/v/ab" of "/v/a" stays.
          if (CommonUtils.startsWithIgnoreCase(fragment.getPath(), node.getPath() + Constants.SLASH_STRING) || fragment.getPath().equalsIgnoreCase(node.getPath())) {
            Loggers.systemLogger.info("-- Moving flat fragment {} to {}", fragment, newFragment.getKey());
            fragment.setParentKey(newFragment.getKey());
            oldFragment.removeChildKey(fragment.getKey());
            newFragment.addChildKey(fragment.getKey());
            repository.updateFragment(fragment, batch);
            fragment.getRootNode().setRootNode(newFragment);
            moveFragmentType(fragment, fragmentType);

            FragmentOperation run = new FragmentOperation(
                fragment.getKey(),
                fragment.getRootNode().getPath(),
                FragmentOperationType.MOVE,
                fragment.getCloudVersion(),
                System.currentTimeMillis(),
                fragmentType,
                null);
            repository.putFragmentOperation(run, batch);
          }
        }
        repository.updateFragment(newFragment, batch);
        repository.updateFragment(oldFragment, batch);
      }
    }
  }

  /**
   * A fragment moved into the other tree, as by a restore out of the trash, is kept with that
   * tree's fragments, and so are the fragments below it, each marked changed when it leaves the
   * other tree, so that the round uploads them with it.
   */
  private void moveFragmentType(Fragment fragment, FragmentType fragmentType) {
    // Removal from the opposite type's map reports whether the fragment was in the other tree;
    // only then is it tracked as changed.
    if (fragmentCache.removeFragment(fragment.getKey(), fragmentType == FragmentType.LIVE ? FragmentType.TRASH : FragmentType.LIVE) != null) {
      fragmentCache.trackFragment(fragment);
    }
    // Put under the target type in every case, so an entry already there is simply replaced.
    fragmentCache.putFragment(fragment.getKey(), fragment, fragmentType);
    // Descendants found by key in the store move the same way; keys not in the store end that
    // branch.
    for (String childKey : fragment.getChildKeys()) {
      Fragment child = fragmentCache.getFragment(childKey);
      if (child != null) {
        moveFragmentType(child, fragmentType);
      }
    }
  }

  /**
   * Root nodes of the old fragment's child fragments strictly below the node's path, each once by
   * folder id; fragments without root node or path are skipped.
   */
  private List<FileNode> collectFragmentParentNodes(FileNode node, Fragment oldFragment, FragmentType fragmentType) {
    Map<Long, FileNode> parentFragmentRootNodeSet = new HashMap<>();
    for (String childFragmentKey : oldFragment.getChildKeys()) {
      Fragment fragment = fragmentCache.getFragment(childFragmentKey, fragmentType);
      if (fragment == null || fragment.getRootNode() == null || fragment.getPath() == null) continue;
      if (CommonUtils.startsWithIgnoreCase(fragment.getPath(), node.getPath() + Constants.SLASH_STRING)) {
        parentFragmentRootNodeSet.put(fragment.getRootNode().getFolderId(), fragment.getRootNode());
      }
    }

    // Order follows the HashMap and is not defined.
    return new ArrayList<>(parentFragmentRootNodeSet.values());
  }

  /**
   * Rewrites the path of a fragment root node and, through the child fragments of its flat
   * fragments, of every fragment root node below it, swapping the old prefix for the new. Example:
   * old "/v/a", new "/v/b", node "/v/a/x" becomes "/v/b/x". A node already under the new root plus
   * a slash keeps its path.
   */
  private void renameSubtreePaths(FileNode rootNode, String oldRelocationRoot, String newRelocationRoot, FragmentType fragmentType) {
    if (rootNode == null)
      return;

    String currentFNodePath = rootNode.getPath();

    if (!CommonUtils.startsWithIgnoreCase(currentFNodePath, newRelocationRoot + Constants.SLASH_STRING))
      rootNode.setPath(newRelocationRoot + currentFNodePath.substring(oldRelocationRoot.length()));

    ConcurrentNavigableMap<Integer, Fragment> flatFragments = rootNode.getFlatFragments();
    if (flatFragments == null) {
      return;
    }

    for (Fragment fragment : flatFragments.values()) {
      if (fragment.getChildKeys() != null) {
        for (String childKey : fragment.getChildKeys()) {
          Fragment subFragment = fragmentCache.getFragment(childKey, fragmentType);
          if (subFragment != null)
            renameSubtreePaths(subFragment.getRootNode(), oldRelocationRoot, newRelocationRoot, fragmentType);
        }
      }
    }
  }

  /**
   * Creates a node at a path with an inode chosen by createNodeWithInode.
   */
  public FileNode createNode(
          String path,
          NodeType nodeType,
          long mode,
          String userName,
          long lastModified,
          FragmentType fragmentType
  ) throws RetryException, NotContainerException, NoLockAvailableException, OperationNotAllowedException {
    return createNodeWithInode(path, null, nodeType, mode, userName, lastModified, fragmentType);
  }

  /**
   * Returns the node at the path, creating it when only the last segment is missing. "/" gives
   * null, the type's root path gives the root, and a root at "/" refuses writes. The walk restarts
   * from a fresh download when the parent's fragment changed under it; a missing intermediate
   * folder or a folder that cannot be locked gives RetryException with the prefix reached, and a
   * non-folder on the way gives NotContainerException.
   */
  public FileNode createNodeWithInode(
          String path,
          Long inode,
          NodeType nodeType,
          long mode,
          String userName,
          long lastModified,
          FragmentType fragmentType
  ) throws RetryException, OperationNotAllowedException, NotContainerException {
    checkPath(path);
    if (path.equals("/"))
      return null;

    FileNode declaredRoot = getRootNode(fragmentType);
    if (path.equals(declaredRoot.getPath()))
      return declaredRoot;

    if (declaredRoot.getPath().equals("/"))
      throw OperationNotAllowedException.forMountPointWrite();

    // The caller's inode is kept only for FILE and FRAGMENT nodes; other types, or a null inode,
    // take the next namespace version.
    var inodeLockIsNeeded = (nodeType == NodeType.FILE || nodeType == NodeType.FRAGMENT) && (inode != null);
    // Sentinel for not chosen yet, so a retry keeps the inode picked on the first pass.
    long nodeId = Long.MIN_VALUE;

    retry:
    while (true) {
      // Downloading the holding fragment first gives a fragment root node whose children can be
      // walked.
      Fragment fragment = downloadFragmentByPath(path, fragmentType);
      ensureFragmentDownloaded(fragment);

      FileNode parentNode = fragment.getRootNode();
      FileNode loopNode = parentNode;
      boolean finished = false;

      int startIndex = ROOT_DEPTH;
      // A root path of length 1 is "/", from which the walk starts at index 1; any other root must
      // prefix the path.
      if (parentNode.getPath().length() != ROOT_DEPTH) {
        if (!path.toUpperCase().startsWith(parentNode.getPath().toUpperCase())) {
          // The path belongs to a different volume: forward to the parent (root) manager
          throw new RetryException(parentNode.getPath());
        }

        // Example: root "/vol", path "/vol/a/b": the walk starts at 5, reads "a" then "b", and
        // finishes when the next start, 9, passes the path's length, 8.
        startIndex = parentNode.getPath().length() + 1;
      }

      while (!finished) {
        int nextIndex = path.indexOf(Constants.SLASH_STRING, startIndex);
        if (nextIndex == -1)
          nextIndex = path.length();
        String nodeKey = path.substring(startIndex, nextIndex);
        startIndex = nextIndex + 1;
        // A trailing slash also finishes the walk: "/vol/a/" ends after "a" because the next
        // start, 7, equals the length.
        finished = startIndex >= path.length();
        // Checked on the folder reached so far before its children are read.
        if (!loopNode.isDirectory()) {
          throw new NotContainerException(path.substring(0, nextIndex));
        }

        // Keeps the folder being read, which is the parent when the last segment is missing.
        FileNode childNode = loopNode;
        CacheValue childNodePointer = loopNode.getChildren().get(nodeKey);
        if (childNodePointer != null) {
          loopNode = repository.loadNode(childNodePointer.getNodeKey(), false);
        } else {
          loopNode = null;
        }

        // Last segment: an existing node is returned as is, so creating an existing path is
        // harmless.
        if (finished) {
          if (loopNode != null) {
            return loopNode;
          }

          // Chosen only on the first pass that reaches the last segment.
          if (nodeId == Long.MIN_VALUE) {
            nodeId = (inodeLockIsNeeded) ? inode : namespace.getVersion();
          }

          // The new node is created disconnected: it is not in the parent folder's children yet
          FileNode fileNode = createNodeInstance(
              nodeId, nodeKey, nodeType, mode, lastModified,
              childNode.getPointer(), childNode.getNamespace().indexOfPath(userName)
          );

          // Monitor on the interned folder id string, which removal, move and rename also take
          // before their FolderHandles.
          synchronized (DirectoryMetadataCodec.toInternedString(childNode.getFolderId())) {
            FileNode parentFolder = childNode;
            FolderHandle lock;
            // A folder other than the fragment root is reloaded through lockNodeById and its
            // locked copy is what gets written; a null handle means it could not be locked, so the
            // caller retries.
            if (childNode.getFolderId() != parentNode.getFolderId()) {
              lock = lockNodeById(childNode.getFolderId());
              if (lock == null)
                throw new RetryException(path.substring(0, nextIndex));

              parentFolder = lock.getFolder();
            } else {
              // The fragment root itself is locked as already held in memory.
              lock = lockNodeMetadata(parentNode);
            }

            try {
              // A folder with flat fragments may place the new name in another fragment than the
              // one downloaded; the key check catches that and restarts the walk.
              if (parentFolder.hasFlatFragments()) {
                Fragment childFragment = DirectoryMetadataCodec.resolveChildFragment(parentFolder, nodeKey);
                if (!(fragment.getKey().equals(childFragment.getKey()))) {
                  // The retry will pick up the right fragment.
                  continue retry;
                }
              }

              // Another thread may have created the name since the walk; that node is returned
              // instead.
              CacheValue exists = parentFolder.getChildren().get(nodeKey);
              if (exists != null) {
                FileNode child = repository.loadNode(exists.getNodeKey(), false);
                if (child != null) {
                  return child;
                }
              }

              BatchWriter batch = repository.createWriteBatch();

              // Recycle inodes of orphan inode-key pairs, otherwise take a new inode
              CacheValue nodeIdentifier = repository.getInodeKeyPair(nodeId);
              // A pair whose node no longer loads is deleted in the batch and its inode reused; a
              // pair held by a live node sends the new node to the next namespace version, rebuilt
              // under the locked folder's pointer, until an inode without a pair is found.
              while (nodeIdentifier != null) {
                if (repository.loadNode(nodeIdentifier.getNodeKey(), false) == null) {
                  repository.deleteInodeKeyPair(nodeId, batch);
                } else {
                  nodeId = namespace.getVersion();
                  fileNode = createNodeInstance(
                      nodeId, nodeKey, nodeType, mode, lastModified,
                      parentFolder.getPointer(), parentFolder.getNamespace().indexOfPath(userName)
                  );
                }
                nodeIdentifier = repository.getInodeKeyPair(nodeId);
              }

              // Node record, child entry, inode-key pair, parent record and CREATE operation are
              // staged in one batch and committed together.
              repository.saveNode(fileNode, batch);

              CacheValue fileNodePointer = new CacheValue(fileNode.getInode(), fileNode.getFolderId());
              parentFolder.putChild(nodeKey, fileNodePointer, true, lock);
              parentFolder.setModified(Instant.now(), true);

              repository.putInodeKeyPair(fileNodePointer, batch);
              repository.writeNode(parentFolder, batch);

              // The seventh argument is the new flag (recordRenameOperation passes isNew() in that
              // place), set here since the node is being created.
              NodeOperation nodeOperation = new NodeOperation(
                  fileNode.getDbPointer(),
                  fileNode.getInode(),
                  fileNode.getFolderId(),
                  NodeOperationType.CREATE,
                  fileNode.getCtime(),
                  System.currentTimeMillis(),
                  true,
                  false,
                  false,
                  null,
                  false,
                  fileNode.getDtime(),
                  fragmentType
              );
              repository.putNodeOperation(nodeOperation, batch);

              fileNode.setPath(path);
              fileNode.setRootNode(fragment);

              batch.commit();
              // the fragment now holds the new entry: the next round and a stop's upload write it
              trackFragmentWithPath(fragment, nodeKey, false);
            } finally {
              // Released after the commit, on any exception, and on the continue back to the retry
              // label.
              unlockNodeMetadata(lock);
            }
            return fileNode;
          }
        }
  
        // An intermediate segment that does not exist is not created here; the caller gets
        // RetryException with the missing prefix, e.g. "/vol/a" for "/vol/a/b" with "a" absent.
        if (loopNode == null) {
          throw new RetryException(path.substring(0, nextIndex));
        }
      }
      return null;
    }
  }

  public FileNode getNodeByPath(String path, FragmentType fragmentType) {
    return findNodeByPath(path, false, fragmentType);
  }

  /**
   * Resolves a path without creating anything: finds the holding fragment, walks its root node's
   * children one segment at a time and returns null at the first missing, unloadable or non-folder
   * step. inDownloadingTree is passed on as noDownload, so when set it never downloads. The result
   * gets the path and fragment set in memory.
   */
  public FileNode findNodeByPath(String path, boolean inDownloadingTree, FragmentType fragmentType) {
    checkPath(path);
    FileNode declaredRoot = getRootNode(fragmentType);

    // The root path matches ignoring case; segments below are looked up in the children maps as
    // written.
    if (path.equalsIgnoreCase(declaredRoot.getPath())) {
      return declaredRoot;
    }

	  Fragment foundFragment = findFragmentByPath(path, inDownloadingTree, fragmentType);
    if (foundFragment == null) {
      return null;
    }

    FileNode fragmentRootNode = foundFragment.getRootNode();
    // Start walking the tree from the fragment's root node
    FileNode resolvedNode = fragmentRootNode;
    boolean finished = false;

    int startIndex = ROOT_DEPTH;
    if (fragmentRootNode.getPath().length() != ROOT_DEPTH) {
      if (!path.toUpperCase().startsWith(fragmentRootNode.getPath().toUpperCase())) {
        // A path outside the fragment root is printed to standard output and gives null.
        System.out.println("GET METADATA ERROR 11111 :: " + "path = " + path.toUpperCase() + ", root path = " + fragmentRootNode.getPath());
        return null;
      }

      startIndex = fragmentRootNode.getPath().length() + 1;
    }

    while (!finished) {
      int nextIndex = path.indexOf(Constants.SLASH_STRING, startIndex);
      if (nextIndex == -1)
        nextIndex = path.length();
      String nodeKey = path.substring(startIndex, nextIndex);
      startIndex = nextIndex + 1;
      finished = startIndex >= path.length();
      if (!resolvedNode.isDirectory()) {
        return null;
      }

      CacheValue childNodePointer = resolvedNode.getChildren().get(nodeKey);
      if (childNodePointer != null) {
        resolvedNode = repository.loadNode(childNodePointer.getNodeKey(), false);
      } else {
        return null;
      }

      if (resolvedNode == null) {
        return null;
      }
    }

    resolvedNode.setPath(path);
    resolvedNode.setRootNode(foundFragment);
    return resolvedNode;
  }

  /**
   * Resolves an inode to its node through the inode-key pair. With includePath the path is rebuilt
   * by climbing parent pointers up to the type's root, e.g. "f" under "a" under root "/v" gives
   * "/v/a/f"; a chain that breaks before the root gives null. noVersionDecoding applies only to
   * the node itself; parents are loaded with it set.
   */
  public FileNode getNodeByInode(long nodeId, boolean noVersionDecoding, boolean includePath, FragmentType fragmentType) {
    FileNode declaredRoot = getRootNode(fragmentType);

    CacheValue nodePointer = repository.getInodeKeyPair(nodeId);
    if (nodePointer == null) {
      return null;
    }

    FileNode storedNode = repository.loadNode(nodePointer.getNodeKey(), noVersionDecoding);

    if (storedNode != null && includePath) {
      // Discover path
      String path = storedNode.getName();
      long pi = storedNode.getParentPointer().getParentInode();
      long pk = storedNode.getParentPointer().getNodeKey();
      // Stops when the parent inode is the root's inode.
      while (pi != declaredRoot.getInode()) {
        FileNode parentNode = repository.loadNode(pk, true);
        // a parent with no parent of its own is the root of the other type: the node is not below this one
        if (parentNode == null || parentNode.getParentPointer() == null) {
          Loggers.systemLogger.warn(
              "Parent inode {} is null, return null nm {}|inode={}",
              pi, storedNode.getName(), storedNode.getInode()
          );
          return null;
        }
        path = parentNode.getName() + Constants.SLASH_STRING + path;
        pi = parentNode.getParentPointer().getParentInode();
        pk = parentNode.getParentPointer().getNodeKey();
      }

      storedNode.setPath(declaredRoot.getPath() + Constants.SLASH_STRING + path);
    }

    return storedNode;
  }

  /**
   * Loads a node by inode and binds it to its fragment, choosing TRASH when its parent's inode is
   * a trash inode and LIVE otherwise; no path is set, so the fragment is found by climbing
   * parents.
   */
  public FileNode getActiveNodeByInode(long inode) {
    CacheValue nodePointer = repository.getInodeKeyPair(inode);
    if (nodePointer == null) {
      return null;
    }

    FileNode storedNode = repository.loadNode(nodePointer.getNodeKey(), true);

    if (storedNode != null) {
      storedNode.setRootNode(getFragmentForNode(storedNode,
              TrashInodes.isTrashInode(storedNode.getParentPointer().getParentInode()) ? FragmentType.TRASH : FragmentType.LIVE));
    }

    return storedNode;
  }

  public FileNode getNodeByInodePath(long nodeId, String nodePath, boolean inDownloadingTree, FragmentType fragmentType) {
    return getNodeByInodePathChecked(nodeId, nodePath, inDownloadingTree, false, fragmentType);
  }

  /**
   * The type's root inode returns the root itself; other inodes are turned into a node key and
   * handed to findNodeByInodePathChecked. Null when the inode has no pair.
   */
  public FileNode getNodeByInodePathChecked(long nodeId, String nodePath, boolean inDownloadingTree, boolean consistencyCheck, FragmentType fragmentType) {
    FileNode declaredRoot = getRootNode(fragmentType);
    if (nodeId == declaredRoot.getInode()) {
      return declaredRoot;
    }

    // Find the node for the inode
    CacheValue nodePointer = repository.getInodeKeyPair(nodeId);
    if (nodePointer == null) {
      return null;
    }
    return findNodeByInodePathChecked(nodePointer.getNodeKey(), nodePath, inDownloadingTree, consistencyCheck, fragmentType);
  }

  /**
   * Takes a node key, not an inode: the root's folder id returns the root, a fragment-root node is
   * returned without a fragment bound, and any other node gets its fragment by climbing parents
   * with relinking.
   */
  public FileNode getNodeByInodeType(long nodeKey, FragmentType fragmentType) {
    FileNode declaredRoot = getRootNode(fragmentType);
    if (nodeKey == declaredRoot.getFolderId()) {
      return declaredRoot;
    }

    FileNode storedNode = repository.loadNode(nodeKey, false);
    if (storedNode != null) {
      if (storedNode.getNodeType().isFragmentRoot()) {
        return storedNode;
      }
      storedNode.setRootNode(findFragmentForNode(storedNode, fragmentType, true));
    }

    return storedNode;
  }

  public FileNode findNodeByInodePath(long nodeKey, String nodePath, boolean inDownloadingTree, FragmentType fragmentType) {
    return findNodeByInodePathChecked(nodeKey, nodePath, inDownloadingTree, false, fragmentType);
  }

  public FileNode findNode(long nodeKey, String nodePath, boolean inDownloadingTree, FragmentType fragmentType) {
    return findNodeByInodePath(nodeKey, nodePath, inDownloadingTree, fragmentType);
  }

  /**
   * Like getNodeByInodeType, but the fragment is found through applyNodePathUpdate, by path when
   * one is given or discovered.
   */
  public FileNode findNodeByInodePathChecked(long nodeKey, String nodePath, boolean inDownloadingTree, boolean consistencyCheck, FragmentType fragmentType) {
    FileNode declaredRoot = getRootNode(fragmentType);
    if (nodeKey == declaredRoot.getFolderId()) {
      return declaredRoot;
    }

    FileNode storedNode = repository.loadNode(nodeKey, false);
    if (storedNode != null) {
      if (storedNode.getNodeType().isFragmentRoot()) {
        return storedNode;
      }
      applyNodePathUpdate(nodePath, inDownloadingTree, consistencyCheck, fragmentType, storedNode, declaredRoot);
    }

    return storedNode;
  }

  /**
   * Registers a folder key consulted by checked path discovery in applyNodePathUpdate.
   */
  public void markDownloadPending(long keyFileId) {
    downgradedRoots.add(keyFileId);
  }

  public void clearDownloadPending() {
    downgradedRoots.clear();
  }

  /**
   * Sets the node's fragment and, when asked, its path. With inDownloadingTree and no path given,
   * the path is rebuilt by climbing parents to the root; consistencyCheck then turns a missing
   * parent whose key was marked by markDownloadPending into StateException. The fragment comes
   * from the path when there is one, else from climbing parents.
   */
  private void applyNodePathUpdate(String nodePath, boolean inDownloadingTree, boolean consistencyCheck, FragmentType fragmentType, FileNode storedNode, FileNode declaredRoot) {
    if (inDownloadingTree && nodePath == null) {
      // Discover path
      String path = storedNode.getName();
      long pi = storedNode.getParentPointer().getParentInode();
      long pk = storedNode.getParentPointer().getNodeKey();
      while (pi != declaredRoot.getInode()) {
        FileNode parentNode = repository.loadNode(pk, false);

        // A missing parent under a root downgraded in this read means the cached tree is stale
        if (parentNode == null && consistencyCheck && downgradedRoots.contains(pk)) {
          throw new StateException(String.format("node %s is under the root %s, downgraded in this read", storedNode.getName(), pk));
        }

        path = parentNode.getName() + Constants.SLASH_STRING + path;
        pi = parentNode.getParentPointer().getParentInode();
        pk = parentNode.getParentPointer().getNodeKey();
      }

      nodePath = declaredRoot.getPath() + Constants.SLASH_STRING + path;
      storedNode.setPath(nodePath);
    }

    // consistencyCheck is passed as noDownload, so a checked lookup never downloads and a
    // non-downloaded fragment on the path raises StateException.
    Fragment relevantFragment = nodePath != null ?
            findFragmentByPath(nodePath, consistencyCheck, fragmentType) :
            getFragmentForNode(storedNode, fragmentType);
    storedNode.setRootNode(relevantFragment);
  }

  /**
   * Deletes an empty, non-volume node from the live tree together with its stored binaries, flat
   * fragments and inode-key pairs, recording a DELETE operation. The first pass uses the node as
   * given; a retry reloads it by inode, checks again that it is empty, and ends with null if it is
   * gone. Returns the node with the binaries purged, or null when the node or its parent is no
   * longer found.
   */
  public CloudObjectsUpdate removeNodeFromLive(FileNode node) throws NotEmptyDirectoryException, OperationNotAllowedException {
    if (node.getName().equals("/")) {
      throw OperationNotAllowedException.forMountPointDelete();
    }

    if ((node.getChildren() != null) && !node.getChildren().isEmpty()) {
      throw new NotEmptyDirectoryException(node.getName());
    }

    if (node.isVolume()) {
      throw OperationNotAllowedException.forVolumeDelete();
    }

    // Stays empty when the node has no binary keys.
    Map<Long, UploadHandler.BinaryKey> purgedBinaries = new HashMap<>();

    boolean refresh = false;
    do {
      if (refresh) {
        node = getNodeByInodePath(node.getInode(), null, true, FragmentType.LIVE);

        if (node == null) {
          return null;
        }

        if ((node.getChildren() != null) && !node.getChildren().isEmpty()) {
          throw new NotEmptyDirectoryException(node.getName());
        }
      }

      // turn on next iteration in first pass
      refresh = true;

      Fragment rootFragment = node.getRootFragment();
      // True only when a download was needed, after which the node as held may be stale, so the
      // loop repeats with a reload.
      if (ensureFragmentDownloaded(rootFragment)) {
        continue;
      }

      // Lock order: the parent's interned key string, then its FolderHandle, then the per-node
      // interned string; move and rename also take the folder monitor first.
      synchronized (DirectoryMetadataCodec.toInternedString(node.getParentPointer().getNodeKey())) {
        FileNode folderNode;
        FolderHandle lock;
        // A child of the live root locks the root held in memory; any other parent is loaded
        // locked by key, null if it cannot be.
        if ((liveRootNode.getInode() == node.getParentPointer().getParentInode())) {
          folderNode = liveRootNode;
          lock = lockNodeMetadata(folderNode);
        } else {
          lock = lockNodeById(node.getParentPointer().getNodeKey());

          folderNode = lock != null ? lock.getFolder() : null;
        }

        try {
          // A name that now falls into another flat fragment of the folder than the node's held
          // fragment needs a retry: continue in a do-while jumps to the condition, kept true by
          // refresh, and the finally releases the lock first.
          if (folderNode != null && folderNode.hasFlatFragments()) {
            Fragment fragmentFromFolder = folderNode.getChildFragment(node.getName());
            if (!(rootFragment.getKey().equals(fragmentFromFolder.getKey()))) {
              // The retry will pick up the right fragment.
              refresh = true;
              continue;
            }
          }

          synchronized (("LOOKUP_FRAGMENT" + node.getInode()).intern())  {
            // Checked again under the locks, since the node may have been removed or moved after
            // it was read.
            if (node.getParentPointer() == null || folderNode == null || !folderNode.getChildren().containsKey(node.getName())) {
              return null;
            }

            // Unlinking, deleting the record, purging binaries, the DELETE operation, fragment
            // detaching and pair deletion share one batch.
            BatchWriter batch = repository.createWriteBatch();
            folderNode.removeChild(node.getName(), true, lock);
            folderNode.setModified(Instant.now(), true);

            repository.writeNode(folderNode, batch);
            repository.deleteNodeById(node.getFolderId(), batch);

            // The purge of the node's binary keys is staged in the same batch; the map it returns
            // becomes part of the result.
            Set<UploadHandler.BinaryKey> keys = UploadHandler.collectKeys(node);
            if (!keys.isEmpty()) {
              purgedBinaries = namespace.getUploadHandler().purgeFragmentSet(keys, batch);
            }

            NodeOperation nodeOperation = new NodeOperation(
                node.getDbPointer(),
                node.getInode(),
                node.getFolderId(),
                NodeOperationType.DELETE,
                node.getCtime(),
                System.currentTimeMillis(),
                false,
                false,
                false,
                null,
                false,
                node.getDtime(),
                FragmentType.LIVE
            );
            repository.putNodeOperation(nodeOperation, batch);

            // The folder is passed first and the removed node second; with the flag false the
            // node's own flat fragments are scheduled for deletion too.
            detachFlatFragments(folderNode, node, false, FragmentType.LIVE, batch);

            // A versioned node drops the pair of each inode in its file history; other nodes drop
            // their own pair only.
            if (node.isVersioned()) {
              for (Inode fragmentInode : node.getFileHistory().getInodes()) {
                repository.deleteInodeKeyPair(fragmentInode.getInode(), batch);
              }
            } else {
              repository.deleteInodeKeyPair(node.getInode(), batch);
            }

            batch.commit();
            // the live fragment that held it is uploaded without it
            trackFragmentWithPath(rootFragment, node.getName(), true);
          }
        } finally {
          unlockNodeMetadata(lock);
        }
      }

      // has finished removing the node, no retries
      refresh = false;
    } while (refresh);

    // The update carries the node as last held.
    return new CloudObjectsUpdate(node, purgedBinaries);
  }

  /**
   * Same unlinking as removeNodeFromLive. Unlike it, this leaves binaries, flat fragments and
   * inode-key pairs in place and returns the node; only a folder heading fragments of its own,
   * which its children have left, has them detached as there: it goes to the trash without them.
   */
  public FileNode removeNodeAndReturn(FileNode node)
          throws NotEmptyDirectoryException, OperationNotAllowedException {
    if (node.getName().equals("/")) {
      throw OperationNotAllowedException.forMountPointDelete();
    }
    if ((node.getChildren() != null) && !node.getChildren().isEmpty()) {
      throw new NotEmptyDirectoryException(node.getName());
    }
    if (node.isVolume()) {
      throw OperationNotAllowedException.forVolumeDelete();
    }      
    boolean refresh = false;
    do {
      if (refresh) {
        node = getNodeByInodePath(node.getInode(), null, true, FragmentType.LIVE);

        if (node == null) {
          return null;
        }

        if ((node.getChildren() != null) && !node.getChildren().isEmpty()) {
          throw new NotEmptyDirectoryException(node.getName());
        }
      }
      refresh = true;
      Fragment rootFragment = node.getRootFragment();
      if (ensureFragmentDownloaded(rootFragment)) {
        continue;
      }

      // Same lock order as removeNodeFromLive, without the per-node monitor.
      synchronized (DirectoryMetadataCodec.toInternedString(node.getParentPointer().getNodeKey())) {
        FileNode folderNode;
        FolderHandle lock;
        if ((liveRootNode.getInode() == node.getParentPointer().getParentInode())) {
          folderNode = liveRootNode;
          lock = lockNodeMetadata(folderNode);
        } else {
          lock = lockNodeById(node.getParentPointer().getNodeKey());

          folderNode = lock != null ? lock.getFolder() : null;
        }

        try {
          if (folderNode != null && folderNode.hasFlatFragments()) {
            Fragment fragmentFromFolder = folderNode.getChildFragment(node.getName());
            if (!(rootFragment.getKey().equals(fragmentFromFolder.getKey()))) {
              // The retry will pick up the right fragment.
              refresh = true;
              continue;
            }
          }

          // Gone or moved since it was read: nothing is removed and null is returned.
          if (node.getParentPointer() == null || folderNode == null || !folderNode.getChildren().containsKey(node.getName())) {
            return null;
          }

          BatchWriter batch = repository.createWriteBatch();
          folderNode.removeChild(node.getName(), true, lock);
          folderNode.setModified(Instant.now(), true);

          repository.writeNode(folderNode, batch);
          repository.deleteNodeById(node.getFolderId(), batch);

          NodeOperation nodeOperation = new NodeOperation(
              node.getDbPointer(),
              node.getInode(),
              node.getFolderId(),
              NodeOperationType.DELETE,
              node.getCtime(),
              System.currentTimeMillis(),
              false,
              false,
              false,
              null,
              false,
              node.getDtime(),
              FragmentType.LIVE
          );
          repository.putNodeOperation(nodeOperation, batch);
          // The node's in-memory fragment set is emptied right after its detach is staged.
          if (node.hasFlatFragments()) {
            detachFlatFragments(folderNode, node, false, FragmentType.LIVE, batch);
            node.setFragments(Set.of());
          }

          batch.commit();
          // the live fragment that held it is uploaded without it, as a rename out of it is
          trackFragmentWithPath(rootFragment, node.getName(), true);
        } finally {
          unlockNodeMetadata(lock);
        }
      }

      // has finished removing the node, no retries
      refresh = false;
    } while (refresh);

    // The node keeps its data in memory while its stored record is deleted by the batch.
    return node;
  }

  /**
   * Two moves in one method. Into a folder target, the node is relinked under its own name, the
   * fragments adjusted, and null returned. Onto a versioned file target, the node takes the
   * target's name and entry, the target's binaries, record and inode-key pairs are removed, and
   * the replaced target comes back with the purged binaries. The live root cannot move, and a
   * folder cannot go onto a file.
   */
  public CloudObjectsUpdate moveNodeTo(FileNode node, FileNode targetFolder) throws InvalidMoveException, OperationNotAllowedException, InternalErrorException {
    if (node == this.liveRootNode || (node.isDirectory() && !targetFolder.isDirectory())) {
      throw new InvalidMoveException();
    }

    // Captured before any change, for the version case's fragment move.
    CacheValue oldNodePointer = node.getPointer();
    long oldFolderId = node.getParentPointer().getParentInode();
    String oldName = node.getName();
    // The fragment the node leaves, tracked after the commit under the old name.
    Fragment oldFragment = node.getRootFragment();

    Map<Long, UploadHandler.BinaryKey> purgedBinaries = new HashMap<>();
    String destination = targetFolder.getPath();

    // When the target is a folder the loop below returns or retries, so the code after it handles
    // only the version case.
    if (targetFolder.isDirectory()) {
      boolean refresh = false;
      while (true) {
        if (refresh) {
          refresh = false;
          targetFolder = getNodeByInodePath(targetFolder.getInode(), null, true, FragmentType.LIVE);
          if (targetFolder == null) {
            throw new InternalErrorException();
          }
        }
        Fragment targetFragment;
        // The destination fragment is the folder's flat fragment for the node's name, or the
        // folder's own fragment.
        if (targetFolder.hasFlatFragments()) {
          targetFragment = DirectoryMetadataCodec.resolveChildFragment(targetFolder, node.getName());
        } else {
          targetFragment = targetFolder.getRootFragment();
        }
        if (ensureFragmentDownloaded(targetFragment)) {
          refresh = true;
          continue;
        }

        // Acquire locks in the order of old folder, then new folder
        synchronized (DirectoryMetadataCodec.toInternedString(node.getParentPointer().getNodeKey())) {
          synchronized (DirectoryMetadataCodec.toInternedString(targetFolder.getFolderId())) {
            // Handles are collected so the finally releases every lock taken, however far the
            // attempt got.
            List<FolderHandle> listLocks = new ArrayList<>();

            try {
              FileNode folderNode;
              FolderHandle folderNodeLock;
              // The old parent is the live root held in memory or a folder loaded locked by key.
              if (liveRootNode.getInode() == node.getParentPointer().getParentInode()) {
                folderNode = liveRootNode;
                folderNodeLock = lockNodeMetadata(folderNode);
              } else {
                folderNodeLock = lockNodeById(node.getParentPointer().getNodeKey());

                folderNode = folderNodeLock.getFolder();
              }
              listLocks.add(folderNodeLock);

              BatchWriter batch = repository.createWriteBatch();

              // Moving within the same folder changes no entries: only the operation, fragment
              // roots and records below are written.
              if (folderNode.getInode() != targetFolder.getInode()) {
                FolderHandle targetFolderLock = liveRootNode.getInode() == targetFolder.getInode() ? lockNodeMetadata(liveRootNode) : lockNodeById(targetFolder.getFolderId());

                targetFolder = targetFolderLock.getFolder();
                listLocks.add(targetFolderLock);

                if (targetFolder.hasFlatFragments()) {
                  Fragment liveFragment = DirectoryMetadataCodec.resolveChildFragment(targetFolder, node.getName());
                  if (!(targetFragment.getKey().equals(liveFragment.getKey()))) {
                    // The target's flat fragment for the name changed since the check: the attempt
                    // restarts, and the finally releases the locks taken so far.
                    continue;
                  }
                }

                // New entry first, then the old one removed; both folders are written in the batch
                // below.
                targetFolder.putChild(node.getName(), node.getPointer(), true, targetFolderLock);
                targetFolder.setModified(Instant.now(), true);

                folderNode.removeChild(node.getName(), true, folderNodeLock);
                folderNode.setModified(Instant.now(), true);

                node.setParentPointer(targetFolder.getPointer());

                node.setDirty(true);
              }

              // The new path is the target path plus "/" plus the name; the operation is recorded
              // while the node still has its old path.
              recordRenameLive(node, destination + Constants.SLASH_STRING + node.getName(), batch);
              // The old parent pointer passed is the folder's own pointer, which decides whether
              // the old fragment's slot is detached.
              moveFragmentRoots(node, node.getRootFragment(), targetFragment, folderNode.getPointer(), destination + Constants.SLASH_STRING + node.getName(), FragmentType.LIVE, batch);
              // Registers a rollback move from the old folder inode and the old name.
              RollbackEvents.registerMove(node, oldFolderId, oldName);

              repository.writeNode(folderNode, batch);
              node.setRootNode(targetFragment);
              repository.writeNode(node, batch);
              repository.writeNode(targetFolder, batch);

              batch.commit();
              // the fragments it leaves and enters are uploaded with the move, as renameNodeFragments does
              trackRenameFragments(oldFragment, oldName, targetFragment, node.getName());
            } finally {
              unlockNodeMetadataList(listLocks);
            }
            return null;
          }
        }
      }
    }

    // Moving a version node onto the live file node to restore it
    assert (node.isVersioned() && targetFolder.isVersioned());
    // Version case: the target is reloaded by inode on retries.
    boolean refresh = false;
    while (true) {
      if (refresh) {
        targetFolder = getNodeByInodePath(targetFolder.getInode(), null, true, FragmentType.LIVE);
        if (targetFolder == null) {
          throw new InternalErrorException();
        }
      }

      Fragment targetFragment = targetFolder.getRootFragment();

      if (ensureFragmentDownloaded(targetFragment)) {
        refresh = true;
        continue;
      }

      // Monitor on the target's parent folder key; the node's own folder is also locked below when
      // it differs.
      synchronized (DirectoryMetadataCodec.toInternedString(targetFolder.getParentPointer().getNodeKey())) {

        List<FolderHandle> listLocks = new ArrayList<>();

        try {
          FileNode folderNode;
          FolderHandle lock;
          if (targetFolder.getParentPointer().getParentInode() == liveRootNode.getInode()) {
            folderNode = liveRootNode;
            lock = lockNodeMetadata(folderNode);
          } else {
            lock = lockNodeById(targetFolder.getParentPointer().getNodeKey());

            folderNode = lock.getFolder();
          }
          listLocks.add(lock);
          // The target's name is resolved against its parent; another fragment than the target's
          // restarts the attempt.
          if (folderNode.hasFlatFragments()) {
            Fragment liveFragment = DirectoryMetadataCodec.resolveRenameFragment(folderNode, node, targetFolder.getName());
            if (!(targetFragment.getKey().equals(liveFragment.getKey()))) {
              refresh = true;
              continue;
            }
          }

          BatchWriter batch = repository.createWriteBatch();

          // The replaced target's binaries are purged in the same batch.
          Set<UploadHandler.BinaryKey> versions = UploadHandler.collectKeys(targetFolder);
          if (!versions.isEmpty()) {
            purgedBinaries = namespace.getUploadHandler().purgeFragmentSet(versions, batch);
          }

          // A node from another folder has that folder locked and written without its entry; from
          // the same folder, the entry is removed there.
          if (targetFolder.getParentPointer().getParentInode() != node.getParentPointer().getParentInode()) {
            synchronized (DirectoryMetadataCodec.toInternedString(node.getParentPointer().getNodeKey())) {
              FileNode volumeOldFolder;
              FolderHandle oldHandle;
              if (liveRootNode.getInode() == node.getParentPointer().getParentInode()) {
                volumeOldFolder = liveRootNode;
                oldHandle = lockNodeMetadata(volumeOldFolder);
              } else {
                oldHandle = lockNodeById(node.getParentPointer().getNodeKey());

                volumeOldFolder = oldHandle.getFolder();
              }
              listLocks.add(oldHandle);

              volumeOldFolder.removeChild(node.getName(), true, oldHandle);
              volumeOldFolder.setModified(Instant.now(), true);

              repository.writeNode(volumeOldFolder, batch);
            }
          } else {
            folderNode.removeChild(node.getName(), true, lock);
            folderNode.setModified(Instant.now(), true);
          }

          // The node takes the entry of the target node
          folderNode.putChild(targetFolder.getName(), node.getPointer(), true, lock);
          folderNode.setModified(Instant.now(), true);

          // The target record goes, with the inode-key pairs of its whole file history.
          repository.deleteNodeById(targetFolder.getFolderId(), batch);
          for (Inode inode : targetFolder.getFileHistory().getInodes()) {
            repository.deleteInodeKeyPair(inode.getInode(), batch);
          }

          recordRenameLive(node, node.getPath(), batch);
          // The node now appears under the target's name.
          node.setName(targetFolder.getName());
          node.setDirty(true);

          // The pointer passed is the node's own pointer from before the move.
          moveFragmentRoots(node, node.getRootFragment(), targetFragment, oldNodePointer, destination, FragmentType.LIVE, batch);
          RollbackEvents.registerMove(node, oldFolderId, oldName);

          node.setRootNode(targetFragment);
          repository.writeNode(node, batch);
          repository.writeNode(folderNode, batch);

          batch.commit();
          trackRenameFragments(oldFragment, oldName, targetFragment, node.getName());
        } finally {
          unlockNodeMetadataList(listLocks);
        }
      }
      // Returns the replaced target with the binaries purged.
      return new CloudObjectsUpdate(targetFolder, purgedBinaries);
    }
  }

  /**
   * newName is a full destination path, and "/" moves the node into the live root. Otherwise the
   * path is walked from the root of its fragment; the first segment with no existing node becomes
   * the node's new name inside the folder reached so far, and if every segment exists the node is
   * moved into, or onto, the last one through moveNodeTo. Moving a node into its own subtree is
   * refused.
   */
  public CloudObjectsUpdate renameNode(FileNode sourceNode, String newName) throws InvalidMoveException, InternalErrorException, OperationNotAllowedException {
    checkPath(newName);
    FileNode nodeToRename = null;
    if (newName.equals("/")) {
      nodeToRename = liveRootNode;
    }

    if (nodeToRename != null) {
      return moveNodeTo(sourceNode, nodeToRename);
    }

    long oldParentFolderId = sourceNode.getParentPointer().getParentInode();
    String oldSourceName = sourceNode.getName();
    // Downloaded once before the loop; a retry switches to the fragment the destination folder
    // resolves.
    Fragment fDownloadedParent = downloadFragmentByPath(newName, FragmentType.LIVE);

    retry:
    while (true) {
      ensureFragmentDownloaded(fDownloadedParent);

      FileNode destFolderNode = fDownloadedParent.getRootNode();
      // Destination leaf node, used to verify that the source node is not an ascendant of the destination
      FileNode loopNode = destFolderNode;

      boolean createDownloadedBranch = false;
      // Starts one past the fragment root's path and its slash: root "/v" and newName "/v/x" start
      // at 3 and read "x".
      int startIndex = ROOT_DEPTH + destFolderNode.getPath().length();
      while (!createDownloadedBranch) {
        // Meeting the source on the way means the destination lies inside it.
        if (sourceNode.getInode() == loopNode.getInode()) {
          throw OperationNotAllowedException.forMoveInsideSource();
        }
        int nextIndex = newName.indexOf(Constants.SLASH_STRING, startIndex);
        if (nextIndex == -1)
          nextIndex = newName.length();
        String nodeKey = newName.substring(startIndex, nextIndex);
        startIndex = nextIndex + 1;
        createDownloadedBranch = startIndex >= newName.length();

        FileNode childFolder = null;
        CacheValue childNodePointer = loopNode.getChildren().get(nodeKey);
        if (childNodePointer != null) {
          childFolder = repository.loadNode(childNodePointer.getNodeKey(), false);
        }

        // The name is free in the folder reached: the node is linked here under it.
        if (childFolder == null) {
          if (nodeKey.contains(Constants.SLASH_STRING)) {
            throw new InternalErrorException();
          }

          synchronized (DirectoryMetadataCodec.toInternedString(loopNode.getFolderId())) {
            List<FolderHandle> listLocks = new ArrayList<>();
            try {
              FileNode folderNode;
              FolderHandle lock;
              // The fragment root folder is locked as held; deeper folders are loaded locked by
              // key.
              if (destFolderNode.getInode() == loopNode.getInode()) {
                folderNode = destFolderNode;
                lock = lockNodeMetadata(folderNode);
              } else {
                lock = lockNodeById(loopNode.getFolderId());

                folderNode = lock.getFolder();
              }
              listLocks.add(lock);
              // The folder may resolve the name to another flat fragment than the one downloaded;
              // the walk restarts with that one.
              if (folderNode.hasFlatFragments()) {
                Fragment fDownloadedChild = DirectoryMetadataCodec.resolveRenameFragment(folderNode, sourceNode, nodeKey);
                if (!(fDownloadedParent.getKey().equals(fDownloadedChild.getKey()))) {
                  // Destination folder changed fragment in the meantime: retry with the new fragment
                  fDownloadedParent = fDownloadedChild;
                  continue retry;
                }
              }

              BatchWriter batch = repository.createWriteBatch();
              // Renaming within one folder removes the old entry there; otherwise the old folder
              // is locked under its own monitor and written without the entry.
              if (sourceNode.getParentPointer().getParentInode() == folderNode.getInode()) {
                folderNode.removeChild(sourceNode.getName(), true, lock);
                folderNode.setModified(Instant.now(), true);
              } else {
                synchronized (DirectoryMetadataCodec.toInternedString(sourceNode.getParentPointer().getNodeKey())) {
                  FileNode parentFolder;
                  FolderHandle parentLock;
                  if (destFolderNode.getInode() == sourceNode.getParentPointer().getParentInode()) {
                    parentFolder = destFolderNode;
                    parentLock = lockNodeMetadata(parentFolder);
                  } else {
                    parentLock = lockNodeById(sourceNode.getParentPointer().getNodeKey());

                    parentFolder = parentLock.getFolder();
                  }
                  listLocks.add(parentLock);
                  parentFolder.removeChild(sourceNode.getName(), true, parentLock);
                  parentFolder.setModified(Instant.now(), true);

                  repository.writeNode(parentFolder, batch);
                }
              }
              folderNode.putChild(nodeKey, sourceNode.getPointer(), true, lock);
              folderNode.setModified(Instant.now(), true);

              // The old pointer is needed by moveFragmentRoots to decide whether the old slot is
              // detached.
              CacheValue oldParentPointer = sourceNode.getParentPointer();
              Fragment oldFragment = sourceNode.getRootFragment();
              sourceNode.setParentPointer(folderNode.getPointer());
              sourceNode.setName(nodeKey);
              sourceNode.setDirty(true);

              // Recorded while the node's path is still the old one.
              recordRenameLive(sourceNode, newName, batch);
              moveFragmentRoots(sourceNode, sourceNode.getRootFragment(), fDownloadedParent, oldParentPointer, newName, FragmentType.LIVE, batch);
              sourceNode.setRootNode(fDownloadedParent);
              RollbackEvents.registerMove(sourceNode, oldParentFolderId, oldSourceName);
              repository.writeNode(sourceNode, batch);
              repository.writeNode(folderNode, batch);

              batch.commit();
              trackRenameFragments(oldFragment, oldSourceName, fDownloadedParent, sourceNode.getName());
            } finally {
              unlockNodeMetadataList(listLocks);
            }
            // Returns null after a rename to a free name.
            return null;
          }
        }
        loopNode = childFolder;
      }
      // The destination exists: move the node into the existing node
      loopNode.setPath(newName);
      // Every segment exists, so the last node is the destination; it is given the path because
      // moveNodeTo reads its destination from it.
      return moveNodeTo(sourceNode, loopNode);
    }
  }

  /**
   * The fragment a rename takes the node out of, under its old name, and the one it puts it into,
   * under its new name, are uploaded, modified now.
   */
  private void trackRenameFragments(Fragment oldFragment, String oldName, Fragment newFragment, String newName) {
    // Both fragments get the same timestamp, and forced tracking writes them even when already
    // dirty.
    long updatedTimestamp = System.currentTimeMillis();
    oldFragment.setLastModified(updatedTimestamp);
    trackFragmentWithPath(oldFragment, oldName, true);
    newFragment.setLastModified(updatedTimestamp);
    trackFragmentWithPath(newFragment, newName, true);
  }

  /**
   * Uses the node's current path as the old one, so callers record before changing the path.
   */
  private void recordRenameLive(FileNode node, String newPath, BatchWriter batch) {
    recordRenameOperation(node, node.getPath(), newPath, FragmentType.LIVE, batch);
  }

  /**
   * Merges a rename into the node's stored operation. Without one, a RENAME with history [old,
   * new] is stored, directories getting a trailing slash: "/v/a" to "/v/b" gives ["/v/a/",
   * "/v/b/"]. With one, the history grows through appendRenamePath and a RENAME replaces the
   * stored operation, keeping its new, trashed and restored flags, its history and its deleted
   * versions.
   */
  void recordRenameOperation(FileNode node, String oldPath, String newPath, FragmentType fragmentType, BatchWriter batch) {
    boolean isVersioned = node.isVersioned();
    String oldSourcePath = oldPath;
    String newSourcePath = newPath;

    if (!isVersioned) {
      oldSourcePath += Constants.SLASH_STRING;
      newSourcePath += Constants.SLASH_STRING;
    }

    List<String> pathHistory = new ArrayList<>();
    pathHistory.add(oldSourcePath);
    pathHistory.add(newSourcePath);

    NodeOperation nodeOperation = repository.getNodeOperation(node.getDbPointer());

    if (nodeOperation == null) {
      nodeOperation = new NodeOperation(
        node.getDbPointer(),
        node.getInode(),
        node.getFolderId(),
        NodeOperationType.RENAME,
        node.getCtime(),
        System.currentTimeMillis(),
        false,
        false,
        false,
        pathHistory,
        false,
        node.getDtime(),
              fragmentType
      );

      repository.putNodeOperation(nodeOperation, batch);
    } else {
      // A later rename to "/v/c" extends the example history to ["/v/a/", "/v/b/", "/v/c/"].
      appendRenamePath(nodeOperation, oldPath, newPath, isVersioned);

      NodeOperation updatedNodeOperation = new NodeOperation(
              node.getDbPointer(),
              node.getInode(),
              node.getFolderId(),
              NodeOperationType.RENAME,
              node.getCtime(),
              System.currentTimeMillis(),
              nodeOperation.isNew(),
              nodeOperation.wasTrashed(),
              nodeOperation.wasRestored(),
              nodeOperation.getPathHistory(),
              false,
              node.getDtime(),
              fragmentType
      );
      // Deleted versions are copied one by one from the stored operation.
      if(nodeOperation.getVersionsDeleted() != null){
        for(VersionInfo versionInfo : nodeOperation.getVersionsDeleted()) {
           updatedNodeOperation.addVersionDeleted(versionInfo);
         }
      }

      repository.putNodeOperation(updatedNodeOperation, batch);
    }
  }

  /**
   * Updates the path history in place. An operation already a RENAME appends only the new path;
   * any other type, such as a CREATE, gets a fresh history of [old, new]. Non-versioned nodes get
   * a trailing slash on each path added, e.g. "/v/d" renamed to "/v/e" gives ["/v/d/", "/v/e/"].
   */
  public void appendRenamePath(NodeOperation nodeOperation, String oldPath, String newPath, boolean isVersioned) {
    if (nodeOperation.getNodeType() == NodeOperationType.RENAME) { // On the next rename, only add the new name
      if (!isVersioned)
        newPath += Constants.SLASH_STRING;
      
      nodeOperation.getPathHistory().add(newPath);
    } else {
      List<String> pathHistory = new ArrayList<>();

      if (!isVersioned) {
        pathHistory.add(oldPath + Constants.SLASH_STRING);
        pathHistory.add(newPath + Constants.SLASH_STRING);

        nodeOperation.setPathHistory(pathHistory);
      } else {
        pathHistory.add(oldPath);
        pathHistory.add(newPath);

        nodeOperation.setPathHistory(pathHistory);
      }
    }
  }

  /**
   * Points an inode at the new child's folder id: the old pair is deleted and the new one written
   * in one batch.
   */
  public void linkChildInode(long newOrphanInodeId, FileNode newchild) {
    BatchWriter batch = repository.createWriteBatch();

    repository.deleteInodeKeyPair(newOrphanInodeId, batch);
    repository.putInodeKeyPair(
            new CacheValue(newOrphanInodeId, newchild.getFolderId()),
            batch
    );

    batch.commit();
  }

  /**
   * A node named "/" is never written; every other node is written at once, outside any batch.
   */
  public void putNode(FileNode fileNode) {
    if (!fileNode.getName().equals("/"))
      repository.writeNode(fileNode);
  }

  /**
   * Brings a node held from before a fragment download back in step: if its fragment is not
   * downloaded or isBeingGCed() reports true, the path lookup downloads it, and the node's folder
   * id is updated when its inode-key pair now points elsewhere. Nodes without a path or fragment
   * are left alone.
   */
  public void refreshNodeAfterDownload(FileNode node, FragmentType fragmentType) {
    String nodePath = node.getPath();
    if (nodePath == null)
      return;

    Fragment currentFragment = node.getRootFragment();
    if (currentFragment == null) {
      return;
    }

    if (currentFragment.isDownloaded() && !currentFragment.isBeingGCed()) {
      return;
    }

    getFragmentByPath(nodePath, fragmentType);

    CacheValue nodePointer = repository.getInodeKeyPair(node.getInode());
    // Refresh the folder id if the node was moved to another folder
    if (nodePointer.getNodeKey() != node.getFolderId()) {
      Loggers.systemLogger.info("After download safeguard --- node updated | inode={} | path={}", node.getInode(), nodePath);
      node.setFolderId(nodePointer.getNodeKey());
    }
  }

  /**
   * Adds the child with its path under the parent; a pointer whose record is gone adds nothing.
   */
  private void collectRenamedChildren(FileNode parentNode, CacheValue childPointer, List<FileNode> children) {
    FileNode child = repository.loadNode(childPointer.getNodeKey(), false);
    if (child == null) {
      return;
    }

    child.setPath(parentNode.getPath() + Constants.SLASH_STRING + child.getName());
    children.add(child);
  }

  /**
   * Tells visitChildren whether to go on past a child the action accepted, and sets the child's
   * path. A full filter keeps nothing; otherwise versioned children are kept, synced ones only
   * when the filter is delete-only, and unsynced ones always.
   */
  private boolean shouldKeepChild(FileNode parent, FileNode child, S3SyncFilter filter) {
    if (child == null)
      return false;

    child.setPath(parent.getPath() + Constants.SLASH_STRING + child.getName());
    
    // Asked on the path just set, before the full check.
    boolean isSynced = filter.isSynced(child);
    if (!filter.isFull()) {
      if (child.isVersioned())
        return true;

      if (filter.isDeleteOnly() && isSynced)
        return true;

      return !isSynced;
    }

    return false;
  }

  /**
   * Walks a folder's children from the filter's start key, in map order, running the action on
   * each loaded child under a per-path monitor. It stops at a key the filter's matcher accepts,
   * returning true, or at the first child the action accepts that shouldKeepChild does not keep,
   * returning false if entries remain after it. Without a filter nothing is visited and true is
   * returned.
   */
  public boolean visitChildren(String dirPath, Predicate<FileNode> action, S3SyncFilter filter)
          throws InternalErrorException, NotContainerException {
    FileNode parentNode = getExistingNode(dirPath);

    NavigableMap<String, CacheValue> allChildren = parentNode.getChildren();
    boolean fullyConsumed = true;
    if (filter != null) {
      // tailMap includes the start key itself.
      SortedMap<String, CacheValue> keySet = allChildren.tailMap(filter.startKey());
      S3SyncFilter.KeyMatcher keyMatcher = filter.matcherFor(dirPath);
      Iterator<Map.Entry<String, CacheValue>> iterator = keySet.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, CacheValue> next = iterator.next();
        String currentKey = next.getKey();
        CacheValue nodePointer = next.getValue();
        if (keyMatcher != null && keyMatcher.matches(currentKey)) {
          return fullyConsumed;
        }

        // Monitor on the interned "atomicCheck" string of the child's full path, the same one
        // visitChildrenFrom takes.
        synchronized (("atomicCheck" + FileNode.buildPath(dirPath, currentKey)).intern()) {
          FileNode child = repository.loadNode(nodePointer.getNodeKey(), false);
          if (child != null && action.test(child) && !shouldKeepChild(parentNode, child, filter)) {
            if (iterator.hasNext()) {
              fullyConsumed = false;
            }
            return fullyConsumed;
          }
        }
      }
    }

    return fullyConsumed;
  }

  /**
   * Handles only the child named fromChild, found with ceilingEntry and confirmed ignoring case; a
   * missing child returns true at once. The action runs under the same per-path monitor as in
   * visitChildren, and shouldKeepChild's result is not used. Always returns true.
   */
  public boolean visitChildrenFrom(String dirPath, Predicate<FileNode> action, S3SyncFilter filter, String fromChild)
          throws InternalErrorException, NotContainerException {
    FileNode parentNode = getExistingNode(dirPath);

    NavigableMap<String, CacheValue> allChildren = parentNode.getChildren();
    Map.Entry<String, CacheValue> entry = allChildren.ceilingEntry(fromChild);

    if (entry == null || !entry.getKey().equalsIgnoreCase(fromChild))
      return true;

    synchronized (("atomicCheck" + FileNode.buildPath(dirPath, entry.getKey())).intern()) {
      FileNode child = repository.loadNode(entry.getValue().getNodeKey(), false);
      if (child != null && action.test(child)) {
        shouldKeepChild(parentNode, child, filter);
      }
    }

    return true;
  }

  /**
   * Lists a live folder's children with paths set, skipping pointers whose record is gone; the
   * live root's listing also holds the live shared roots.
   */
  public Collection<FileNode> listChildNodes(String dirPath) throws InternalErrorException, NotContainerException {
    FileNode parentNode = getExistingNode(dirPath);

    Map<String, CacheValue> allChildren = parentNode.getChildren();
    List<FileNode> children = new ArrayList<>(allChildren.size());

    allChildren.forEach((name, pointer) -> collectRenamedChildren(parentNode, pointer, children));

    if (dirPath.equalsIgnoreCase(liveRootNode.getPath())) {
      children.addAll(liveSharedRoots.values());
    }

    return children;
  }

  /**
   * Resolves a live folder, failing when it is missing or not a folder; when its fragment had to
   * be downloaded it is resolved again, as the first copy may be stale.
   */
  private FileNode getExistingNode(String dirPath) throws InternalErrorException, NotContainerException {
    FileNode parentNode = getNodeByPath(dirPath, FragmentType.LIVE);

    checkNodeExists(parentNode, dirPath);

    if (ensureFragmentDownloaded(parentNode.getRootFragment())) {
      parentNode = getNodeByPath(dirPath, FragmentType.LIVE);
      checkNodeExists(parentNode, dirPath);
    }
    return parentNode;
  }

  /**
   * A missing node gives PATH_NOT_EXIST; a non-folder gives NotContainerException.
   */
  private static void checkNodeExists(FileNode parentNode, String dirPath) throws InternalErrorException, NotContainerException {
    if (parentNode == null) {
      throw new InternalErrorException(UserErrorType.PATH_NOT_EXIST, dirPath);
    }

    if (!parentNode.isDirectory()) {
      throw new NotContainerException(dirPath);
    }
  }

  /**
   * Lazy: children are loaded from the repository only as the stream is consumed.
   */
  public Stream<FileNode> streamChildren(String dirPath, Predicate<FileNode> filter) throws InternalErrorException, NotContainerException {
    return streamChildrenOf(getExistingNode(dirPath), dirPath, filter);
  }

  /**
   * The folder is resolved once; each call of iterator() builds a new stream over its children.
   */
  public Iterable<FileNode> iterateChildren(String dirPath, Predicate<FileNode> filter) throws InternalErrorException, NotContainerException {
    FileNode parentNode = getExistingNode(dirPath);
    return () -> streamChildrenOf(parentNode, dirPath, filter).iterator();
  }

  private Stream<FileNode> streamChildrenOf(FileNode parentNode, String dirPath, Predicate<FileNode> filter) {
    Objects.requireNonNull(filter);
    // Children whose records are gone are dropped, then the filter runs, then those passing get
    // their path.
    Stream<FileNode> managedChildren = parentNode.getChildren().values().stream()
            .map(childFileNodePointer -> repository.loadNode(childFileNodePointer.getNodeKey(), false))
            .filter(Objects::nonNull)
            .filter(filter)
            .peek(sub -> sub.setPath(
                    parentNode.getPath()
                            + Constants.SLASH_STRING
                            + sub.getName()
            ));

    // At the live root the filtered shared roots follow the folder's own children; their paths are
    // not set here.
    if (dirPath.equalsIgnoreCase(liveRootNode.getPath()))
      return Stream.concat(
              managedChildren,
              liveSharedRoots.values().stream().filter(Objects::nonNull).filter(filter)
      );
    else
      return managedChildren;
  }

  /**
   * Runs the action over the children after afterName (exclusive), in map order, skipping those
   * the filter rejects and stopping at the first for which the action returns false. At the live
   * root the shared roots after afterName, compared ignoring case, follow under the same rules; an
   * early stop among the children skips them.
   */
  public void visitChildrenAfter(String rootPath, Predicate<FileNode> filter, String afterName, Predicate<FileNode> action) throws InternalErrorException, NotContainerException {
    FileNode parentNode = getExistingNode(rootPath);

    NavigableMap<String, CacheValue> allChildren = parentNode.getChildren();
    if (afterName != null)
      allChildren = allChildren.tailMap(afterName, false);

    for (CacheValue pointer : allChildren.values()) {
      FileNode child = repository.loadNode(pointer.getNodeKey(), false);

      if (child == null || !filter.test(child)) {
        continue;
      }

      child.setPath(parentNode.getPath() + Constants.SLASH_STRING + child.getName());
      boolean shouldExit = !action.test(child);
      if (shouldExit)
        return;
    }

    // takeWhile stops at the first false from the action; the empty forEach only drives the
    // stream.
    if (rootPath.equalsIgnoreCase(liveRootNode.getPath())) {
      liveSharedRoots.values().stream()
              .filter(n -> afterName == null || n.getName().compareToIgnoreCase(afterName) > 0)
              .filter(filter)
              .takeWhile(action)
              .forEach(n -> {});
    }
  }

  /**
   * Reads the given folder's children as held, without resolving or downloading anything.
   */
  public Collection<FileNode> getChildNodes(FileNode parentNode) throws InternalErrorException, NotContainerException {
    if (!parentNode.isDirectory()) {
      throw new NotContainerException(parentNode.getPath());
    }

    Map<String, CacheValue> allChildren = parentNode.getChildren();
    List<FileNode> children = new ArrayList<>(allChildren.size());

    for (CacheValue pointer : allChildren.values()) {
      FileNode child = repository.loadNode(pointer.getNodeKey(), false);

      if (child != null) {
        child.setPath(parentNode.getPath() + Constants.SLASH_STRING + child.getName());
        children.add(child);
      }
    }

    return children;
  }

  public FileNode getLiveRoot() {
    return this.liveRootNode;
  }

  public FileNode getTrashRoot() {
    return this.trashRootNode;
  }

  /**
   * Null for a type whose root is not set yet.
   */
  public FileNode getRootNode(FragmentType fragmentType) {
    return switch (fragmentType) {
      case LIVE -> this.liveRootNode;
      case TRASH -> this.trashRootNode;
    };
  }

  public FileNode getMountNode() {
    return this.mountNode;
  }

  public void setMountNode(FileNode mountpoint) {
    this.mountNode = mountpoint;
  }

  public NavigableMap<String, FileNode> getSharedRoots(FragmentType fragmentType) {
    switch (fragmentType) {
      case LIVE:
        return liveSharedRoots;
      case TRASH:
        return trashSharedRoots;
      // Needed for the switch statement to return on every path; any value other than LIVE and
      // TRASH throws AssertionError.
      default:
        throw new AssertionError(String.format("unexpected enum value %s", fragmentType));
    }
  }

  /**
   * Deregisters the fragment store, then closes the repository.
   */
  public void flushRepository() {
    fragmentCache.deregister();
    repository.close();
  }

  /**
   * As flushRepository, but destroys the repository instead of closing it.
   */
  public void flushRepositoryNow() {
    fragmentCache.deregister();
    repository.destroy();
  }

  /**
   * Marks a stored node dirty and writes it in the batch when it is not dirty yet, or, while the
   * namespace is updating, when it is not synced even if already dirty. A null pointer, a missing
   * record or a node heading flat fragments is left alone.
   */
  public void updateNodeIfDirty(CacheValue nodePointer, BatchWriter batch) {
    if (nodePointer == null)
      return;

    FileNode f = repository.loadNode(nodePointer.getNodeKey(), false);

    if (f == null || f.hasFlatFragments())
      return;

    if (!f.isDirty() || (namespace.isUpdating() && !f.isSynced())) {
      f.setDirty(true);
      repository.writeNode(f, batch);
    }
  }

  /**
   * Empty paths and paths not starting with "/" throw InvalidPathException, an unchecked
   * exception.
   */
  private void checkPath(String path) {
    if (path.isEmpty() || path.charAt(0) != '/') {
      throw new InvalidPathException(path, "Paths must start with '" + Constants.SLASH_STRING + "'");
    }
  }

  /**
   * Builds in-memory live and trash roots named "/" with path "/", inode 1 and its trash inode;
   * nothing is written and no fragment is created. With such a root, lookupFragmentOutcome returns
   * empty and createNodeWithInode refuses writes as on a mount point.
   */
  public void initRoots() {
    long currentTime = Time.currentMonotonicMillis();
    // Create the root and trash folders
    this.liveRootNode = new FileNode(
        1L,
        "/",
        NodeType.DIR,
        0x41FF,
        currentTime,
        currentTime,
        currentTime,
        null,
        namespace,
        (short) -1);

    this.liveRootNode.setPath("/");

    this.trashRootNode = new FileNode(
        TrashInodes.trashInode(1L),
        "/",
        NodeType.DIR,
        0x41FF,
        currentTime,
        currentTime,
        currentTime,
        null,
        namespace,
        (short) -1);

    this.trashRootNode.setPath("/");
  }

  public void createRootNodes(String folderName, NodeType nodeType) {
    // The live root takes the next namespace version as inode and the trash root its trash inode,
    // so the trash root is found from the live inode through TrashInodes.trashInode, as
    // loadRootsFromInodes does.
    long liveNodeInode = namespace.getVersion();

    this.liveRootNode = createNodeInstance(
            liveNodeInode,
            folderName,
            nodeType,
            0x41FF,
            Time.currentMonotonicMillis(),
            null,
            namespace.indexOfPath(FileSystemCore.instance.getSession())
    );
    this.liveRootNode.setPath(FileNode.buildPath(this.mountNode.getPath(), folderName));
    // Each root gets a root fragment, registered in the store under its type and saved with the
    // root in one batch.
    Fragment fragment = this.liveRootNode.createRootFragment((String) null);
    fragmentCache.putFragment(fragment.getKey(), fragment, FragmentType.LIVE);

    this.trashRootNode = createNodeInstance(
            TrashInodes.trashInode(liveNodeInode),
            folderName,
            nodeType,
            0x41FF,
            Time.currentMonotonicMillis(),
            null,
            namespace.indexOfPath(FileSystemCore.instance.getSession())
    );
    this.trashRootNode.setPath(FileNode.buildPath(this.mountNode.getPath(), folderName));
    Fragment trashFragment = this.trashRootNode.createRootFragment((String) null);
    fragmentCache.putFragment(trashFragment.getKey(), trashFragment, FragmentType.TRASH);

    // Both roots, their pairs and their fragments are committed together.
    BatchWriter batch = repository.createWriteBatch();

    repository.putInodeKeyPair(liveRootNode.getPointer(), batch);
    repository.saveNode(liveRootNode, batch);
    repository.saveFragment(fragment, batch);

    repository.putInodeKeyPair(trashRootNode.getPointer(), batch);
    repository.saveNode(trashRootNode, batch);
    repository.saveFragment(trashFragment, batch);

    batch.commit();
  }

  /**
   * Replaces the type's root with one parsed from a JSON array, writing it and its pair, and sets
   * it in memory after the commit. Any failure, including input that is not an array, ends as
   * ReasonFailureException with the stack trace printed.
   */
  public void importRootFromJson(byte[] nodeDefinition, FragmentType fragmentType) throws ReasonFailureException {
    ObjectMapper om = new ObjectMapper();
    try (var is = new ByteArrayInputStream(nodeDefinition)) {
      JsonNode temp = om.reader().readTree(is);
      if (!temp.isArray())
        throw new ReasonFailureException();

      // The parsed node has no fragment holder.
      FileNode declaredRoot = new FileNode((ArrayNode) temp, (FragmentHolder) null, namespace);
      declaredRoot.setPath(FileNode.buildPath(this.mountNode.getPath(), declaredRoot.getName()));

      BatchWriter batch = repository.createWriteBatch();
      // the root cached when the namespace opened is replaced: lookups by key find the imported one
      repository.deleteNodeById(declaredRoot.getInode(), batch);
      repository.saveNode(declaredRoot, batch);

      repository.putInodeKeyPair(new CacheValue(declaredRoot.getInode(), declaredRoot.getFolderId()), batch);

      batch.commit();

      // The in-memory root changes only after the commit; a failed write leaves the previous root
      // set.
      if (fragmentType.equals(FragmentType.LIVE)) {
        this.liveRootNode = declaredRoot;
      } else if (fragmentType.equals(FragmentType.TRASH)) {
        this.trashRootNode = declaredRoot;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new ReasonFailureException();
    }
  }

  /**
   * Loads the stored root for the parsed node's inode and copies onto it the ctime and the
   * extended attributes, whose values replace those of the same name; the result becomes the
   * in-memory root. Nothing is written here; finishRoots does that. A missing pair or record
   * raises NullPointerException, reported as ReasonFailureException.
   */
  public void updateRootFromJson(byte[] nodeDefinition, FragmentType fragmentType) throws ReasonFailureException {
    ObjectMapper om = new ObjectMapper();
    try (var is = new ByteArrayInputStream(nodeDefinition)) {
      JsonNode temp = om.reader().readTree(is);
      if (!temp.isArray())
        throw new ReasonFailureException();

      FileNode helperNode = new FileNode((ArrayNode) temp, (FragmentHolder) null, namespace);
      helperNode.setPath(FileNode.buildPath(this.mountNode.getPath(), helperNode.getName()));

      // The inode-key pairs are left untouched
      CacheValue currentLiveRootInodeKey = Objects.requireNonNull(repository.getInodeKeyPair(helperNode.getInode()));
      FileNode declaredRoot = Objects.requireNonNull(repository.loadNode(currentLiveRootInodeKey.getNodeKey(), false));

      declaredRoot.setCtime(helperNode.getCtime());
      if(!helperNode.getXAttrs().isEmpty()){ // only update xattrs if there are some
        declaredRoot.getXAttrs().putAll(helperNode.getXAttrs());
        declaredRoot.setXAttrs(declaredRoot.getXAttrs(), false);
      }
      declaredRoot.setPath(FileNode.buildPath(this.mountNode.getPath(), helperNode.getName()));

      if (fragmentType.equals(FragmentType.LIVE)) {
        this.liveRootNode = declaredRoot;
      } else if (fragmentType.equals(FragmentType.TRASH)) {
        this.trashRootNode = declaredRoot;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new ReasonFailureException();
    }
  }

  /**
   * Copies ctime and extended attributes from the parsed node onto the root already in memory,
   * without reading or writing the repository.
   */
  public void mergeRootFromJson(byte[] nodeDefinition, FragmentType fragmentType) throws ReasonFailureException {
    ObjectMapper om = new ObjectMapper();
    try (var is = new ByteArrayInputStream(nodeDefinition)) {
      JsonNode temp = om.reader().readTree(is);
      if (!temp.isArray())
        throw new ReasonFailureException();

      FileNode helperNode = new FileNode((ArrayNode) temp, (FragmentHolder) null, namespace);
      helperNode.setPath(FileNode.buildPath(this.mountNode.getPath(), helperNode.getName()));

      FileNode declaredRoot = this.getRootNode(fragmentType);
      declaredRoot.setCtime(helperNode.getCtime());
      if(!helperNode.getXAttrs().isEmpty()){ // only update xattrs if there are some
        declaredRoot.getXAttrs().putAll(helperNode.getXAttrs());
        declaredRoot.setXAttrs(declaredRoot.getXAttrs(), false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new ReasonFailureException();
    }
  }

  /**
   * Loads both roots from the repository, the live one from the given inode and the trash one from
   * its trash inode, each followed by a full fragment load of its type. Both pairs and records
   * must exist.
   */
  public void loadRootsFromInodes(long liveFolderId) {
    // Find root ids in trash and live
    CacheValue liveRootInodeKey = repository.getInodeKeyPair(liveFolderId);
    FileNode declaredRoot = repository.loadNode(liveRootInodeKey.getNodeKey(), false);
    declaredRoot.setPath(FileNode.buildPath(this.mountNode.getPath(), declaredRoot.getName()));

    this.liveRootNode = declaredRoot;
    loadNamespaceFromDb(FragmentType.LIVE);

    CacheValue trashRootInodeKey = repository.getInodeKeyPair(TrashInodes.trashInode(liveFolderId));
    FileNode trashNode = repository.loadNode(trashRootInodeKey.getNodeKey(), false);
    trashNode.setPath(FileNode.buildPath(this.mountNode.getPath(), trashNode.getName()));

    this.trashRootNode = trashNode;
    loadNamespaceFromDb(FragmentType.TRASH);
  }

  /**
   * Remote: the trash root already stored for the live root's inode is loaded. Otherwise a new
   * trash root is built from the live root's name and type, with a new root fragment marked dirty
   * and created locally, and root, pair and fragment are committed together.
   */
  public void setTrashRootFromLive(boolean isRemote) {
    if (isRemote) {
      // Find root id in trash
      CacheValue trashRootInodeKey = repository.getInodeKeyPair(TrashInodes.trashInode(liveRootNode.getInode()));
      FileNode trashNode = repository.loadNode(trashRootInodeKey.getNodeKey(), false);
      trashNode.setPath(FileNode.buildPath(this.mountNode.getPath(), trashNode.getName()));

      this.trashRootNode = trashNode;
    } else {
      this.trashRootNode = createNodeInstance(
          TrashInodes.trashInode(liveRootNode.getInode()),
          liveRootNode.getName(),
          liveRootNode.getNodeType(),
          0x41FF,
          Time.currentMonotonicMillis(),
          null,
          namespace.indexOfPath(FileSystemCore.instance.getSession()));
      this.trashRootNode.setPath(FileNode.buildPath(this.mountNode.getPath(), trashRootNode.getName()));
  
      Fragment fragment = this.trashRootNode.createRootFragment((String) null);
      fragmentCache.putFragment(fragment.getKey(), fragment, FragmentType.TRASH);
      touchFragment(fragment);
      fragment.setCreatedLocally(true);

      BatchWriter batch = repository.createWriteBatch();

      repository.putInodeKeyPair(trashRootNode.getPointer(), batch);
      repository.saveNode(trashRootNode, batch);
      repository.saveFragment(fragment, batch);
      batch.commit();
    }
  }

  /**
   * Writes the live and trash roots with their inode-key pairs in one batch, once they have been
   * built, updated or merged (updateRootFromJson and mergeRootFromJson change them in memory only).
   * A root that is not set is skipped.
   */
  public void finishRoots() {
    BatchWriter batch = repository.createWriteBatch();
    for (FileNode root : new FileNode[] { liveRootNode, trashRootNode }) {
      if (root != null) {
        repository.saveNode(root, batch);
        repository.putInodeKeyPair(new CacheValue(root.getInode(), root.getFolderId()), batch);
      }
    }
    batch.commit();
  }

  /**
   * Loads each root whose pair exists, then its fragments; a pair whose record is missing raises
   * NullPointerException. A root without a pair keeps its current value.
   */
  public void restoreNamespaceRoots(long inode) {
    CacheValue liveRootInodeKey = repository.getInodeKeyPair(inode);
    if(liveRootInodeKey != null) {
      liveRootNode = Objects.requireNonNull(repository.loadNode(liveRootInodeKey.getNodeKey(), false));
      liveRootNode.setPath(FileNode.buildPath(this.mountNode.getPath(), liveRootNode.getName()));
      loadNamespaceFromDb(FragmentType.LIVE);
    }
    CacheValue trashRootInodeKey = repository.getInodeKeyPair(TrashInodes.trashInode(inode));
    if(trashRootInodeKey != null) {
      trashRootNode = Objects.requireNonNull(repository.loadNode(trashRootInodeKey.getNodeKey(), false));
      trashRootNode.setPath(FileNode.buildPath(this.mountNode.getPath(), trashRootNode.getName()));
      loadNamespaceFromDb(FragmentType.TRASH);
    }
  }

  /**
   * Collects into acc every file below folder that has at least one version with local blocks,
   * depth-first; volumes are not entered and folders themselves are never added.
   */
  public void collectChildNodes(FileNode folder, LinkedList<FileNode> acc) {
    if (folder.isDirectory()) {
      HashMap<String, CacheValue> copyChildren;
      // Children are copied under the folder's lock and then walked without it.
      synchronized (folder.getLock()) {
        copyChildren = new HashMap<>(folder.getChildren());
      }
      for (Map.Entry<String, CacheValue> entry : copyChildren.entrySet()) {
        FileNode child = repository.loadNode(entry.getValue().getNodeKey(), false);
        if (child != null && child.getNodeType() != NodeType.VOLUME) {
          collectChildNodes(child, acc);
        }
      }
    } else {
      // Only collect files having a version with local blocks
      FileHistory fh = folder.getFileHistory();
      if (fh != null && !fh.getVersions().isEmpty() && fh.getVersions().stream().anyMatch(FileVersion::hasLocalBlocks))
        acc.add(folder);
    }
  }

  public boolean isPaused() {
    return this.paused;
  }

  /**
   * On a restore the namespace counter is stepped back as well.
   */
  public void pauseFragments(boolean isRestore) {
    this.paused = true;
    if (isRestore) {
      namespace.previousCounter();
    }
  }

  public void resume() {
    this.paused = false;
  }

  /**
   * At the log level, prints each top flat fragment of the root with its index and bounds,
   * followed by its descendants through the store; with the level disabled, the one-line summary
   * is logged at info level instead.
   */
  public void logFragmentStructure(FragmentType fragmentType) {
    if (Loggers.systemLogger.isEnabled(logLevel)) {
      FileNode nodeRoot = getRootNode(fragmentType);

      Loggers.systemLogger.log(logLevel, "### {} FRAGMENT STRUCTURE ###", fragmentType);

      for (Fragment mutated : nodeRoot.getFlatFragments().values()) {
        Loggers.systemLogger.log(logLevel, "{}-{} {}", mutated.getIndex(), getFragmentBounds(mutated), mutated);
        if (mutated.getChildKeys() != null && !mutated.getChildKeys().isEmpty()) {
          for (String key : mutated.getChildKeys()) {
            logFragmentNode(fragmentCache.getFragment(key, fragmentType), fragmentType);
          }
        }
      }
    } else {
      logFragmentSummary(fragmentType);
    }
  }

  private void logFragmentNode(Fragment fragment, FragmentType targetType) {
    if (Loggers.systemLogger.isEnabled(logLevel)) {
      Loggers.systemLogger.log(logLevel, "{}-{} {}", fragment.getIndex(), getFragmentBounds(fragment), fragment);

      if (fragment.getChildKeys() != null && !fragment.getChildKeys().isEmpty()) {
        for (String key : fragment.getChildKeys()) {
          logFragmentNode(fragmentCache.getFragment(key, targetType), targetType);
        }
      }
    }
  }

  /**
   * Bounds come from the root node for the fragment's index, or from the pseudo root's entries as
   * the first key whose value is the index; null with neither.
   */
  private StringBounds getFragmentBounds(Fragment fragment) {
    if (fragment.getRootNode() != null) {
      return fragment.getRootNode().getBoundsForIndex(fragment.getIndex());
    } else {
      if (fragment.getPseudoRootNode() != null) {
        return fragment.getPseudoRootNode().getFragmentEntries().entrySet()
                .stream()
                .filter(entry -> Objects.equals(entry.getValue(), fragment.getIndex()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
      } else
        return null;
    }
  }

  /**
   * Counts the type's fragments from the root's flat fragments down through child keys, summing
   * namespace, versioning and trash-version sizes, and splits the non-downloaded ones by whether a
   * root node or only a pseudo root is bound. The AtomicLongs serve as mutable totals shared with
   * the recursion.
   */
  public void logFragmentSummary(FragmentType fragmentType) {
    AtomicLong fragments = new AtomicLong(0);
    AtomicLong size = new AtomicLong(0);
    AtomicLong versioning = new AtomicLong(0);
    AtomicLong downloaded = new AtomicLong(0);
    AtomicLong notDownloadedExistsRoot = new AtomicLong(0);
    AtomicLong notDownloadedPseudoRoot = new AtomicLong(0);
    AtomicLong trashVersions = new AtomicLong(0);

    FileNode nodeRoot = getRootNode(fragmentType);

    for (Fragment mutation : nodeRoot.getFlatFragments().values()) {
      fragments.incrementAndGet();
      size.addAndGet(mutation.getNamespaceSize());
      versioning.addAndGet(mutation.getVersioningSize());
      trashVersions.addAndGet(mutation.getTrashVersionsSize());
      if (mutation.isDownloaded()) {
        downloaded.incrementAndGet();
      } else {
        if (mutation.getRootNode() != null) {
          notDownloadedExistsRoot.incrementAndGet();
        } else {
          notDownloadedPseudoRoot.incrementAndGet();
        }
      }

      if (mutation.getChildKeys() != null && !mutation.getChildKeys().isEmpty()) {
        for (String key : mutation.getChildKeys()) {
          accumulateFragmentStats(fragmentCache.getFragment(key, fragmentType), fragmentType, fragments, size, versioning, downloaded, notDownloadedExistsRoot, notDownloadedPseudoRoot,
              trashVersions);
        }
      }
    }

    Loggers.systemLogger.info("### {} FRAGMENT STRUCTURE - # fragments: {} | size: {} | versioning: {} | downloaded: {} | not downloaded - exists root: {} | not downloaded - pseudo root: {} | trash versions: {} ###", fragmentType, fragments.get(), size, versioning, downloaded, notDownloadedExistsRoot,
        notDownloadedPseudoRoot, trashVersions);
  }

  /**
   * Adds one fragment to the totals and recurses into its children by key in the store.
   */
  private void accumulateFragmentStats(Fragment fragment, FragmentType fragmentType, AtomicLong fragments, AtomicLong size, AtomicLong versioning, AtomicLong downloaded, AtomicLong totalNotDownloadedExistsRoot,
                                       AtomicLong totalNotDownloadedPseudoRoot, AtomicLong trashVersions) {
    fragments.incrementAndGet();
    size.addAndGet(fragment.getNamespaceSize());
    versioning.addAndGet(fragment.getVersioningSize());
    trashVersions.addAndGet(fragment.getTrashVersionsSize());
    if (fragment.isDownloaded()) {
      downloaded.incrementAndGet();
    } else {
      if (fragment.getRootNode() != null) {
        totalNotDownloadedExistsRoot.incrementAndGet();
      } else {
        totalNotDownloadedPseudoRoot.incrementAndGet();
      }
    }

    if (fragment.getChildKeys() != null && !fragment.getChildKeys().isEmpty()) {
      for (String key : fragment.getChildKeys()) {
        accumulateFragmentStats(fragmentCache.getFragment(key, fragmentType), fragmentType, fragments, size, versioning, downloaded, totalNotDownloadedExistsRoot, totalNotDownloadedPseudoRoot, trashVersions);
      }
    }
  }

  public FragmentStore getFragmentIndex() {
    return fragmentCache;
  }

  public RocksDbMetadataRepository getRepository() {
    return repository;
  }

  /**
   * A new node carrying the given extended attributes; a file gets a first version of the given
   * size.
   */
  public FileNode newNodeInstance(long inode, String name, NodeType nodeType, Map<String, byte[]> xattrs, long creationTime, CacheValue cacheValue, long size) {
    // Mode and creator index are 0 and the three timestamps all take creationTime; the attributes
    // map is copied.
    FileNode node = new FileNode(inode, name, nodeType, 0L, creationTime, creationTime, creationTime, cacheValue, namespace, (short) 0);
    node.setXAttrs(new HashMap<>(xattrs), false);
    if (nodeType.isFile()) {
      node.setHistory(new FileHistory(inode, creationTime, size, (short) 0));
    }
    return node;
  }

  /**
   * All three timestamps take creationTime.
   */
  public FileNode createNodeInstance(long inode, String folderName, NodeType nodeType, long mode, long creationTime, CacheValue cacheValue, short nodeCreator) {
    return new FileNode(inode, folderName, nodeType, mode, creationTime, creationTime, creationTime, cacheValue, namespace, nodeCreator);
  }

  /**
   * Restores a trashed node into the live folder folderId, renamed to newName when given. Returns
   * false when that folder cannot be locked and true otherwise, including when the trash parent is
   * missing and nothing is done. A name clash in the live folder links the node under an
   * intermediate name and skips the rollback move; force skips it too, and also the finishRestore
   * a restored folder otherwise gets in a second batch.
   */
  public boolean renameNodeWithPolicy(FileNode node, long folderId, String newName, RestoreProvider provider, boolean force)
          throws UserErrorWithCauseAndDetail, InternalErrorException {
    boolean reinit = true;

    // The trash fragment the node leaves.
    Fragment fragment = node.getRootFragment();
    List<FolderHandle> locks = new ArrayList<>();
    try {
      FolderHandle folderHandle = lockNodeByInode(folderId, null, true, FragmentType.LIVE);
      if (folderHandle == null) {
        return false;
      }
      locks.add(folderHandle);

      FileNode folderNode = folderHandle.getFolder();

      // The trash parent is locked through the TRASH root, with noDownload false.
      FolderHandle oldHandle = lockNodeByInode(node.getParentPointer().getParentInode(), null, false, FragmentType.TRASH);

      if (oldHandle != null) {
        locks.add(oldHandle);
        FileNode oldParentNode = oldHandle.getFolder();

        BatchWriter batch = repository.createWriteBatch();

        // The provider does the restore within the batch and returns the node to link.
        FileNode restored = provider.restoreNode(node, oldHandle, batch, this);

        String oldName = restored.getName();

        if (newName != null) {
          restored.setName(newName);
        }

        // Fetches the destination fragment before the live folder's children are checked.
        downloadFragmentByPath(FileNode.buildPath(folderNode.getPath(), restored.getName()), FragmentType.LIVE); // the fragment it goes into, as attachNodeToParent
        if (!folderNode.getChildren().containsKey(restored.getName())) {
          folderNode.putChild(restored.getName(), restored.getPointer(), true, folderHandle);
        } else {
          // A node with the same name exists in the live folder
          addIntermediateName(restored, restored.getName(), folderHandle, FragmentType.LIVE);
          reinit = false;
        }

        restored.setParentPointer(folderNode.getPointer());
        restored.setDirty(true);
        String newPath = FileNode.buildPath(folderNode.getPath(), restored.getName());
        Fragment liveFragment = downloadFragmentByPath(newPath, FragmentType.LIVE);

        if (force) reinit = false;

        // With detach false no fragment roots move here; the node just takes the live fragment and
        // its new path.
        applyRenameFragments(reinit, restored, oldParentNode.getInode(), null, oldName, fragment, liveFragment, false, FragmentType.TRASH, false, newPath, batch);

        long updatedTimestamp = System.currentTimeMillis();
        if (fragment != null) {
          fragment.setLastModified(updatedTimestamp);
          trackFragmentWithPath(fragment, restored.getName(), true);
        }
        if (liveFragment != null) {
          liveFragment.setLastModified(updatedTimestamp);
          trackFragmentWithPath(liveFragment, restored.getName(), true);
        }

        repository.writeNode(folderNode, batch);
        repository.writeNode(restored, batch);

        batch.commit();

        if (restored.isDirectory() && !force) {
          BatchWriter finishBatch = repository.createWriteBatch();
          provider.finishRestore(restored, oldParentNode, newName, this, getRepository(), finishBatch);
          finishBatch.commit();
        }
      } else {
        // Only logged; the method still returns true.
        Loggers.systemLogger.error("ROLLBACK - current trash parent {} is null, not supposed to happen - {}",
                node.getParentPointer().getParentInode(), node.getPath());
      }

      return true;
    } finally {
      unlockNodeMetadataList(locks);
    }
  }

  /**
   * With reinit, a rollback move is registered. For TRASH without waitDownload, or a node moved
   * from the trash into live, the old folder id is first mapped to the live folder at the path of the trash
   * folder, which stands for it. Only directories with detach set move fragment roots.
   */
  private void applyRenameFragments(boolean reinit, FileNode restored, long oldFolderId, CacheValue cacheValue, String oldLocation, Fragment livefragment, Fragment fragment,
                                    boolean detach, FragmentType type, boolean waitDownload, String path, BatchWriter batch) {
    // && binds first: the case is TRASH with waitDownload false, a node with a trash time, or an
    // old folder that is a trash inode; then the live folder at the node's parent path is
    // recorded, or TrashInodes.liveInode of the old id when there is none.
    if (reinit) {
      if (type == FragmentType.TRASH && !waitDownload || restored.getTrashTime() > 0 || TrashInodes.isTrashInode(oldFolderId)) {
        FileNode liveFolder = getNodeByPath(FileNode.getParentPath(restored.getPath()), FragmentType.LIVE);
        oldFolderId = liveFolder != null ? liveFolder.getInode() : TrashInodes.liveInode(oldFolderId);
      }
      RollbackEvents.registerMove(restored, oldFolderId, oldLocation);
    }
    if (detach && restored.isDirectory()) {
      moveFragmentRoots(restored, livefragment, fragment, cacheValue, path, type, batch);
    }
    restored.setPath(path);
    restored.setRootNode(fragment);
  }

  /**
   * Moves or renames a live node into folderId under name. A missing new parent detaches the node
   * from its current parent and returns false.
   */
  public boolean renameNodeInParent(FileNode node, long folderId, String name, FileNode newParent, boolean forceRename) {
    long currentParentInode = node.getParentPointer().getParentInode();
    if (newParent == null) {
      newParent = getNodeByInodePath(folderId, null, true, FragmentType.LIVE);
    }
    if (newParent == null) {
      detachNode(node, false);
      return false;
    }
    return moveNodeBetween(node, folderId, name, currentParentInode, newParent, FragmentType.LIVE, false, forceRename);
  }

  /**
   * Different folders go through moveNodeFragments; within one folder a changed name goes through
   * renameNodeFragments, comparing against TrashInodes.originalName of the current name for TRASH.
   * Anything else changes nothing and returns true.
   */
  public boolean moveNodeBetween(FileNode node, long folderId, String name, long currentFolderId, FileNode newParent, FragmentType target, boolean waitDownload, boolean touchNode) {
    if (folderId != currentFolderId) {
      return moveNodeFragments(node, newParent, name, getNodeByInodePath(currentFolderId, null, false, target), target, waitDownload, touchNode);
    }
    if (target == FragmentType.LIVE) {
      if (!node.getName().equals(name)) {
        return renameNodeFragments(node, newParent, name, target, waitDownload, touchNode);
      }
    } else if (target == FragmentType.TRASH && !TrashInodes.originalName(node.getName()).equals(name)) {
      return renameNodeFragments(node, newParent, name, target, waitDownload, touchNode);
    }
    return true;
  }

  /**
   * Moves a node from oldFolder, which may be null, into newFolder under name, locking both
   * folders by key, new first. A clash in a live target without touchNode detaches the node and
   * returns false; any other clash gives an intermediate name. The fragment at the new path is
   * fetched, fragment roots moved, both fragments tracked, and the records committed in one batch.
   */
  private boolean moveNodeFragments(FileNode node, FileNode newFolder, String name, FileNode oldFolder, FragmentType target, boolean waitDownload, boolean touchNode) {
    BatchWriter batch = repository.createWriteBatch();

    Fragment oldFragment = node.getRootFragment();
    String oldName = node.getName();
    long oldParentFolderId = node.getParentPointer().getParentInode();
    downloadFragmentByPath(FileNode.buildPath(newFolder.getPath(), name), target); // the fragment it goes into, as attachNodeToParent
    if (target == FragmentType.LIVE && oldFragment != null && fragmentCache.hasFragment(oldFragment.getKey(), FragmentType.TRASH)) {
      // the fragments it brings out of the trash are read there first: read once live, their trashed nodes are dropped as deleted
      List.copyOf(fragmentCache.getFragments(FragmentType.TRASH)).stream().filter(f -> !f.isDownloaded() && (f.getPath().equalsIgnoreCase(node.getPath())
          || CommonUtils.startsWithIgnoreCase(f.getPath(), node.getPath() + Constants.SLASH_STRING))).forEach(this::ensureFragmentDownloaded);
    }
    FolderHandle newFolderLock = lockNodeById(newFolder.getFolderId());
    FolderHandle oldFolderLock = null;
    if (oldFolder != null) {
      oldFolderLock = lockNodeById(oldFolder.getFolderId());
    }
    try {
      if (!newFolder.getChildren().containsKey(name)) {
        if (oldFolder != null) {
          oldFolder.removeChild(oldName, true, oldFolderLock);
        }
        node.setName(name);
        newFolder.putChild(node.getName(), node.getPointer(), true, newFolderLock);
      } else {
        if (target == FragmentType.LIVE && !touchNode) {
          detachNode(node, false);
          return false;
        }
        if (oldFolder != null) {
          oldFolder.removeChild(oldName, true, oldFolderLock);
        }
        addIntermediateName(node, name, newFolderLock, target);
      }

      node.setParentPointer(newFolder.getPointer());
      node.setDirty(true);

      String newPath = FileNode.buildPath(newFolder.getPath(), node.getName());
      Fragment newFragment = downloadFragmentByPath(newPath, target);
      // detach true, so folders move their fragment roots; the old pointer is the old folder's, or
      // null without one.
      applyRenameFragments(true, node, oldParentFolderId, oldFolder == null ? null : oldFolder.getPointer(), oldName, oldFragment, newFragment, true, target, waitDownload, newPath, batch);

      long updatedTimestamp = System.currentTimeMillis();
      if (oldFragment != null) {
        oldFragment.setLastModified(updatedTimestamp);
        trackFragmentWithPath(oldFragment, node.getName(), true);
      }
      if (newFragment != null) {
        newFragment.setLastModified(updatedTimestamp);
        trackFragmentWithPath(newFragment, node.getName(), true);
      }

      repository.writeNode(newFolder, batch);
      repository.writeNode(node, batch);
      if (oldFolder != null) {
        repository.writeNode(oldFolder, batch);
      }

      batch.commit();
      return true;
    } finally {
      unlockNodeMetadata(newFolderLock);
      unlockNodeMetadata(oldFolderLock);
    }
  }

  /**
   * Renames a node inside newFolder. The new fragment is the folder's flat fragment for the new
   * name when it has flat fragments, otherwise the node's current one. A live clash without
   * touchNode detaches the node and returns false; other clashes give an intermediate name.
   */
  private boolean renameNodeFragments(FileNode node, FileNode newFolder, String name, FragmentType target, boolean waitDownload, boolean touchNode) {
    BatchWriter batch = repository.createWriteBatch();
    boolean reinit = true;

    String oldName = node.getName();
    Fragment oldFragment = node.getRootFragment();
    long folderInode = newFolder.getInode();
    downloadFragmentByPath(FileNode.buildPath(newFolder.getPath(), name), target); // the fragment it goes into, as attachNodeToParent
    FolderHandle folderLock = lockNodeById(newFolder.getFolderId());
    try {
      if (!newFolder.getChildren().containsKey(name)) {
        newFolder.removeChild(oldName, true, folderLock);
        node.setName(name);
        newFolder.putChild(node.getName(), node.getPointer(), true, folderLock);
      } else {
        if (target == FragmentType.LIVE && !touchNode) {
          detachNode(node, false);
          return false;
        }
        newFolder.removeChild(oldName, true, folderLock);
        addIntermediateName(node, name, folderLock, target);
      }

      node.setDirty(true);
      Fragment newFragment = oldFragment;
      boolean fragmentChanged = false;
      if (newFolder.hasFlatFragments()) {
        newFragment = newFolder.getChildFragment(node.getName());
        fragmentChanged = true;
      }

      String newPath = FileNode.buildPath(newFolder.getPath(), node.getName());
      // The folder's own inode is passed as the old folder id, as the node stays in it.
      applyRenameFragments(reinit, node, folderInode, newFolder.getPointer(), oldName, oldFragment, newFragment, true, target, waitDownload, newPath, batch);

      long updatedTimestamp = System.currentTimeMillis();
      // The old fragment is always tracked under the old name; the new one only when the folder
      // has flat fragments.
      oldFragment.setLastModified(updatedTimestamp);
      trackFragmentWithPath(oldFragment, oldName, true);
      if (fragmentChanged) {
        newFragment.setLastModified(updatedTimestamp);
        trackFragmentWithPath(newFragment, node.getName(), true);
      }

      repository.writeNode(newFolder, batch);
      repository.writeNode(node, batch);

      batch.commit();
      return true;
    } finally {
      unlockNodeMetadata(folderLock);
    }
  }

  /**
   * Links node into the locked folder under a name derived from name: for LIVE,
   * RollbackService.renameForRollback picks it; for TRASH, TrashInodes.trashName derives it from
   * the folder.
   */
  private void addIntermediateName(FileNode node, String name, FolderHandle folderHandle, FragmentType fragmentType) {
    FileNode folder = folderHandle.getFolder();
    node.setName(name);
    switch (fragmentType) {
      case LIVE:
        RollbackService.renameForRollback(folder, node);
        break;
      case TRASH:
        node.setName(TrashInodes.trashName(folder, node.getName()));
        break;
      default:
        break;
    }
    folder.putChild(node.getName(), node.getPointer(), true, folderHandle);
    System.out.println("ADDING INTERMEDIATE NAME " + node.getName());
  }

  /**
   * Returns false only when a trashed node has no live destination folder, or when
   * moveNodeFallback returns false.
   */
  public boolean moveNodeWithPolicy(FileNode node, long destFolder, String newName, RestoreProvider provider, boolean force)
          throws UserErrorWithCauseAndDetail, InternalErrorException {
    // A positive dtime sends the node through the trash paths: into a trash folder if one exists
    // for the destination, otherwise across namespaces into live. A folder forced (merged) goes as
    // one trashed through its files: into a live folder of its name, or moved with finishRestore.
    if (node.getDtime() > 0 && !(force && node.isDirectory())) {
      long oldParentInode = node.getParentPointer().getParentInode();

      long destfolderInTrash = TrashInodes.trashInode(destFolder);
      // The destination's trash counterpart is looked up by its trash inode.
      FileNode newParent = getNodeByInodePath(destfolderInTrash, null, true, FragmentType.TRASH);
      if (newParent != null) {
        // Destination folder is in the trash
        provider.moveWithinTrash(node, destfolderInTrash, newName, oldParentInode, newParent, this, force);
      } else {
        FileNode finalParentNode = getNodeByInodePath(destFolder, null, true, FragmentType.LIVE);
        if (finalParentNode == null) {
          return false;
        }
        provider.moveAcrossNamespaces(this, getRepository(), finalParentNode.getPath(), node, destfolderInTrash, oldParentInode, newName, force);
      }
      return true;
    }
    return moveNodeFallback(node, destFolder, newName, provider, force);
  }

  /**
   * With no live destination, the trash counterpart is tried. If neither exists, the node is
   * detached and false is returned. Forced, a folder meeting a live folder of its name is merged:
   * each child is restored into that folder.
   */
  private boolean moveNodeFallback(FileNode node, long destFolder, String newName, RestoreProvider provider, boolean force)
          throws InternalErrorException, UserErrorWithCauseAndDetail {
    long oldParentInode = node.getParentPointer().getParentInode();
    FileNode finalParentNode = getNodeByInodePath(destFolder, null, true, FragmentType.LIVE);
    if (finalParentNode == null) {
      FileNode trashParentNode = getNodeByInodePath(TrashInodes.trashInode(destFolder), null, true, FragmentType.TRASH);
      if (trashParentNode == null) {
        // forceVersiondelete true passes the delete mode on, so the node's flat fragments are
        // scheduled for deletion.
        detachNode(node, true);
        return false;
      }
      moveNodeIntoParent(node, newName, oldParentInode, trashParentNode, provider);
    } else {
      if (node.isDirectory()) {
        // A folder is marked in conflict before any move.
        provider.markConflict(node, null, FileNode.buildPath(finalParentNode.getPath(), newName), true);
      }
      // Only a forced folder looks for a live folder of the same name to merge into.
      FileNode existing = force && node.isDirectory() ? getNodeByPath(FileNode.buildPath(finalParentNode.getPath(), newName), FragmentType.LIVE) : null;
      if (existing != null && existing.isDirectory()) {
        // Iterates a copy of the names because each move takes a child out of the folder.
        for (String name : new ArrayList<>(node.getChildren().keySet())) {
          FileNode child = getNodeByPath(FileNode.buildPath(node.getPath(), name), FragmentType.TRASH);
          if (child != null && !child.isDeleted()) { // one deleted for good stays in the trash folder
            // Each child goes back under TrashInodes.originalName of its trash name, forced.
            moveNodeWithPolicy(child, existing.getInode(), TrashInodes.originalName(name), provider, true);
          }
        }
        // what stays holds only those deleted for good, as a folder trashed through its files: no deletion time
        node.setDtime(0);
        node.setTrashedAt(0);
        repository.writeNode(node);
        trackFragmentWithPath(node.getRootFragment(), node.getName(), true);
        return true;
      }
      // A false from the move is passed on without completing the restore.
      if (!moveNodeBetween(node, destFolder, newName, oldParentInode, finalParentNode, FragmentType.LIVE, false, force)) {
        return false;
      }
      try {
        provider.completeRestore(node, false);
      } catch (OperationNotAllowedException e) {
        // ignored
      }
      if (node.isDirectory()) {
        BatchWriter finishBatch = repository.createWriteBatch();
        provider.finishRestore(node, null, newName, this, getRepository(), finishBatch);
        finishBatch.commit();
      }
    }
    return true;
  }

  /**
   * Takes the node out of its live parent's children, detaches fragments and writes the parent;
   * the node's own record stays. forceVersiondelete false detaches in rename mode, keeping the
   * node's flat fragments, while true schedules them for deletion. The batch is committed even
   * when no parent was found.
   */
  public void detachNode(FileNode node, boolean forceVersiondelete) {
    BatchWriter batch = repository.createWriteBatch();

    FileNode parentNode = getNodeByInodePath(node.getParentPointer().getParentInode(), null, false, FragmentType.LIVE);

    if (parentNode != null) {
      FolderHandle parentLock = lockNodeMetadata(parentNode);
      try {
        parentNode.removeChild(node.getName(), true, parentLock);
        detachFlatFragments(parentNode, node, !forceVersiondelete, FragmentType.LIVE, batch);
        repository.writeNode(parentNode, batch);
      } finally {
        unlockNodeMetadata(parentLock);
      }
    }

    batch.commit();
  }

  /**
   * The provider relinks node into the trash parent under newNodeName; both parents are written,
   * and the node only when the provider reports a change.
   */
  private void moveNodeIntoParent(FileNode node, String newNodeName, long oldParentInode, FileNode restorendeParent, RestoreProvider provider) throws UserErrorWithCauseAndDetail, InternalErrorException {
    if (node.isDirectory()) {
      provider.markConflict(node, null, FileNode.buildPath(TrashInodes.trashPath(restorendeParent.getPath()), newNodeName), true);
    }

    // The old parent is looked up live; a missing one is simply not written.
    FileNode oldParentNode = getNodeByInodePath(oldParentInode, null, false, FragmentType.LIVE);

    BatchWriter batch = repository.createWriteBatch();
    boolean changed = provider.relinkNode(node, oldParentNode, restorendeParent, newNodeName, this, getRepository(), batch);

    repository.writeNode(restorendeParent, batch);

    if (oldParentNode != null) {
      repository.writeNode(oldParentNode, batch);
    }

    if (changed) {
      repository.writeNode(node, batch);
    }

    batch.commit();
  }

  /**
   * Downloads a fragment that changed at or after the rollback time. Its nodes carry their own
   * event history back to that time, which the rollback replays, so the fragment's current copy is
   * fetched, ancestors first.
   */
  public void downloadFragmentAt(Fragment fragment, FragmentType fragmentType, long rollbackTime, boolean addToTempCache) throws UserErrorWithCauseAndDetail, NoSpaceException {
    downloadFragmentWithRetry(fragment, fragmentType, -1, addToTempCache);
  }

  public void downloadFragmentWithRetry(Fragment fragment, FragmentType fragmentType, boolean addToTempCache) throws UserErrorWithCauseAndDetail {
    try {
      downloadFragmentWithRetry(fragment, fragmentType, -1, addToTempCache);
    } catch (NoSpaceException e) {
      // not thrown without a required size
    }
  }

  /**
   * The chain is collected from the fragment up to its first downloaded ancestor, then reversed so
   * that ancestors download first. A ParentNotDownloadedException, meaning a parent is not yet downloaded,
   * restarts with a fresh chain, with no retry limit.
   */
  public void downloadFragmentWithRetry(Fragment fragment, FragmentType fragmentType, long requiredSize, boolean addToTempCache) throws UserErrorWithCauseAndDetail, NoSpaceException {
    while (true) {
      // The chain is recomputed on every retry
      List<Fragment> downloadQueue = collectFragmentChain(fragment, fragmentType);
      // Example: a chain collected as [f, p, gp] downloads gp, then p, then f.
      Collections.reverse(downloadQueue);
      try {
        for (Fragment f : downloadQueue) {
          downloadFragmentOnDemand(f, fragmentType, requiredSize, addToTempCache);
        }
        return;
      } catch (ParentNotDownloadedException e) {
        // Logged with an empty message and retried at once with a fresh chain.
        Loggers.systemLogger.warn("", e);
      }
    }
  }

  /**
   * Lists the fragment and its ancestors up to, but not including, the first downloaded one. The
   * fragment itself is always first, even when already downloaded, and every ancestor key must be
   * in the store under the type.
   */
  private List<Fragment> collectFragmentChain(Fragment fragment, FragmentType fragmentType) {
    // Collects the fragment and its non-downloaded ancestors
    List<Fragment> downloadQueue = new ArrayList<>();

    String parentFragmentKey = fragment.getParentKey();

    Fragment parentFragment;
    downloadQueue.add(fragment);
    while (parentFragmentKey != null) {
      parentFragment = fragmentCache.getFragment(parentFragmentKey, fragmentType);
      if (parentFragment.isDownloaded()) {
        break;
      }
      downloadQueue.add(parentFragment);
      parentFragmentKey = parentFragment.getParentKey();
    }
    return downloadQueue;
  }

  /**
   * True for a null key; otherwise the result of tryAcquireReference, and a true result holds a
   * reference the caller must release through releaseParentFragment.
   */
  private boolean isParentDownloaded(String parentFragmentKey, FragmentType fragmentType) {
    if (parentFragmentKey == null) {
      return true;
    }

    return fragmentCache.getFragment(parentFragmentKey, fragmentType).tryAcquireReference();
  }

  /**
   * Drops the reference taken by isParentDownloaded; a null key is a no-op.
   */
  private void releaseParentFragment(String parentFragmentKey, FragmentType fragmentType) {
    if (parentFragmentKey == null)
      return;

    fragmentCache.getFragment(parentFragmentKey, fragmentType).releaseReference();
  }

  /**
   * Downloads one fragment, waiting for space as needed; one already downloaded returns at once.
   * Otherwise, under the namespace read lock, a reference on the parent must be taken or
   * ParentNotDownloadedException tells the caller to rebuild its chain, and the fragment is
   * deserialized while both hold references. Without space it sleeps 2500 ms and tries again when
   * requiredSize is -1, and throws NoSpaceException with the estimated need otherwise. With
   * addToTempCache the fragment is then passed to removeFragment.
   */
  private void downloadFragmentOnDemand(Fragment outer, FragmentType fragmentType, long requiredSize, boolean addToTempCache) throws NoSpaceException, UserErrorWithCauseAndDetail, ParentNotDownloadedException {
    boolean shouldWait;
    try {
      outer.acquireLock();

      try {
        if (outer.isDownloaded()) {
          if (addToTempCache) {
            removeFragment(outer);
          }
          return;
        }

        shouldWait = true;
      } finally {
        outer.releaseLock();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }

    while (shouldWait) {
      namespace.lockRead();
      try {
        String parentFragmentKey = outer.getParentKey();

        boolean parentDownloaded = isParentDownloaded(parentFragmentKey, fragmentType);
        if (!parentDownloaded) {
          throw new ParentNotDownloadedException("Parent fragment of " + outer.getKey() + " is not downloaded, retrying...");
        }

        try {
          // Checked again, since another thread may have finished the download in the meantime.
          if (outer.isDownloadedLocked()) {
            shouldWait = false;
            if (addToTempCache) {
              removeFragment(outer);
            }
          } else {
            if (hasDiskSpace()) {
              Loggers.systemLogger.info("Starting fragment download on demand {} via 'if needed' request", outer.getKey());

              outer.addReference();
              try {
                namespace.getFragmentDeserializer().deserializeOnDemand(outer, fragmentType);
                shouldWait = false;
                if (addToTempCache) {
                  removeFragment(outer);
                }
              } finally {
                outer.releaseReference();
              }
            } else {
              if (requiredSize == -1) {
                Loggers.systemLogger.warn("No space available for {} fragment {} to be downloaded, will retry", fragmentType, outer);
              } else {
                // The estimate comes from the directory service for the namespace and the required
                // size, formatted for the message.
                String spaceNeeded = ByteSizes.formatBytes(directoryService.estimateRequiredSpace(namespace.getNamespaceId(), requiredSize));
                String message = "Insufficient disk space for " + fragmentType + " fragment " + outer + " to be downloaded. Estimation for disk space needed: " + spaceNeeded;
                throw new NoSpaceException(spaceNeeded, message);
              }
            }
          }
        } finally {
          releaseParentFragment(parentFragmentKey, fragmentType);
        }
      } catch (PlainException e) {
        // A PlainException becomes an IO_ERROR user error; the read lock is still released.
        Loggers.systemLogger.error("Could not download fragment on demand '{}'", outer, e);
        throw new UserErrorWithCauseAndDetail(UserErrorType.IO_ERROR, null, e);
      } finally {
        namespace.unlockRead();
      }

      // Only a wait for space reaches the sleep.
      if (shouldWait) {
        try {
          Thread.sleep(2500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new RuntimeException(e);
        }
      }      
    }
  }

  /**
   * Returns true only when it had to download the fragment, which tells callers to reload nodes
   * they hold. A downloaded fragment is passed to removeFragment under its lock and false
   * returned; null returns false. The download uses TRASH when the store holds the key under TRASH
   * and LIVE otherwise, and a user error becomes a RuntimeException.
   */
  public boolean ensureFragmentDownloaded(Fragment fragment) {
    if (fragment != null) {
      boolean isDownloaded;
      try {
        fragment.acquireLock();
        try {
          isDownloaded = fragment.isDownloaded();
          if (isDownloaded) {
            removeFragment(fragment);
          }
        } finally {
          fragment.releaseLock();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
      if (!isDownloaded) {
        try {
          downloadFragmentWithRetry(fragment, fragmentCache.hasFragment(fragment.getKey(), FragmentType.TRASH) ? FragmentType.TRASH : FragmentType.LIVE, true);
          return true;
        } catch (UserErrorWithCauseAndDetail e) {
          throw new RuntimeException(e);
        }
      }
    }
    return false;
  }

  /**
   * Links a node that already has its path into its parent folder, creating missing parent folders
   * first; the fragment at the node's path is downloaded before the lookup.
   */
  public void attachNodeToParent(FileNode requestingNode, FragmentType fragmentType) throws RetryException {
    String parentPath = FileNode.parentPathOf(requestingNode.getPath());
    downloadFragmentByPath(requestingNode.getPath(), fragmentType); // the fragment it goes into, as createNodeWithInode
    FileNode parentNode = getNodeByPath(parentPath, fragmentType);
    if (parentNode == null) {
      parentNode = buildParentPath(fragmentType, parentPath);
    }

    if (parentNode != null) {
      attachNodeToParentFragment(requestingNode, fragmentType, parentNode);
    }
  }

  /**
   * Creates the folders missing along parentPath below its fragment root and returns the last one,
   * e.g. root "/v" and "/v/a/b" check "/v/a" and then "/v/a/b". A creation error other than
   * RetryException is printed and the walk goes on with null for that step; RetryException
   * propagates.
   */
  public FileNode buildParentPath(FragmentType fragmentType, String parentPath) throws RetryException {
    FileNode parentRootNode = downloadFragmentByPath(parentPath, fragmentType).getRootNode();

    if (parentRootNode.getPath().length() != ROOT_DEPTH && !parentPath.toUpperCase().startsWith(parentRootNode.getPath().toUpperCase())) {
      // The path belongs to a different volume: forward to the parent (root) manager
      throw new RetryException(parentRootNode.getPath());
    }

    String builtPath = parentRootNode.getPath();
    FileNode builtNode = parentRootNode;
    for (String folderName : parentPath
            .substring(builtPath.length() + 1)
            .split(Constants.SLASH_STRING)
    ) {
      builtPath = builtPath.concat(Constants.SLASH_STRING + folderName);
      builtNode = getNodeByPath(builtPath, fragmentType);

      if (builtNode == null) {
        try {
          builtNode = createNode(builtPath, NodeType.DIR, 0x41FF, FileSystemCore.instance.getSession(), Time.currentMonotonicMillis(), fragmentType);
        } catch (NotContainerException | OperationNotAllowedException | NoLockAvailableException e) {
          e.printStackTrace();
        }
      }
    }

    if (builtNode != null)
      System.out.println("BUILT PARENT PATH: " + builtNode.getPath());

    return builtNode;
  }

  /**
   * Links the node into parentNode under its name, a trash name for TRASH and a rollback name on a
   * clash, sets its parent pointer and tracks the holding fragment. Node record, pair, parent
   * record and a CREATE operation marked new are committed in one batch.
   */
  private void attachNodeToParentFragment(FileNode requestingNode, FragmentType fragmentType, FileNode parentNode) {
    FolderHandle lock = lockNodeById(parentNode.getFolderId());

    try {
      BatchWriter batch = repository.createWriteBatch();

      if (fragmentType == FragmentType.TRASH) {
        requestingNode.setName(TrashInodes.trashName(parentNode, requestingNode.getName()));
      }

      if (parentNode.getChildren().containsKey(requestingNode.getName())) {
        CacheValue existingChildKey = parentNode.getChildren().get(requestingNode.getName());
        Loggers.systemLogger.info("SPECIAL CASE - renaming file to create conflict on new node {} | new inode={} | existing inode={}", requestingNode.getPath(), requestingNode.getInode(), existingChildKey.getParentInode());

        RollbackService.renameForRollback(parentNode, requestingNode);
        requestingNode.setPath(FileNode.buildPath(parentNode.getPath(), requestingNode.getName()));
      }

      parentNode.putChild(requestingNode.getName(), requestingNode.getPointer(), true, lock);
      requestingNode.setParentPointer(parentNode.getPointer());

      Fragment fragment;
      if (parentNode.hasFlatFragments()) {
        fragment = parentNode.getChildFragment(requestingNode.getName());
      } else {
        fragment = parentNode.getRootFragment();
      }
      // The fragment is tracked before the batch commits, with its modified time set to now.
      fragment.setLastModified(System.currentTimeMillis());
      trackFragmentWithPath(fragment, requestingNode.getName(), true);

      repository.saveNode(requestingNode, batch);
      repository.putInodeKeyPair(requestingNode.getPointer(), batch);
      repository.writeNode(parentNode, batch);

      NodeOperation nodeOperation = new NodeOperation(
              requestingNode.getDbPointer(),
              requestingNode.getInode(),
              requestingNode.getFolderId(),
              NodeOperationType.CREATE,
              requestingNode.getCtime(),
              System.currentTimeMillis(),
              true,
              false,
              false,
              null,
              false,
              requestingNode.getDtime(),
              fragmentType
      );
      repository.putNodeOperation(nodeOperation, batch);

      batch.commit();
    } finally {
      unlockNodeMetadata(lock);
    }
  }

  /**
   * Locks a folder by inode in the type's tree: the root is locked as held, other inodes go
   * through their node key, and null comes back when the inode has no pair or the folder cannot be
   * loaded.
   */
  public FolderHandle lockNodeByInode(long nodeId, String nodePath, boolean noDownload, FragmentType fragmentType) {
    return lockNodeByInodeChecked(nodeId, nodePath, noDownload, false, fragmentType);
  }

  public FolderHandle lockNodeByInodeChecked(long nodeId, String nodePath, boolean noDownload, boolean consistencyCheck, FragmentType fragmentType) {
    FileNode declaredRoot = getRootNode(fragmentType);
    if (nodeId == declaredRoot.getInode()) {
      return lockNodeMetadata(declaredRoot);
    }

    // Find the node for the inode
    CacheValue nodePointer = repository.getInodeKeyPair(nodeId);
    if (nodePointer == null) {
      return null;
    }
    return lockNodeByPathChecked(nodePointer.getNodeKey(), nodePath, noDownload, consistencyCheck, fragmentType);
  }

  public FolderHandle lockNodeByPath(long folderId, String nodePath, boolean noDownload, FragmentType fragmentType) {
    return lockNodeByPathChecked(folderId, nodePath, noDownload, false, fragmentType);
  }

  /**
   * A loaded folder that is not a fragment root gets its fragment, and its path when asked,
   * through applyNodePathUpdate before it is returned.
   */
  public FolderHandle lockNodeByPathChecked(long folderId, String nodePath, boolean noDownload, boolean consistencyCheck, FragmentType fragmentType) {
    FileNode declaredRoot = getRootNode(fragmentType);
    if (folderId == declaredRoot.getFolderId()) {
      return lockNodeMetadata(declaredRoot);
    }

    FolderHandle lock = lockNodeById(folderId);
    if (lock != null) {
      FileNode storedNode = lock.getFolder();
      if (storedNode.getNodeType().isFragmentRoot()) {
        return lock;
      }
      applyNodePathUpdate(nodePath, noDownload, consistencyCheck, fragmentType, storedNode, declaredRoot);
    }

    return lock;
  }

  /**
   * Wraps a node already in memory, as callers do for roots and for fragment roots reached by a
   * walk.
   */
  public FolderHandle lockNodeMetadata(FileNode folderNode) {
    return repository.toFolder(folderNode);
  }

  /**
   * Loads and locks the folder by key through the repository; callers treat null as not lockable.
   */
  public FolderHandle lockNodeById(long folderId) {
    return repository.loadFolder(folderId);
  }

  /**
   * Accepts null, so a failed lock can be passed straight in.
   */
  public void unlockNodeMetadata(FolderHandle folderHandle) {
    if (folderHandle == null) {
      return;
    }
    folderHandle.close();
  }

  /**
   * Null entries, from locks that could not be taken, are skipped.
   */
  public void unlockNodeMetadataList(List<FolderHandle> listLocks) {
    listLocks.stream()
          .filter(Objects::nonNull)
          .forEach(FolderHandle::close);
  }
}
