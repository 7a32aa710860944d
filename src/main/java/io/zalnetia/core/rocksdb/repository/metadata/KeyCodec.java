package io.zalnetia.core.rocksdb.repository.metadata;

/**
 * Encodes how a block-state change names its block: by a reference (the aggregation id that
 * holds the block) or by the object inode and chunk index that store it.
 */
public final class KeyCodec {
	private KeyCodec() {
	}

	/** A block named either by blockId or by the (firstIndex, lastIndex) pair. */
	public record BlockKey(String blockId, long firstIndex, long lastIndex) {
		public String getBlockId() {
			return blockId;
		}

		public long getFirstIndex() {
			return firstIndex;
		}

		public long getLastIndex() {
			return lastIndex;
		}
	}

	public static BlockKey encode(String reference) {
		return new BlockKey(reference, -1L, -1L);
	}

	public static BlockKey encode(long referenceBase, long referenceIndex) {
		return new BlockKey(null, referenceBase, referenceIndex);
	}
}
