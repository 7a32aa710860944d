/*
 * Holds one volume's fragments in two concurrent maps, one for LIVE and one for TRASH, each keyed
 * by fragment key. The constructor registers the store with the FragmentRegistry under its name,
 * and deregister removes it again. The garbage collector reaches the store through that
 * registration in estimateReclaimableSize. Writes synchronize on the registry's lock, while reads
 * go straight to the concurrent maps without it. updateFragment, trackFragment and untrackFragment
 * only forward to the registry's setFragmentFlag, finishFragment and touchFragment.
 */
package io.zalnetia;

import io.zalnetia.core.directoryService.DirectoryMetadataCodec;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Class containing all fragments for a given file system volume (namespace).
 */
public class FragmentStore {

    private final String name;
    private final FragmentRegistry manager;
    /**
     * Only LIVE and TRASH are put here, so for a type without an entry, get returns null and the
     * type-specific methods below throw NullPointerException.
     */
    private final Map<FragmentType, ConcurrentMap<String, Fragment>> fragmentsByType;

    public FragmentStore(String name, FragmentRegistry manager) {
        this.name = Objects.requireNonNull(name);
        this.manager = Objects.requireNonNull(manager);
        fragmentsByType = new EnumMap<>(FragmentType.class);
        fragmentsByType.put(FragmentType.LIVE, new ConcurrentHashMap<>());
        fragmentsByType.put(FragmentType.TRASH, new ConcurrentHashMap<>());
        // Registration is a side effect of construction, so the registry can see the store as soon
        // as the constructor runs.
        manager.putVolume(name, this);
    }

    public String getName() {
        return name;
    }

    public void updateFragment(Fragment fragment, boolean keepInStorage) {
        manager.setFragmentFlag(fragment, keepInStorage);
    }

    public void trackFragment(Fragment fragment) {
        manager.finishFragment(fragment);
    }

    public void untrackFragment(Fragment fragment) {
        manager.touchFragment(fragment);
    }

    public void deregister() {
        manager.removeVolume(name);
    }

    public boolean hasFragments(FragmentType type) {
        return !fragmentsByType.get(type).isEmpty();
    }

    public Fragment getFragment(String key) {
        return getFragment(key, null);
    }

    public Fragment getFragment(String key, FragmentType type) {
        // With no type given, the maps are searched in the EnumMap's enum order and the first hit
        // is returned, so a key stored under both types yields the earlier type's fragment.
        if (type == null) {
            for (ConcurrentMap<String, Fragment> fragmentMap : fragmentsByType.values()) {
                Fragment value = fragmentMap.get(key);
                if (value != null) {
                    return value;
                }
            }
            return null;
        }
        return fragmentsByType.get(type).get(key);
    }

    public boolean hasFragment(String key) {
        return hasFragment(key, null);
    }

    public boolean hasFragment(String key, FragmentType type) {
        if (type == null) {
            for (ConcurrentMap<String, Fragment> fragmentMap : fragmentsByType.values()) {
                if (fragmentMap.containsKey(key)) {
                    return true;
                }
            }
            return false;
        }
        return fragmentsByType.get(type).containsKey(key);
    }

    public Map<FragmentType, Collection<Fragment>> getFragmentsByType() {
        // Builds a new map on each call, but each value is a read-only live view of a concurrent
        // map, so it reflects later puts and removes.
        return fragmentsByType.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> Collections.unmodifiableCollection(entry.getValue().values())
        ));
    }

    public Collection<Fragment> getFragments(FragmentType type) {
        return Collections.unmodifiableCollection(fragmentsByType.get(type).values());
    }

    /**
     * The inodes that head the fragments held here, each with the key range and index of every
     * fragment it heads, linked to the inodes heading their parent fragments. A fragment whose root
     * node is not loaded takes its range from its merge info.
     */
    public Map<Long, InodeEntry> getEntriesByInode() {
        // The first pass creates one entry per inode, and the first fragment seen for that inode
        // fixes the entry's root, generation and name. For example, if a fragment of inode 7 with
        // no loaded root comes first, the entry gets a null root, generation 0 and a null name,
        // even though a later fragment of inode 7 has its root loaded.
        Map<Long, InodeEntry> entries = new LinkedHashMap<>();
        for (ConcurrentMap<String, Fragment> fragments : fragmentsByType.values()) {
            for (Fragment fragment : fragments.values()) {
                FileNode root = fragment.getRootNode();
                InodeEntry entry = entries.computeIfAbsent(fragment.getInode(), inode -> new InodeEntry(root, inode,
                        root == null ? 0 : (int) root.getGeneration(), root == null ? null : root.getName()));
                // Bounds come from the loaded root's key range for this index, else from the merge
                // info; if both are missing, the entry is stored with null min and max.
                StringBounds bounds = root != null ? root.getKeyRange(fragment.getIndex()) : fragment.getMergeInfo();
                entry.putFragmentEntry(fragment.getIndex(), bounds == null ? null : bounds.getMin(),
                        bounds == null ? null : bounds.getMax());
            }
        }
        // Parents are linked in a second pass so that every entry already exists whatever order
        // the fragments are iterated in.
        for (ConcurrentMap<String, Fragment> fragments : fragmentsByType.values()) {
            for (Fragment fragment : fragments.values()) {
                if (fragment.getParentKey() != null) {
                    InodeEntry parent = entries.get(DirectoryMetadataCodec.parseKeyId(fragment.getParentKey()));
                    // Skips a parent key that parses to the fragment's own inode, so an inode is
                    // never listed as its own child.
                    if (parent != null && parent.getInodeNumber() != fragment.getInode()) {
                        parent.addChild(fragment.getInode());
                    }
                }
            }
        }
        return entries;
    }

    public Fragment putFragment(String key, Fragment fragment, FragmentType type) {
        // Returns the fragment previously stored under the key, or null.
        synchronized (manager.getLock()) {
            return fragmentsByType.get(type).put(key, fragment);
        }
    }

    public Fragment removeFragment(String key, FragmentType type) {
        synchronized (manager.getLock()) {
            return fragmentsByType.get(type).remove(key);
        }
    }

    public void clearAll() {
        // The lock is held across both clears, so a put that also takes the lock cannot slip in
        // between them.
        synchronized (manager.getLock()) {
            for (ConcurrentMap<String, Fragment> fragmentMap : fragmentsByType.values()) {
                fragmentMap.clear();
            }
        }
    }

    public void clearType(FragmentType type) {
        synchronized (manager.getLock()) {
            fragmentsByType.get(type).clear();
        }
    }
}
