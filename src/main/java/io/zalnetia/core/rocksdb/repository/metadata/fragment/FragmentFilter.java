package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import java.util.function.IntPredicate;

/**
 * Decides which keys count when fragment ranges are rebuilt: a key assigned to a fragment counts
 * when the filter matches that fragment, an unassigned key when matchesUnassigned is true.
 */
public interface FragmentFilter {
	boolean matches(int fragment);

	boolean matchesUnassigned();

	static FragmentFilter of(IntPredicate fragments, boolean unassigned) {
		return new FragmentFilter() {
			@Override
			public boolean matches(int fragment) {
				return fragments.test(fragment);
			}

			@Override
			public boolean matchesUnassigned() {
				return unassigned;
			}
		};
	}
}
