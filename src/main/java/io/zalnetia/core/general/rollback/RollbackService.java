/*
 * Rolls a directory namespace back to a chosen instant on one background thread. rollbackAsync
 * makes the namespace read-only and takes its write lock. It then downloads each live and trash
 * fragment changed at or after the rollback time, and applyRollback walks both trees. For each
 * node, the node's recorded events decide whether it ends in the trash or the live tree, and which
 * file versions it keeps. A node whose destination parent is not handled yet is parked under that
 * parent's inode and retried later. Counts build up in a RollbackSnapshot, progress goes to the
 * user action API under a shared lock, and a summary record is saved on every exit path.
 */
package io.zalnetia.core.general.rollback;

import io.zalnetia.DataPlaneInitException;
import io.zalnetia.DefaultUserActionApi;
import io.zalnetia.FileEventNotifier;
import io.zalnetia.FragmentStore;
import io.zalnetia.InternalErrorException;
import io.zalnetia.LockGuard;
import io.zalnetia.MetadataReference;
import io.zalnetia.NameHolder;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.NoSpaceException;
import io.zalnetia.PathVersions;
import io.zalnetia.RetryException;
import io.zalnetia.RollbackApplier;
import io.zalnetia.RollbackPlanner;
import io.zalnetia.TrashInodes;
import io.zalnetia.ZalnetiaClientManager;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.RollbackVersionsApplier;
import io.zalnetia.client.model.RollbackInfo;
import io.zalnetia.client.model.RollbackInfoList;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.FailureException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.rollback.events.CreateEvent;
import io.zalnetia.core.general.rollback.events.DeleteEvent;
import io.zalnetia.core.general.rollback.events.Event;
import io.zalnetia.core.general.rollback.events.EventType;
import io.zalnetia.core.general.rollback.events.MoveEvent;
import io.zalnetia.core.general.rollback.events.PlaceholderEvent;
import io.zalnetia.core.general.rollback.events.VersioningEvent;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.RollbackRepository;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutabilityProperties;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RollbackVolumeProgress;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * One instance owns a single worker thread, so rollbacks queued through rollbackAsync run one
 * after another and share the rollbackTime field and the rollback repository.
 */
public class RollbackService {

    private final FileSystemCore fileSystemCore;
    /**
     * Records file events while a rollback runs, and supplies the event store whose changed inodes
     * updateNodeTypes requeues.
     */
    private final FileEventNotifier notifier;
    /**
     * Guards progress updates sent to userActionApi and the final summary post.
     */
    public final Object lock = new Object();
    private final DefaultUserActionApi userActionApi;
    /**
     * Retention cut-off in epoch millis, recomputed at the start of each applyRollback as now
     * minus the volume's retention days. processNode trims events older than it. It is not the
     * instant being rolled back to, which is the snapshot's rollback date.
     */
    private long rollbackTime;
    /**
     * Read by exploreNode before each child. shutdown clears it from another thread, so it is
     * volatile to let the Rollback worker see the change and stop with FailureException.
     */
    private volatile boolean running;
    /**
     * Stores the namespace of the rollback in progress and a queue of node references that
     * rollbackPath replays later.
     */
    private final RollbackRepository rollbackRepository;
    /**
     * Length of the random log id made for each rollback snapshot.
     */
    public static final int idLength = 16;
    /**
     * Inserted by renameForRollback before the extension when a restored name is already taken.
     */
    private static final String rollbackSuffix = "_rollback";
    private final ExecutorService executor;

    /**
     * Starts in the running state with its own repository and worker thread; no namespace is
     * touched until a rollback is queued.
     */
    public RollbackService(FileSystemCore fileSystemCore, FileEventNotifier notifier, DefaultUserActionApi eventApi) throws DataPlaneInitException {
        this.userActionApi = eventApi;
        this.fileSystemCore = fileSystemCore;
        this.notifier = notifier;
        this.rollbackRepository = new RollbackRepository();
        this.executor = createExecutor();
        this.running = true;
    }

