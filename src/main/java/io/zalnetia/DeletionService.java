/*
 * Runs deletes in the background and records their progress: whole paths are released node by
 * node, and file versions are moved to trash, marked for deletion, or marked in bulk under a path.
 * Path deletes and bulk version marking each run on their own single-thread executor, so jobs of
 * one kind run one at a time in submission order while the two kinds can overlap. Each running job
 * saves its tally as a progress record after every node it handles and removes that record when it
 * ends. A fail call stores an error under the job's root path, which the job sees at its next node
 * and records before stopping; the shared stopped flag ends jobs early without removing their
 * progress.
 */
package io.zalnetia;

import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.Loggers;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.client.model.Volume;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteAllTrashVersionsProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DeletionService {

    private final FileSystemCore fileSystemCore;
    /**
     * Errors for path deletes that a caller asked to fail, keyed by the root path given to
     * submitPathDelete; an entry stays until that job ends. Keys match ignoring case, so "/A" and
     * "/a" name the same entry.
     */
    private final Map<String, UserActionError> abortedPathErrors;
    /**
     * Plays the same part for bulk trash-version jobs, keyed by the root path given to
     * submitTrashVersionDelete.
     */
    private final Map<String, UserActionError> abortedVersionErrors;
    private final DefaultUserActionApi progressStore;
    /**
     * Guards the progress writes of path deletes together with failPathAction's check-and-put, so
     * registering a failure never interleaves with a job's final cleanup.
     */
    public final Object pathLock = new Object();
    /**
     * Plays the same part as pathLock for bulk trash-version jobs and failTrashAction.
     */
    public final Object versionLock = new Object();

    private final ExecutorService pathExecutor;
    private final ExecutorService versionExecutor;

    /**
     * Volatile so a job thread sees the flag set by shutdown at its next check without further
     * synchronization.
     */
    private volatile boolean stopped;

    public DeletionService(FileSystemCore fileSystemCore, DefaultUserActionApi progressStore) {
        this.pathExecutor = Executors.newSingleThreadScheduledExecutor();
        this.versionExecutor = Executors.newSingleThreadScheduledExecutor();
        this.progressStore = progressStore;
        this.abortedPathErrors = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
        this.abortedVersionErrors = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
        this.fileSystemCore = fileSystemCore;
        this.stopped = false;
    }

    /**
     * Depth-first: each child of a directory is released before the directory itself, and every
     * node adds to the one shared state. The progress saved after each node holds the totals so
     * far under the root path; for a folder with two 100-byte files, the saves show 1 file and 100
     * bytes, then 2 files and 200 bytes, then 2 files, 1 folder and 200 bytes.
     */
    private void deletePath(String path, DeleteState state) throws MetadataNotFoundException, AccountSuspendedException, OutdatedMetadataError, VersionNotFoundException, OperationNotAllowedException, OperationNotAllowedException2, UserErrorWithCauseAndDetail, DeleteAbortedException, InterruptedException {
        // The stop check runs before every node, so a shutdown ends the walk at a node boundary;
        // this InterruptedException signals the flag, not a thread interrupt.
        if (stopped) {
            throw new InterruptedException();
        }

        // The abort check uses the root path, not the current node, because failPathAction stores
        // errors under the path the job was submitted with.
        if (this.abortedPathErrors.containsKey(state.getPath())) {
            throw new DeleteAbortedException();
        }

        FileNode node = fileSystemCore.getNode(path, RequestOrigin.FE);
        if (node.isDirectory()) {
            for (FileNode child : fileSystemCore.getChildren(path, RequestOrigin.FE)) {
                deletePath(child.getPath(), state);
            }
            // The directory is released only after the loop; an exception from any child ends the
            // recursion before this call, so the directory stays in place.
            fileSystemCore.releaseNode(path, RequestOrigin.FE);
            state.setFolderCount(state.getFolderCount() + 1);
        } else {
            fileSystemCore.releaseNode(path, RequestOrigin.FE);
            // Only files add to totalSize; directories change only the folder count.
            state.setTotalSize(state.getTotalSize() + node.getSize());
            state.setFileCount(state.getFileCount() + 1);
        }

        synchronized (pathLock) {
            DeleteObjectProgress progress = new DeleteObjectProgress(state.getPath(), state);
            this.progressStore.saveProgress(progress);
        }
    }

    /**
     * Queues a delete of the path and everything below it. A missing path is only logged;
     * user-facing errors and a registered abort become the state's error. In each of these cases
     * the finally block removes the progress record with the final state and drops any abort
     * entry; only a stop through shutdown skips that cleanup, leaving the last saved progress in
     * place.
     */
    public void submitPathDelete(String path) {
        pathExecutor.submit(() -> {
            DeleteState state = new DeleteState(path);
            boolean isInterrupted = false;
            try {
                deletePath(path, state);
            } catch (MetadataNotFoundException e) {
                Loggers.systemLogger.warn("Cannot delete path {} not exist", path);
            } catch (OutdatedMetadataError |
                     OperationNotAllowedException |
                     OperationNotAllowedException2 |
                     VersionNotFoundException |
                     AccountSuspendedException |
                     UserErrorWithCauseAndDetail e) {
                state.setError(new UserActionError(e.getType(), e.getDetail()));
            } catch (DeleteAbortedException e) {
                // The error stored by failPathAction becomes the job's error, and removing it also
                // clears the entry.
                state.setError(abortedPathErrors.remove(path));
            } catch (InterruptedException e) {
                isInterrupted = true;
            } finally {
                if (!isInterrupted) {
                    synchronized (pathLock) {
                        DeleteObjectProgress progress = new DeleteObjectProgress(path, state);
                        progressStore.removeProgress(progress);
                        // Clears an abort entry put after the walk's last check, so it cannot make
                        // a later delete of the same path fail at its first node.
                        abortedPathErrors.remove(path);
                    }
                }
            }
        });
    }

    /**
     * Registers a failure for a running path delete, which the job picks up at its next node.
     * Throws ACTION_NOT_FOUND when no DELETE_OBJECT progress exists for the path and
     * ACTION_ALREADY_FINISHED when the record has a finish time. A second call before the job
     * notices replaces the earlier error.
     */
    public void failPathAction(String path, UserActionError error) throws WrappedUserErrorException {
        synchronized (pathLock) {
            UserActionProgress progress = progressStore.getProgressByTypeAndName(FeUserActionProgressType.DELETE_OBJECT, path);
            if (progress == null) {
                throw new WrappedUserErrorException(UserErrorType.ACTION_NOT_FOUND, path);
            }
            if (progress.getFinishTime() != null) {
                throw new WrappedUserErrorException(UserErrorType.ACTION_ALREADY_FINISHED, path);
            }
            abortedPathErrors.put(path, error);
        }
    }

    /**
     * Moves the given versions of a file to the trash; every ID is validated first, so a single
     * bad ID throws before any version changes.
     */
    public void deleteVersions(ObjectVersions versions) throws MetadataNotFoundException, OperationNotAllowedException {
        List<Integer> versionIds = validateVersionIds(versions, false);
        removeVersions(versions.getObjectId(), versionIds, false);
    }

    /**
     * Each entry is used directly as an index into the node's version list.
     */
    public void permanentlyDeleteVersions(String path, List<Integer> versions) throws MetadataNotFoundException, OperationNotAllowedException {
        removeVersions(path, versions, true);
    }

    /**
     * Turns indexes into versions under the node's lock, then changes their trash state. Permanent
     * mode sets trashed versions (state above 0) to 1, marking them for deletion; otherwise
     * untrashed versions (state 0) get the current time as their trash state. Versions outside
     * these conditions are skipped, and the node is saved only when something changed.
     */
    private void removeVersions(String path, List<Integer> versions, boolean permanent) throws MetadataNotFoundException, OperationNotAllowedException {
        FileNode node = fileSystemCore.getNode(path, RequestOrigin.FE);
        synchronized (node.lock) {
            boolean changed = false;
            // the indexes that validateVersionIds returns point into the node's version list
            List<FileVersion> trashVersions = node.getVersioning().getVersionList();
            List<FileVersion> accurateVersions = new ArrayList<>();
            // An index past the end of the list is logged and skipped, and the remaining indexes
            // are still processed.
            for (int version : versions) {
                try {
                    accurateVersions.add(trashVersions.get(version));
                } catch (IndexOutOfBoundsException e) {
                    Loggers.systemLogger.warn("TRASH-VERSION: invalid trash version index {} - {}", FileSystemCore.toVersionId(version), path, e);
                }
            }
            // Every index is resolved to a version before any change, so a state change in this
            // loop cannot alter which version a later index names.
            for (FileVersion version : accurateVersions) {
                if (permanent) {
                    if (version.getTrashState() > 0) {
                        node.setVersionTrashState(version, 1, false);
                        changed = true;
                    }
                } else if (version.getTrashState() == 0) {
                    // lastIndex and both fragment maps are read before the trash state changes, so
                    // VersionCostCalc gets the positions before and after along with the version's
                    // earlier fragments.
                    int lastIndex = node.getVersioning().getLatestIndex();
                    Map<Integer, BlockMetadata> oldMetadataMap = version.getFragments(true);
                    Map<Integer, BlockMetadata> oldDataMap = version.getFragments();
                    int versionIndex = node.setVersionTrashState(version, System.currentTimeMillis(), true);
                    changed = true;
                    VersionCostCalc.applyVersionChange(lastIndex, versionIndex, node, version, fileSystemCore, oldMetadataMap, oldDataMap);
                }
            }

            if (changed) {
                node.setDirty(true);
                Fragment fragment = node.getFragment();
                // Only permanent removal sets the fragment's next expire value to 1; moving
                // versions to trash leaves it unchanged.
                if (fragment != null && permanent) {
                    fragment.setNextDtimeToExpire(1);
                }
                fileSystemCore.saveNode(node);
            }
        }
    }

    /**
     * Checks in order that the path is a file, its volume is reachable, version trash is enabled
     * on the volume (non-permanent only), the path is not locked by a move, and the file allows
     * version deletion (non-permanent only). Each ID is then turned into a list index; the current
     * version is refused, and so is any untrashed version in permanent mode. Returns the indexes
     * in the order of the given IDs, or throws on the first bad one.
     */
    public List<Integer> validateVersionIds(ObjectVersions versions, boolean permanent) throws MetadataNotFoundException, OperationNotAllowedException {
        String path = versions.getObjectId();
        List<Integer> versionIds = versions.getVersionIds();

        if (permanent) {
            // In permanent mode the node is invalidated before it is read below.
            fileSystemCore.invalidateNode(path);
        }

        FileNode node = fileSystemCore.getNode(path, RequestOrigin.FE);
        if (!node.isFile()) {
            throw OperationNotAllowedException.forCannotTrashDeleteFileVersion("only files have versions");
        }

        Volume volume = fileSystemCore.getVolume(node);
        if (volume == null) {
            throw new MetadataNotFoundException(UserErrorType.VOLUME_NOT_ACCESSIBLE);
        }

        if (!permanent && !volume.getTrashConf().hasRetention()) {
            throw OperationNotAllowedException.forTrashDeleteVersionFeatureDisabled();
        }

        if (fileSystemCore.isPathLocked(node.getVolumeId(), path)) {
            throw OperationNotAllowedException.forTrashActionInPathBeingMoved(path);
        }

        if (!permanent && !fileSystemCore.canDeleteVersions(node)) {
            throw OperationNotAllowedException.forCannotTrashDeleteFileVersion("Immutable file cannot delete versions");
        }

        List<Integer> accurateVersions = new ArrayList<>();
        FileVersion currentVersion = node.getVersioning().getCurrentVersion();
        for (int version : versionIds) {
            try {
                int index = FileSystemCore.toVersionIndex(node.getVersioning(), version);
                FileVersion fileVersion = node.getVersioning().getVersionList().get(index);

                if (fileVersion == null) {
                    throw OperationNotAllowedException.forCannotTrashDeleteFileVersion(String.format("invalid file version ID '%d'", version));
                }
                if (currentVersion.equals(fileVersion)) {
                    throw OperationNotAllowedException.forCannotTrashDeleteFileVersion("current version cannot be trashed");
                }
                if ((permanent) && fileVersion.getTrashState() == 0) {
                    throw OperationNotAllowedException.forCannotTrashDeleteFileVersion(String.format("file version ID '%d' cannot be permanently deleted because it is not in the Trash", version));
                }
                accurateVersions.add(index);

            } catch (IllegalArgumentException e) {
                throw OperationNotAllowedException.forCannotTrashDeleteFileVersion(e.getMessage());
            }
        }

        return accurateVersions;
    }

    /**
     * Queues a job that marks every trashed version under the path for deletion. A stop before the
     * job starts means it does nothing and skips cleanup. A missing volume, the other listed
     * errors, or a registered abort become the state's error. Apart from a stop, the finally block
     * removes the progress record, clears any abort entry and logs the count, the size and whether
     * an error occurred.
     */
    public void submitTrashVersionDelete(String path) {
        versionExecutor.submit(() -> {
            VersionDeleteState state = new VersionDeleteState(path);
            boolean isInterrupted = false;
            try {
                if (stopped) {
                    isInterrupted = true;
                } else {
                    FileNode node = fileSystemCore.getNode(path, RequestOrigin.FE);
                    Volume volume = fileSystemCore.getVolume(node);
                    if (volume == null) {
                        throw new MetadataNotFoundException(UserErrorType.VOLUME_NOT_ACCESSIBLE);
                    }

                    markTrashVersions(node, state);
                }
            } catch (MetadataNotFoundException | OperationNotAllowedException | OperationNotAllowedException2 e) {
                state.setError(new UserActionError(e.getType(), e.getDetail()));
            } catch (DeleteAbortedException e) {
                state.setError(abortedVersionErrors.remove(path));
            } catch (InterruptedException e) {
                isInterrupted = true;
            } finally {
                if (!isInterrupted) {
                    synchronized (versionLock) {
                        DeleteAllTrashVersionsProgress progress = new DeleteAllTrashVersionsProgress(path, state);
                        progressStore.removeProgress(progress);
                        abortedVersionErrors.remove(path);
                        Loggers.systemLogger.info("DELETE VERSIONS: Marked {} file versions with size {} for deletion in trash path {}. Finished with error? {}",
                                state.getVersionCount(), state.getTotalSize(), path, state.getError() != null);
                    }
                }
            }
        });
    }

    /**
     * Walks the tree depth-first; directories save no progress of their own, and each file saves
     * the tally after its versions are handled.
     */
    private void markTrashVersions(FileNode node, VersionDeleteState state) throws MetadataNotFoundException, OperationNotAllowedException, InterruptedException, OperationNotAllowedException2, DeleteAbortedException {
        if (stopped) {
            throw new InterruptedException();
        }

        if (this.abortedVersionErrors.containsKey(state.getPath())) {
            throw new DeleteAbortedException();
        }

        if (node.isDirectory()) {
            for (FileNode child : fileSystemCore.getChildren(node.getPath(), RequestOrigin.FE)) {
                markTrashVersions(child, state);
            }
            return;
        }
        // The file node is read again by path and invalidated before its versions are changed
        // under its lock.
        FileNode fileNode = fileSystemCore.getNode(node.getPath(), RequestOrigin.FE);
        fileSystemCore.invalidateNode(fileNode.getPath());

        synchronized (fileNode.lock) {
            boolean changed = false;

            // trashed versions not yet in state 1 are switched to state 1, marking them for deletion
            for (FileVersion version : fileNode.getTrashVersions()) {
                // State 0 means not trashed and state 1 means already marked, so only versions
                // with another positive state are changed and counted, and a rerun on the same
                // file adds nothing. For example, versions in states 0, 1 and a trash time yield
                // one marked version and that version's size.
                if (version.getTrashState() > 0 && version.getTrashState() != 1) {
                    fileNode.setVersionTrashState(version, 1, false);
                    state.incrementVersionCount();
                    state.addSize(version.getSize());
                    changed = true;
                }
            }

            if (changed) {
                fileNode.setDirty(true);
                Fragment fragment = fileNode.getFragment();
                if (fragment != null) {
                    fragment.setNextDtimeToExpire(1);
                }
                fileSystemCore.saveNode(fileNode);
            }
        }
        // Progress is saved after every file, even an unchanged one, so readers see the totals so
        // far under the root path.
        synchronized (versionLock) {
            DeleteAllTrashVersionsProgress progress = new DeleteAllTrashVersionsProgress(state.getPath(), state);
            this.progressStore.saveProgress(progress);
        }
    }

    /**
     * Registers a failure for a running bulk trash-version job, checked against
     * DELETE_ALL_TRASH_VERSIONS progress under the same rules as failPathAction.
     */
    public void failTrashAction(String path, UserActionError error) throws WrappedUserErrorException {
        synchronized (versionLock) {
            UserActionProgress progress = progressStore.getProgressByTypeAndName(FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS, path);
            if (progress == null) {
                throw new WrappedUserErrorException(UserErrorType.ACTION_NOT_FOUND, path);
            }
            if (progress.getFinishTime() != null) {
                throw new WrappedUserErrorException(UserErrorType.ACTION_ALREADY_FINISHED, path);
            }
            abortedVersionErrors.put(path, error);
        }
    }

    /**
     * The flag is set before the executors shut down. Queued jobs then exit early, and a running
     * recursion stops at its next node. Running tasks are not interrupted; their end is awaited, so
     * they write nothing once the databases close.
     */
    public void shutdown() {
        this.stopped = true;
        this.pathExecutor.shutdown();
        this.versionExecutor.shutdown();
        try {
            // Waits up to 10 seconds for each executor in turn, so the call takes at most about 20
            // seconds; jobs still running after that are left running.
            this.pathExecutor.awaitTermination(10, TimeUnit.SECONDS);
            this.versionExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see the wait was cut short; in that
            // case the second executor's wait is skipped.
            Thread.currentThread().interrupt();
        }
    }
}
