package io.zalnetia.core.directoryService;

import io.zalnetia.FolderHandle;
import io.zalnetia.BatchWriter;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.common.Loggers;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.directoryService.migration.NodeMigration;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.objectStorage.client.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;

/// Migrates cloud-side deleted subtrees into the local metadata tree -- either
/// by moving them into the trash (trash mode) or by removing them (remove mode).
///
/// - [#handleDeletedNode] walks the subtree through the serialized cloud
///   fragment record.
/// - [#handleDeletedDirectory] walks the subtree through loaded live nodes,
///   collecting the inodes of nested fragment roots.
public final class DeletedNodeMigrator {

	private final DirectoryNamespace context;
	private final StorageAccessor cloudStorage;
	private final boolean moveToTrash;
	/**
	 * Both maps are keyed by inode. A repeated inode replaces the value but keeps its first
	 * position in iteration order.
	 */
	private final Map<Long, FileNode> deletedNodes;
	private final Map<Long, FileNode> fragmentRoots;
	private final SequencedSet<Long> discoveredFragmentInodes;

	/// Creates a new deleted node migrator.
	///
	/// @param context the namespace context the migrated nodes belong to
	/// @param cloudStorage the cloud storage accesser for fragment download
	/// @param moveToTrash true to move deleted nodes into the trash, false to remove them
	public DeletedNodeMigrator(DirectoryNamespace context, StorageAccessor cloudStorage, boolean moveToTrash) {
		this.context = Objects.requireNonNull(context);
		this.cloudStorage = Objects.requireNonNull(cloudStorage);
		this.moveToTrash = moveToTrash;
		this.deletedNodes = new LinkedHashMap<>();
		this.fragmentRoots = new LinkedHashMap<>();
		this.discoveredFragmentInodes = new LinkedHashSet<>();
	}

	/// Checks whether the given node is a trashed node.
	///
	/// @param nodeMeta the node to check
	/// @return true if the node is deleted
	public boolean isMigratable(FileNode nodeMeta) {
		return NodeMigration.isTrashed(nodeMeta);
	}

	/// Deleted live nodes found while handling deleted cloud nodes, keyed by node inode.
	public Collection<FileNode> getDeletedNodes() {
		return deletedNodes.values();
	}

	/// Fragment roots discovered while walking cloud subtrees, keyed by node inode.
	public Collection<FileNode> getFragmentRoots() {
		return fragmentRoots.values();
	}

	/// The inodes of fragment roots discovered during local subtree walks.
	public SequencedSet<Long> getDiscoveredFragmentInodes() {
		return discoveredFragmentInodes;
	}

	/// Handles a deleted node observed in the cloud: migrates the entire subtree
	/// into the local metadata tree, walking it via the serialized cloud fragment
	/// record.
	///
	/// @param localFragment     the local fragment to persist
	/// @param cloudNm           the cloud node that has been deleted
	/// @param cloudChildrenJson the serialized children of the cloud node (required if the node is a directory)
	/// @param caller            the calling method name for logging
	/// @throws ReasonFailureException if the migration fails
	public void handleDeletedNode(Fragment localFragment, FileNode cloudNm, BuildContext cloudChildrenJson, Map<Long, PendingPaths> pendingPaths, Map<Long, Fragment> localFragments, String caller) throws ReasonFailureException {
		Objects.requireNonNull(localFragment, "localFragment");
		Objects.requireNonNull(cloudNm, "cloudNm");

		// Cloud children are only needed for directories.
		if (cloudNm.isDirectory()) {
			// For non-directories the children may be null. migrateNode only reads them for
			// directories that are not fragment roots.
			Objects.requireNonNull(cloudChildrenJson, "cloudChildrenJson");
		}

		Objects.requireNonNull(caller, "caller");

		// The null checks run first, so a null argument fails before the deleted-state check.
		if (!isMigratable(cloudNm)) {
			// This method should only be called for deleted nodes.
			throw new IllegalArgumentException("Can only accept deleted nodes!");
		}

		Loggers.systemLogger.info("[MIGRATION] {} deleted {} in live tree via {} [name = '{}', inode = {}]",
				moveToTrash ? "Moving to trash" : "Removing",
				cloudNm.getKindName(),
				caller,
				cloudNm.getName(),
				cloudNm.getInode()
		);

		// Persist the local fragment.
		getSession().persistFragment(localFragment);

		// Migrate the subtree using the cloud data as base layer.
		migrateNode(cloudNm, cloudChildrenJson, pendingPaths, localFragments, caller);

		// Remember the local node if it is deleted.
		final FileNode nm = NodeMigration.findLiveNode(cloudNm, context);
		// The live node is looked up again after migration, so its deleted state is read after the
		// subtree was processed.
		if (nm != null && nm.isDeleted()) {
			deletedNodes.put(nm.getInode(), nm);
		}
	}

