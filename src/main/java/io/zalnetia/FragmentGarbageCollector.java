package io.zalnetia;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background thread that deletes fragments from the metadata DBs whenever their measured size
 * reaches the GC start limit or a run is forced, repeating until the size falls to the GC finish
 * limit.
 */
public class FragmentGarbageCollector extends Thread {

    private final FragmentRegistry manager;
    private NodeRegistry cursor;

    // Current size estimates
    private volatile DbSize dbSize;
    // Configured limits (GC start at 90%, GC stop at 75%)
    private volatile MetadataDbLimits limits;

    // Estimated space taken by one fragment; starts at 20 MiB and is recalibrated after each GC run
    private volatile long fragmentSizeEstimate;

    private volatile boolean forceGc;
    private volatile boolean stopRequested;

    public FragmentGarbageCollector(FragmentRegistry manager, long initialMaxSize) {
        this.manager = manager;
        dbSize = new DbSize(0L, 0L);
        limits = new MetadataDbLimits(initialMaxSize);
        fragmentSizeEstimate = 20 << 20;
        forceGc = false;
        stopRequested = false;
    }

    public void setCursor(NodeRegistry cursor) {
        this.cursor = cursor;
    }

    @Override
    public void run() {
        setName("FragsGC-" + threadId());

        // Measured once before the loop so checkSpace() sees a real size before the first 5 s
        // sleep ends.
        dbSize = measureDbSize();
        Loggers.systemLogger.info("Starting with metadata DB size = {}", ByteSizes.formatBytes(dbSize.getTotalSize()));
        while (!stopRequested) {
            try {
                //Sleep time between GC invocations
                Thread.sleep(5000);
                //These members might change while we are running, so cache their values locally
                DbSize originalDbSize = measureDbSize();
                dbSize = originalDbSize;
                MetadataDbLimits localLimits = limits;
                boolean localForceGc = forceGc;
                //Only run when forced or when the DB size reached the GC start limit
                if ( !localForceGc && dbSize.getTotalSize() < localLimits.getGcStart() ) {
                    continue;
                }

                long reclaimedSize;

                //Repeat until the GC finish limit is reached or no more fragments could be collected
                do {
                    DbSize passStartSize = dbSize;
                    //How many do we have to GC?
                    long fragmentsToGc = Math.max(1, (dbSize.getTotalSize() - localLimits.getGcFinish()) / fragmentSizeEstimate);
                    Loggers.systemLogger.info("Will garbage-collect {} fragments (forced={})", fragmentsToGc, localForceGc);
                    // Counts collected fragments, not bytes; it is compared with fragmentsToGc and
                    // divides the size drop below.
                    reclaimedSize = 0;
                    Map<String, CompactionBatch> compactionBatches = new LinkedHashMap<>();
                    while (!stopRequested && reclaimedSize < fragmentsToGc) {
                        // No more candidates ends this pass early, with fewer than fragmentsToGc
                        // collected.
                        FragmentGcCandidate candidate = manager.findMatch(cursor);
                        if (candidate == null) {
                            break;
                        }
                        if (collectFragment(candidate, compactionBatches, localForceGc)) {
                            reclaimedSize++;
                        }
                    }

                    // Skipped when nothing was collected, so the estimate below never divides by
                    // zero.
                    if (!stopRequested && reclaimedSize > 0) {
                        //Perform cleanup
                        flushBatches(compactionBatches);
                        dbSize = measureDbSize();
                        if (passStartSize.getNonLogSize() > dbSize.getNonLogSize()) {
                            //Calibrate fragment size estimate, bounded to [1 MiB, 100 MiB]
                            long estimate = (passStartSize.getNonLogSize() - dbSize.getNonLogSize()) / reclaimedSize;
                            if (estimate < 1048576L) {
                                estimate = 1048576L;
                            } else if (estimate > 104857600L) {
                                estimate = 104857600L;
                            }
                            fragmentSizeEstimate = estimate;
                        }
                        // Total size with logs included, so this can be negative if the logs grew.
                        long cleanupSize = originalDbSize.getTotalSize() - dbSize.getTotalSize();
                        Loggers.systemLogger.info(
                                "Garbage collected {} fragments (forced={}). Cleaned up {} ({}). Estimated fragment size is {} ({})",
                                reclaimedSize, localForceGc,
                                ByteSizes.formatBytes(cleanupSize), cleanupSize,
                                ByteSizes.formatBytes(fragmentSizeEstimate), fragmentSizeEstimate
                        );
                    }
                } while (!stopRequested && reclaimedSize > 0 && dbSize.getTotalSize() > localLimits.getGcFinish());
                //We have now performed a GC run, so reset the GC force flag
                forceGc = false;
            } catch (InterruptedException ex) {
                // requestStop() interrupts the sleep or a blocking call; leave the loop at once.
                break;
            } catch (Throwable t) {
                // Any other failure is logged and retried after 2 s rather than ending the thread.
                Loggers.systemLogger.error("UNEXPECTED ERROR IN FRAGMENTS GC MANAGER", t);
                try {
                    sleep(2000);
                } catch (InterruptedException ex) {
                    //The loop condition decides whether to stop
                }
            }
        }
    }

