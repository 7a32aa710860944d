/*
 * Counts the entries added to one fragment, sums their size under a trash retention policy, keeps
 * the earliest positive deletion time and notes whether the policy retains any entry. addEntry
 * refuses once the fragment is full.
 */
package io.zalnetia.core.directoryService;

import io.zalnetia.TrashInodes;
import io.zalnetia.client.model.TrashRetentionPolicy;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.util.Objects;

public class FragmentTracker {
    private final FragmentType type;
    private final boolean retained;
    private long size;
    private int count;
    private final Fragment fragment;
    private boolean active;
    private long nextDtime;
    private boolean deletable = true;

    public FragmentTracker(FragmentType type, Fragment fragment, boolean retained) {
        this.type = Objects.requireNonNull(type);
        this.fragment = Objects.requireNonNull(fragment);
        this.size = 0L;
        // The count starts at 1, so with the 100000 limit exactly 99999 addEntry calls succeed.
        this.count = 1;
        this.active = true;
        this.retained = retained;
    }

    public boolean addEntry(FileNode node, TrashRetentionPolicy policy) {
        if (isFull()) return false;
        this.size = TrashInodes.addSize(node, this.size, policy);
        this.count += 1;
        long dtime = node.getDtime();
        // Zero means no deletion time is known yet; only positive times count, and the smallest
        // one is kept.
        if (dtime > 0 && (nextDtime == 0 || dtime < nextDtime)) {
            nextDtime = dtime;
        }
        if (TrashInodes.isRetained(node.getSize(), policy)) {
            // Once an entry is retained, deletable stays false for the life of the tracker.
            deletable = false;
        }
        return true;
    }

    /** The earliest deletion time among the entries, 0 when none is deleted. */
    public long getNextDtime() {
        return nextDtime;
    }

    /** Whether no entry is held back by the retention policy. */
    public boolean isDeletable() {
        return deletable;
    }

    public long getSize() {
        return size;
    }

    public boolean isFull() {
        return count >= 100000;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void deactivate() {
        this.active = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRetained() {
        return retained;
    }

    public FragmentType getType() {
        return type;
    }
}
