/*
 * FIFO list of cleanup items sharing the directory counter value they were queued under. It also
 * holds a deadline and a ready flag, and the cleaner drains it only once that flag is set.
 */
package io.zalnetia;

import java.util.LinkedList;
import java.util.List;

import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

public class NamespaceBatch {

	private Long nsVersion;
	private List<CleanupItem> blocks;
	private long deadline;
	private boolean ready;

	public NamespaceBatch(Long nsVersion, long deadline, boolean ready) {
		this.nsVersion = nsVersion;
		this.blocks = new LinkedList<>();
		this.deadline = deadline;
		this.ready = ready;
	}

	public Long getNsVersion() {
		return nsVersion;
	}

	public List<CleanupItem> getBlocks() {
		return blocks;
	}

	/**
	 * Returns null when the list is empty, which tells the cleaner the batch is exhausted;
	 * pollBlock likewise does nothing on an empty list.
	 */
	public CleanupItem peekBlock() {
		if (blocks.size() > 0) {
			return blocks.get(0);
		}
		return null;
	}

	public void pollBlock() {
		if (blocks.size() > 0) {
			blocks.remove(0);
		}
	}

	public long getDeadline() {
		return deadline;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Not volatile; the cleaner reads and writes it under its cleanupLock.
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void addBlock(String blockId, long blockVersion, Integer index, Integer count) {
		this.blocks.add(new CleanupItem(blockId, blockVersion, index, count));
	}

	public void addBatch(List<FileVersion> files) {
		this.blocks.add(new CleanupItem(files));
	}
}