	/// Handles a deleted directory: migrates its local subtree into the local
	/// metadata tree.
	///
	/// @param archivedNode   the deleted directory node
	/// @param pendingPaths   pending paths, from which the entries of renamed inodes are removed
	/// @param localFragments the local directory fragments used during migration
	public void handleDeletedDirectory(FileNode archivedNode, Map<Long, PendingPaths> pendingPaths, Map<Long, Fragment> localFragments) {
		Loggers.systemLogger.info("[MIGRATION] {} deleted directory in live tree after cloud iteration [name = '{}', inode = {}]",
				moveToTrash ? "Moving to trash" : "Removing",
				archivedNode.getName(),
				archivedNode.getInode()
		);

		// A null parent makes removeRecords lock the parent metadata itself.
		migrateSubtree(archivedNode, null, pendingPaths, localFragments);
	}

	/// Handles a deleted cloud fragment root after traversing fragments in flat
	/// mode: migrates the subtree of its live node, if there is one.
	///
	/// @param cloudFragmentRoot the cloud node that is the root of the fragment
	/// @param pendingPaths      pending paths, from which the entries of renamed inodes are removed
	/// @param localFragments    the local directory fragments used during migration
	public void handleFragmentRoot(FileNode cloudFragmentRoot, Map<Long, PendingPaths> pendingPaths, Map<Long, Fragment> localFragments) {
		if (!isMigratable(cloudFragmentRoot)) {
			throw new IllegalArgumentException("Can only accept deleted nodes!");
		} else if (!cloudFragmentRoot.isFragmentRoot()) {
			throw new IllegalArgumentException("Can only accept fragment cloud root nodes!");
		}

		FileNode liveFragmentRoot = NodeMigration.findLiveNode(cloudFragmentRoot, context);
		if (liveFragmentRoot != null) {
			Loggers.systemLogger.info(
					"[MIGRATION] Handling local node of cloud fragment root after traversing flat fragments [name = {}, inode = {}, migrating = {}]",
					liveFragmentRoot.getName(), liveFragmentRoot.getInode(), moveToTrash
			);

			migrateSubtree(liveFragmentRoot, null, pendingPaths, localFragments);
		} else {
			Loggers.systemLogger.info(
					"[MIGRATION] No need to handle local node of cloud fragment root after traversing flat fragments [name = {}, inode = {}, migrating = {}]",
					cloudFragmentRoot.getName(), cloudFragmentRoot.getInode(), moveToTrash
			);
		}
	}

	/// Handles a deleted fragment: downloads the fragment and migrates every
	/// node contained in it.
	public void handleDeletedFragment(FileNode archivedNode, Fragment f, Map<Long, PendingPaths> pendingPaths, Map<Long, Fragment> localFragments) throws PlainException {
		// Checks run in order: deleted, fragment root, then matching inodes. The first failure
		// throws before any download.
		if (!isMigratable(archivedNode)) {
			throw new IllegalArgumentException("Can only accept deleted nodes!");
		} else if (!archivedNode.isFragmentRoot()) {
			throw new IllegalArgumentException("Can only accept fragment cloud root nodes!");
		} else if (archivedNode.getInode() != f.getInode()) {
			throw new IllegalArgumentException(
					"Inodes from cloud root node (%d) and deleted fragment (%d) do not match!".formatted(archivedNode.getInode(), f.getInode())
			);
		}

		Loggers.systemLogger.info("[MIGRATION] {} deleted fragment in live tree [key = {}]",
				moveToTrash ? "Moving to trash" : "Removing",
				f.getKey()
		);

		try {
			Result res = cloudStorage.downloadFragmentSync(false, context.getNamespaceId(), f.getKey(), f.getCloudVersion(), f.getWriteProof());
			if (res.isOk()) {
				BuildContext rootJson = parseTree(res.getData());

				ChildIterator iter = new ChildIterator(rootJson);
				while (iter.hasNext()) {
					ChildIterator.ChildRef ref = iter.next();
					try {
						// Nodes in the fragment get the archived root's inode as their parent
						// inode.
						FileNode n = new FileNode(ref.getNodeMeta(), archivedNode.getInode(), context);
						// Migrate each node contained within the fragment (together with all of their subnodes).
						migrateNode(n, n.isDirectory() ? ref.getChildren() : null, pendingPaths, localFragments, "handleDeletedFragment");
					} catch (ReasonException re) {
						// Skip this node and continue.
					}
				}
			} else {
				FileSystemCore.instance.recordFailure(f, "Result not ok");
				// A non-ok result records a failure for the fragment and stops before any node is
				// migrated.
				throw new PlainException("Fragment download failed while handling deleted fragment pre-v3.0 - " + f.getKey());
			}
		} catch (OutdatedMetadataError | ReasonFailureException | IOException ex) {
			String formattedStackTrace = FileSystemCore.instance.formatStackTrace(ex.getStackTrace());
			FileSystemCore.instance.recordFailure(f, formattedStackTrace);
			throw new PlainException("Exception while handling deleted fragment pre-v3.0 - " + f.getKey());
		}
	}

