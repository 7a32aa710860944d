package io.zalnetia;

import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Trash paths as the trash jobs see them: the retention policy of each volume, the paths being
 * restored or cleaned, the start of trash deletions on the TrashDeleter, and the steps that bring a
 * trashed node back into the live tree when the metadata moves it with this restore policy.
 */
public class FolderProvider implements RestoreProvider {
    private final VolumeManager volumeManager;
    private final TrashDeleter trashDeleter;
    private final DefaultUserActionApi userActions;
    private final Set<String> restoring = new ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Registers itself with the TrashDeleter, which reads the retention policies through it.
     */
    public FolderProvider(VolumeManager volumeManager, TrashDeleter trashDeleter, DefaultUserActionApi userActions) {
        this.volumeManager = volumeManager;
        this.trashDeleter = trashDeleter;
        this.userActions = userActions;
        trashDeleter.setFolderProvider(this);
    }

    /**
     * Null when the volume is unknown or has no trash configuration.
     */
    public TrashRetentionPolicy findPolicy(String volumeName) {
        Volume volume = volumeManager.getVolumeByName(volumeName);
        return volume == null ? null : volume.getTrashConf();
    }

    /**
     * Starts deleting one trash path, whose DELETE_TRASH progress record is already stored.
     */
    public void deleteTrashItem(String path) {
        trashDeleter.startTrashDeletion(path);
    }

    /**
     * Resumes a trash deletion found in the stored progress after a restart.
     */
    public void deleteTrash(String path) {
        trashDeleter.startTrashDeletion(path);
    }

    public void startRestore(String path) {
        restoring.add(stripSlash(path));
    }

    public void finishRestore(String path) {
        restoring.remove(stripSlash(path));
    }

    /**
     * True when a restore runs on the path, on a folder above it or on a path below it.
     */
    public boolean isInRestore(String path) {
        String p = stripSlash(path);
        for (String r : restoring) {
            if (isSameOrBelow(p, r) || isSameOrBelow(r, p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a trash deletion is recorded for the path or a folder above it.
     */
    public boolean isInCleanup(String path) {
        List<String> candidates = new ArrayList<>();
        String p = stripSlash(path);
        int from = p.startsWith("/") ? 1 : 0;
        for (int i = p.indexOf('/', from); i >= 0; i = p.indexOf('/', i + 1)) {
            candidates.add(p.substring(0, i));
            candidates.add(p.substring(0, i + 1));
        }
        candidates.add(p);
        candidates.add(p + "/");
        return userActions.hasAnyProgress(UserActionProgressType.DELETE_TRASH, candidates);
    }

    /** Unlinks the node from its trash folder and clears its trash marks and decorated name. */
    @Override
    public FileNode restoreNode(FileNode node, FolderHandle trashParent, BatchWriter batch, MetadataManager metadata) {
        FileNode folder = trashParent.getFolder();
        folder.removeChild(node.getName(), true, trashParent);
        metadata.getRepository().writeNode(folder, batch);
        node.setName(TrashInodes.originalName(node.getName()));
        clearTrashMarks(node);
        return node;
    }

    /**
     * Every node below the restored folder takes its path under it and loses its trash marks; one
     * deleted for good stays in the trash, in the trash folder of that path, as TrashDeleter left it.
     */
    @Override
    public void finishRestore(FileNode restored, FileNode oldParent, String newName, MetadataManager metadata,
            RocksDbMetadataRepository repository, BatchWriter batch) throws InternalErrorException {
        for (var child : List.copyOf(restored.getChildren().entrySet())) {
            FileNode node = metadata.getNodeByInodeType(child.getValue().getNodeKey(), FragmentType.LIVE);
            if (node == null) {
                continue;
            }
            node.setPath(FileNode.buildPath(restored.getPath(), child.getKey()));
            if (node.isDeleted()) {
                restored.removeChild(child.getKey(), true, null);
                repository.writeNode(restored, batch);
                try {
                    metadata.attachNodeToParent(node, FragmentType.TRASH);
                } catch (RetryException e) {
                    throw new InternalErrorException(e.getMessage());
                }
                continue;
            }
            node.setParentPointer(restored.getPointer());
            clearTrashMarks(node);
            repository.writeNode(node, batch);
            if (node.isDirectory()) {
                finishRestore(node, restored, null, metadata, repository, batch);
            }
        }
    }

    /** The node first goes to the trash folder that mirrors the destination, then back to live. */
    @Override
    public void moveWithinTrash(FileNode node, long trashFolder, String newName, long oldParentInode, FileNode newParent,
            MetadataManager metadata, boolean force) throws UserErrorWithCauseAndDetail, InternalErrorException {
        if (oldParentInode != trashFolder
                && !metadata.moveNodeBetween(node, trashFolder, newName, oldParentInode, newParent, FragmentType.TRASH, false, true)) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.RESTORE_FAILED_DESTINATION, node.getPath());
        }
        restoreInto(metadata, node, TrashInodes.liveInode(trashFolder), newName, force);
    }

    @Override
    public void moveAcrossNamespaces(MetadataManager metadata, RocksDbMetadataRepository repository, String parentPath, FileNode node,
            long trashFolder, long oldParentInode, String newName, boolean force) throws UserErrorWithCauseAndDetail, InternalErrorException {
        restoreInto(metadata, node, TrashInodes.liveInode(trashFolder), newName, force);
    }

    private void restoreInto(MetadataManager metadata, FileNode node, long liveFolder, String newName, boolean force)
            throws UserErrorWithCauseAndDetail, InternalErrorException {
        if (!metadata.renameNodeWithPolicy(node, liveFolder, newName, this, force)) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.RESTORE_FAILED_DESTINATION, node.getPath());
        }
    }

    @Override
    public void markConflict(FileNode node, FileNode other, String path, boolean folder) {
        Loggers.systemLogger.info("RESTORE - {} {} meets {} at {}", folder ? "folder" : "file", node.getInode(),
                other == null ? "the destination" : other.getInode(), path);
    }

    /** A node moved within live by the restore policy loses its trash time. */
    @Override
    public void completeRestore(FileNode node, boolean force) {
        clearTrashMarks(node);
    }

    /** Links the node from its old parent into the trash folder under its trash name. */
    @Override
    public boolean relinkNode(FileNode node, FileNode oldParent, FileNode newParent, String newName, MetadataManager metadata,
            RocksDbMetadataRepository repository, BatchWriter batch) {
        String oldName = node.getName();
        if (oldParent != null) {
            oldParent.removeChild(oldName, true, null);
        }
        String name = TrashInodes.trashName(newParent, newName);
        newParent.putChild(name, node.getPointer(), true, null);
        node.setName(name);
        node.setParentPointer(newParent.getPointer());
        node.setPath(FileNode.buildPath(newParent.getPath(), name));
        return oldParent == null || oldParent.getInode() != newParent.getInode() || !name.equals(oldName);
    }

    private static void clearTrashMarks(FileNode node) {
        if (node.getDtime() > 0) {
            // its deletion is kept only in the time cleared here: the rollback events keep it, so a
            // later rollback to a moment it was deleted sends it back to the trash
            RollbackEvents.registerDeleteRestore(node, node.getDtime(), System.currentTimeMillis());
        }
        node.setDtime(0);
        if (node.getTrashedAt() != 0) {
            node.setTrashedAt(0);
        }
    }

    private static boolean isSameOrBelow(String path, String folder) {
        return path.equalsIgnoreCase(folder)
                || (path.length() > folder.length() && path.regionMatches(true, 0, folder, 0, folder.length())
                && path.charAt(folder.length()) == '/');
    }

    private static String stripSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
