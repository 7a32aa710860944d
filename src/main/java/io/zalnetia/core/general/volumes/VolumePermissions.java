/*
 * Keeps, per volume namespace id, the volume-level actions and a case-insensitive sorted map from
 * rooted path prefixes to object actions, and answers access questions against that map.
 * addPermissions and removePermissions replace or drop a whole entry under the write lock. Every
 * query takes the read lock, normalizes the path to end in a slash, and resolves the nearest
 * covering prefix through findPermissions. Decisions that depend on deeper paths then scan the
 * prefixes that sort after the path. A null or unregistered namespace is treated as granting only
 * OBJECTS_WRITE, while a registered volume with no prefix covering the path or any ancestor yields
 * null, which each query handles in its own way.
 */
package io.zalnetia.core.general.volumes;

import io.zalnetia.TrashInodes;
import io.zalnetia.client.model.AccessPermissions;
import io.zalnetia.client.model.ObjectPermissions;
import io.zalnetia.client.model.ObjectPermissionsActionEnum;
import io.zalnetia.client.model.Volume;
import io.zalnetia.client.model.VolumePermissionActionEnum;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.directoryService.DirectoryNamespace;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registry of per-object-key permissions for volumes.
 *
 * <p>Each volume's permissions are decomposed into a sorted map of
 * path-prefix to action-set.  Lookups walk from the given path up through its
 * parents, returning the actions of the first matching prefix.
 */
public class VolumePermissions {

