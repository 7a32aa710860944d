/*
 * Pairs a fragment with a flag telling whether it was newly created. Instances come only from the
 * three static factories, because the constructor is private.
 */
package io.zalnetia.core.directoryService;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

import java.util.Objects;

/// A [Fragment] together with a flag telling whether it was newly created.
public class FragmentOutcome {

	/**
	 * Shared instance with no fragment and created set to false. getFragment on it returns null,
	 * so callers must check before using the fragment.
	 */
	private final static FragmentOutcome EMPTY = new FragmentOutcome(false, null);
	private final boolean created;
	private final Fragment fragment;

	public static FragmentOutcome ofExisting(Fragment fragment) {
		return new FragmentOutcome(false, Objects.requireNonNull(fragment));
	}

	public static FragmentOutcome ofCreated(Fragment fragment) {
		return new FragmentOutcome(true, Objects.requireNonNull(fragment));
	}

	public static FragmentOutcome empty() {
		return EMPTY;
	}

	private FragmentOutcome(boolean created, Fragment fragment) {
		this.created = created;
		this.fragment = fragment;
	}

	public boolean isCreated() {
		return created;
	}

	public Fragment getFragment() {
		return fragment;
	}
}
