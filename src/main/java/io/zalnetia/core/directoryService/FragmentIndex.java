/*
 * Groups the fragments of one FragmentType by name, together with InodeEntry values keyed by
 * inode. Both maps are LinkedHashMaps, so iteration follows insertion order.
 */
package io.zalnetia.core.directoryService;

import io.zalnetia.InodeEntry;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class FragmentIndex {
	private final FragmentType type;

	private final Map<String, Fragment> fragmentsByName;

	// Entries keyed by inode.
	private final Map<Long, InodeEntry> entriesByInode;

	public FragmentIndex(FragmentType type) {
		this.type = Objects.requireNonNull(type);
		this.fragmentsByName = new LinkedHashMap<>();
		this.entriesByInode = new LinkedHashMap<>();
	}

	public FragmentType getType() {
		return type;
	}

	/**
	 * Returns the backing map itself, not a copy, so callers add and remove entries directly;
	 * getEntriesByInode works the same way.
	 */
	public Map<String, Fragment> getFragmentsByName() {
		return fragmentsByName;
	}

	public Map<Long, InodeEntry> getEntriesByInode() {
		return entriesByInode;
	}
}