    /**
     * Takes the namespace lock, then the fragment lock, and releases them in reverse. Returns true
     * only after the metadata batch was committed; failures propagate to run().
     */
    boolean collectFragment(FragmentGcCandidate candidate, final Map<String, CompactionBatch> compactionBatches,
                            final boolean localForceGc) throws InterruptedException {
        Fragment fragment = candidate.getFragment();
        FileNode fragmentRoot = fragment.getRootNode();
        if (fragmentRoot == null) {
            return false;
        }

        DirectoryNamespace root = fragmentRoot.getNamespace();
        root.enterLock();
        try {
            fragment.acquireLock();
            try {
                //Check the candidate
                if (!candidate.isCollectable(cursor)) {
                    return false;
                }
                //Mark the fragment as being garbage-collected
                fragment.setBeingGCed(true);
                Loggers.systemLogger.info("Garbage-collecting fragment (forced={}): {}", localForceGc, fragment);
                RocksDbMetadataRepository repo = root.getMetadataStore().getRepository();
                //Obtain a compaction batch to perform the cleanup
                CompactionBatch batch = compactionBatches.computeIfAbsent(
                        root.getNamespaceId(),
                        (key) -> new CompactionBatch(repo)
                );
                //Obtain a fragment root
                FolderHandle folderHandle = root.getMetadataStore().lockNodeMetadata(fragmentRoot);
                //Obtain a batch writer to perform metadata updates
                BatchWriter writer = repo.createWriteBatch();
                //Delete the fragment and write relevant batches to the batch writer
                deleteFragment(fragment, folderHandle, batch, writer);
                // Staged in the same writer, so the child downgrades commit together with the
                // deletions.
                downgradeChildFragments(fragment, root.getNamespaceId(), repo, writer);
                //commit all metadata changes
                writer.commit();
            } finally {
                // Cleared even on rejection or failure, so a fragment is never left marked.
                fragment.setBeingGCed(false);
                fragment.releaseLock();
            }
        } finally {
            root.exitLock();
        }
        return true;
    }

    /**
     * Batches are cleared even when a compaction throws; the exception still reaches run().
     */
    void flushBatches(Map<String, CompactionBatch> compactionBatches) {
        try {
            //Run the compaction on all batches
            for (CompactionBatch batch : compactionBatches.values()) {
                batch.compact();
            }
        } finally {
            //Ensure that all batches are cleared once the garbage collection is over
            for (CompactionBatch batch : compactionBatches.values()) {
                batch.clear();
            }
        }
    }

    /**
     * A volume whose size cannot be read is logged and left out of the total.
     */
    private DbSize measureDbSize() {
        long dbSizeTotal = 0;
        //Accumulated from within a lambda, so it has to be effectively final
        final AtomicLong walSize = new AtomicLong(0);
        for (String volume : manager.volumeNames()) {
            String folder = CommonUtils.uuidFromString(volume);
            Path path = AppDirs.getMetadataDir().resolve(folder);
            try {
                // Files ending in ".log" are summed separately so nonLogSize can exclude them.
                dbSizeTotal += CommonUtils.sizeVisited(path, (file) -> {
                    if (file.toString().endsWith(DbSize.LOG_SUFFIX)) {
                        walSize.addAndGet(file.toFile().length());
                    }
                });
            } catch (IOException ex) {
                Loggers.systemLogger.error("Cannot get db size for {}", volume, ex);
            }
        }
        return new DbSize(dbSizeTotal, dbSizeTotal - walSize.get());
    }

    private void deleteFragment(Fragment fragment, FolderHandle folderHandle, CompactionBatch batch, BatchWriter writer) {
        Loggers.systemLogger.info("Deleting fragment {} via garbage collection", fragment.getKey());
        FileNode metadata = folderHandle.getFolder();
        // Only the folder's children in this fragment's index are removed; others stay.
        Map<?, CacheValue> nodeMap = metadata.getChildrenInFragment(fragment.getIndex());

        for (CacheValue value : nodeMap.values()) {
            FileNode fileNode = loadChildInode(value, batch.getRepository());
            //A child that cannot be loaded has already been logged, skip it
            if (fileNode == null) {
                continue;
            }

            //Run a disconnect on the child from the folder
            metadata.disconnectChild(fileNode.getName(), folderHandle);
            //Recursively delete the inode via DFS
            deleteInode(fileNode, batch, writer);
        }

        //Write metadata after disconnect
        batch.getRepository().writeNode(metadata, writer);
    }

