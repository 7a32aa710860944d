package io.zalnetia;

import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.client.model.Volume;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Trash paths as the trash jobs see them: the retention policy of each volume, the paths being
 * restored or cleaned, and the start of trash deletions on the TrashDeleter.
 */
public class FolderProvider {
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

    private static boolean isSameOrBelow(String path, String folder) {
        return path.equalsIgnoreCase(folder)
                || (path.length() > folder.length() && path.regionMatches(true, 0, folder, 0, folder.length())
                && path.charAt(folder.length()) == '/');
    }

    private static String stripSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
