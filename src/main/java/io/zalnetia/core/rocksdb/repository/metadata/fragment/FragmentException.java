/*
 * Unchecked wrapper that carries a PlainException as its cause.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import io.zalnetia.PlainException;

public class FragmentException extends RuntimeException {

	public FragmentException(PlainException cause) {
		super(cause);
	}
}