    // Volume cloudId -> PermissionEntry (volume actions + ordered path map)
    private final ConcurrentMap<String, PermissionEntry> permissionsById = new ConcurrentHashMap<>();
    /**
     * Fair lock: a single query may read the map more than once (for example findPermissions and
     * then findInheritedPermissions), and holding the read lock across both keeps a concurrent
     * replace or remove from showing it two different entries; the ConcurrentMap alone only makes
     * each single get or put atomic.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Registers permissions for a volume, building the ordered path map.
     */
    public void addPermissions(Volume volume) {
        // The volume's fields are read before taking the lock; only the tree build and the map
        // replacement run under it, and a second call with the same namespace id replaces the
        // earlier entry whole.
        String cloudId = volume.getNamespaceId();
        String volumeName = volume.getName();
        AccessPermissions permissions = volume.getPermissions();
        lock.writeLock().lock();
        try {
            Set<VolumePermissionActionEnum> actions = permissions.getVolumeActions();
            NavigableMap<String, Set<ObjectPermissionsActionEnum>> paths =
                    buildPathPermissions(volumeName, permissions.getObjectPermissions());
            permissionsById.put(cloudId, new PermissionEntry(actions, paths));
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds a {@link TreeMap} mapping rooted path prefixes to their object permission actions.
     */
    private NavigableMap<String, Set<ObjectPermissionsActionEnum>> buildPathPermissions(
            String volumeName,
            List<ObjectPermissions> objectPermissions) {
        // Keys compare ignoring case, so two prefixes that differ only in case share one key and
        // the later one's actions win; the floorEntry and tailMap lookups elsewhere depend on this
        // same ordering.
        NavigableMap<String, Set<ObjectPermissionsActionEnum>> result =
                new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ObjectPermissions permission : objectPermissions) {
            // Each key is Constants.SLASH_STRING, the volume name and the prefix joined as they
            // are, so the prefix alone decides whether the key ends in a slash; lookups compare
            // paths to keys by plain string prefix.
            String rootedPath = Constants.SLASH_STRING + volumeName + permission.getPrefix();
            result.put(rootedPath, permission.getActions());
        }
        // Logs every key at info level on each registration.
        Loggers.systemLogger.info("PATHS WITH PERMISSIONS: {}", result.keySet());
        return result;
    }

    /**
     * Removes all permissions registered for a volume.
     */
    public void removePermissions(String cloudId) {
        lock.writeLock().lock();
        try {
            // Removing an unknown id changes nothing; afterwards, queries for that id take the
            // unregistered-namespace defaults.
            permissionsById.remove(cloudId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns {@code true} unless the registered volume's actions contain
     * {@link VolumePermissionActionEnum#ROLLBACK}; a {@code null} action set also yields {@code true}.
     *
     * <p>A {@code null} or unregistered {@code cloudId} yields {@code false}.
     */
    public boolean allowsRollback(String cloudId) {
        if (cloudId == null) {
            return false;
        }
        lock.readLock().lock();
        try {
            PermissionEntry entry = permissionsById.get(cloudId);
            if (entry == null) {
                return false;
            }
            final Set<VolumePermissionActionEnum> actions = entry.getActions();
            return actions == null || !actions.contains(VolumePermissionActionEnum.ROLLBACK);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns {@code true} if caller is not allowed to write in the given directory.
     */
    public boolean isWriteDenied(DirectoryNamespace store, String treePath) {
        // A null store, or a treePath equal to the store's root hash, is never denied, and neither
        // the lock nor a lookup is needed.
        if (store == null || store.getRootHash().equals(treePath)) {
            return false;
        }
        lock.readLock().lock();
        try {
            // The trailing slash lets a key such as /v/a/ match the directory /v/a itself and not
            // only its children.
            String path = withTrailingSlash(treePath);
            Set<ObjectPermissionsActionEnum> effective = findPermissions(store.getNamespaceId(), path);
            // Null means the volume is registered but no prefix covers this path or an ancestor,
            // which counts as denied; an unregistered or null namespace instead gets the
            // OBJECTS_WRITE default and is allowed.
            if (effective == null) {
                return true;
            }
            return !effective.contains(ObjectPermissionsActionEnum.OBJECTS_WRITE);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Resolves read/write access permissions for the given path.
     */
    public AccessResult resolveAccess(DirectoryNamespace store, String treePath) {
        // This root check uses the literal "/" rather than the root hash used by the other
        // queries; both early exits return (false, false).
        if (store == null || treePath.equals("/")) {
            return new AccessResult(false, false);
        }
        lock.readLock().lock();
        try {
            final String namespaceId = store.getNamespaceId();
            String path = withTrailingSlash(treePath);
            Set<ObjectPermissionsActionEnum> effective = findPermissions(namespaceId, path);
            // When no prefix covers the path, or (below) the covering prefix has neither read nor
            // write, the answer depends on what deeper prefixes grant.
            if (effective == null) {
                return resolveAccessForPath(namespaceId, path);
            }
            if (!hasReadOrWriteAccess(effective)) {
                // Path has permissions, but no read/write access
                return resolveAccessForPath(namespaceId, path);
            }
            // Path has read/write permissions
            return new AccessResult(false, false);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * There are three outcomes from descendants: the first deeper prefix with a non-empty action
     * set gives (true, true) if it lacks both read and write and (false, true) if it has either,
     * and no such prefix gives (true, false).
     */
    private AccessResult resolveAccessForPath(String namespaceId, String path) {
        // Look for permissions set below this path
        Set<ObjectPermissionsActionEnum> inherited = findInheritedPermissions(namespaceId, path);
        if (inherited != null) {
            if (!hasReadOrWriteAccess(inherited)) {
                // Descendants have permissions, but without read/write access
                return new AccessResult(true, true);
            }
            // Descendants have read/write access
            return new AccessResult(false, true);
        }
        // No permissions on this path or below
        return new AccessResult(true, false);
    }

    private boolean hasReadOrWriteAccess(Set<ObjectPermissionsActionEnum> actions) {
        return actions.contains(ObjectPermissionsActionEnum.OBJECTS_WRITE)
                || actions.contains(ObjectPermissionsActionEnum.OBJECTS_READ);
    }

    /**
     * A null or unregistered namespace gets a write-only set here, never null; null comes only
     * from a registered volume whose keys cover neither the path nor any ancestor.
     */
    private Set<ObjectPermissionsActionEnum> findPermissions(String namespaceId, String treePath) {
        if (namespaceId == null) {
            return Set.of(ObjectPermissionsActionEnum.OBJECTS_WRITE);
        }
        PermissionEntry entry = permissionsById.get(namespaceId);
        if (entry == null) {
            return Set.of(ObjectPermissionsActionEnum.OBJECTS_WRITE);
        }
        var paths = entry.getPaths();
        String path = treePath;
        while (!path.isEmpty()) {
            // floorEntry returns the greatest key not above the path; for example, with keys /v/a/
            // and /v/a/c/ and path /v/a/d/, the floor is /v/a/c/, which is not a prefix, so the
            // loop moves to the parent /v/a/, whose floor /v/a/ matches.
            Map.Entry<String, Set<ObjectPermissionsActionEnum>> match = paths.floorEntry(path);
            if (match != null && CommonUtils.startsWithIgnoreCase(path, match.getKey())) {
                return match.getValue();
            }
            path = parentPath(path);
        }
        return null;
    }

    /**
     * Scans every key after treePath in sort order (treePath itself excluded) and returns the
     * actions of the first key that starts with treePath and has a non-empty set, skipping later
     * keys that fall outside the subtree rather than stopping at them. An unregistered namespace
     * gets write-only, and null means there is no such descendant.
     */
    private Set<ObjectPermissionsActionEnum> findInheritedPermissions(String namespaceId, String treePath) {
        PermissionEntry entry = permissionsById.get(namespaceId);
        if (entry == null) {
            return Set.of(ObjectPermissionsActionEnum.OBJECTS_WRITE);
        }
        Set<Map.Entry<String, Set<ObjectPermissionsActionEnum>>> child = entry.getPaths()
                .tailMap(treePath, false)
                .entrySet();
        for (Map.Entry<String, Set<ObjectPermissionsActionEnum>> item : child) {
            if (CommonUtils.startsWithIgnoreCase(item.getKey(), treePath) && !item.getValue().isEmpty()) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Drops the last segment and keeps the trailing slash: /v/a/b/ gives /v/a/, /v/ gives /, and /
     * gives the empty string, which ends the walk in findPermissions.
     */
    private static String parentPath(String path) {
        int index = path.endsWith("/")
                ? path.lastIndexOf("/", path.length() - 2)
                : path.lastIndexOf("/");
        return index < 0 ? "" : path.substring(0, index + 1);
    }

    private static String withTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Returns true when immutability may not be set, meaning the covering prefix is missing or
     * lacks IMMUTABILITY_WRITE (a null or unregistered namespace lands here through its write-only
     * default). When the right is present, the result is false for a single path; when recursive,
     * it is true if any deeper prefix lacks the right.
     */
    public boolean checkImmutable(String namespaceId, String treePath, boolean recursive) {
        this.lock.readLock().lock();
        try {
            String path = withTrailingSlash(treePath);
            Set<ObjectPermissionsActionEnum> effectivePermissions = findPermissions(namespaceId, path);
            if (effectivePermissions == null) {
                return true;
            }
            boolean immutableNotAllowed = !effectivePermissions.contains(ObjectPermissionsActionEnum.IMMUTABILITY_WRITE);
            if (immutableNotAllowed) {
                return true;
            }
            if (!recursive) {
                return false;
            }
            return hasMutableDescendant(namespaceId, path);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Runs the same descendant check as the recursive branch of checkImmutable, without looking at
     * the path's own permissions.
     */
    public boolean hasMutableEntry(String namespaceId, String path) {
        this.lock.readLock().lock();
        try {
            return hasMutableDescendant(namespaceId, withTrailingSlash(path));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns true at the first deeper key under path whose actions lack IMMUTABILITY_WRITE, empty
     * sets included; an unregistered namespace gives false.
     */
    private boolean hasMutableDescendant(String namespaceId, String path) {
        PermissionEntry entry = this.permissionsById.get(namespaceId);
        if (entry == null) {
            return false;
        }
        Set<Map.Entry<String, Set<ObjectPermissionsActionEnum>>> child = entry.getPaths()
                .tailMap(path, false)
                .entrySet();
        for (Map.Entry<String, Set<ObjectPermissionsActionEnum>> item : child) {
            if (CommonUtils.startsWithIgnoreCase(item.getKey(), path)
                    && !item.getValue().contains(ObjectPermissionsActionEnum.IMMUTABILITY_WRITE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null store, for the root, and whenever the covering prefix grants
     * OBJECTS_WRITE, including the write-only default for unregistered namespaces. Otherwise,
     * whether no prefix covers the path or the covering one lacks write, the result is true only
     * when no deeper prefix grants write.
     */
    public boolean canWriteObject(DirectoryNamespace store, String treePath) {
        if (store == null || store.getRootHash().equals(treePath)) {
            return false;
        }
        this.lock.readLock().lock();
        try {
            String path = withTrailingSlash(treePath);
            Set<ObjectPermissionsActionEnum> effectivePermissions = findPermissions(store.getNamespaceId(), path);
            if (effectivePermissions == null) {
                return this.hasNoDescendantWith(store.getNamespaceId(), path, ObjectPermissionsActionEnum.OBJECTS_WRITE);
            }
            boolean writeAllowed = effectivePermissions.contains(ObjectPermissionsActionEnum.OBJECTS_WRITE);
            if (writeAllowed) {
                return false;
            }
            return this.hasNoDescendantWith(store.getNamespaceId(), path, ObjectPermissionsActionEnum.OBJECTS_WRITE);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Returns true when no key under path, other than path itself, carries the action; an
     * unregistered namespace gives false, so it never passes this check.
     */
    private boolean hasNoDescendantWith(String namespaceId, String path, ObjectPermissionsActionEnum action) {
        PermissionEntry entry = this.permissionsById.get(namespaceId);
        if (entry == null) {
            return false;
        }
        Set<Map.Entry<String, Set<ObjectPermissionsActionEnum>>> child = entry.getPaths()
                .tailMap(path, false)
                .entrySet();
        for (Map.Entry<String, Set<ObjectPermissionsActionEnum>> item : child) {
            if (CommonUtils.startsWithIgnoreCase(item.getKey(), path) && item.getValue().contains(action)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the trash counterpart of treePath, as mapped by TrashInodes.toTrashPath, not treePath
     * itself, while the root comparison still uses the original treePath.
     */
    public boolean canClearTrash(DirectoryNamespace store, String treePath) {
        if (store == null || store.getRootHash().equals(treePath)) {
            return false;
        }
        lock.readLock().lock();
        try {
            String path = withTrailingSlash(TrashInodes.toTrashPath(treePath));
            Set<ObjectPermissionsActionEnum> effective = findPermissions(store.getNamespaceId(), path);
            // An uncovered path gives true, as does a covering prefix without TRASH_CLEAR; the
            // write-only default of an unregistered namespace also lacks TRASH_CLEAR and so gives
            // true.
            if (effective == null) {
                return true;
            }
            return !effective.contains(ObjectPermissionsActionEnum.TRASH_CLEAR);
        } finally {
            lock.readLock().unlock();
        }
    }

}
