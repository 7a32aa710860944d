package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import java.util.Set;

/**
 * What a fragment's new key range covers: the other fragments that hold keys inside it
 * (conflicts) and whether it holds keys of its own there.
 */
public class FragmentInfo {
	private final Set<Integer> conflicts;
	private final boolean self;

	public FragmentInfo(Set<Integer> conflicts, boolean self) {
		this.conflicts = Set.copyOf(conflicts);
		this.self = self;
	}

	public Set<Integer> getConflicts() {
		return conflicts;
	}

	public boolean isSelf() {
		return self;
	}

	@Override
	public String toString() {
		return "FragmentInfo[conflicts=" + conflicts + ", self=" + self + "]";
	}
}
