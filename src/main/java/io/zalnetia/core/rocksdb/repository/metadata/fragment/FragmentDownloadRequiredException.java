/*
 * Unchecked exception raised for a fragment that must be downloaded first; Fragment.acquireOrThrow
 * passes the fragment key as path.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

public class FragmentDownloadRequiredException extends RuntimeException {

	private final String path;

	public FragmentDownloadRequiredException(String path) {
		super(String.format("Fragment requiring download: %s", path));
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
