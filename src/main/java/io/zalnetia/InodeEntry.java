/*
 * Builds an in-memory entry for one inode: a fragment table from key bounds to fragment index,
 * plus the set of inodes heading its child fragments. FragmentStore.getEntriesByInode fills both,
 * and toFragmentRecord turns the table, inode number and generation into a FragmentRecord.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentIndex;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;

import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;

/**
 * A simple in-memory inode representation holding a fragment table and the child inodes of a directory.
 * It can be converted to a {@link FragmentRecord}.
 */
public class InodeEntry {

    private final FileNode metadata;
    private final long inodeNumber;
    private final int generation;
    private final String name;
    private final FragmentIndex fragmentTable;
    private final Set<Long> childInodes;

    public InodeEntry(FileNode metadata, long inodeNumber, int generation, String name) {
        this.metadata = metadata;
        this.inodeNumber = inodeNumber;
        this.generation = generation;
        this.name = name;
        fragmentTable = new FragmentIndex();
        childInodes = new HashSet<>();
    }

    public FileNode getMetadata() {
        return metadata;
    }

    public long getInodeNumber() {
        return inodeNumber;
    }

    public int getGeneration() {
        return generation;
    }

    public String getName() {
        return name;
    }

    public NavigableMap<StringBounds, Integer> getFragmentTable() {
        return fragmentTable.getEntries();
    }

    public Set<Long> getChildInodes() {
        // Returns the backing set itself, so changes made by a caller alter this entry.
        return childInodes;
    }

    public void putFragmentEntry(int fragmentKey, String minKey, String maxKey) {
        fragmentTable.getEntries().put(new StringBounds(minKey, maxKey), fragmentKey);
    }

    public void addChild(long inode) {
        // Because the set is a HashSet, a child inode that heads several child fragments is added
        // once per fragment but kept only once.
        childInodes.add(inode);
    }

    public void removeChild(long inode) {
        childInodes.remove(inode);
    }

    public FragmentRecord toFragmentRecord() {
        return new FragmentRecord(inodeNumber, fragmentTable, generation);
    }
}