    private static ExecutorService createExecutor() {
        // A single thread named Rollback, so two rollbacks queued here never overlap.
        return Executors.newSingleThreadExecutor(r -> new Thread(r, "Rollback"));
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Returns without error for an unknown volume. Otherwise it rejects the call when rollback is
     * disabled, or when the target instant lies before rollbackAllowedFrom, read as epoch millis.
     * An instant equal to that bound passes, because only isBefore is tested.
     */
    public void checkRollbackAllowed(Instant time, String volumeId) throws OperationNotAllowedException {
        Volume volume = fileSystemCore.getVolume(volumeId);
        if (volume == null) {
            return;
        }

        if (!volume.getRollbackSettings().isRollbackEnabled()) {
            throw OperationNotAllowedException.forRollbackNotAllowedNoTrash();
        }

        if (time.isBefore(Instant.ofEpochMilli(volume.getRollbackSettings().getRollbackAllowedFrom()))) {
            throw OperationNotAllowedException.forRollbackDateOutOfRange();
        }
    }

    /**
     * Download phase only: brings each fragment of the live tree, then of the trash tree, to its
     * state at rollbackTime so the apply phase works on local data. No node is moved here.
     */
    public void rollbackDirectory(DirectoryNamespace namespace, Instant rollbackTime) throws NoSpaceException, UserErrorWithCauseAndDetail {
        MetadataManager metadataManager = namespace.getMetadataStore();
        rollbackFragments(metadataManager, rollbackTime.toEpochMilli(), FragmentType.LIVE);
        rollbackFragments(metadataManager, rollbackTime.toEpochMilli(), FragmentType.TRASH);
    }

    /**
     * Visits each top-level fragment of the given tree, then recurses depth-first into its child
     * fragments through rollbackFragmentChildren.
     */
    private void rollbackFragments(MetadataManager metadataManager, long rollbackTime, FragmentType type) throws UserErrorWithCauseAndDetail, NoSpaceException {
        Collection<Fragment> rootFragments = metadataManager.getRootNode(type).getFragmentMap().values();

        for (Fragment f : rootFragments) {
            // iterate over a copy of the child fragment ids
            List<String> roots = f.getChildKeys();
            ArrayList<String> rootsCopy;

            // A null child list becomes an empty copy, so the child loop below is skipped for a
            // leaf fragment.
            if (roots != null)
                rootsCopy = new ArrayList<>(roots);
            else
                rootsCopy = new ArrayList<>();

            // A fragment last changed before the rollback time has nothing later to undo, and one
            // already downloaded is left as it is. For example, rollback time 1000 with
            // lastModified 1500 downloads the fragment's state at 1000. The child ids were copied
            // before this download, so the loop below walks the children listed before it.
            if (f.getLastModified() >= rollbackTime && !f.isDownloaded()) {
                metadataManager.downloadFragmentAt(f, type, rollbackTime, false);
            }

            if (!rootsCopy.isEmpty()) {
                FragmentStore fs = metadataManager.getFragmentIndex();

                for (String frag : rootsCopy) {
                    // An id the fragment index cannot resolve in this tree is skipped rather than
                    // failing the download.
                    Fragment fragment = fs.getFragment(frag, type);
                    if (fragment != null) {
                        rollbackFragmentChildren(fragment, metadataManager, rollbackTime, type);
                    }
                }
            }
        }
    }

    /**
     * Applies the same download rule as rollbackFragments to one fragment, then recurses into its
     * children. The HashSet drops a child id listed twice, so the order of visits is not the list
     * order.
     */
    private void rollbackFragmentChildren(Fragment fragment, MetadataManager metadataManager, long rollbackTime, FragmentType type) throws NoSpaceException, UserErrorWithCauseAndDetail {
        Set<String> rootsCopy;
        List<String> roots = fragment.getChildKeys();

        if (roots != null) {
            rootsCopy = new HashSet<>(roots);
        } else {
            rootsCopy = new HashSet<>();
        }

        if (fragment.getLastModified() >= rollbackTime && !fragment.isDownloaded()) {
            metadataManager.downloadFragmentAt(fragment, type, rollbackTime, false);
        }

        if (!rootsCopy.isEmpty()) {
            FragmentStore fs = metadataManager.getFragmentIndex();

            for (String frag : rootsCopy) {
                Fragment fragment2 = fs.getFragment(frag, type);
                if (fragment2 != null) {
                    rollbackFragmentChildren(fragment2, metadataManager, rollbackTime, type);
                }
            }
        }
    }

    /**
     * Queues the whole rollback and returns at once. Failures never reach the caller; each handler
     * below turns them into a UserActionError on the snapshot, which the final summary reports.
     */
    public void rollbackAsync(DirectoryNamespace namespace, Instant rollbackTime) {
        executor.execute(() -> {
            // A fresh random id of idLength characters tags this rollback's snapshot.
            String logId = CommonUtils.randomString(idLength);
            RollbackSnapshot snapshot = new RollbackSnapshot(
                    logId,
                    FileSystemCore.instance.generateId(),
                    namespace.getRootName(),
                    rollbackTime.toEpochMilli()
            );

            namespace.setReadOnly(true);

            // The namespace is already read-only while this waits for the write lock. The lock is
            // held across download, apply and finish. If the lock cannot be taken, the inner
            // finally never runs, so the NoLockAvailableException handler clears read-only itself.
            try (LockGuard guard = namespace.acquireWriteLock()) {
                // Stays true until rollbackDirectory returns, which tells the NoSpaceException
                // handler whether the apply phase had started.
                boolean firstDownload = true;

                try {
                    fileSystemCore.beginRollback(namespace);

                    try {
                        // Recording starts before any node changes, so the notifier captures what
                        // the rollback itself does.
                        notifier.startRecording();
                        rollbackDirectory(namespace, rollbackTime);
                        firstDownload = false;

                        applyRollback(namespace, snapshot);
                        Loggers.systemLogger.info("Rollback completed! - Summary log={}", snapshot);

                        // Reached only after both the download and the apply phase have finished
                        // without an exception.
                        fileSystemCore.finishRollback(namespace);
                        notifier.stopRecording();
                    } catch (InterruptedException ex) {
                        Loggers.systemLogger.error("", ex);
                        fileSystemCore.abortRollback(namespace);
                        snapshot.setProgress(new UserActionError(UserErrorType.INTERNAL_ERROR, null));
                    } catch (NoSpaceException ex) {
                        Loggers.systemLogger.error("", ex);
                        fileSystemCore.abortRollback(namespace);

                        if (!firstDownload) {
                            System.err.println("---Happened after first download ! - " + ex);
                            fileSystemCore.resetNamespace(namespace.getNamespaceId());
                        }

                        notifier.stopRecording();
                        snapshot.setProgress(new UserActionError(ex.getType(), ex.getDetail()));
                    } catch (FailureException ex) {
                        Loggers.systemLogger.error("", ex);
                        fileSystemCore.abortRollback(namespace);
                        fileSystemCore.resetNamespace(namespace.getNamespaceId());
                        notifier.stopRecording();
                        snapshot.setProgress(new UserActionError(UserErrorType.INTERNAL_ERROR, null));
                    } catch (Exception ex) {
                        Loggers.systemLogger.error("", ex);
                        fileSystemCore.abortRollback(namespace);
                        fileSystemCore.resetNamespace(namespace.getNamespaceId());
                        notifier.stopRecording();
                        snapshot.setProgress(new UserActionError(UserErrorType.INTERNAL_ERROR, null));
                    }
                } finally {
                    namespace.setReadOnly(false);
                }
            } catch (NoLockAvailableException ex) {
                namespace.setReadOnly(false);
                // The error type and detail come from the lock exception, so the summary tells why
                // the rollback never started.
                snapshot.setProgress(new UserActionError(ex.getType(), ex.getDetail()));
            } finally {
                // Runs on every exit path. It holds the same lock as the progress saves from the
                // appliers, so removing progress and posting the summary cannot interleave with
                // them.
                synchronized (lock) {
                    // The progress entry is keyed by a uuid derived from the namespace id, the
                    // same key the appliers use when saving progress.
                    String volumeUuid = CommonUtils.uuidFromString(namespace.getNamespaceId());
                    RollbackVolumeProgress progress = new RollbackVolumeProgress(volumeUuid, snapshot);
                    userActionApi.removeProgress(progress);
                    // the platform keeps the log under the volume's id, which its listing asks for
                    Volume volume = fileSystemCore.getVolume(namespace.getNamespaceId());
                    // Falls back to the derived uuid when the volume is no longer known.
                    logRollbackInfo(volume == null ? volumeUuid : volume.getVolumeId(), snapshot);
                }

            }
        });
    }

    /**
     * A missing volume counts as unlocked. The flag is passed to the planners and appliers; in
     * collectVersionEvents it decides whether expiry times replace captured version events.
     */
    private boolean isRollbackLocked(Volume volume) {
        if (volume == null) {
            return false;
        } else {
            return volume.getRollbackSettings().isLocked();
        }
    }

    /**
     * Builds the record from the snapshot's four counters, with the current time as the end time.
     * A failed save is only logged, so it cannot replace the rollback's own result.
     */
    private void logRollbackInfo(String volumeUuid, RollbackSnapshot snapshot) {
        RollbackInfo ri = new RollbackInfo(
                volumeUuid,
                snapshot.getUserId(),
                Instant.ofEpochMilli(snapshot.getRollbackDate()),
                snapshot.getCreatedAt(),
                System.currentTimeMillis(),
                snapshot.getSentToTrashCount(),
                snapshot.getRestoredFromTrashCount(),
                snapshot.getMovedCount(),
                snapshot.getRestoredVersionsCount()
        );

        try {
            ZalnetiaClientManager.getClient().saveRecord(ri);
        } catch (ZalnetiaException ex) {
            Loggers.systemLogger.error("Cannot create rollback log", ex);
        }
    }

    /**
     * Reads the records stored under the given volume id, the key logRollbackInfo prefers. Errors
     * are logged and rethrown to the caller.
     */
    public List<RollbackInfo> listRollbacks(String volumeId) throws ZalnetiaException {
        try {
            RollbackInfoList list = ZalnetiaClientManager.getClient().findRecord(volumeId).getData();
            return list.getRollbackInfoList();
        } catch (ZalnetiaException ex) {
            Loggers.systemLogger.error("Cannot list rollbacks log", ex);
            throw ex;
        }
    }

    /**
     * Runs after rollbackDirectory, in this order: refresh the retention cut-off, enqueue changed
     * nodes, record the namespace as in progress, walk the live tree, walk the trash tree, then
     * process the queue. The suspended map is shared by both walks, so a node parked during the
     * live walk can be retried when its parent is reached in the trash walk. Whatever is still
     * parked at the end is discarded.
     */
    public void applyRollback(
            DirectoryNamespace namespace,
            RollbackSnapshot snapshot
    ) throws InternalErrorException, NoSpaceException, UserErrorWithCauseAndDetail, FailureException {
        String namespaceId = namespace.getNamespaceId();

        Volume volume = fileSystemCore.getVolume(namespaceId);
        // Now minus the retention days. For example, 30 days gives now minus 30 days; a null
        // volume gives 0 days, so the cut-off is now.
        rollbackTime = RollbackService.getRollbackTime(volume);
        boolean locked = isRollbackLocked(volume);
        // Maps a destination parent inode to the nodes whose move to it had to wait until that
        // parent was rolled back.
        Map<Long, List<InodeFragment>> suspended = new ConcurrentHashMap<>();

        MetadataManager metadataManager = namespace.getMetadataStore();

        FragmentType type;
        // Enqueues each node with recorded changes before any node moves. The repository holds
        // them until its queue is processed.
        updateNodeTypes(metadataManager, namespace.getNamespaceId());
        // From here getCurrentRollbackPath reports this namespace.
        rollbackRepository.saveInfo(namespace.getNamespaceId());

        System.out.println("----- " + "ROLLBACK LIVE TREE");
        type = FragmentType.LIVE;
        // The live tree goes first, so nodes parked under live parents can be retried during the
        // trash pass.
        exploreTree(metadataManager, snapshot, suspended, locked, type);

        System.out.println("----- " + "ROLLBACK TRASH TREE");
        type = FragmentType.TRASH;
        exploreTree(metadataManager, snapshot, suspended, locked, type);

        suspended.clear();

        rollbackRepository.processQueue();
    }

    /**
     * For each inode with changes recorded for the namespace, picks the tree from the node's trash
     * time and enqueues the node found by inode path in that tree. An inode without a key pair is
     * skipped.
     */
    private void updateNodeTypes(MetadataManager metadataManager, String namespaceId) {
        Set<Long> inodes = notifier.getEventStore().getChangedInodes(namespaceId);

        RocksDbMetadataRepository repository = metadataManager.getRepository();
        for (Long inode : inodes) {
            CacheValue value = repository.getInodeKeyPair(inode);
            if (value == null) {
                continue;
            }

            FragmentType type;
            FileNode node = repository.loadNode(value.getInode(), true);

            // Any trash time above zero means the node currently sits in the trash tree.
            if (node.getTrashTime() > 0) {
                type = FragmentType.TRASH;
            } else {
                type = FragmentType.LIVE;
            }

            node = metadataManager.findNodeByInodePath(value.getInode(), null, true, type);
            rollbackRepository.enqueue(node);
        }
    }

    // walks the fragments of the given tree and rolls back their nodes
    private void exploreTree(
            MetadataManager metadataManager,
            RollbackSnapshot snapshot,
            Map<Long, List<InodeFragment>> suspended,
            boolean locked,
            FragmentType type
    ) throws InternalErrorException, UserErrorWithCauseAndDetail, NoSpaceException, FailureException {
        Collection<Fragment> rootFragments = metadataManager.getRootNode(type).getFragmentMap().values();

        for (Fragment f : rootFragments) {
            Collection<String> rootsCopy;
            List<String> roots = f.getChildKeys();

            if (roots != null) {
                rootsCopy = new ArrayList<>(roots);
            } else {
                rootsCopy = new ArrayList<>();
            }

            // The trash tree is walked top-down. The fragment's own nodes go first, then its child
            // fragments. Child keys are read again after processing, so fragments listed only
            // after the restore are visited as well.
            if (type == FragmentType.TRASH) {
                exploreFragment(f, snapshot, metadataManager, suspended, locked, type);
                rootsCopy.addAll(f.getChildKeys());
            }

            if (!rootsCopy.isEmpty()) {
                FragmentStore fs = metadataManager.getFragmentIndex();

                for (String frag : rootsCopy) {
                    Fragment fragment = fs.getFragment(frag, type);
                    if (fragment != null) {
                        exploreFragmentChildren(fragment, metadataManager, snapshot, suspended, locked, type);
                    }
                }
            }

            // The live tree is walked bottom-up: child fragments first, then this fragment's own
            // nodes.
            if (type == FragmentType.LIVE) {
                exploreFragment(f, snapshot, metadataManager, suspended, locked, type);
            }
        }
    }

    /**
     * Applies the same top-down or bottom-up order as exploreTree at each level. The HashSet
     * merges the child ids read before and after processing, so an id present in both lists is
     * visited once.
     */
    private void exploreFragmentChildren(
            Fragment fragment,
            MetadataManager metadataManager,
            RollbackSnapshot snapshot,
            Map<Long, List<InodeFragment>> suspended,
            boolean locked,
            FragmentType type
    ) throws InternalErrorException, UserErrorWithCauseAndDetail, FailureException, NoSpaceException {
        Set<String> rootsCopy;
        List<String> roots = fragment.getChildKeys();

        if (roots != null) {
            rootsCopy = new HashSet<>(roots);
        } else {
            rootsCopy = new HashSet<>();
        }

        if (type == FragmentType.TRASH) {
            exploreFragment(fragment, snapshot, metadataManager, suspended, locked, type);
            rootsCopy.addAll(fragment.getChildKeys());
        }

        if (!rootsCopy.isEmpty()) {
            FragmentStore fs = metadataManager.getFragmentIndex();

            for (String frag : rootsCopy) {
                Fragment fragment2 = fs.getFragment(frag, type);
                if (fragment2 != null) {
                    exploreFragmentChildren(fragment2, metadataManager, snapshot, suspended, locked, type);
                }
            }
        }

        if (type == FragmentType.LIVE) {
            exploreFragment(fragment, snapshot, metadataManager, suspended, locked, type);
        }
    }

    private void exploreFragment(
            Fragment fragment,
            RollbackSnapshot snapshot,
            MetadataManager metadataManager,
            Map<Long, List<InodeFragment>> suspended,
            boolean locked,
            FragmentType type
    ) throws InternalErrorException, UserErrorWithCauseAndDetail, NoSpaceException, FailureException {
        // A fragment last changed before the rollback date has nothing to undo. For example, with
        // rollback date 1000, lastModified 999 returns here, while 1000 is processed.
        if (fragment.getLastModified() < snapshot.getRollbackDate()) {
            Loggers.systemLogger.info(
                    "Rollback - fragment {} has no changes between its last modified {} and the rollback time.",
                    fragment.getKey(),
                    Instant.ofEpochMilli(fragment.getLastModified())
            );
            return;
        }

        // Normally rollbackDirectory has already downloaded the fragment; this covers one still
        // missing.
        if (!fragment.isDownloaded()) {
            try {
                metadataManager.downloadFragmentAt(fragment, type, snapshot.getRollbackDate(), false);
            } catch (NoSpaceException ex) {
                throw ex;
            }
        }

        // For a trash fragment, nodes parked under the live counterpart of the fragment's inode
        // are retried before its nodes are walked.
        if (type == FragmentType.TRASH) {
            long linkedInode = TrashInodes.toLiveInode(fragment.getInode());
            rollbackMappedNodes(
                    metadataManager.getContext(),
                    linkedInode,
                    snapshot,
                    suspended,
                    this::rollbackTrashedNode,
                    this::rollbackLiveNode,
                    this::updateVersions,
                    locked,
                    type
            );
        }

        // The fragment's index limits the walk to the root node's children held in this fragment.
        exploreNode(
                fragment.getRootNode(),
                metadataManager.getRepository(),
                fragment.getIndex(),
                snapshot,
                suspended,
                this::rollbackTrashedNode,
                this::rollbackLiveNode,
                this::updateVersions,
                fragment,
                locked,
                type
        );

        if (type == FragmentType.LIVE) {
            // For a live fragment, nodes parked under the fragment's inode are retried only after
            // its nodes have been walked.
            rollbackMappedNodes(
                    metadataManager.getContext(),
                    fragment.getInode(),
                    snapshot,
                    suspended,
                    this::rollbackTrashedNode,
                    this::rollbackLiveNode,
                    this::updateVersions,
                    locked,
                    type
            );
        }
    }

    /**
     * Processes each child of node in the given tree. A key of -1 reads all children; any other
     * key reads only the children under that fragment index. Deleted children are skipped, and in
     * the trash tree a second pass descends into trash folders.
     */
    private void exploreNode(
            FileNode node,
            RocksDbMetadataRepository repository,
            int key,
            RollbackSnapshot snapshot,
            Map<Long, List<InodeFragment>> suspended,
            RollbackApplier applier,
            RollbackApplier applierLive,
            RollbackVersionsApplier applierVersion,
            Fragment fragment,
            boolean locked,
            FragmentType type
    ) throws InternalErrorException, NoSpaceException, UserErrorWithCauseAndDetail, FailureException {
        Map<?, CacheValue> children;

        if (key != -1) {
            System.out.println("------------->>>>> " + "STARTING EXPLORING FR: " + fragment);
            children = node.getChildrenByIndex(key);
        } else {
            children = node.getAllChildren();
        }

        List<FileNode> trashFolders = new ArrayList<>();
        for (CacheValue cacheValue : children.values()) {
            // Checked before each child, so shutdown stops a long walk at the next node.
            if (!running) {
                throw new FailureException();
            }

            FileNode child = repository.loadNode(cacheValue.getInode(), false);

            // one deleted for good from the trash is gone: no rollback brings it back
            if (child != null && !child.isDeleted()) {
                // The child's path is its parent's path and its own name. The fragment is
                // attached so the appliers need not resolve it.
                child.setPath(FileNode.buildPath(node.getPath(), child.getName()));
                child.setFragment(fragment);

                // needsFragmentCheck is false because this is the first attempt from a walk.
                // Folder recursion and parked-node retries may happen inside processNode.
                processNode(applier, applierLive, applierVersion, child, snapshot, suspended, type, false, fragment, repository, locked);
                // Only trash folders without their own trash time that still hold children are
                // kept for the descent below.
                if (type == FragmentType.TRASH && child.isFolder() && child.getTrashTime() == 0 && !child.getChildren().isEmpty()) {
                    trashFolders.add(child);
                }
            }
        }

        // The trash pass goes down level by level: the folders of this level are restored first,
        // then the children of the trash folders that hold them, whose live parent is back now.
        for (FileNode folder : trashFolders) {
            // Passes -1 so every child of the folder is read, not just one fragment's share.
            exploreNode(folder, repository, -1, snapshot, suspended, applier, applierLive, applierVersion, fragment, locked, type);
        }
    }

    /**
     * Decides the node's state at the rollback date and applies it. applier sends a node to the
     * trash, applierLive restores it or moves it in the live tree, and applierVersions resets file
     * versions. needsFragmentCheck is true only for retries from rollbackMappedNodes, which skip
     * the folder recursion and retry steps here.
     */
    private void processNode(
            RollbackApplier applier,
            RollbackApplier applierLive,
            RollbackVersionsApplier applierVersions,
            FileNode node,
            RollbackSnapshot log,
            Map<Long, List<InodeFragment>> suspended,
            FragmentType type,
            boolean needsFragmentCheck,
            Fragment fragment,
            RocksDbMetadataRepository repository,
            boolean locked
    ) throws InternalErrorException, NoSpaceException, UserErrorWithCauseAndDetail, FailureException {
        // onTrash decides whether the node's events are evaluated at all; only the rule below can
        // clear it.
        boolean onTrash = true;
        long rollbackTime = log.getRollbackDate();

        // neither is a trash folder that only holds deleted items (no trash time): its live folder is rolled back
        if (type == FragmentType.TRASH && (node.isTrashRoot() || node.isFolder()) && node.getTrashTime() == 0) {
            onTrash = false;
        }

        // A live folder is handled bottom-up on its first visit: its children, then the nodes
        // parked waiting for it, and only then its own events.
        if (node.isFolder() && type == FragmentType.LIVE && !needsFragmentCheck) {
            if (!node.getChildren().isEmpty()) {
                exploreNode(
                        node,
                        repository,
                        -1,
                        log,
                        suspended,
                        applier,
                        applierLive,
                        applierVersions,
                        fragment,
                        locked,
                        type
                );
            }
            rollbackMappedNodes(
                    node.getNamespace(),
                    node.getInode(),
                    log,
                    suspended,
                    applier,
                    applierLive,
                    applierVersions,
                    locked,
                    type
            );
        }

        if (onTrash) {
            NavigableSet<Event> events;
            // The node's recorded history as an ordered set; isNodeDeleted below adds synthetic
            // events to this same set.
            events = RollbackEvents.getRollbackEvents(node);

            // The creation time, unmarked when TrashInodes marks it, serves as the moment the node
            // arrived in its current place.
            long movedTime = node.getCreatedAt().toEpochMilli();

            if (TrashInodes.isMarkedTime(movedTime)) {
                movedTime = TrashInodes.unmarkTime(movedTime);
            }

            // Zero means the node has not been removed; the branches below treat that as still
            // live.
            long trashedTime = node.getRemovedAt().toEpochMilli();

            RollbackPlanner rollbackPlanner = null;
            MoveEvent moveEvent;

            // events older than the retention limit are dropped
            Event placeholder = events.lower(new PlaceholderEvent(this.rollbackTime));
            if (placeholder != null) {
                trimEvents(node, events, placeholder);
            }

            // A probe at the rollback date, used to split the ordered event set.
            PlaceholderEvent to = new PlaceholderEvent(rollbackTime);
            boolean isDeleted = isNodeDeleted(node, movedTime, rollbackTime, events, trashedTime, to);

            // The first move at or after the rollback date. Its target timestamp is passed to the
            // appliers as the previous parent inode, and its path as the previous name.
            moveEvent = findMoveEvent(events, to);

            if (node.isFile()) {
                // Only files get a version plan; a null plan later skips version changes.
                rollbackPlanner = collectRestorePlan(events, to, node, locked, log.getCreatedAt());
            }

            // A target held in trash inode terms is mapped to its live inode, because the appliers
            // compare parents in live terms.
            if (moveEvent != null && TrashInodes.isTrashInode(moveEvent.getTargetTimestamp())) {
                moveEvent.setTargetTimestamp(TrashInodes.toLiveInode(moveEvent.getTargetTimestamp()));
            }

            Loggers.systemLogger.debug(
                    "Rollback - node name={} | inode={} | isDeleted={} | events to apply - {} //// {} | retry={} | type={}",
                    node.getFileName(),
                    node.getInode(),
                    isDeleted,
                    moveEvent == null ? null : LocalTimeUtil.format(moveEvent.getTimestamp()) + "|" + moveEvent.getTargetTimestamp() + "|" + moveEvent.getPath(),
                    rollbackPlanner == null ? null : rollbackPlanner.toKey(),
                    needsFragmentCheck,
                    type
            );

            // removeVersions marks a node whose place does not change, so only its versions are
            // reset and counted. updateBtree is passed on to applyVersions.
            boolean removeVersions = false;
            boolean updateBtree = false;
            if (isDeleted) { // the final state must be in trash
                if (trashedTime == 0) { // only live nodes (not in trash yet) remain
                    if (moveEvent != null) {
                        // Passing the suspended map lets the applier park the node when the
                        // destination parent is not ready yet.
                        applier.apply(node, log, moveEvent.getTargetTimestamp(), moveEvent.getPath(), needsFragmentCheck, suspended);
                    } else {
                        // With no move, a null map keeps the applier's move flag false, so the
                        // node is only sent to trash.
                        applier.apply(node, log, -1, null, needsFragmentCheck, null);
                    }
                } else { // the final state is removed from the live tree / trash
                    updateBtree = true;
                    if (moveEvent != null) {
                        applier.apply(node, log, moveEvent.getTargetTimestamp(), moveEvent.getPath(), needsFragmentCheck, suspended);
                    } else {
                        removeVersions = true;
                    }
                }
            } else { // the final state must not be in the trash
                updateBtree = true; // saved with its versions, so its fragment counts as changed
                if (trashedTime > 0 && moveEvent == null) { // the node is currently trashed but it should not be
                    // Trashed now with no later move, so it is restored from the trash to where it
                    // was.
                    applierLive.apply(node, log, -1, null, needsFragmentCheck, null);
                } else if (moveEvent != null) {
                    applierLive.apply(node, log, moveEvent.getTargetTimestamp(), moveEvent.getPath(), needsFragmentCheck, suspended);
                } else if (trashedTime == 0) { // only live nodes (not in trash yet) remain
                    removeVersions = true;
                }
            }

            if (node.isFile()) {
                // When the versions cannot be changed, the refused version change is recorded on
                // the snapshot instead.
                if (fileSystemCore.canChangeVersions(node)) {
                    PathVersions pathVersions = null;
                    if (rollbackPlanner != null) {
                        // The plan is cut at the rollback-date probe; a null result leaves
                        // versions untouched.
                        pathVersions = rollbackPlanner.planRollback(node, to, locked);
                    }

                    if (pathVersions != null) {
                        applierVersions.apply(node, pathVersions, updateBtree, removeVersions, log);
                    }
                } else {
                    log.addChange(node.getInode(), node.getFileName(), null, node.isFile(), false, RollbackAction.VERSION_CHANGE);
                    Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Version change for node '{}' not allowed", node.getPath());
                }
            }
        }

        // On its first visit, a trash folder next retries the nodes parked under its live
        // counterpart. It then walks that counterpart's children within this same trash pass.
        if (node.isFolder() && type == FragmentType.TRASH && !needsFragmentCheck) {
            long linkedInode = TrashInodes.toLiveInode(node.getInode());
            rollbackMappedNodes(
                    node.getNamespace(),
                    linkedInode,
                    log,
                    suspended,
                    applier,
                    applierLive,
                    applierVersions,
                    locked,
                    type
            );

            FileNode liveNode = repository.loadNode(TrashInodes.counterpartInode(node.getInode()), true);
            if (liveNode != null && !liveNode.getChildren().isEmpty()) {
                exploreNode(
                        liveNode,
                        repository,
                        -1,
                        log,
                        suspended,
                        applier,
                        applierLive,
                        applierVersions,
                        fragment,
                        locked,
                        type
                );
            }
        }
    }

    /**
     * headSet is a view, so clearing it removes in place from events every entry ordered before
     * placeholder; placeholder itself stays. The shortened set is saved only when something was
     * removed.
     */
    private void trimEvents(FileNode node, NavigableSet<Event> events, Event placeholder) throws UserErrorWithCauseAndDetail {
        SortedSet<Event> before = events.headSet(placeholder, false);
        if (!before.isEmpty()) {
            before.clear();
            RollbackEvents.saveRollbackEvents(node, events);
            Loggers.systemLogger.debug("Rollback - node '{}' - removing events older than {}",
                    node.getFileName(), placeholder.getTimestamp());
        }
    }

    /**
     * Answers whether the node should be in the trash at the rollback date. It starts from true,
     * so a node that arrived after the rollback date counts as deleted, since it did not exist
     * there then. The create and delete events it adds stay in the set that processNode uses
     * afterwards.
     */
    private boolean isNodeDeleted(FileNode node, long movedDate, long rollbackDate, NavigableSet<Event> events, long trashedDate, PlaceholderEvent placeholder) {
        boolean isDeleted = true;

        // A folder that is not a trash inode and has children is never reported deleted, and it
        // gets no synthetic events.
        if (!node.isFile() && !TrashInodes.isTrashInode(node.getInode()) && node.hasChildren()) {
            // such a live parent folder is kept in the namespace
            Loggers.systemLogger.debug("Keeping live parent {}[{}] due to having children", node.getPath(), node.getInode());
            // Returns false before any synthetic event is added to the set.
            return false;
        }

        if (movedDate <= rollbackDate) {
            // A synthetic create at the arrival time, so a node with no recorded history still has
            // an event at or before the date.
            events.add(new CreateEvent(movedDate));

            if (trashedDate > 0) {
                DeleteEvent remove = new DeleteEvent(trashedDate);
                // If another event already holds the delete's timestamp, add fails; the timestamp
                // is bumped until it fits, so the removal is never dropped.
                while (!events.add(remove)) {
                    remove.incrementTimestamp();
                }
            }

            // The latest event at or before the rollback date decides the state then.
            Event lastEvent = events.floor(placeholder);
            Loggers.systemLogger.debug("Rollback - file '{}' - closest {}", node.getFileName(), lastEvent);

            // if the last event says that the file must still be removed in one way or another, there is nothing to do
            // otherwise, we must continue with the rollback, try to restore the previous file version
            // and move it to its previous parent

            if (lastEvent != null) {
                // A delete keeps true. A move counts as deleted when its target is a trash inode,
                // and a versioning event when its previous version is. Any other event means live.
                // For example, create at 100, delete at 300 and rollback at 200 give the create,
                // so the result is false and the node is restored.
                if (lastEvent.getType() != EventType.DELETE) {
                    if (lastEvent.getType() == EventType.MOVE) {
                        isDeleted = TrashInodes.isTrashInode(((MoveEvent) lastEvent).getTargetTimestamp());
                    } else if (lastEvent.getType() == EventType.VERSIONING) {
                        isDeleted = TrashInodes.isTrashInode(((VersioningEvent) lastEvent).getPreviousVersion());
                    } else {
                        isDeleted = false;
                    }
                }
            } else {
                isDeleted = false;
            }
        }

        return isDeleted;
    }

    /**
     * Scans forward from the probe, inclusive, and returns the earliest move, or null when none
     * follows.
     */
    private MoveEvent findMoveEvent(NavigableSet<Event> events, PlaceholderEvent placeholder) {
        MoveEvent move = null;
        for (Event e : events.tailSet(placeholder, true)) {
            if (e.getType() == EventType.MOVE) {
                move = (MoveEvent) e;
                break;
            }
        }
        return move;
    }

    /**
     * Returns no plan when there are no events, or when the latest event is at or after the
     * snapshot's creation time. Otherwise it gathers the version event current at the rollback
     * date plus the node's present versions.
     */
    private RollbackPlanner collectRestorePlan(NavigableSet<Event> events, Event last, FileNode node, boolean locked, long logTime) {
        if (events.isEmpty() || events.getLast().getTimestamp() >= logTime) {
            return null;
        }

        NavigableSet<Event> eventsToApply = new TreeSet<>();
        NavigableSet<Event> versionEvents = new TreeSet<>();
        Map<VersionInfo, Event> seen = new HashMap<>();

        // Works on copies mapped to live inodes, so trash and live histories of the same file line
        // up.
        addVersionEvents(events, versionEvents);

        // The newest versioning event at or before the probe becomes the plan's starting version.
        VersioningEvent start = collectVersionEvents(last, versionEvents, seen, eventsToApply);

        // Merges the node's present versions into the events already collected, with seen shared
        // between both steps.
        collectVersionEvents(last, node, seen, eventsToApply, locked);

        return new RollbackPlanner(start, eventsToApply);
    }

    private void collectVersionEvents(Event limit, FileNode node, Map<VersionInfo, Event> seen, NavigableSet<Event> eventsToApply, boolean locked) {
        for (FileVersion version : node.getFileVersions()) {

            // Keyed like the events gathered earlier, by inode number and version id, so one
            // version is never listed twice.
            VersionInfo info = new VersionInfo(version.getInodeNumber(), version.getVersionId());
            Event previousEvent = seen.get(info);
            VersioningEvent current = newVersionEvent(limit, version);

            if (previousEvent == null) {
                // collect current version details even if they happened after the rollback point
                while (!eventsToApply.add(current)) {
                    // Bumped until the timestamp no longer collides with an event already in the
                    // set.
                    current.incrementTimestamp();
                }
                seen.put(info, current);
            } else {
                // unless the volume is locked, a version with an expiry time replaces the captured
                // version event by one at its expiry time
                if (!locked && version.getExpiresAt() > 0) {
                    eventsToApply.remove(previousEvent);
                    VersioningEvent replacer = new VersioningEvent(version.getExpiresAt(), version.getInodeNumber(), version.getVersionId(), null);
                    eventsToApply.add(replacer);
                    seen.put(info, replacer);
                } else {
                    // The captured event is replaced only when the version's own event falls
                    // inside the limit and is not older. For example, with limit 1000 and captured
                    // 700, a version dated 800 replaces it; one dated 1200 leaves it.
                    if (current.getTimestamp() <= limit.getTimestamp()) {
                        if (current.getTimestamp() >= previousEvent.getTimestamp()) {
                            eventsToApply.remove(previousEvent);
                            eventsToApply.add(current);
                        }
                        seen.put(info, current);
                    }
                }
            }
        }
    }

    /**
     * A version that expired by the limit is dated at its expiry and carries that expiry as its
     * snapshot version. Any other is dated at creation with none. For example, with limit 1000,
     * expiresAt 900 gives an event at 900, while expiresAt 1500 or 0 gives createdAt.
     */
    private VersioningEvent newVersionEvent(Event limit, FileVersion version) {
        VersioningEvent current;
        if (version.getExpiresAt() > 0 && version.getExpiresAt() <= limit.getTimestamp()) {
            current = new VersioningEvent(version.getExpiresAt(), version.getInodeNumber(), version.getVersionId(),
                    version.getExpiresAt());
        } else {
            current = new VersioningEvent(version.getCreatedAt().toEpochMilli(),
                    version.getInodeNumber(), version.getVersionId(),
                    null);
        }
        return current;
    }

    /**
     * Walks the versioning events at or before limit, newest first. The first event for each
     * version pair wins, so newer entries shadow older ones. It returns the newest one found, or
     * null when there is none.
     */
    private VersioningEvent collectVersionEvents(Event limit, NavigableSet<Event> events, Map<VersionInfo, Event> seen, NavigableSet<Event> eventsToApply) {
        VersioningEvent first = null;

        SortedSet<Event> limitedEvents = events.headSet(limit, true);

        for (Event e : limitedEvents.reversed()) {
            if (e.getType() == EventType.VERSIONING) {
                VersioningEvent ve = (VersioningEvent) e;
                VersionInfo info = new VersionInfo(ve.getPreviousVersion(), ve.getVersion());
                Event previousEvent = seen.get(info);

                if (previousEvent == null) {
                    seen.put(info, ve);
                    eventsToApply.add(ve);
                    if (first == null) {
                        first = ve;
                    }
                }
            }
        }

        return first;
    }

    /**
     * Copies each versioning event with its previous version mapped to live inode terms.
     */
    private void addVersionEvents(NavigableSet<Event> events, NavigableSet<Event> versionEvents) {
        for (Event e : events) {
            if (e.getType() == EventType.VERSIONING) {
                VersioningEvent ve = (VersioningEvent) e;
                // a version with an expiry time also gets an event at that time
                if (ve.getSnapshotVersion() != null) {
                    // Dated at the snapshot version and carrying it again, so the expiry is also
                    // ordered as an event.
                    VersioningEvent filtered = new VersioningEvent(ve.getSnapshotVersion(), TrashInodes.toLiveInode(ve.getPreviousVersion()), ve.getVersion(), ve.getSnapshotVersion());
                    while (!versionEvents.add(filtered)) {
                        filtered.incrementTimestamp();
                    }
                }

                // add mapped events
                VersioningEvent mapped = new VersioningEvent(ve.getTimestamp(), TrashInodes.toLiveInode(ve.getPreviousVersion()), ve.getVersion(), null);
                // Bumped until unique, so two versions recorded at the same instant both survive.
                while (!versionEvents.add(mapped)) {
                    mapped.incrementTimestamp();
                }
            }
        }
    }

    /**
     * Retries every node parked under eventInode. Each node's path is rebuilt from its parent's
     * name (the live parent, or else the trash parent mapped), then processNode runs with
     * needsFragmentCheck true. The entry is removed afterwards, even when namespace is null.
     */
    private void rollbackMappedNodes(
            DirectoryNamespace namespace,
            long eventInode,
            RollbackSnapshot summaryLog,
            Map<Long, List<InodeFragment>> unsyncedDirectoryChildren,
            RollbackApplier applier,
            RollbackApplier applierLive,
            RollbackVersionsApplier applierVersions,
            boolean locked,
            FragmentType type
    ) throws InternalErrorException, NoSpaceException, UserErrorWithCauseAndDetail, FailureException {

        if (namespace != null) {
            MetadataManager metadataManager = namespace.getMetadataStore();
            RocksDbMetadataRepository repository = metadataManager.getRepository();
            List<InodeFragment> pendingNodesFragments = unsyncedDirectoryChildren.get(eventInode);

            if (pendingNodesFragments != null) {
                // Iterates a copy, because the retries can park nodes in the same map.
                List<InodeFragment> nodesToRollback = new ArrayList<>(pendingNodesFragments);
                for (InodeFragment inodeFragment : nodesToRollback) {
                    FileNode child = repository.loadNode(inodeFragment.getInode(), true);

                    if (child != null) {
                        if (child.getTrashTime() == 0) { // live node
                            FileNode parent = metadataManager.getNodeByInodePath(child.getParentRef().getInode(), null, true, FragmentType.LIVE);
                            if (parent == null) {
                                // the parent is on trash - use its name on the path
                                long trashParentInode = TrashInodes.toTrashInode(child.getParentRef().getInode());
                                parent = metadataManager.getNodeByInodePath(trashParentInode, null, true, FragmentType.TRASH);
                                String parentPathName = TrashInodes.mapTrashPath(parent.getFileName());
                                child.setPath(FileNode.buildPath(parentPathName, child.getPath()));
                            } else {
                                child.setPath(FileNode.buildPath(parent.getFileName(), child.getPath()));
                            }

                            // A live child is retried as part of the live tree, whatever tree type
                            // was passed in.
                            type = FragmentType.LIVE;
                        } else {
                            // it is a node that is on trash already
                            long trashParentInode = TrashInodes.toTrashInode(child.getParentRef().getInode());
                            FileNode parent = metadataManager.getNodeByInodePath(trashParentInode, null, true, FragmentType.TRASH);
                            child.setPath(FileNode.buildPath(parent.getFileName(), child.getPath()));
                        }

                        // The fragment recorded when the node was parked is reattached, so the
                        // appliers need not resolve it again.
                        Fragment fragment = inodeFragment.getFragment();
                        child.setFragment(fragment);

                        // the destination parent has been handled, retry the pending rollback of the node
                        processNode(
                                applier,
                                applierLive,
                                applierVersions,
                                child,
                                summaryLog,
                                unsyncedDirectoryChildren,
                                type,
                                true,
                                fragment,
                                repository,
                                locked
                        );
                    }
                }
            }
        }

        unsyncedDirectoryChildren.remove(eventInode);
    }

    /**
     * Sends a live node to the trash, or moves a node already in the trash to its earlier parent
     * and name. A non-null nodesToMove means a move is wanted, and a move that cannot happen yet
     * is parked in it under previousParentInode.
     */
    private void rollbackTrashedNode(
            FileNode node,
            RollbackSnapshot snapshot,
            long previousParentInode,
            String previousName,
            boolean locked,
            Map<Long, List<InodeFragment>> nodesToMove
    ) throws NoSpaceException, UserErrorWithCauseAndDetail, InternalErrorException {
        boolean move = nodesToMove != null;

        boolean inTrash = node.getTrashTime() > 0;

        // a live node may only be sent to trash if it can be deleted
        if (!inTrash && !fileSystemCore.canDeleteNode(node)) {
            Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Trash - Delete for node '{}' is not allowed", node.getPath());
            snapshot.addChange(node.getInode(), node.getFileName(), null, node.isFile(), false, RollbackAction.DELETE);
            return;
        }

        // When moving is not allowed, the refused change is recorded as a MOVE if the parent
        // differs and as a RENAME if the name differs; both can be recorded.
        if (move && !fileSystemCore.canMoveNode(node)) {
            boolean viaMove = previousParentInode != node.getParentRef().getInode();
            boolean viaRename = !node.getName().equals(previousName);

            if (viaMove) {
                snapshot.addChange(node.getInode(), node.getFileName(), null, node.isFile(), false, RollbackAction.MOVE);
                Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Trash - Move for node '{}' not allowed", node.getPath());
            }

            if (viaRename) {
                snapshot.addChange(node.getInode(), node.getFileName(), null, node.isFile(), false, RollbackAction.RENAME);
                Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Trash - Rename for node '{}' not allowed", node.getPath());
            }

            // the move is not allowed, so it is not tracked any further
            move = false;
            nodesToMove = null;
            previousParentInode = -1;
            previousName = null;
        }

        // A node already in the trash needs nothing more unless it must move.
        if (inTrash && !move) {
            Loggers.systemLogger.info(
                    "[IMMUTABILITY-ROLLBACK] Trash - No rollback operations left for '{}' due to immutability properties",
                    node.getPath()
            );
            return;
        }

        // check if node has already been moved
        if (move && inTrash) {
            // The comparison is made in live terms, because move targets are stored with live
            // inodes and original names: the trash folder stands for the live one at its path.
            FileNode liveParent = node.getNamespace().getMetadataStore().getNodeByPath(FileNode.getParentPath(node.getPath()), FragmentType.LIVE);
            // Gives -1 when the trash path's parent has no live node.
            long trashedParentInode = liveParent == null ? -1 : liveParent.getInode();
            // The node's original name, taken from its trash path, so it can be compared with the
            // name stored on the move.
            String trashednName = TrashInodes.toOriginalName(node.getPath());

            if (previousParentInode == trashedParentInode && trashednName.equals(previousName)) {
                System.out.println("Trash - node already moved - " + node.getFileName());
                return;
            }
        }

        logTrashSend(node, previousParentInode, previousName, move);

        if (node.getFragment() == null) {
            // A node without a fragment is resolved in the live tree, where a node being sent to
            // trash still sits.
            Fragment fragment = node.getNamespace().getMetadataStore().getFragmentForNode(node, FragmentType.LIVE);
            node.setFragment(fragment);
        }

        String fromName = null;
        // For a live folder the name is captured before the move changes it, because immutability
        // is keyed by that name.
        if (!node.isFile() && !inTrash) {
            fromName = node.getFileName();
        }

        // False means the move could not be done now; when a move was wanted, the node is parked
        // below.
        boolean moved = fileSystemCore.performTrashMove(node, previousParentInode, previousName, locked);
        // sent back to trash (during rollback) successfully
        if (moved) {
            if (!inTrash) {
                // A node leaving the live tree counts as sent to trash; one already in the trash
                // counts as moved.
                snapshot.setSentToTrashCount(snapshot.getSentToTrashCount() + 1);
                if (!node.isFile()) {
                    DirectoryNamespace namespace = node.getNamespace();
                    // The folder's recursive immutability is copied onto its trash node's xattr,
                    // and rollbackLiveNode reads it back on restore. A null entry writes a null
                    // value.
                    if (namespace.hasImmutability(fromName)) {
                        ImmutabilityProperties immutability = namespace.getImmutability(fromName);

                        CacheValue trashValue = namespace.getMetadataStore().getRepository().getInodeKeyPair(TrashInodes.toTrashInode(node.getInode()));
                        FileNode trashNode = namespace.getMetadataStore().getRepository().loadNode(trashValue.getInode(), true);

                        if (immutability != null) {
                            trashNode.setXAttr(ZalnetiaXAttrs.IMMUTABILITY_RECURSIVE_INFO.getKey(), ImmutabilityProperties.serialize(immutability), true);
                        } else {
                            trashNode.setXAttr(ZalnetiaXAttrs.IMMUTABILITY_RECURSIVE_INFO.getKey(), null, true);
                        }
                        namespace.getMetadataStore().getRepository().writeNode(trashNode);
                        namespace.setImmutableFlag(fromName, true);
                    }
                }
            } else {
                snapshot.setMovedCount(snapshot.getMovedCount() + 1);
            }

            // Progress is saved under the shared lock, keyed like the final summary.
            synchronized (lock) {
                String volumeUuid = CommonUtils.uuidFromString(node.getNamespace().getNamespaceId());
                RollbackVolumeProgress progress = new RollbackVolumeProgress(volumeUuid, snapshot);
                userActionApi.saveProgress(progress);
            }
        } else if (move) {
            System.out.println(
                    "trash - NOT ABLE TO MOVE IT NOW; wait when the destination parent has its rollback done - " +
                            "current name - " + node.getPath() +
                            " - current parent inode - " + node.getParentRef().getInode() +
                            " - previous parent inode - " + previousParentInode +
                            " - previous name - " + previousName);
            // The counterpart inode is parked, so rollbackMappedNodes later loads the node in the
            // tree it will be in.
            InodeFragment inodeFragment = new InodeFragment(TrashInodes.counterpartInode(node.getInode()), node.getFragment());
            nodesToMove.computeIfAbsent(previousParentInode, k -> new ArrayList<>()).add(inodeFragment);
        }
    }

    /**
     * Restores a trashed node to the live tree, or moves a live node back to its earlier parent
     * and name. A non-null nodesToMove means a move is wanted, and a blocked move is parked there.
     */
    private void rollbackLiveNode(
            FileNode node,
            RollbackSnapshot snapshot,
            long previousParentInode,
            String previousName,
            boolean locked,
            Map<Long, List<InodeFragment>> nodesToMove
    ) throws UserErrorWithCauseAndDetail, InternalErrorException {
        boolean move = nodesToMove != null;

        boolean inTrash = node.getTrashTime() > 0;

        // When moving is not allowed, the refused change is recorded as MOVE and/or RENAME, and
        // move tracking stops.
        if (move && !fileSystemCore.canMoveNode(node)) {
            boolean viaRename = !node.getName().equals(previousName);
            boolean viaMove = node.getParentRef().getInode() != previousParentInode;

            if (viaMove) {
                snapshot.addChange(node.getInode(), node.getFileName(), null, node.isFile(), true, RollbackAction.MOVE);
                Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Live - Move for node '{}' not allowed", node.getPath());
            }

            if (viaRename) {
                snapshot.addChange(node.getInode(), node.getFileName(), null, node.isFile(), true, RollbackAction.RENAME);
                Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Live - Rename for node '{}' not allowed", node.getPath());
            }

            // the move is not allowed, so it is not tracked any further
            move = false;
            previousParentInode = -1;
            previousName = null;
            nodesToMove = null;
        }

        // A live node with no move left has nothing to do here.
        if (!inTrash && !move) {
            Loggers.systemLogger.info("[IMMUTABILITY-ROLLBACK] Live - No rollback operations left for '{}' due to immutability properties",
                    node.getPath());
            return;
        }

        // check if node has already been moved
        if (move && !inTrash) {
            long parentInode = node.getParentRef().getInode();
            String name = node.getName();

            // The node already sits under the wanted parent with the wanted name.
            if (previousParentInode == parentInode && name.equals(previousName)) {
                System.out.println("Live - node already moved - " + node.getFileName());
                return;
            }
        }

        logRestoreMove(node, previousParentInode, previousName, inTrash, move);

        if (node.getFragment() == null) {
            // The fragment is resolved in the tree the node is in now.
            Fragment fragment = node.getNamespace().getMetadataStore().getFragmentForNode(
                    node,
                    inTrash ? FragmentType.TRASH : FragmentType.LIVE
            );
            node.setFragment(fragment);
        }

        String fromName = null;
        // Captured only for a live folder that moves, as the old key for setImmutableOwner below.
        if (!node.isFile() && !inTrash && move) {
            fromName = node.getFileName();
        }

        // False means the restore or move could not be done yet.
        boolean moved = fileSystemCore.performRestoreMove(node, previousParentInode, previousName, locked);
        // restored from trash (during rollback) successfully
        if (moved) {
            if (inTrash) {
                // Restoring from the trash and moving within the live tree are counted separately.
                snapshot.setRestoredFromTrashCount(snapshot.getRestoredFromTrashCount() + 1);
            } else {
                snapshot.setMovedCount(snapshot.getMovedCount() + 1);
            }

            if (!node.isFile()) {
                DirectoryNamespace namespace = node.getNamespace();
                if (inTrash) {
                    // A folder coming back from the trash carries the immutability saved by
                    // rollbackTrashedNode. It is reinstated under the live folder's name, a null
                    // value clears it, and the xattr is removed from the live node.
                    if (node.getXAttrs().containsKey(ZalnetiaXAttrs.IMMUTABILITY_RECURSIVE_INFO.getKey())){
                        CacheValue liveValue = namespace.getMetadataStore().getRepository().getInodeKeyPair(TrashInodes.toLiveInode(node.getInode()));
                        FileNode liveNode = namespace.getMetadataStore().findNodeByInodePath(liveValue.getInode(), null, true, FragmentType.LIVE);

                        byte[] serialized = node.getXAttrs().get(ZalnetiaXAttrs.IMMUTABILITY_RECURSIVE_INFO.getKey());

                        if (serialized != null) {
                            namespace.setImmutability(liveNode.getFileName(), ImmutabilityProperties.deserialize(serialized));
                        } else {
                            namespace.setImmutability(liveNode.getFileName(), (ImmutabilityProperties) null);
                        }

                        liveNode.removeXAttr(ZalnetiaXAttrs.IMMUTABILITY_RECURSIVE_INFO.getKey());
                        namespace.getMetadataStore().putNode(liveNode);
                    }
                } else {
                    if (fromName == null) {
                        System.out.println("PATH FROM IS NULL = " + node.getPath());
                    }
                    namespace.setImmutableOwner(fromName, node.getFileName(), true);
                }
            }

            // Saved under the shared lock, so it cannot interleave with the summary post.
            synchronized (lock) {
                String volumeUuid = CommonUtils.uuidFromString(node.getNamespace().getNamespaceId());
                RollbackVolumeProgress progress = new RollbackVolumeProgress(volumeUuid, snapshot);
                userActionApi.saveProgress(progress);
            }
        } else if (move) {
            System.out.println("live - NOT ABLE TO MOVE IT NOW; wait when the destination parent has its rollback done - " +
                    "current name - " + node.getPath() +
                    " - current parent inode - " + node.getParentRef().getInode() +
                    " - previous parent inode - " + previousParentInode +
                    " - previous name - " + previousName);
            // Parked under the counterpart inode, for the same reason as in rollbackTrashedNode.
            InodeFragment inodeFragment = new InodeFragment(TrashInodes.counterpartInode(node.getInode()), node.getFragment());
            nodesToMove.computeIfAbsent(previousParentInode, k -> new ArrayList<>()).add(inodeFragment);
        }
    }

    /**
     * Logs the first entry of pathVersions as the version that becomes current, registers the
     * versions as events, then applies them. The restored count grows only when removeVersions is
     * set.
     */
    private void updateVersions(
            FileNode node,
            PathVersions pathVersions,
            boolean updateBTree,
            boolean removeVersions,
            RollbackSnapshot snapshot
    ) {
        Loggers.rollbackLogger.info("Updating versions of '{}' - current will be {}",
                node.getFileName(), pathVersions.getVersions().getFirst());
        Loggers.systemLogger.debug("Rollback - updating versions of '{}' - current will be {}",
                node.getFileName(), pathVersions.getVersions().getFirst());

        if (node.getFragment() == null) {
            // The fragment is resolved in the node's current tree when none is attached.
            node.setFragment(node.getNamespace().getMetadataStore().getFragmentForNode(node,
                    node.getTrashTime() > 0 ? FragmentType.TRASH : FragmentType.LIVE
            ));
        }

        // recorded as `versioning set` records it, so a later rollback keeps this version current
        RollbackEvents.registerPathVersions(node, pathVersions, node.getTrashTime() > 0);
        // updateBTree comes from processNode, which sets it in every branch that changes the
        // node's final place.
        fileSystemCore.applyVersions(node, pathVersions, updateBTree);

        if (removeVersions) {
            snapshot.setRestoredVersionsCount(snapshot.getRestoredVersionsCount() + 1);
            synchronized (lock) {
                String volumeUuid = CommonUtils.uuidFromString(node.getNamespace().getNamespaceId());
                RollbackVolumeProgress progress = new RollbackVolumeProgress(volumeUuid, snapshot);
                userActionApi.saveProgress(progress);
            }
        }
    }

    /**
     * Returns an empty string when no rollback is recorded as in progress.
     */
    public String getCurrentRollbackPath() {
        NameHolder holder = rollbackRepository.getInfo();
        if (holder == null) {
            return "";
        }

        return holder.getValue();
    }

    /**
     * Replays each queued reference into the named namespace. Each reference is removed from the
     * queue even when processing it fails with RetryException. The in-progress info is cleared at
     * the end. An unknown namespace returns at once and leaves the queue as it is.
     */
    public void rollbackPath(String namespaceName, DirectoryService directoryService) {
        DirectoryNamespace namespace = directoryService.getNamespaceByName(namespaceName);
        if (namespace == null) {
            return;
        }

        try (Stream<MetadataReference> stream = rollbackRepository.streamQueue()) {
            stream.forEach((reference) -> {
                try {
                    directoryService.processQueuedReference(reference, namespace);
                } catch (RetryException ex) {
                    ex.printStackTrace();
                    Loggers.systemLogger.error("Could not find parent path", ex);
                }
                rollbackRepository.removeFromQueue(reference.getKey());
            });
        }

        rollbackRepository.deleteInfo();
    }

    /**
     * A move is logged to the rollback log with its target; a plain send only goes to the debug
     * log.
     */
    private void logTrashSend(FileNode node, long parentInode, String nodeName, boolean move) {
        if (move) {
            Loggers.rollbackLogger.info("Sending to trash '{}' | move parent={} | name={}",
                    node.getFileName(), parentInode, nodeName);
        } else {
            Loggers.systemLogger.debug("Rollback - sending to trash '{}' | with move=false",
                    node.getFileName());
        }
    }

    /**
     * A plain move in the live tree is logged to both logs.
     */
    private void logRestoreMove(FileNode node, long parentInode, String nodeName, boolean inTrash, boolean move) {
        if (inTrash) {
            if (move) {
                Loggers.rollbackLogger.info("Restoring from trash '{}' | move parent={} | name={}",
                        node.getFileName(), parentInode, nodeName);
            } else {
                Loggers.systemLogger.debug("Rollback - restoring from trash '{}' | with move=false",
                        node.getFileName());
            }
        } else {
            Loggers.rollbackLogger.info("Moving node from '{}' to '{}' | '{}' ",
                    node.getFileName(), parentInode, nodeName);
            Loggers.systemLogger.debug("Rollback - moving node from '{}' to '{}' | '{}'",
                    node.getFileName(), parentInode, nodeName);
        }
    }

    /**
     * Adds the suffix before the last extension until the name is free among current's children.
     * For example, report.txt becomes report_rollback.txt, then report_rollback_rollback.txt. A
     * name whose only dot comes first, like .env, becomes .env_rollback.
     */
    public static void renameForRollback(FileNode current, FileNode restoring) {
        String newName = restoring.getName();

        while (current.getChildren().containsKey(newName)) {
            int dot = newName.lastIndexOf(".");
            if (dot >= 1) {  // do not accept .ext prefix as name
                newName = newName.substring(0, dot) + rollbackSuffix + newName.substring(dot);
            } else {
                newName = newName + rollbackSuffix;
            }
        }

        restoring.setName(newName);
    }

    /**
     * The retention cut-off in epoch millis, used by applyRollback for event trimming.
     */
    public static long getRollbackTime(Volume volume) {
        return getRollbackInstant(volume)
                .toEpochMilli();
    }

    public static Instant getRollbackInstant(Volume volume) {
        // Measured from now. For example, 7 retention days gives now minus 7 days, and a null
        // volume gives now.
        int days = getRetentionDays(volume);
        return Instant.now()
                .minus(days, ChronoUnit.DAYS);
    }

    private static int getRetentionDays(Volume volume) {
        // A missing volume has no retention, so the cut-off is now.
        if (volume == null)
            return 0;

        return volume.getRollbackSettings()
                .getRetentionDays();
    }

    /**
     * Clears running first, so a walk in progress stops at its next child. It then stops accepting
     * tasks, waits for the running task through close, and only then closes the repository the
     * task uses.
     */
    public void shutdown() {
        setRunning(false);
        executor.shutdown();
        executor.close();
        rollbackRepository.close();
    }
}
