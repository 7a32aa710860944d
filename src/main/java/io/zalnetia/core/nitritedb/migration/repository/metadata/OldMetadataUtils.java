/*
 * Builds and parses fragment keys of the form inode dot version, and finds the entries to move out
 * of children blocks and children super blocks that have reached their size limit.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import java.util.List;
import java.util.NavigableMap;

final class OldMetadataUtils {

	private static final int MAX_SIZE_OF_CHILDREN_SUPER_BLOCK = 100;

	private static final int IDEAL_SIZE_OF_CHILDREN_SUPER_BLOCK = MAX_SIZE_OF_CHILDREN_SUPER_BLOCK / 2;

	private static final int MAX_NUM_OF_BLOCK_CHILDREN = 1_000;

	private static final int IDEAL_NUM_OF_BLOCK_CHILDREN = MAX_NUM_OF_BLOCK_CHILDREN/2;

	private OldMetadataUtils() {
		/*no op*/
	}

	/**
	 * For example, inode 42 and version 3 give "42.3". The two parsers return 42 and 3 for that
	 * key, return -1 for null, and throw on a key without a dot or with non-numeric parts.
	 */
	public static String getFragmentKey(long inode, int version) {
		return inode + "." + version;
	}

	public static long getInodeFromFragmentKey(String fragmentKey) {
		if (fragmentKey == null)
			return -1;
		return Long.parseLong(fragmentKey.split("\\.")[0]);
	}

	public static int getIndexFromFragmentKey(String fragmentKey) {
		if (fragmentKey == null)
			return -1;

		return Integer.parseInt(fragmentKey.split("\\.")[1]);
	}

	/**
	 * Returns null below 100 entries; at 100 or more it returns the entries from index 50 on, as a
	 * view backed by the block's own list.
	 */
	static List<OldChildrenBlockEntry> getOverflowEntries(OldChildrenSuperBlock block) {
		final int numEntries = block.getEntries().size();
		if(numEntries < MAX_SIZE_OF_CHILDREN_SUPER_BLOCK) {
			return null;
		}
		return block.getEntries().subList(IDEAL_SIZE_OF_CHILDREN_SUPER_BLOCK, numEntries);
	}

	/**
	 * Below 1,000 children it returns null. Otherwise it skips the first 500 keys in getChildKeys
	 * order and returns a tailMap view starting at the next key, inclusive.
	 */
	static NavigableMap<String, OldInodeNitriteIdPair> getOverflowChildren(OldChildrenBlock block) {
		if(block.getChildren().size() < MAX_NUM_OF_BLOCK_CHILDREN) {
			return null;
		}

		int i = 0;
		for(final String key : block.getChildKeys()) {
			if(i < IDEAL_NUM_OF_BLOCK_CHILDREN) {
				i++;
				continue;
			}

			return block.getChildren().tailMap(key, true);

		}
		return null;
	}

}