	private static BuildContext parseTree(byte[] node) throws IOException, OutdatedMetadataError {
		return DirectoryMetadataCodec.deserialize(node).getBuildContext();
	}

	/// Migrates a cloud node (and the entire subtree below it from the cloud) into
	/// the local metadata tree (either as trash or by removing it).
	///
	/// This method uses the serialized cloud representation of the node and its
	/// subtree - as opposed to `migrateSubtree()`, which walks through actually
	/// loaded local nodes.
	///
	/// @param cloudNm           the root cloud node of the subtree to migrate locally
	/// @param cloudChildrenJson the serialized metadata of all children of this subtree
	/// @param caller            identifies the calling method for logging
	private void migrateNode(FileNode cloudNm, BuildContext cloudChildrenJson, Map<Long, PendingPaths> pendingPaths, Map<Long, Fragment> localFragments, String caller) throws ReasonFailureException {
		final NodeOperation op = getRepository().getNodeOperation(cloudNm.getOperationKey());
		// A pending rename of this node drops its pending-path entry, keyed by the operation's db
		// pointer.
		if (op != null && op.getNodeType() == NodeOperationType.RENAME) {
			pendingPaths.remove(op.getDbPointer());
		}

		if (moveToTrash) {
			NodeMigration.migrateWithCleanup(cloudNm, true, localFragments, context);
		} else {
			// Collect pending path nodes and remove the live node's records.
			final List<FileNode> persistentPaths = new ArrayList<>();

			final FileNode nm = NodeMigration.findLiveNode(cloudNm, context);
			if (cloudNm.hasChildren()) {
				persistentPaths.addAll(cloudNm.getPendingPaths().getNodes());
			}
			if (nm != null) {
				if (nm.hasChildren() && nm.hasTrashVersions()) {
					persistentPaths.addAll(nm.getPendingPaths().getNodes());
				}
				removeRecords(nm, null);
			}

			persistentPaths.stream().filter(FileNode::isFile).forEach(context::addNodePaths);
		}

		// A nested fragment root is not walked here. It is collected in fragmentRoots so the
		// caller can handle its subtree.
		if (cloudNm.isFragmentRoot()) {
			fragmentRoots.put(cloudNm.getInode(), cloudNm);
			Loggers.systemLogger.info("[MIGRATION] Discovered fragment while {} deleted nodes in live tree via {} [name = '{}', inode = {}]",
					moveToTrash ? "moving to trash" : "removing",
					caller,
					cloudNm.getName(),
					cloudNm.getInode()
			);
		} else if (cloudNm.isDirectory()) {
			ChildIterator iter = new ChildIterator(cloudChildrenJson);
			while (iter.hasNext()) {
				ChildIterator.ChildRef ref = iter.next();
				try {
					// Children get the inode of the current node as their parent inode.
					FileNode n = new FileNode(ref.getNodeMeta(), cloudNm.getInode(), context);

					// Migrate each node contained within the fragment (together with all of their subnodes).
					migrateNode(n, n.isDirectory() ? ref.getChildren() : null, pendingPaths, localFragments, caller);
				} catch (ReasonException re) {
					// Skip this node and continue.
				}
			}
		}
	}

