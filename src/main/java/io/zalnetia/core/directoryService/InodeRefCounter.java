package io.zalnetia.core.directoryService;

import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// A thread safe reference counter for nodes, keyed by inode.
public class InodeRefCounter {

	/// The referenced node and its reference count per inode.
	private final Map<Long, ZalnetiaPair<FileNode, Integer>> nodeRefCounts;

	/// Creates an empty reference counter.
	public InodeRefCounter() {
		nodeRefCounts = new ConcurrentHashMap<>();
	}

	/// Returns the node from the given reference counter if it is still stored.
	public FileNode getNode(long inode) {
		synchronized (inode + "UPDATE_NITRITE_INODE_PAIR") {
			final ZalnetiaPair<FileNode, Integer> pair = nodeRefCounts.get(inode);
			return pair != null ? pair.getK() : null;
		}
	}

	/// Adds the given node to the reference counter if the node is not present
	/// yet (i.e. reference count is zero) and increases the reference
	/// count if the node is already present.
	public void retain(long inode, FileNode nm) {
		// The node is stored only on the first retain; later retains only raise the count. For
		// example, two retains give a count of 2.
		nodeRefCounts.compute(inode, (key, pair) -> {
			if (pair == null) {
				pair = new ZalnetiaPair<>(nm, 1);
			} else {
				pair.setV(pair.getV() + 1);
			}
			return pair;
		});
	}

	/// Increases the reference count of the given node. No effect occurs
	/// if the reference count of the inode is zero.
	public void incrementRef(long inode) {
		// Unlike retain, this never adds an entry for an absent inode.
		nodeRefCounts.computeIfPresent(inode, (key, pair) -> {
			pair.setV(pair.getV() + 1);
			return pair;
		});
	}

	/// Decrements the reference count for the given inode. The reference
	/// is removed completely once the reference count falls to zero.
	public void release(long inode) {
		// Each release lowers the count by one. At zero the entry is removed, and releasing an
		// absent inode changes nothing. For example, two releases after two retains remove the
		// entry.
		nodeRefCounts.compute(inode, (key, pair) -> {
			if (pair == null) {
				return null;
			}

			int nextV = pair.getV() - 1;
			if (nextV > 0) {
				pair.setV(nextV);
				return pair;
			} else {
				// Do not retain reference once its count has fallen to zero.
				return null;
			}
		});
	}

	/// Replaces the stored value of an inode with the given node.
	public void replaceNode(long inode, FileNode updatedNode) {
		// Swaps the node but keeps its count. Absent inodes stay absent.
		nodeRefCounts.computeIfPresent(inode, (key, pair) -> {
			pair.setK(updatedNode);
			return pair;
		});
	}
}
