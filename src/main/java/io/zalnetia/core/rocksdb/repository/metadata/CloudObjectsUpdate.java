package io.zalnetia.core.rocksdb.repository.metadata;

import java.util.Map;

/**
 * Result of removing or moving a node in the live tree: the folder whose children changed and the
 * binaries (by inode) that were purged with it and must be removed from the cloud.
 */
public class CloudObjectsUpdate {
	private final FileNode node;
	private final Map<Long, ?> purgedBinaries;

	public CloudObjectsUpdate(FileNode node, Map<Long, ?> purgedBinaries) {
		this.node = node;
		this.purgedBinaries = purgedBinaries == null ? Map.of() : purgedBinaries;
	}

	public FileNode getNode() {
		return node;
	}

	public Map<Long, ?> getPurgedBinaries() {
		return purgedBinaries;
	}

	public boolean hasPurgedBinaries() {
		return !purgedBinaries.isEmpty();
	}
}