	/// Recursively walks the subtree of the given node and migrates all nodes
	/// locally (either as trash or by removing them).
	///
	/// This method uses the loaded local nodes for this migration.
	///
	/// @param cloudNm   the root node of the subtree to migrate locally
	/// @param liveNode  the parent node, or null if the parent is unknown
	/// @param pendingPaths pending paths, from which the entries of renamed inodes are removed
	/// @param localFragments the local directory fragments used during migration
	private void migrateSubtree(FileNode cloudNm, FileNode liveNode, Map<Long, PendingPaths> pendingPaths, Map<Long, Fragment> localFragments) {
		// Post-order: all children are migrated before the node itself, so a directory's records
		// are removed after those of its children.
		if (cloudNm.isDirectory()) {
			// Migrate all children first.
			for (CacheValue v : cloudNm.getChildLinks().values()) {
				// Force load the child from the database.
				FileNode n = getRepository().loadNode(v.getInode(), true);
				if (n != null) {
					// The current node is passed as the known parent, so only the top call of the
					// walk locks parent metadata.
					migrateSubtree(n, cloudNm, pendingPaths, localFragments);
				}
			}

			if (cloudNm.isFragmentRoot()) {
				// Add the fragment root to the set of fragment roots that
				// have been found during local iteration.
				discoveredFragmentInodes.add(cloudNm.getInode());

				Loggers.systemLogger.info("[MIGRATION] Discovered fragment while {} deleted nodes in live tree via local iteration [name = '{}', inode = {}]",
						moveToTrash ? "moving to trash" : "removing",
						cloudNm.getName(),
						cloudNm.getInode()
				);
			}
		}

		final NodeOperation op = getRepository().getNodeOperation(cloudNm.getOperationKey());
		if (op != null && op.getNodeType() == NodeOperationType.RENAME) {
			pendingPaths.remove(op.getDbPointer());
		}

		if (moveToTrash) {
			// Used to migrate the node locally into the trash.
			NodeMigration.migrateWithCleanup(cloudNm, false, localFragments, context);

			// Remove the node's records if it is still live.
			if (NodeMigration.isLive(cloudNm)) {
				removeRecords(cloudNm, liveNode);
			}
		} else {
			// Collect pending path nodes and remove the node's records.
			final List<FileNode> persistentPaths = new ArrayList<>();

			if (cloudNm.hasChildren()) {
				persistentPaths.addAll(cloudNm.getPendingPaths().getNodes());
			}

			removeRecords(cloudNm, liveNode);

			persistentPaths.stream().filter(FileNode::isFile).forEach(context::addNodePaths);
		}
	}

	/// Removes the database records of the given node in one write batch and
	/// updates the parent metadata if it had to be locked.
	private void removeRecords(FileNode nm, FileNode liveNode) {
		FolderHandle lockedParentMeta = null;
		// The parent is locked only when no parent node is given and the node has lock info.
		// Otherwise the parent metadata is not rewritten here.
		if (liveNode == null) {
			// No parent node given: lock the parent metadata by its inode.
			if (nm.getLockInfo() != null)
				lockedParentMeta = getSession().lockNodeById(nm.getLockInfo().getInode());
		}

		try {
			// Persist source parent metadata and all removal operations together or not at all.
			BatchWriter batch = getRepository().createWriteBatch();

			// Remove node from parent metadata.
			if (lockedParentMeta != null) {
				final FileNode nmFolder = lockedParentMeta.getFolder();
				nmFolder.applyName(nm.getName(), true, lockedParentMeta);
				getRepository().writeNode(nmFolder, batch);
			}

			// Delete the inode-key pairs of all contained inodes, or of the node itself.
			if (nm.hasChildren()) {
				for (Inode iNode : nm.getPendingPaths().getInodes()) {
					getRepository().deleteInodeKeyPair(iNode.getInode(), batch);
				}
			} else {
				getRepository().deleteInodeKeyPair(nm.getInode(), batch);
			}

			getRepository().saveNode(nm.getNodeRecord(), batch);

			// The parent update, key deletions and node save commit in one batch.
			batch.commit();
		} finally {
			// Unlock parent metadata if it was locked for update while migrating the given node.
			getSession().unlockNodeMetadata(lockedParentMeta);
		}
	}

	private RocksDbMetadataRepository getRepository() {
		return getSession().getRepository();
	}

	private MetadataManager getSession() {
		return context.getMetadataStore();
	}
}