    /**
     * Depth-first: descendants are deleted before the node itself. Children that fail to load are
     * skipped, and beingDeleted is reset even if a child delete throws.
     */
    private void deleteInode(FileNode metadata, CompactionBatch batch, BatchWriter writer) {
        //If this is a folder, delete all children first
        if (metadata.isDirectory()) {
            try {
                metadata.setBeingDeleted(true);
                metadata.getChildren()
                        .values()
                        .stream()
                        .map(cache -> loadChildInode(cache, batch.getRepository()))
                        .filter(Objects::nonNull)
                        .forEach(childNode -> deleteInode(childNode, batch, writer));
                metadata.clearChildren(false, writer);
            } finally {
                metadata.setBeingDeleted(false);
            }
        }
        // The row deletes go to the writer; the keys are also recorded so compact() removes their
        // ranges later.
        batch.getRepository().deleteNodeById(metadata.getNodeId(), writer);
        batch.getRepository().deleteInodeKeyPair(metadata.getInode(), writer);
        //Record the deleted keys for the later compaction
        batch.addNodeKey(metadata.getNodeId());
        batch.addInode(metadata.getInode());
    }

    /**
     * Returns null for a missing node after logging its inode; callers skip it.
     */
    private static FileNode loadChildInode(CacheValue value, RocksDbMetadataRepository repository) {
        FileNode metadata = repository.loadNode(value.getNodeKey(), true);

        if (metadata == null) {
            Loggers.systemLogger.warn("Found null child during fragment GC! inode={}", value.getInode());
            return null;
        }
        return metadata;
    }

    /**
     * Clears the fragment's flag and stores it, then replaces each child's root node with a pseudo
     * root built from it, written through the same writer. Unknown children and ones without a
     * root node are skipped.
     */
    private void downgradeChildFragments(Fragment fragment, String namespaceId,
                                         RocksDbMetadataRepository repository, BatchWriter writer) {
        Loggers.systemLogger.info("Downgrading child fragments of fragment {} via garbage collection", fragment.getKey());
        //Replace the root nodes of the child fragments with fragment records
        manager.setFragmentFlag(fragment, false);
        repository.updateFragment(fragment, writer);
        for (String childId : fragment.getChildKeys()) {
            Fragment child = manager.getFragment(namespaceId, childId);
            if (child != null) {
                FileNode root = child.getRootNode();
                if (root != null) {
                    FragmentRecord fakeRoot = root.toFragmentRecord();
                    child.setPseudoRootNode(fakeRoot);
                    child.setRootNode(null);
                    //we store the fake root in the database
                    repository.putPseudoRootNode(fakeRoot, writer);
                }
            }
        }
    }

    /**
     * Takes effect on the next round; a value below 1 GiB throws and keeps the old limits.
     */
    public void setMaxSize(long maxSize) {
        limits = new MetadataDbLimits(maxSize);
    }

    /**
     * Checks whether the metadata DB is still below its maximum size minus one estimated fragment.
     * <p>
     * If it is not, a forced GC run is requested via {@link #forceGc}.
     *
     * @return true if there is enough free space left in the metadata database
     */
    public boolean checkSpace() {
        // Uses the size from the last measurement, up to about one 5 s round old. Example: 1 GiB
        // max and 20 MiB estimate return true while the total is below 1004 MiB.
        long totalSize = dbSize.getTotalSize();
        MetadataDbLimits localLimits = limits;
        long localSize = fragmentSizeEstimate;
        if (totalSize < localLimits.getMaxTotal() - localSize) {
            return true;
        }
        forceGc = true;
        return false;
    }

    /**
     * Charges one fragmentSizeEstimate per fragment, of any type, modified at or after gcMarkStart
     * and not downloaded. Example: 3 such fragments at 20 MiB give 60 MiB. An unknown volume gives
     * 0.
     */
    public long estimateReclaimableSize(String volumeName, long gcMarkStart) {
        FragmentStore fragmentStore = manager.getVolume(volumeName);
        if (fragmentStore == null) {
            return 0L;
        }
        long reclaimableSize = 0L;
        for (Collection<Fragment> fragments : fragmentStore.getFragmentsByType().values()) {
            for (Fragment fragment : fragments) {
                if (fragment.getLastModified() >= gcMarkStart && !fragment.isDownloaded()) {
                    reclaimableSize += fragmentSizeEstimate;
                }
            }
        }
        return reclaimableSize;
    }

    /**
     * The flag is set before the interrupt so the woken loop sees it and exits.
     */
    public void requestStop() {
        stopRequested = true;
        this.interrupt();
    }
}
