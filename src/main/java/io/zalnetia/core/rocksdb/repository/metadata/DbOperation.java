package io.zalnetia.core.rocksdb.repository.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One block-state change queued in a node's merge operand: the inode it belongs to (index), the
 * block's offset (start) and length (end), and the block it names. Stored as a plain list.
 */
public class DbOperation {
	private final long index;
	private final long start;
	private final long end;
	private final KeyCodec.BlockKey block;

	public DbOperation(long index, long start, long end, KeyCodec.BlockKey block) {
		this.index = index;
		this.start = start;
		this.end = end;
		this.block = block;
	}

	public long getIndex() {
		return index;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public KeyCodec.BlockKey getBlock() {
		return block;
	}

	/** [index, start, end, blockId, firstIndex, lastIndex] */
	public List<Object> serialize() {
		List<Object> list = new ArrayList<>(6);
		list.add(index);
		list.add(start);
		list.add(end);
		list.add(block.getBlockId());
		list.add(block.getFirstIndex());
		list.add(block.getLastIndex());
		return list;
	}

	public static DbOperation fromList(List<Object> list) {
		if (list.size() != 6) {
			throw new IllegalArgumentException("block-state change needs 6 fields, got " + list.size());
		}
		return new DbOperation(
				((Number) list.get(0)).longValue(),
				((Number) list.get(1)).longValue(),
				((Number) list.get(2)).longValue(),
				new KeyCodec.BlockKey((String) list.get(3), ((Number) list.get(4)).longValue(),
						((Number) list.get(5)).longValue()));
	}
}
