/*
 * Common contract for the three permitted location kinds, local, SMB and S3, covering child
 * resolution, string-based parent checks and relativize.
 */
package io.zalnetia;

public abstract sealed class StorageUrl permits LocalUrl, SmbUrl, S3Url {

	public abstract StorageUrl resolve(String relativePath) throws IllegalArgumentException;

	public abstract boolean isParentOf(String url);

	public abstract void requireParentOf(String url) throws IllegalArgumentException;

	public abstract String relativize(String url) throws IllegalArgumentException;

	@Override
	public abstract String toString();

}
