package io.zalnetia;

import org.apache.commons.lang3.tuple.Pair;

import java.util.Comparator;

/**
 * A cloud block queued for deletion: its id and version, the index of the servers holding it
 * (null when unknown) and the day it was written (null when unknown). Refs order by block id,
 * then version, so a set keeps one ref per block version.
 */
public final class BlockRef implements Comparable<BlockRef> {
	private static final Comparator<BlockRef> ORDER = Comparator
			.comparing((BlockRef r) -> r.block.getKey())
			.thenComparing(r -> r.block.getValue());

	private final Pair<String, Long> block;
	private final Integer index;
	private final Integer count;

	public BlockRef(Pair<String, Long> block, Integer index, Integer count) {
		this.block = block;
		this.index = index;
		this.count = count;
	}

	public Pair<String, Long> getBlock() {
		return block;
	}

	public Integer getIndex() {
		return index;
	}

	public Integer getCount() {
		return count;
	}

	@Override
	public int compareTo(BlockRef other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockRef other && compareTo(other) == 0;
	}

	@Override
	public int hashCode() {
		return block.hashCode();
	}
}
