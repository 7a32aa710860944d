/*
 * Deletes a volume's trash for good on a single background thread. It walks the node tree
 * depth-first, marks nodes and fragments as deleted in a write batch, commits the batch and saves
 * progress after each node. An abort request made through registerProgress adds the volume to
 * progressByPath, and the walk checks that map at every node. The shutdown flag stops the walk the
 * same way. The shared lock makes progress-store writes one at a time. The retention check reads
 * folderProvider, so setFolderProvider must be called before any deletion runs.
 */
package io.zalnetia;

import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteTrashProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class TrashDeleter {
  private final FileSystemCore context;
  /**
   * Keys are compared case-insensitively. A volume being present means an abort was requested, and
   * its value is the error reported as the final status.
   */
  private final Map<String, UserActionError> progressByPath;
  private final DefaultUserActionApi progressStore;
  private final ExecutorService executor;
  private FolderProvider folderProvider;
  /**
   * Guards every progress-store read and write, both from the worker thread and from callers of
   * registerProgress.
   */
  public final Object lock = new Object();
  /**
   * Volatile so that the worker thread sees the flag set by shutdownExecutor.
   */
  private volatile boolean shutdown;

  public TrashDeleter(FileSystemCore context, DefaultUserActionApi progressStore) {
    this.context = context;
    this.progressStore = progressStore;
    progressByPath = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    // With one thread, the deletions of several volumes run one after another, in the order they
    // were submitted.
    executor = Executors.newSingleThreadScheduledExecutor();
    shutdown = false;
  }

  public void startTrashDeletion(String volumeName) {
    executor.submit(() -> {
      TransferProgress progressTracker = new TransferProgress(volumeName);
      boolean interrupted = false;
      boolean failed = false;
      try {
        FileNode trashNode = context.getNode(volumeName, false, true, RequestOrigin.FE);

        MetadataManager metadataManager = trashNode.getNamespace().getMetadataStore();
        RocksDbMetadataRepository metadata = metadataManager.getRepository();
        deleteTrashNode(trashNode, metadataManager, metadata, progressTracker, metadata.createWriteBatch());
      } catch (MetadataNotFoundException e) {
        Loggers.systemLogger.warn("TRASH: Cannot delete trash path {} not exist", volumeName);
      } catch (DeleteAbortedException e) {
        // The error stored by registerProgress becomes the task's final status.
        UserActionError error = progressByPath.remove(volumeName);
        progressTracker.setStatus(error);
      } catch (OperationNotAllowedException e) {
        UserActionError error = new UserActionError(e.getType(), e.getDetail());
        progressTracker.setStatus(error);
      } catch (InterruptedException e) {
        // Marked only so that the finally block skips cleanup; after a shutdown the progress
        // record stays in the store.
        interrupted = true;
      } catch (RuntimeException e) {
        failed = true;
        Loggers.systemLogger.error("TRASH: Deletion of trash path {} failed", volumeName, e);
      } finally {
        if (!interrupted) {
          synchronized (lock) {
            // Clears any pending abort request and removes the progress record on every exit
            // except a shutdown. The logged folder count is the failed counter, which is
            // incremented once per deletable non-root directory.
            progressByPath.remove(volumeName);
            DeleteTrashProgress deleteProgress = new DeleteTrashProgress(volumeName, progressTracker);
            progressStore.removeProgress(deleteProgress);
            Loggers.systemLogger.info("TRASH: Set {} folders and {} files with size {} for deletion in trash path {}. Finished with error? {}",
                progressTracker.getFailed(), progressTracker.getDone(), progressTracker.getBytes(), volumeName, failed || progressTracker.getStatus() != null);
          }
        }
      }
    });
  }

  private void deleteTrashNode(FileNode parent, MetadataManager metadataManager, RocksDbMetadataRepository metadata, TransferProgress progressTracker,
      BatchWriter batchWriter) throws DeleteAbortedException, OperationNotAllowedException, InterruptedException {
    if (shutdown) {
      throw new InterruptedException();
    }

    // Checked at every node, so an abort takes effect before the next node is touched.
    if (progressByPath.containsKey(progressTracker.getName())) {
      throw new DeleteAbortedException();
    }

    // the node itself: its inode alone names no volume's metadata
    if (!context.canMoveNode(parent)) {
      throw OperationNotAllowedException.forImmutableDelete(parent);
    }

    if (context.isNamespaceUnavailable(parent.getNamespace(), RequestOrigin.FE)) {
      throw OperationNotAllowedException.forVolumeNotAvailable();
    }

    // Files count toward done and bytes before they are deleted. The fragment update and the
    // per-file commit happen only while the failed counter is 0; once a directory has been
    // counted, the directory's own commit saves the file.
    if (parent.isFile()) {
      if (shouldDelete(parent)) {
        progressTracker.incrementDone();
        progressTracker.addBytes(parent.getVersionsSize());
        deleteNode(parent, metadata, batchWriter);
        if (progressTracker.getFailed() == 0) {
          deleteFragment(parent.getFragment(), parent, metadata, batchWriter);
          batchWriter.commit(true);
        }
      }
    } else {
      if (!parent.isRootNode() && shouldDelete(parent)) {
        // This counter records directories, not failures; the final log reports it as the number
        // of folders.
        progressTracker.incrementFailed();
      }
      if (!parent.getChildren().isEmpty()) {
        for (NavigableMap children : parent.getChildBlocks()) {
          // Ends up as the fragment of the last child found in this block, or the parent's own if
          // none loads. That fragment is then marked for expiry.
          Fragment fileNodeFragment = parent.getFragment();
          for (Map.Entry child : (Set<Map.Entry>) children.entrySet()) {
            FileNode childNode = metadataManager.getNodeByInodePath(((CacheValue) child.getValue()).getInode(), null, false,
                FragmentType.TRASH);
            if (childNode != null) {
              fileNodeFragment = childNode.getFragment();
              // Children are linked to this parent before recursing into them, which also checks
              // abort and shutdown for each one.
              childNode.setParentPointer(parent.getPointer());
              deleteTrashNode(childNode, metadataManager, metadata, progressTracker, batchWriter);
            }
          }
          deleteFragment(fileNodeFragment, parent, metadata, batchWriter);
        }
      }

      if (shouldDelete(parent)) {
        deleteNode(parent, metadata, batchWriter);
      }
      // Committed even when the directory itself is kept, so that the deletions of its children
      // persist.
      batchWriter.commit(true);
    }
    Loggers.systemLogger.info("TRASH-DELETE [ns={} | inode={}]: {}", parent.getNamespace().getRootName(), parent.getInodeNumber(), parent.getPath());
    // Saved after every visited node, so the stored progress follows the walk node by node.
    synchronized (lock) {
      DeleteTrashProgress deleteProgressRecord = new DeleteTrashProgress(progressTracker.getName(), progressTracker);
      progressStore.saveProgress(deleteProgressRecord);
    }
  }

  /** Deletes one file of the trash for good, as a trash deletion does. */
  public void deleteFile(FileNode file) {
    // Uses its own batch and commits at once, with no check for retention, abort, shutdown or
    // volume availability.
    RocksDbMetadataRepository metadata = file.getNamespace().getMetadataStore().getRepository();
    BatchWriter batchWriter = metadata.createWriteBatch();
    deleteNode(file, metadata, batchWriter);
    deleteFragment(file.getFragment(), file, metadata, batchWriter);
    batchWriter.commit(true);
  }

  private void deleteFragment(Fragment parentFragment, FileNode fileNode, RocksDbMetadataRepository metadata, BatchWriter batchWriter) {
    // The fragment is given expiry 1, registered again for tracking, and written into the caller's
    // batch.
    parentFragment.setNextDtimeToExpire(1L);
    fileNode.getNamespace().getMetadataStore().trackFragmentWithPath(parentFragment, (String) null, false);
    metadata.updateFragment(parentFragment, batchWriter);
  }

  private void deleteNode(FileNode fileNode, RocksDbMetadataRepository metadata, BatchWriter batchWriter) {
    // These changes go into the batch and are persisted only when it is committed. Deletion
    // time 1 is the stored mark of a node deleted for good, the fragment's next expiry.
    fileNode.setDtime(1L);
    fileNode.setDeleted(true);
    metadata.writeNode(fileNode, batchWriter);
    // its objects go from the clouds once the namespace's next upload no longer needs them; an
    // aggregated object goes once the last link to it is removed
    if (fileNode.isFile()) {
      fileNode.getNamespace().addNodePaths(fileNode);
      fileNode.getNamespace().logAggregations(metadata.createBlockAggregation(UploadHandler.collectKeys(fileNode).stream()
          .filter(UploadHandler.BinaryKey::isAggregated).map(UploadHandler.BinaryKey::aggregation).collect(Collectors.toSet()), batchWriter).getRemoved());
    }
  }

  private boolean shouldDelete(FileNode fileNode) {
    // A node is deleted only if it is not retained and its size is not 0, so zero-size files and
    // directories are always kept.
    return isNotProtected(fileNode) && hasNonZeroSize(fileNode);
  }

  private boolean isNotProtected(FileNode fileNode) {
    long size = fileNode.getSize();
    boolean protected_ = false;
    String bucket = fileNode.getNamespace().getRootName();
    // With no policy for the volume, nothing is retained.
    TrashRetentionPolicy policy = folderProvider.findPolicy(bucket);
    if (policy != null) {
      protected_ = TrashInodes.isRetained(size, policy);
    }
    return !protected_;
  }

  private boolean hasNonZeroSize(FileNode fileNode) {
    return fileNode.getSize() != 0;
  }

  public void registerProgress(String volume, UserActionError recoverableError) throws WrappedUserErrorException {
    synchronized (lock) {
      UserActionProgress deleteTrashProgress =
          progressStore.getProgressByTypeAndName(FeUserActionProgressType.DELETE_TRASH, volume);
      if (deleteTrashProgress != null) {
        if (deleteTrashProgress.getFinishTime() != null) {
          throw new WrappedUserErrorException(UserErrorType.ACTION_ALREADY_FINISHED, volume);
        } else {
          // The next node check sees this entry and stops the walk with this error.
          progressByPath.put(volume, recoverableError);
        }
      } else {
        throw new WrappedUserErrorException(UserErrorType.ACTION_NOT_FOUND, volume);
      }
    }
  }

  public void shutdownExecutor() {
    // The flag is set first so the running task stops at its next node. Tasks still queued start
    // and stop at their first node check. Their end is awaited, so they write nothing once the
    // databases close.
    shutdown = true;
    executor.shutdown();
    try {
      executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void setFolderProvider(FolderProvider folderProvider) {
    // Must be set before any deletion runs, because the retention check reads it.
    this.folderProvider = folderProvider;
  }
}
