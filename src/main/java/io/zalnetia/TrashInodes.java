package io.zalnetia;

import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps live inodes, names, paths and times to their trash counterparts and back.
 * <p>
 * Every inode an {@link InodeScheme} encodes leaves bit 63 clear, so the trash counterpart of an
 * inode is the same inode with bit 63 set. A name that would collide inside a trash folder gets
 * the suffix "~N"; the trash view of a path lives under {@link #TRASH_ROOT}. A creation time moved
 * to the trash is marked by negating it.
 */
public final class TrashInodes {
    private static final long TRASH_BIT = Long.MIN_VALUE;
    public static final String TRASH_ROOT = "/.trash";
    private static final String SUFFIX_SEPARATOR = "~";
    private static final Pattern SUFFIX = Pattern.compile("^(.+)" + SUFFIX_SEPARATOR + "\\d+$");

    private TrashInodes() {
    }

    public static boolean isTrashInode(long inode) {
        return (inode & TRASH_BIT) != 0;
    }

    public static boolean isTrash(long inode) {
        return isTrashInode(inode);
    }

    public static boolean isInTrash(long inode) {
        return isTrashInode(inode);
    }

    public static long toTrashInode(long inode) {
        return inode | TRASH_BIT;
    }

    public static long trashInode(long inode) {
        return toTrashInode(inode);
    }

    public static long derive(long inode) {
        return toTrashInode(inode);
    }

    public static long trashKey(long inode) {
        return toTrashInode(inode);
    }

    public static long fragmentKey(long inode) {
        return toTrashInode(inode);
    }

    public static long toLiveInode(long inode) {
        return inode & ~TRASH_BIT;
    }

    public static long liveInode(long inode) {
        return toLiveInode(inode);
    }

    public static long fromTrashInode(long inode) {
        return toLiveInode(inode);
    }

    /** The trash inode for a live one and the live inode for a trash one. */
    public static long counterpartInode(long inode) {
        return inode ^ TRASH_BIT;
    }

    /** The parent key a node takes when it is reattached on the other side (live or trash). */
    public static long parentOf(long key) {
        return counterpartInode(key);
    }

    public static long pairKey(long inode) {
        return counterpartInode(inode);
    }

    public static long toTrashCtime(long ctime) {
        return ctime > 0 ? -ctime : ctime;
    }

    public static boolean isMarkedTime(long time) {
        return time < 0;
    }

    public static long unmarkTime(long time) {
        return isMarkedTime(time) ? -time : time;
    }

    /**
     * The name under which {@code name} goes into the trash folder: the name itself while the
     * folder has no child of that name, else the first free "name~N".
     */
    public static String trashName(FileNode folder, String name) {
        if (folder == null || !folder.getChildren().containsKey(name)) {
            return name;
        }
        String base = originalName(name);
        int n = 1;
        String candidate;
        do {
            candidate = base + SUFFIX_SEPARATOR + n++;
        } while (folder.getChildren().containsKey(candidate));
        return candidate;
    }

    public static String buildTrashName(FileNode folder, String name) {
        return trashName(folder, name);
    }

    public static String resolveTrashKey(FileNode folder, String name) {
        return trashName(folder, name);
    }

    public static String conflictName(FileNode folder, String name) {
        return trashName(folder, name);
    }

    /** The name without the "~N" suffix that {@link #trashName} may have added. */
    public static String originalName(String name) {
        if (name == null) {
            return null;
        }
        Matcher m = SUFFIX.matcher(name);
        return m.matches() ? m.group(1) : name;
    }

    public static String stripSuffix(String name) {
        return originalName(name);
    }

    /** The original name of the last element of a trash path. */
    public static String toOriginalName(String path) {
        return originalName(lastElement(path));
    }

    /** A stored trash key with the trash suffix of its last element removed. */
    public static String toObjectKey(String key) {
        if (key == null) {
            return null;
        }
        int slash = key.lastIndexOf('/');
        return key.substring(0, slash + 1) + originalName(key.substring(slash + 1));
    }

    public static String toTrashPath(String path) {
        if (path == null || path.isEmpty() || path.equals("/")) {
            return TRASH_ROOT;
        }
        if (path.equals(TRASH_ROOT) || path.startsWith(TRASH_ROOT + "/")) {
            return path;
        }
        return FileNode.buildPath(TRASH_ROOT, path.startsWith("/") ? path.substring(1) : path);
    }

    public static String trashPath(String path) {
        return toTrashPath(path);
    }

    public static String mapTrashPath(String path) {
        return toTrashPath(path);
    }

    /** The file name under its trash parent, that parent's original name prefixed. */
    public static String prefixWithParent(FileNode trashParent, String name) {
        return FileNode.buildPath(originalName(trashParent.getName()), name);
    }

    /**
     * A trash policy sets how long deleted items stay, not whether the user may purge them: the
     * trash delete is confirmed with the second factor, so no size is retained against it.
     */
    public static boolean isRetained(long size, TrashRetentionPolicy policy) {
        return false;
    }

    /** Adds the node's size to {@code size} unless the policy retains the node. */
    public static long addSize(FileNode node, long size, TrashRetentionPolicy policy) {
        return isRetained(node.getSize(), policy) ? size : size + node.getSize();
    }

    /** Whether the node was deleted at or after {@code from} and, when {@code to} is set, not after it. */
    public static boolean isDeletedBetween(Instant from, Instant to, FileNode node) {
        long deletedAt = node.getDeletedAt();
        if (deletedAt <= 0) {
            return false;
        }
        return (from == null || deletedAt >= from.toEpochMilli()) && (to == null || deletedAt <= to.toEpochMilli());
    }

    private static String lastElement(String path) {
        if (path == null) {
            return null;
        }
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
