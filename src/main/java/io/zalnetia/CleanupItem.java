/*
 * One unit of work for the cloud cleaner: either a single block (id, version, optional index and
 * count) or a sorted set of block references gathered from file versions. The batched flag says
 * which set of fields is in use. The cleaner drains a batch through pollEntry and puts a failed
 * reference back with addEntry, so a batch shrinks only as its deletes succeed.
 */
package io.zalnetia;

import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.ImmutablePair;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

public class CleanupItem {
	private String blockId;
	private long blockVersion;
	private Integer index;
	private Integer count;
	private NavigableSet<BlockRef> batch;
	/**
	 * True only for the file-list constructor; in that mode blockId, index and count stay null,
	 * and in single mode batch stays null.
	 */
	private final boolean batched;

	public CleanupItem(List<FileVersion> files) {
		this.batch = buildBatch(files);
		this.batched = true;

	}

	public CleanupItem(String blockId, long blockVersion, Integer index, Integer count) {
		this.blockId = blockId;
		this.blockVersion = blockVersion;
		this.index = index;
		this.count = count;
		this.batched = false;
	}

	/**
	 * Builds ids as prefix + "." + fileId + "_" + block key, so prefix "ag", file "f1" and key 3
	 * give "ag.f1_3". The TreeSet orders references by BlockRef's own ordering and keeps
	 * references that compare equal only once; a null block timestamp yields a null day.
	 */
	private static NavigableSet<BlockRef> buildBatch(List<FileVersion> files) {
		NavigableSet<BlockRef> entries = new TreeSet<>();
		for (FileVersion file : files) {
			for (Map.Entry<Integer, BlockMetadata> block : file.getBlocks().entrySet()) {
				//only persistent blocks without a pending state are collected
				if (block.getValue().getPendingState() != null || !block.getValue().isPersistent()) continue;
				String blockId = block.getValue().getPrefix() + "." + file.getFileId() + "_" + block.getKey();
				entries.add(new BlockRef(ImmutablePair.of(blockId, block.getValue().getVersion()), block.getValue().getIndex(),
						DayEpoch.instantToDay(block.getValue().getTimestamp())));
			}
		}
		return entries;
	}

	public NavigableSet<BlockRef> getBatch() {
		return batch;
	}

	/**
	 * Returns null when the set is empty, which ends the cleaner's drain loop; only valid for
	 * batched items.
	 */
	public BlockRef pollEntry() {
		return batch.pollFirst();
	}

	public void addEntry(BlockRef blockRef) {
		batch.add(blockRef);
	}

	public boolean isBatched() {
		return batched;
	}

	public String getBlockId() {
		return blockId;
	}

	public long getBlockVersion() {
		return blockVersion;
	}

	public Integer getIndex() {
		return index;
	}

	public Integer getCount() {
		return count;
	}
}
