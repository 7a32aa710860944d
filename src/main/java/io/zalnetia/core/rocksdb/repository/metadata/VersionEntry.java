package io.zalnetia.core.rocksdb.repository.metadata;

/**
 * A named counter kept per file version (for example a lock or writer counter). A remote version is
 * newer than a local one when its counters are higher.
 */
public class VersionEntry {
	private final long counter;

	public VersionEntry(long counter) {
		this.counter = counter;
	}

	public long getCounter() {
		return counter;
	}

	@Override
	public String toString() {
		return "VersionEntry[counter=" + counter + "]";
	}
}
