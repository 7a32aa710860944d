/*
 * Merges a cloud directory listing into the local metadata kept in the repository. mergeFragment
 * decodes the serialized listing, finds the local node that roots the fragment, runs
 * mergeDirectory on it, resumes the metadata manager and then stores the fragment record.
 * mergeDirectory sorts every cloud child against the local child of the same name into work lists,
 * then applies them in a fixed order: stale children, replaced files, folder conflicts, cloud file
 * conflicts, creations, renamed merges, recursive merges and file/folder clashes. It recurses into
 * subfolders and uses the file-level helpers (mergeFragment, resolveCloudFileConflict,
 * resolveMoveConflict, mergeCloudMove) for single nodes. The pending-path map and the
 * keep-fragment map pass through every call and are edited in place. mergeDeletedFragments
 * separately removes nodes reported deleted, through processNodeDeletion.
 */
package io.zalnetia.core.directoryService;

import com.fasterxml.jackson.databind.node.ArrayNode;
import io.zalnetia.BatchWriter;
import io.zalnetia.ByteCounts;
import io.zalnetia.FolderHandle;
import io.zalnetia.MergeFailedException;
import io.zalnetia.MergeRetryException;
import io.zalnetia.PlainException;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.RepositoryState;
import io.zalnetia.StateException;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.mergeUtils.MergeDecision;
import io.zalnetia.core.directoryService.mergeUtils.MetadataMerger;
import io.zalnetia.core.directoryService.mergeUtils.MoveAncestryChecker;
import io.zalnetia.core.general.rollback.RollbackEvents;
import io.zalnetia.core.general.rollback.RollbackService;
import io.zalnetia.core.general.rollback.RollbackXAttrMerge;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import static io.zalnetia.common.Constants.SLASH_STRING;
import static io.zalnetia.core.general.rollback.RollbackXAttrMerge.KEEP_CLOUD;
import static io.zalnetia.core.general.rollback.RollbackXAttrMerge.KEEP_LOCAL;
import static io.zalnetia.core.general.rollback.RollbackXAttrMerge.MERGE;
import static io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType.CREATE;
import static io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType.RENAME;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Merges directory fragments received from the cloud into the local metadata.
 * <p>
 * A cloud directory listing is merged into the local metadata store: each child is classified
 * against the local children, and the resulting create, delete, conflict, rename and merge work is
 * applied in a fixed order. Folder subtrees, moved nodes and cloud file conflicts are resolved
 * here, and most steps stage their writes in one BatchWriter that is committed once at the end.
 */
public class DirectoryMerger {

    /**
     * Deleted time that marks a node as not trashed; mergeCloudMove compares the cloud and local
     * deleted times with it to tell which side sits in the trash.
     */
    private static final long INVALID_TIMESTAMP = 0;

    private final DirectoryService directoryService;

    /**
     * Supplies namespace id, version and immutable-owner and immutable-flag updates for paths; the
     * same instance is passed into every FileNode decoded from a listing.
     */
    private final DirectoryNamespace namespace;

    private final MetadataManager metadataManager;

    /**
     * Taken from the metadata manager in the constructor and used for every node, inode pair,
     * operation and fragment read and write in this class.
     */
    private final RocksDbMetadataRepository repository;

    /**
     * Produces conflict names for files and folders, and copies, generates or queues conflict data
     * for files.
     */
    private final ConflictGenerator conflictNamer;

    /**
     * Decides whether a folder may be moved under a new parent; built in the constructor with a
     * resolver that turns a parent key into a node.
     */
    private final MoveAncestryChecker ancestryChecker;

    /**
     * Each collaborator is checked with Objects.requireNonNull in turn, so the first null argument
     * throws NullPointerException and the object is never built.
     */
    public DirectoryMerger(final DirectoryService jDirectoryService,
            final DirectoryNamespace jNamespace,
            final ConflictGenerator jConflictNamer,
            final MetadataManager jMetadataManager) {
        super();
        this.directoryService = Objects.requireNonNull(jDirectoryService);
        this.namespace = Objects.requireNonNull(jNamespace);
        this.conflictNamer = Objects.requireNonNull(jConflictNamer);
        this.metadataManager = Objects.requireNonNull(jMetadataManager);
        // The checker and this merger both read through the repository of the metadata manager.
        this.repository = this.metadataManager.getRepository();
        // The resolver returns the fragment-type root when the key names the root's inode,
        // otherwise a node loaded by node id, or null.
        this.ancestryChecker = new MoveAncestryChecker(
                jMetadataManager,
                (parentKey, jFragmentType) -> {
                    FileNode jRoot = jMetadataManager.getRootNode(jFragmentType);
                    if (parentKey.getInode() == jRoot.getInode())
                        return jRoot;
                    // Prefer the pair recorded in the repository over the one carried by the child
                    CacheValue jRegistered = repository.getInodeKeyPair(parentKey.getInode());
                    // Falls back to the node id carried by the child when the repository
                    // holds no pair for the inode.
                    long jParentNodeId = jRegistered != null ? jRegistered.getNodeId() : parentKey.getNodeId();
                    // The node is loaded by the registered node id when the repository holds a
                    // pair for the inode, or else by the node id carried in the key.
                    FileNode candidateParent = repository.loadNode(jParentNodeId, false);
                    // A loaded node whose inode differs from the key means the node id now belongs
                    // to another node, so null is returned rather than a wrong parent.
                    return (candidateParent != null
                            && candidateParent.getInode() == parentKey.getInode()) ? candidateParent : null;
                });
    }

    /**
     * Merges a fragment and its children received from the cloud and writes the
     * changes to the metadata.
     *
     * @param receivedFragment    the fragment we just received.
     * @param fragmentType        the type of the fragment.
     * @param data                the serialized directory of the fragment.
     * @param pendingPaths        renamed paths still to apply, by inode.
     * @param keepFragments       fragments to keep, by inode.
     * @param deletedNodeMigrator handles the nodes deleted in the cloud.
     */
    public void mergeFragment(final Fragment receivedFragment,
            final FragmentType fragmentType,
            final byte[] data,
            final Map<Long, PendingPaths> pendingPaths,
            final Map<Long, Fragment> keepFragments,
            final DeletedNodeMigrator deletedNodeMigrator)
            throws OutdatedMetadataError, ReasonFailureException, PlainException {
        try {
            // The whole listing is decoded before any node is touched, so an IOException from the
            // codec aborts before anything is written.
            final BuildContext tree = DirectoryMetadataCodec.deserialize(data).getBuildContext();

            final long inodeIdBelongingToBlock = receivedFragment.getInode();
            // Looks up the local node that roots this fragment, by the fragment's inode with
            // loading enabled.
            FileNode rootNodeForJournalEntry = findNode(inodeIdBelongingToBlock,
                    null,
                    true,
                    fragmentType);
            // With no local root there is nothing to merge into; MergeRetryException aborts this
            // merge so it can be run again later.
            if (null == rootNodeForJournalEntry) {
                throw new MergeRetryException(
                        "MERGE: COULD NOT FIND ROOT NODE FOR " + inodeIdBelongingToBlock + ", ABORT MERGE TO RETRY");
            }

            // isReady reports whether the metadata manager is paused; the correction log line is
            // written only then.
            if (this.isReady()) {
                Loggers.mergeLogger.info("MERGE: mergeDir with metadata correction for {} | inode {} ",
                        rootNodeForJournalEntry.getName(), Long.valueOf(rootNodeForJournalEntry.getInode()));
            }
            // The local root is passed as both local and cloud node: mergeDirectory takes the
            // cloud children from the decoded tree. Stale local children are handled, the merge is
            // not a local rename, and usage is updated only when the fragment is downloaded and
            // has no local changes.
            mergeDirectory(receivedFragment, fragmentType, rootNodeForJournalEntry,
                    rootNodeForJournalEntry, tree, pendingPaths,
                    keepFragments, deletedNodeMigrator, true, false,
                    receivedFragment.isDownloaded() && !receivedFragment.hasLocalChanges());
            // Committed before the fragment is stored.
            commit();

            // The fragment record is saved in its own batch after the node merge, so an exception
            // thrown during the merge leaves the stored fragment record as it was.
            final BatchWriter writeBatch = repository.createWriteBatch();
            repository.saveFragment(receivedFragment, writeBatch);
            writeBatch.commit();

        } catch (final IOException oX) {
            // Any IOException, from decoding or from repository work, is printed and rethrown as
            // MergeFailedException.
            oX.printStackTrace();
            throw new MergeFailedException();
        }
    }

	/**
	 * Merges one cloud folder into one local folder. A null cloud node or a file returns at once.
	 * Cloud children are decoded into case-insensitive maps, compared one by one with the local
	 * children under a lock, and sorted into work lists; those lists are then applied outside the
	 * lock in a fixed order, many steps recursing back into this method. The pending-path and
	 * keep-fragment maps are changed in place, and the local folder's version is set to the cloud
	 * version at the very end.
	 */
	public void mergeDirectory(Fragment f, FragmentType fType, FileNode localNode, FileNode cloudNode, BuildContext buildContext, Map<Long, PendingPaths> pendingPaths,
		Map<Long, Fragment> keepFragments, DeletedNodeMigrator deletedNodeMigrator, boolean removeStaleChildren, boolean isLocalRename, boolean updateUsage) throws ReasonFailureException
	{
		if (cloudNode == null || cloudNode.isFile())
		{
			return;
		}
		// Case-insensitive ordering puts names that differ only in case into one slot, so "Docs"
		// and "docs" are compared as the same child; a later entry with the same key replaces the
		// earlier one's node.
		Map<String, FileNode> cloudChilds = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, FileNode> localChilds = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
		// Only folders get a build context, under the same name as in cloudChilds, so creation,
		// conflict and recursive steps can read each folder's own listing later.
		Map<String, BuildContext> cloudBuildContexts = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
		ChildIterator it = new ChildIterator(buildContext);

		while (it.hasNext())
		{
			ChildIterator.ChildRef ref = it.next();
			// A ReasonException while turning an entry into a node skips just that entry; it is
			// then neither created nor matched, and a local child of that name counts as absent
			// from the cloud.
			try
			{
				// Each decoded child becomes a node whose parent pair is the local folder's pair.
				FileNode n = new FileNode(ref.getEntry(), localNode.getPair(), namespace);
				cloudChilds.put(n.getName(), n);
				if (!n.isFile())
				{
					cloudBuildContexts.put(n.getName(), ref.getContext());
				}
			}
			catch (ReasonException ignored)
			{

			}
		}

		// Value null means build the child from the cloud listing; a non-null value is an inode
		// whose existing local node is looked up later and moved here instead of building a new
		// one.
		Map<String, Long> toCreate = new HashMap<>();
		// Local files replaced by a cloud file of the same name, keyed by name; they are unlinked
		// while the lock is held and deleted after it is released.
		Map<String, CacheValue> toDeleteOldLocal = new HashMap<>();
		// Pairs of local dummy files whose name collides with a cloud file of another operation
		// key; they go through processNodeDeletion before the cloud file is settled.
		List<CacheValue> toDeleteOldCloud = new LinkedList<>();
		List<String> toMerge = new LinkedList<>();
		// Cloud files to settle against an existing node: the pair's first value is the inode
		// whose registered node is checked, the flag says the cloud node has not been saved yet.
		Map<String, ZalnetiaPair<Long, Boolean>> conflictingCloud = new HashMap<>();
		// Names where one side is a file and the other a folder.
		List<String> fileFolderClashes = new LinkedList<>();
		// Cloud children whose local counterpart was renamed, moved or rebuilt elsewhere, keyed by
		// cloud name, with the operation that locates the local node.
		Map<String, NodeOperation> mergeCloudNameInLocalHashMap = new HashMap<>();
		// Paths whose pending renames are cleared at the end; only entries ending in the separator
		// act, as clearMatchingRenames ignores the rest.
		List<String> removeFromList = new LinkedList<>();
		// Names where both sides are folders with different identities.
		List<String> conflictingFolders = new LinkedList<>();
		// Handle of the local folder being merged, used by every link and unlink on it.
		FolderHandle localParent = null;
		// Extra handles opened during the merge; all are released together in the finally block.
		List<FolderHandle> openedHandles = new ArrayList<>();

		try
		{
			// Synchronizes on the string the codec returns for the folder's handle, so merges that
			// obtain the same string run this classification one at a time; the apply steps after
			// the block run outside it.
			synchronized (DirectoryMetadataCodec.toInternedString(localNode.getHandle()))
			{
				// The path is kept because localNode may be replaced by the folder taken from the
				// handle; it is set on whichever node is used afterwards.
				String lk = localNode.getPath();
				// The fragment-type root is not opened by node handle; any other folder is, and
				// when that yields null, openParentHandle locks the node's metadata instead.
				if (localNode.getInode() != getNodeOfType(fType).getInode())
				{
					localParent = openNodeHandle(localNode.getHandle());
				}
				if (localParent != null)
				{
					// Work continues on the folder instance that belongs to the handle, not on the
					// node passed in.
					localNode = localParent.getFolder();
					openedHandles.add(localParent);
				}
				else
				{
					localParent = openParentHandle(localNode);
				}
				localNode.setPath(lk);
				localNode.setMerging(true); //so we don't ack events
				Loggers.mergeLogger.info("MERGE: Start mergeDir for {} - {} | cv: {} | with cloud {} | cv: {} | Local rename? {}", localNode.getPath(), localNode.getInode(), localNode.getVersion(), cloudNode.getName(), cloudNode.getVersion(), isLocalRename);
				Map<String, CacheValue> localNodes;

				// When the fragment roots at this folder, only the child range selected by the
				// index parsed from the fragment key is compared; for any other folder all
				// children are.
				if (f.getInode() == localNode.getInode())
				{
					localNodes = localNode.getChildRange(DirectoryMetadataCodec.parseKeyIndex(f.getKey()));
				}
				else
				{
					localNodes = localNode.getChildren();
				}

				// Classifies each cloud child: a name absent locally is settled by the stored
				// operation for the cloud child's key; a name present locally is compared by
				// operation key, version and type.
				for (FileNode cNode : cloudChilds.values())
				{
					if (!localNodes.containsKey(cNode.getName()))
					{
						// The stored operation for the cloud child's operation key tells whether
						// the node was renamed, deleted, made dummy or created locally.
						NodeOperation op = repository.getNodeOperation(cNode.getOperationKey());
						// No operation, or only a VERSION operation, sends the child to the
						// creation list after the trash checks below.
						if (op == null || op.getNodeType() == NodeOperationType.VERSION)
						{
							// In the trash, a folder that is neither a file nor a fragment is
							// first offered to resolveMovedFolder; a returned folder is moved into
							// this dummy's place by the private mergeDirectory overload and merged
							// recursively like a matched child.
							if (fType == FragmentType.TRASH && !cNode.isFile() && !cNode.isFragment() && localNode.getPath() != null)
							{
								FileNode fNode = resolveMovedFolder(cNode, pendingPaths, openedHandles);
								if (fNode != null)
								{
									Loggers.mergeLogger.info("MERGE: Folder trashed in cloud was moved locally, it follows the delete. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
									mergeDirectory(fNode, localNode, localParent, cNode, f, pendingPaths, openedHandles);
									localChilds.put(cNode.getName(), fNode);
									toMerge.add(cNode.getName());
									continue;
								}
							}
							// A trashed cloud file with no trash time gets the current time before
							// it is created.
							if (fType == FragmentType.TRASH && cNode.isFile() && cNode.getTrashedAt() == 0)
							{
								cNode.setTrashedAt(System.currentTimeMillis());
							}
							Loggers.mergeLogger.info("MERGE: create node: {} | inode = {}", cNode.getName(), cNode.getInode());
							//create node
							if (localNode.getPath() != null)
							{
								cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
							}
							// null marks a plain creation built from the cloud listing.
							toCreate.put(cNode.getName(), null);
							continue;
						}
						switch (op.getNodeType())
						{
							// The local node with this key was renamed, so the cloud child is
							// handled later in the rename step; the fragment is passed to
							// removeFragment only when it has no local changes.
							case RENAME ->
							{
								Loggers.mergeLogger.info("MERGE: Local node was renamed. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
								if (!f.hasLocalChanges())
								{
									removeFragment(f);
								}
								mergeCloudNameInLocalHashMap.put(cNode.getName(), op);
							}
							// A local delete is undone only when the cloud version is newer than
							// the one the delete saw: e.g. operation cloud version 4 and child
							// version 5 restores, 5 and 5 keeps the delete. Files are skipped, and
							// so are fragments with a pending fragment delete; a fragment without
							// one is a root being undone for the first time and becomes a plain
							// folder.
							case DELETE ->
							{
								if (op.getCloudVersion() < cNode.getVersion())
								{
									boolean isFirstRootDeleteBeingUndone = cNode.isFragment() && !hasPendingDeleteFor(cNode.getInode());
									if (cNode.isFile() || (cNode.isFragment() && !isFirstRootDeleteBeingUndone))
									{
										if (cNode.isFragment())
										{
											Loggers.mergeLogger.info("MERGE: Not redoing deleted folder because it is a cloud fragment: {} | inode = {}", cNode.getName(), cNode.getInode());
										}
										continue;
									}

									// The restored folder gets its own batch, committed before it
									// is linked into the local folder.
									BatchWriter writeBatch = repository.createWriteBatch();
									Loggers.mergeLogger.info("MERGE: Redo deleted folder: {} | inode = {}", cNode.getName(), cNode.getInode());
									FileNode deletedCloudNode = cloudChilds.get(cNode.getName());
									if (isFirstRootDeleteBeingUndone)
									{
										deletedCloudNode.setType(NodeType.DIR);
									}
									if (!f.hasLocalChanges())
									{
										removeFragment(f);
									}
									deletedCloudNode.setChanged(true);
									// A delete that came from trashing: the restored folder loses
									// its trash time and its trash copy's handle is taken out of
									// keepFragments.
									if (op.wasTrashed())
									{
										Loggers.mergeLogger.info("MERGE: Restored folder {} | inode = {} was trashed remotely, so it is dummy again", deletedCloudNode.getName(), deletedCloudNode.getInode());
										deletedCloudNode.setTrashedAt(0);
										CacheValue trashValue = repository.getInodeKeyPair(TrashInodes.trashKey(deletedCloudNode.getInode()));
										if (trashValue != null)
										{
											keepFragments.remove(trashValue.getHandle());
										}
									}
									// Node, inode pair and removal of the delete operation go into
									// the same batch, so they are stored together.
									repository.writeNode(deletedCloudNode, writeBatch);
									repository.putInodeKeyPair(deletedCloudNode.getPair(), writeBatch);
									repository.deleteNodeOperation(op.getCtime(), writeBatch);

									// For a trashed folder the counterpart is made dummy again,
									// and when the trash copy had another original name, pending
									// paths under the old name are moved to the cloud name, e.g.
									// parent/x/... becomes parent/y/... for old name x and cloud
									// name y.
									if (op.wasTrashed())
									{
										makeFolderDummy(deletedCloudNode, writeBatch);

										CacheValue trashValue = repository.getInodeKeyPair(TrashInodes.fragmentKey(deletedCloudNode.getInode()));

										FileNode localFragment = trashValue == null ? null : repository.loadNode(trashValue.getHandle(), false);

										if (pendingPaths != null && localFragment != null && localNode.getPath() != null)
										{
											String oldName = TrashInodes.originalName(localFragment.getName());
											if (!oldName.equals(deletedCloudNode.getName()))
											{
												replacePathPrefix(pendingPaths, FileNode.childPath(localNode.getPath(), oldName),
													FileNode.childPath(localNode.getPath(), deletedCloudNode.getName()), fType);
											}
										}
									}
									writeBatch.commit();
									// Linked by name before it is listed as a local child, so
									// later steps see it in the folder.
									localNode.addChild(deletedCloudNode.getName(), deletedCloudNode.getPair(), true, localParent);
									localChilds.put(deletedCloudNode.getName(), deletedCloudNode);
									// A first-time root undo is only relinked; any other restored
									// folder is merged recursively in the toMerge step.
									if (!isFirstRootDeleteBeingUndone)
									{
										toMerge.add(deletedCloudNode.getName());
									}
								}
								else
								{
									// The local delete stands (cloud version not newer); for a
									// folder its path and tracked rename paths are queued for
									// rename clean-up.
									if (!cNode.isFile())
									{
										addRenameEntry(localNode, cNode, op, pendingPaths, removeFromList);
									}
								}
							}
							// A folder whose dummy operation carries the same inode is queued as a
							// move: the inode value makes the creation step reuse the existing
							// local node.
							case DUMMY ->
							{
								if (!cNode.isFile() && op.getInode() == cNode.getInode())
								{
									Loggers.mergeLogger.info("MERGE: Dummy node moved in cloud, merging as a cloud move. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
									cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
									toCreate.put(cNode.getName(), cNode.getInode());
								}
							}
							// A local creation holds this key. A non-conflict create in the live
							// tree neither creates nor merges the cloud child; only the keep entry
							// under the operation's inode is removed below.
							case CREATE ->
							{
								boolean shouldCreate = true;
								// A conflict folder is queued as a move when its inode is
								// registered, otherwise built from the cloud while its keep entry
								// stays (shouldCreate false).
								if (op.isConflict() && !cNode.isFile())
								{
									Loggers.mergeLogger.info("MERGE: Local node generated a conflict, merging as a rename. From cloud: {} | inode: {}", cNode.getName(), cNode.getInode());
									cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
									if (repository.getInodeKeyPair(cNode.getInode()) != null)
									{
										toCreate.put(cNode.getName(), cNode.getInode());
									}
									else
									{
										shouldCreate = false;
										toCreate.put(cNode.getName(), null);
									}
								}
								else if (fType == FragmentType.TRASH && !cNode.isFile() && op.getInode() == cNode.getInode())
								{
									FileNode fNode = null;
									try
									{
										fNode = lookupNode(op.getInode(), null, true, fType);
									}
									catch (StateException e)
									{
										Loggers.mergeLogger.warn("MERGE: Folder built on both sides, local not reachable, taking the cloud's place. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode(), e);
									}
									// A reachable local folder with a path that isPairedWithParent
									// accepts is merged as a rename: the path history becomes the
									// trash path then the local path, each with a trailing
									// separator, so the rename step sets the folder's path to the
									// last one.
									if (fNode != null && fNode.getPath() != null && isPairedWithParent(fNode))
									{
										Loggers.mergeLogger.info("MERGE: Folder built on both sides, the local follows the live folder, merging as a rename. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
										op.setPathHistory(List.of(FileNode.childPath(localNode.getPath(), cNode.getName()) + Constants.SLASH_STRING,
											fNode.getPath() + Constants.SLASH_STRING));
										mergeCloudNameInLocalHashMap.put(cNode.getName(), op);
										continue;
									}
									else
									{
										// Otherwise the cloud folder takes the place and is queued
										// as a move of its own inode.
										Loggers.mergeLogger.info("MERGE: Folder built on both sides, the local does not follow the live folder, merging as a cloud move. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
										cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
										toCreate.put(cNode.getName(), cNode.getInode());
										continue;
									}
								}
								// The keep entry is removed under the operation's inode, not a
								// node handle.
								if (shouldCreate)
								{
									keepFragments.remove(op.getInode());
								}
							}
							default ->
							{
							}
						}
					}
					else
					{
						// Loads the local child through the handle stored in the folder's child
						// map.
						FileNode localChild = repository.loadNode(localNodes.get(cNode.getName()).getHandle(), true);
						// A listed child without a stored node: the entry is unlinked, and the
						// inode pair is deleted only when it still names the same handle; the
						// cloud child is then created in its place.
						if (localChild == null)
						{
							Loggers.mergeLogger.info("MERGE: SHOULD NOT HAPPEN: exists in the list of local childs, but not on local DB: {} | {}", cNode.getName(), localNodes.get(cNode.getName()));
							localNode.removeChild(cNode.getName(), false, localParent);
							CacheValue val = localNodes.get(cNode.getName());
							CacheValue existing = repository.getInodeKeyPair(val.getInode());
							//remove only if equal
							if (existing != null && existing.getHandle() == val.getHandle())
							{
								repository.deleteInodeKeyPair(val.getInode());
							}
							if (!cNode.isFile() && localNode.getPath() != null)
							{
								cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
							}
							toCreate.put(cNode.getName(), null);
							continue;
						}
						// Recorded by name so later steps can use the loaded local node.
						localChilds.put(cNode.getName(), localChild);
						// Same operation key and same positive version means both sides agree; a
						// local version of 0 always goes to the else branch.
						if (cNode.getOperationKey() == localChild.getOperationKey() && localChild.getVersion() > 0 && cNode.getVersion() == localChild.getVersion())
						{
							// While the manager is paused, a matching file that fails
							// checkIntegrity takes the cloud versions and is saved.
							if (isReady())
							{
								if (cNode.isFile())
								{
									try
									{
										localChild.checkIntegrity();
									}
									catch (ReasonException e)
									{
										Loggers.mergeLogger.info("MERGE: SOLVING FILE AFTER CORRUPTION = {} | inode = {}", cNode.getName(), cNode.getInode());
										localChild.setVersions(cNode.getVersions());
										repository.saveNode(localChild);
									}
								}
							}
							// A matching child is settled without recursion when either side is a
							// file or fragment, or when the fragment is synced and needs no merge;
							// its pending and keep entries are dropped and a folder's path is
							// queued for rename clean-up. Otherwise the folder is merged
							// recursively.
							if ((f.isSynced() || localChild.isFile() || localChild.isFragment() || cNode.isFragment())
								&& (!f.isNeedsMerge() || localChild.isFile() || localChild.isFragment() || cNode.isFragment()))
							{
								pendingPaths.remove(localChild.getHandle());
								keepFragments.remove(localChild.getHandle());
								if (!localChild.isFile())
								{
									removeFromList.add(FileNode.childPath(localNode.getPath(), localChild.getName()) + Constants.SLASH_STRING);
								}
							}
							else
							{
								toMerge.add(cNode.getName());
							}
						}
						else
						{
							// Both sides are folders whose operation keys or inodes differ.
							if (localChild.isFolder() && cNode.isFolder() && (localChild.getOperationKey() != cNode.getOperationKey() || localChild.getInode() != cNode.getInode()))
							{
								NodeOperation op = repository.getNodeOperation(cNode.getOperationKey());
								// The cloud folder's key has a pending local delete: a fragment
								// with a pending fragment delete keeps the local folder, a newer
								// cloud version makes a folder conflict, and otherwise the local
								// folder stays.
								if (op != null && op.getNodeType() == NodeOperationType.DELETE)
								{
									if (cNode.isFragment() && hasPendingDelete(cNode.getInode()))
									{
										Loggers.mergeLogger.info("MERGE: Fragment {} | inode = {} was deleted locally, keeping local folder | inode = {}",
											cNode.getName(), cNode.getInode(), localChild.getInode());
										addRenameEntry(localNode, cNode, op, pendingPaths, removeFromList);
										continue;
									}
									else if (op.getCloudVersion() < cNode.getVersion())
									{
										Loggers.mergeLogger.info("MERGE: Folder {} | inode = {} was deleted locally but has cloud changes, generating conflict with local | inode = {}",
											cNode.getName(), cNode.getInode(), localChild.getInode());
										// A delete that came from trashing first makes the
										// counterpart folder dummy again, in its own batch.
										if (op.wasTrashed())
										{
											BatchWriter writeBatch = repository.createWriteBatch();
											makeFolderDummy(cNode, writeBatch);
											writeBatch.commit();
										}
										conflictingFolders.add(cNode.getName());
									}
									else
									{
										Loggers.mergeLogger.info("MERGE: Folder {} | inode = {} was deleted locally and has no cloud changes, keeping local folder | inode = {}",
											cNode.getName(), cNode.getInode(), localChild.getInode());
										//If the folder was deleted locally and has no cloud changes in the metadata, keep the local folder.
										addRenameEntry(localNode, cNode, op, pendingPaths, removeFromList);
									}
								}
								else
								{
									// Different identities without a delete: the pair becomes a
									// folder conflict.
									Loggers.mergeLogger.info("MERGE: Folders are different: {}. Local inode {} vs Cloud inode {}", cNode.getName(), localChild.getInode(), cNode.getInode());
									conflictingFolders.add(cNode.getName());
								}
							}
							else if ((localChild.isFolder() && cNode.isFile()) || (localChild.isFile() && cNode.isFolder()))
							{
								// One side is a file and the other a folder; a cloud folder gets
								// its path so the clash step can build it.
								Loggers.mergeLogger.info("MERGE: one is folder, other is file: {}. Cloud is {} | inode = {}",
									cNode.getName(), cNode.isFile() ? "file" : "folder", cNode.getInode());
								if (!cNode.isFile() && localNode.getPath() != null)
								{
									cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
								}
								fileFolderClashes.add(cNode.getName());
							}
							else if ((localChild.isFile() && !localChild.isDummy() && cNode.isFile() && cNode.getOperationKey() != localChild.getOperationKey()))
							{
								NodeOperation op = repository.getNodeOperation(cNode.getOperationKey());
								if (op != null && op.getNodeType() == NodeOperationType.DELETE)
								{
									continue;
								}
								toDeleteOldLocal.put(localChild.getName(), localChild.getPair());
								if (localNode.getPath() != null)
								{
									cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
								}
								toCreate.put(cNode.getName(), null); // add cNode, delete old
								Loggers.mergeLogger.info("MERGE: replacing file: {} | cloud inode: {} | local inode: {} ", cNode.getName(), cNode.getInode(), localChild.getInode());
							}
							else if (localChild.isFile() && cNode.isFile() && cNode.getOperationKey() != localChild.getOperationKey())
							{
								NodeOperation op = repository.getNodeOperation(cNode.getOperationKey());
								if (op != null && op.getNodeType() == NodeOperationType.DELETE)
								{
									Loggers.mergeLogger.info("MERGE: conflict merge solved for {}, cloud deleted.", cNode.getName());
									continue;
								}

								Loggers.mergeLogger.info("MERGE: conflict merge for {} | cloud inode = {} | local inode = {}", cNode.getName(), cNode.getInode(), localChild.getInode());

								//two files here, we need to decide which comes from where
								long cloudParent = cNode.getInode();
								// The inode later used to find the existing node: the rename's
								// inode when the cloud key was renamed, else the local child's
								// inode when its own operation is a create, a rename or new, else
								// the cloud child's inode.
								if (op != null && op.getNodeType() == NodeOperationType.RENAME)
								{
									cloudParent = op.getInode();
								}
								else
								{
									NodeOperation localOp = repository.getNodeOperation(localChild.getOperationKey());
									if (localOp != null && (localOp.getNodeType() == NodeOperationType.CREATE || localOp.getNodeType() == NodeOperationType.RENAME || localOp.isNew()))
									{
										cloudParent = localChild.getInode();
									}
								}
								// Flag true: the cloud file has not been saved yet; the local
								// dummy is deleted before the conflict step runs.
								conflictingCloud.put(cNode.getName(), new ZalnetiaPair<>(cloudParent, true));
								toDeleteOldCloud.add(localChild.getPair());
							}
							else
							{
								Loggers.mergeLogger.info("MERGE: regular merge for {}: {} | local inode = {} | cloud inode = {}", cNode.isFile() ? "file" : "folder", cNode.getName(), localChild.getInode(), cNode.getInode());

								// Same kind on both sides with no identity change: merged
								// recursively or at file level in the toMerge step.
								toMerge.add(cNode.getName());
							}
						}
					}
				}
				// Stale pass over local children the cloud lacks. Nothing is deleted here: nodes
				// without an operation, with a VERSION operation or with an old dummy operation
				// are recorded in keepFragments against this fragment; a local creation only
				// passes the fragment to removeFragment when it has no local changes.
				if (removeStaleChildren)
				{
					for (Map.Entry<String, CacheValue> entry : localNodes.entrySet())
					{
						if (!cloudChilds.containsKey(entry.getKey()))
						{
							FileNode existing = repository.loadNode(entry.getValue().getHandle(), true);
							if (existing == null)
							{
								// A listed child without a stored node is skipped in this pass.
								continue;
							}
							NodeOperation op = repository.getNodeOperation(existing.getOperationKey());
							if (op == null || op.getNodeType() == NodeOperationType.VERSION)
							{
								Loggers.mergeLogger.info("MERGE: Remove local node, keep if used: {} | inode = {}", entry.getKey(), entry.getValue().getInode());
								keepFragments.put(existing.getHandle(), f);
								continue;
							}
							switch (op.getNodeType())
							{
								case DUMMY ->
								{
									if (!op.isNew()) //not new, so it's left over trash
									{
										Loggers.mergeLogger.info("MERGE: Dummy node not new, keep if used: {} | inode = {}", entry.getKey(), entry.getValue().getInode());
										keepFragments.put(existing.getHandle(), f);
									}
									continue;
								}
								case CREATE ->
								{
									//new node locally, go ahead
									if (!f.hasLocalChanges())
									{
										removeFragment(f);
									}
									continue;
								}
								default ->
								{
									continue;
								}
							}
						}
					}
				}

				// Replaced local files are unlinked while the lock is held, before the creation
				// pass adds the cloud file under the same name.
				for (String n : toDeleteOldLocal.keySet())
				{
					localNode.removeChild(n, false, localParent);
				}

				// First creation pass, inside the lock: saves every new node, links plain files
				// and registers inode pairs; folders are only registered here and built in the
				// later pass.
				for (Iterator<Map.Entry<String, Long>> it1 = toCreate.entrySet().iterator(); it1.hasNext(); )
				{
					Map.Entry<String, Long> entry = it1.next();
					String name = entry.getKey();
					boolean isDummy = entry.getValue() != null;
					boolean opsDone = false;
					FileNode n = cloudChilds.get(name);

					// Only for the live fragment type: a node the migrator accepts is handed over,
					// with its build context when it is a container, and removed from toCreate so
					// no later pass builds it.
					if (deletedNodeMigrator != null && deletedNodeMigrator.isMigratable(n) && fType == FragmentType.LIVE)
					{
						deletedNodeMigrator.handleDeletedNode(f, n, n.isContainer() ? cloudBuildContexts.get(n.getName()) : null, pendingPaths, keepFragments, "mergeDir-toCreate");
						it1.remove();
						continue;
					}

					// Saved before the inode checks, so a file that turns into a cloud conflict is
					// already stored; that is why its conflictingCloud flag is false below.
					repository.saveNode(n);

					if (n.isFile())
					{
						// Live size is counted here for every created file, including one sent to
						// conflictingCloud, whose false flag keeps the conflict step from counting
						// it again.
						if (updateUsage)
						{
							UsageTracker.addLive(f, n.getSize());
						}

						if (isDummy)
						{
							continue;
						}

						//conflict might have moved here
						BatchWriter va = repository.createWriteBatch();
						// Registers each version inode to this file; the first inode already
						// registered sends the file to conflictingCloud with that inode. Pairs
						// staged before it are still committed: e.g. inodes 10 and 11 with 11
						// taken commit 10 and record the conflict on 11.
						for (Inode in : n.getVersions().getInodes())
						{
							if (repository.hasInodeKeyPair(in.getInode()))
							{
								conflictingCloud.put(n.getName(), new ZalnetiaPair<>(in.getInode(), false));
								opsDone = true;
								break;
							}
							repository.putInodeKeyPair(new CacheValue(in.getInode(), n.getHandle()), va);
						}
						va.commit();

						if (opsDone)
						{
							continue;
						}

						// The version cost for the volume's settings splits into hot bytes, added
						// as hot, and cold bytes, added as pending; each is added only when
						// positive.
						if (updateUsage)
						{
							ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(n, directoryService.getVolumeSettings(namespace.getNamespaceId()));
							long hot = cost.hot();

							if (hot > 0)
							{
								UsageTracker.addHot(f, hot);
							}

							long cold = cost.cold();

							if (cold > 0)
							{
								UsageTracker.addPending(f, cold);
							}
						}

						// Only a file that already carried a path gets the path under the local
						// folder.
						if (n.getPath() != null)
						{
							n.setPath(FileNode.childPath(localNode.getPath(), n.getName()));
						}
						localNode.addChild(n.getName(), n.getPair(), false, localParent);
					}
					else
					{
						// Folder: a plain creation registers its inode pair when free; an inode
						// already registered turns the entry into a move by storing the inode as
						// its value, which the second pass handles. Queued moves skip
						// registration.
						if (!isDummy)
						{
							//other fragments could be inside here, generating a conflict
							if (!repository.hasInodeKeyPair(n.getInode()))
							{
								repository.putInodeKeyPair(n.getPair());
							}
							else
							{
								entry.setValue(n.getInode());
								opsDone = true;
							}
						}
						else
						{
							opsDone = true;
						}

						// Folders that were queued as moves keep their path unchanged here.
						if (!opsDone && n.getPath() != null)
						{
							n.setPath(FileNode.childPath(localNode.getPath(), n.getName()));
						}
					}
				}

				// Unless this merge follows a local rename, the local folder takes the cloud name;
				// equals is case-sensitive, so a case-only change is applied too.
				if (!isLocalRename)
				{
					if (!cloudNode.getName().equals(localNode.getName()))
					{
						localNode.setName(cloudNode.getName());
					}
				}

				//Merge Trash metadata
				if (fType == FragmentType.TRASH)
				{
					boolean hasLocalTrash = localNode.getTrashedAt() > 0;
					boolean hasCloudTrash = cloudNode.getTrashedAt() > 0;
					mergeRevision(localNode, cloudNode);
					if (hasLocalTrash)
					{
						mergeXAttrs(cloudNode, localNode, RollbackXAttrMerge.KEEP_LOCAL, true);
					}
					else if (hasCloudTrash)
					{
						mergeXAttrs(cloudNode, localNode, RollbackXAttrMerge.KEEP_CLOUD, false);
					}
				}
				else
				{
					mergeXAttrs(cloudNode, localNode, RollbackXAttrMerge.MERGE, isLocalRename);
				}
				//any trash metadata modification will be updated on localNode.
				repository.saveNode(localNode);
			}

			// Outside the lock: deletes the replaced local files. A node needing a handle is
			// skipped when none can be opened; opened handles join the list closed at the end.
			// With isMerge false these files go straight to deletion, releasing usage when
			// updateUsage is set.
			for (CacheValue deleteCloudKey : toDeleteOldLocal.values())
			{
				FileNode oldClouds = repository.loadNode(deleteCloudKey.getHandle(), true);
				if (oldClouds != null)
				{
					FolderHandle deleteLocalNodeHandle = null;
					if (oldClouds.needsHandle())
					{
						deleteLocalNodeHandle = openNodeHandle(oldClouds.getHandle());
						if (deleteLocalNodeHandle == null)
						{
							continue;
						}
						oldClouds = deleteLocalNodeHandle.getFolder();
						openedHandles.add(deleteLocalNodeHandle);
					}
					oldClouds.setPath(FileNode.childPath(localNode.getPath(), oldClouds.getName()));
					shouldDeleteNode(oldClouds, deleteLocalNodeHandle, localParent, keepFragments, false, false, f, updateUsage, false);
				}
			}

			//Existing files
			for (CacheValue deleteCloudKey : toDeleteOldCloud)
			{
				FileNode fNode = repository.loadNode(deleteCloudKey.getHandle(), true);

				if (fNode == null)
				{
					continue;
				}
				FolderHandle deleteLocalNodeHandle = null;
				if (fNode.needsHandle())
				{
					deleteLocalNodeHandle = openNodeHandle(fNode.getHandle());
					if (deleteLocalNodeHandle == null)
					{
						continue;
					}
					fNode = deleteLocalNodeHandle.getFolder();
					openedHandles.add(deleteLocalNodeHandle);
				}
				fNode.setPath(FileNode.childPath(localNode.getPath(), fNode.getName()));
				shouldDeleteNode(fNode, deleteLocalNodeHandle, localParent, keepFragments, true, true, f, updateUsage, false);
			}

			// Handles of local folders that took a cloud folder's place; those are not put into
			// keepFragments.
			Set<Long> merged = new HashSet<>();

			//Conflicts here: folders present on both sides with different identities
			for (String n : conflictingFolders)
			{
				FileNode localChild = localChilds.get(n);
				FileNode cloudChild = cloudChilds.get(n);
				boolean deleteList;
				FileNode pairedLocal;

				// A local node whose own name differs from the listing name beyond case sets
				// deleteList, which later suppresses the conflict rename.
				if (!localChild.getName().equalsIgnoreCase(cloudChild.getName()))
				{
					deleteList = true;
					pairedLocal = localChild;
				}
				else
				{
					// Otherwise the node registered for the local inode is loaded, and deleteList
					// is set when its name differs exactly from the local child's.
					CacheValue cv = repository.getInodeKeyPair(localChild.getInode());
					pairedLocal = repository.loadNode(cv.getHandle(), true);
					deleteList = pairedLocal != null && !localChild.getName().equals(pairedLocal.getName());
				}
				repository.saveNode(cloudChild);
				cloudChild.setPath(FileNode.childPath(localNode.getPath(), n));
				boolean finished = true;
				boolean cloudMovedAway = false;
				NodeOperation localFolderOp = repository.getNodeOperation(localChild.getOperationKey());
				// A local folder with a pending rename is not put into keepFragments below.
				boolean localContributesToExisting = localFolderOp != null && localFolderOp.getNodeType() == NodeOperationType.RENAME;
				boolean stored = false;
				boolean cloudReplacedByLocal = false;
				CacheValue v = repository.getInodeKeyPair(cloudChild.getInode());
				BatchWriter wb = repository.createWriteBatch();
				// The cloud folder's inode is already registered to some local node, called
				// localNode3 below.
				if (v != null)
				{
					NodeOperation staged = repository.getNodeOperation(cloudChild.getOperationKey());

					// A cloud key with a pending local rename is handed to the rename step and no
					// conflict is made here.
					if (staged != null && staged.getNodeType() == NodeOperationType.RENAME)
					{
						Loggers.mergeLogger.info("MERGE: not generating conflict, because cloud was moved locally. Cloud inode: {}", cloudChild.getInode());
						//but we should still catch this move
						mergeCloudNameInLocalHashMap.put(n, staged);
						continue;
					}

					FolderHandle localNode3Handle = openNodeHandle(v.getHandle());
					FileNode localNode3 = localNode3Handle == null ? null : localNode3Handle.getFolder();

					try
					{
						// localNode3's parent is loaded with getChildNode's fragment check; a
						// StateException means the parent's fragment is not downloaded, so
						// localNode3 is deleted and the cloud folder's pair takes the inode.
						if (localNode3 != null)
						{
							NodeOperation localStaged = repository.getNodeOperation(localNode3.getOperationKey());
							boolean localRename = localStaged != null && localStaged.getNodeType() == NodeOperationType.RENAME;
							Loggers.mergeLogger.info("MERGE: reconciling node3 with cloud. Inode: {} | localRename: {}", cloudChild.getInode(), localRename);
							FileNode parent3 = null;
							try
							{
								parent3 = getChildNode(localNode3.getParent().getInode(), fType, localNode3.getName());
							}
							catch (StateException e)
							{
								Loggers.mergeLogger.warn("MERGE: failed to get parent {} of node3. Inode: {}", localNode3.getParent().getInode(), localNode3.getInode(), e);
								shouldDeleteNode(localNode3, openParentHandle(localNode3), null, null, false, false, null, false, false);
								repository.putInodeKeyPair(cloudChild.getPair());
							}

							if (parent3 != null)
							{
								localNode3.setPath(FileNode.childPath(parent3.getPath(), localNode3.getName()));

								// The name under which localNode3 is listed in its current parent,
								// needed to unlink it there.
								String oldName = localNode3.getName();
								if (!localNode3.isFragment() && !cloudChild.isFragment()) //fragment moves are overriden anyway
								{
									mergeDirectory(f, fType, localNode3, cloudChild, cloudBuildContexts.get(n), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, updateUsage);
								}
								else
								{
									mergeNodes(localNode3, cloudChild, localRename, fType);
								}

								// A locally renamed localNode3, or one the ancestry checker
								// refuses to move here, stays where it is: a refused move becomes
								// a rename record, the cloud node record is deleted and the cloud
								// folder is not added here (cloudMovedAway).
								if (localRename || !ancestryChecker.isMoveAllowed(localNode3, localNode, fType))
								{
									if (!localRename)
									{
										renameAndPersist(f, localNode3, oldName,
											FileNode.childPath(localNode.getPath(), cloudChild.getName()), fType, wb);
									}
									repository.writeNode(localNode3, wb);
									repository.deleteNodeById(cloudChild.getHandle(), wb);

									if (pendingPaths != null)
									{
										pendingPaths.remove(localNode3.getHandle());
									}
									if (!localRename && keepFragments != null)
									{
										keepFragments.remove(localNode3.getHandle());
									}
									cloudMovedAway = true;
								}
								else
								{
									FolderHandle newParent = openNodeHandle(localNode3.getParent().getHandle());
									try
									{
										tryApplyMove(f, localNode3, newParent, oldName, localNode, fType, wb);
										localNode3.setName(cloudChild.getName());
										localNode3.setChanged(true);
										localNode3.setParent(localNode.getPair());
										repository.writeNode(localNode3, wb);
										repository.writeNode(localNode, wb);
										repository.deleteNodeById(cloudChild.getHandle(), wb);
									}
									finally
									{
										closeHandle(newParent);
									}
									String oldCPT = localNode3.getPath();
									localNode3.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
									String newCPT = localNode3.getPath();

									if (f.getType() == FragmentType.LIVE)
									{
										namespace.setImmutableOwner(oldCPT, newCPT, false);
									}
									if (pendingPaths != null)
									{
										replacePathPrefix(pendingPaths, oldCPT, newCPT, fType);
									}
									if (keepFragments != null)
									{
										keepFragments.remove(localNode3.getHandle());
									}
									if (localNode3.isDummy() && !f.hasLocalChanges())
									{
										removeFragment(f);
									}
									// From here on the reconciled local node stands in for the
									// cloud folder.
									cloudChild = localNode3;
									cloudReplacedByLocal = true;
									merged.add(localNode3.getHandle());
								}
								// localNode3 now holds the merged content and its pair was
								// written, so the recursive cloud build and the pair registration
								// below are skipped.
								finished = false;
								stored = true;
							}
						}
						else
						{
							repository.putInodeKeyPair(cloudChild.getPair()); //we re-initialize the cloud side
						}
					}
					finally
					{
						closeHandle(localNode3Handle);
					}
					// The folder's path, the cloud one or localNode3's after replacement, is
					// queued for rename clean-up.
					removeFromList.add(cloudChild.getPath());
				}

				// finished stays true when no local node took the cloud folder's place; it is then
				// built by a recursive merge onto itself, with usage updated only for a synced
				// fragment with local changes.
				if (finished)
				{
					mergeDirectory(f, fType, cloudChild, cloudChild, cloudBuildContexts.get(n), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, f.isSynced() && f.hasLocalChanges());
				}

				// Reloads the local folder: a parent other than this folder means it moved away
				// during the steps above, so it is neither kept nor renamed here.
				FileNode local = repository.loadNode(localChild.getHandle(), true);
				boolean movedToOtherFragment = local != null && !Objects.equals(local.getParent(), localNode.getPair());
				// A local folder that is not renamed, not a fragment, not merged and not moved
				// away is recorded in keepFragments against this fragment.
				if (!localContributesToExisting && !localChild.isFragment()
					&& !merged.contains(localChild.getHandle()) && !movedToOtherFragment)
				{
					keepFragments.put(localChild.getHandle(), f);
				}
				if (!stored)
				{
					repository.putInodeKeyPair(cloudChild.getPair());
				}

				// Conflict rename: the local folder gets a trash conflict name in the trash or the
				// namer's name in the live tree, is relinked under it, its pending paths are
				// rebased from the cloud path to the conflict path, and a create or tracked rename
				// operation is recorded.
				if (!deleteList && !cloudMovedAway && !movedToOtherFragment)
				{
					Loggers.mergeLogger.info("MERGE: generating folder conflict for {} | inode = {}", n, localChild.getInode());
					String cName;
					if (fType == FragmentType.TRASH)
					{
						cName = TrashInodes.conflictName(localNode, localChild.getName());
					}
					else
					{
						cName = conflictNamer.allocateConflictName(localNode, localChild.getName());
					}
					localNode.removeChild(localChild.getName(), false, localParent);
					localChild.setName(cName);
					localChild.setPath(FileNode.childPath(localNode.getPath(), cName));
					localChild.setParent(localNode.getPair());
					localNode.addChild(cName, localChild.getPair(), true, localParent);
					removeChildFragment(localNode, cName);
					if (pendingPaths != null && !cloudReplacedByLocal) //ensures cloud rebase of children paths
					{
						replacePathPrefix(pendingPaths, cloudChild.getPath(), localChild.getPath(), fType);
					}
					recordOperation(localChild, localFolderOp, localChild.getPath(), fType, wb);
				}
				else
				{
					Loggers.mergeLogger.info("MERGE: not generating folder conflict for {}, conflict resolved. Local is now {} | pair = {} | cloud is now {} | pair = {}", n, pairedLocal == null ? "null" : pairedLocal.getName(), localChild.getPair(), cloudChild.getName(), cloudChild.getPair());
				}
				// When the cloud folder stays here it is linked under its name; a cloud node that
				// replaced no local node also gets this folder as parent and is marked changed.
				if (!cloudMovedAway)
				{
					localNode.addChild(cloudChild.getName(), cloudChild.getPair(), false, localParent);
					if (!cloudReplacedByLocal)
					{
						cloudChild.setParent(localNode.getPair());
						cloudChild.setChanged(true);
						repository.writeNode(cloudChild, wb);
					}
					repository.writeNode(localChild, wb);
					if (!f.hasLocalChanges())
					{
						removeFragment(f);
					}
				}
				else
				{
					Loggers.mergeLogger.info("MERGE: cloud does not stay here, do not append here. Cloud name {} | Pair {}", cloudChild.getName(), cloudChild.getPair());
				}
				// The parent folder is written in the same batch as the conflict's other changes.
				repository.writeNode(localNode, wb);
				wb.commit();
			}

			// Settles each cloud file recorded against an existing inode. Flag true means it was
			// not saved in the creation pass, so it is saved and counted now.
			for (Map.Entry<String, ZalnetiaPair<Long, Boolean>> t : conflictingCloud.entrySet())
			{
				FileNode cloudChild = cloudChilds.get(t.getKey());
				if (cloudChild.isFile())
				{
					if (t.getValue().getV())
					{
						repository.saveNode(cloudChild);
						if (updateUsage)
						{
							UsageTracker.addLive(f, cloudChild.getSize());
						}
					}

					// No pair left for the inode: the file is linked here directly, with every
					// version inode registered to it and its cost counted.
					CacheValue old = repository.getInodeKeyPair(t.getValue().getK());
					if (old == null)
					{
						Loggers.mergeLogger.info("MERGE: cloud move {} inode: {}. On create pair null", cloudChild.getName(), cloudChild.getInode());

						BatchWriter va = repository.createWriteBatch();
						for (Inode in : cloudChild.getVersions().getInodes())
						{
							repository.putInodeKeyPair(new CacheValue(in.getInode(), cloudChild.getHandle()), va);
						}
						if (cloudChild.getPath() != null)
						{
							cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
						}

						if (updateUsage)
						{
							ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(cloudChild, directoryService.getVolumeSettings(namespace.getNamespaceId()));
							long hot = cost.hot();

							if (hot > 0)
							{
								UsageTracker.addHot(f, hot);
							}

							long cold = cost.cold();

							if (cold > 0)
							{
								UsageTracker.addPending(f, cold);
							}
						}

						localNode.addChild(cloudChild.getName(), cloudChild.getPair(), false, localParent);
						repository.writeNode(localNode, va);
						cloudChild.setParent(localNode.getPair());
						repository.writeNode(cloudChild, va);
						va.commit();
					}
					else
					{
						// Otherwise resolveCloudFileConflict decides: flag true links the returned
						// node and registers its inodes; flag false links it under its own name
						// with the cloud version; a null node means it was merged elsewhere and
						// only the cost is counted.
						ZalnetiaPair<FileNode, Boolean> r = resolveCloudFileConflict(f, fType, localParent, cloudChild, old, keepFragments, pendingPaths, updateUsage);
						if (r.getK() != null)
						{
							if (r.getV())
							{
								BatchWriter va = repository.createWriteBatch();

								for (Inode in : r.getK().getVersions().getInodes())
								{
									repository.putInodeKeyPair(new CacheValue(in.getInode(), r.getK().getHandle()), va);
								}
								if (cloudChild.getPath() != null)
								{
									cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
								}

								localNode.addChild(r.getK().getName(), r.getK().getPair(), false, localParent);
								repository.writeNode(localNode, va);

								r.getK().setParent(localNode.getPair());
								repository.writeNode(r.getK(), va);

								if (updateUsage)
								{
									ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(cloudChild, directoryService.getVolumeSettings(namespace.getNamespaceId()));
									long hot = cost.hot();

									if (hot > 0)
									{
										UsageTracker.addHot(f, hot);
									}

									long cold = cost.cold();

									if (cold > 0)
									{
										UsageTracker.addPending(f, cold);
									}
								}

								va.commit();
							}
							else
							{
								BatchWriter va = repository.createWriteBatch();

								r.getK().setVersion(cloudChild.getVersion());
								localNode.addChild(r.getK().getName(), r.getK().getPair(), false, localParent);
								repository.writeNode(localNode, va);

								r.getK().setParent(localNode.getPair());
								repository.writeNode(r.getK(), va);

								va.commit();

								r.getK().setPath(FileNode.childPath(localNode.getPath(), r.getK().getName()));

								if (!f.hasLocalChanges())
								{
									removeFragment(f);
								}
							}
						}
						else
						{
							if (updateUsage)
							{
								ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(cloudChild, directoryService.getVolumeSettings(namespace.getNamespaceId()));
								long hot = cost.hot();

								if (hot > 0)
								{
									UsageTracker.addHot(f, hot);
								}

								long cold = cost.cold();

								if (cold > 0)
								{
									UsageTracker.addPending(f, cold);
								}
							}
						}
						// Settled names leave toCreate.
						toCreate.remove(t.getKey());
					}
				}
			}

			// Second creation pass, for containers only: a queued move looks up the local node
			// registered for the stored inode and merges and moves it here; with no such node, no
			// openable handle or an unresolvable parent, the folder is built from the cloud
			// listing.
			for (Map.Entry<String, Long> entry : toCreate.entrySet())
			{
				String name = entry.getKey();
				boolean isDummy = entry.getValue() != null;
				FileNode n = cloudChilds.get(name);
				// A move uses the stored inode; a plain creation uses the child's own inode.
				long operationKey = isDummy ? entry.getValue() : n.getInode();

				if (n.isContainer())
				{
					BuildContext bc = cloudBuildContexts.get(n.getName());
					boolean buildFromCloud = false;
					if (isDummy)
					{
						//the element itself has been moved into this context after construction
						CacheValue pair = repository.getInodeKeyPair(operationKey);
						if (pair != null)
						{
							FolderHandle newLocalChildHandle = openNodeHandle(pair.getHandle());
							FileNode newLocalChild = newLocalChildHandle == null ? null : newLocalChildHandle.getFolder();

							if (newLocalChild != null)
							{
								try
								{
									FileNode newParent;
									try
									{
										newParent = getChildNode(newLocalChild.getParent().getInode(), fType, newLocalChild.getName());
									}
									catch (StateException e)
									{
										Loggers.mergeLogger.warn("MERGE: failed to get parent {}. Deleting the leftover ones to create the ones from the cloud starting on {}", newLocalChild.getParent().getInode(), newLocalChild.getInode(), e);
										//we will delete the leftovers and create again
										if (newLocalChild.isFragment())
										{
											deleteLeftoverRoot(newLocalChild);
										}
										else
										{
											shouldDeleteNode(newLocalChild, openParentHandle(newLocalChild), null, null, false, false, null, false, false);
										}
										newParent = null;
										buildFromCloud = true;
										repository.putInodeKeyPair(n.getPair());
									}
									if (newParent != null)
									{
										newLocalChild.setPath(FileNode.childPath(newParent.getPath(), newLocalChild.getName()));

										String backup = newLocalChild.getName();
										if (!newLocalChild.isFragment() && !n.isFragment()) //fragment moves are overriden anyway
										{
											// Neither side is a fragment: the reused folder is
											// merged recursively with the cloud listing.
											mergeDirectory(f, fType, newLocalChild, n, bc, pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, updateUsage);
										}
										else
										{
											// A fragment on either side: mergeNodes makes the
											// local node a fragment with the cloud name; revision
											// and attributes are then merged by trash state, or
											// with the cloud attributes in the live tree.
											mergeNodes(newLocalChild, n, false, fType);
											if (fType == FragmentType.TRASH)
											{
												boolean hasLocalTrash = newLocalChild.getTrashedAt() > 0;
												boolean hasCloudTrash = n.getTrashedAt() > 0;
												mergeRevision(newLocalChild, n);
												if (hasLocalTrash)
												{
													mergeXAttrs(n, newLocalChild, RollbackXAttrMerge.KEEP_LOCAL, true);
												}
												else if (hasCloudTrash)
												{
													mergeXAttrs(n, newLocalChild, RollbackXAttrMerge.KEEP_CLOUD, false);
												}
											}
											else
											{
												mergeXAttrs(n, newLocalChild, RollbackXAttrMerge.KEEP_CLOUD, false);
											}
										}

										// The move is staged in one batch: an allowed move gives
										// the node the cloud name and links it here; a refused
										// move renames it in place and records the rename. The
										// cloud node record is deleted in either case.
										FolderHandle newLocalParentHandle = openNodeHandle(newLocalChild.getParent().getHandle());
										boolean supp;
										try
										{
											BatchWriter va = repository.createWriteBatch();
											supp = tryApplyMove(f, newLocalChild, newLocalParentHandle, backup, localNode, fType, va);
											if (supp)
											{
												newLocalChild.setName(n.getName());
												localNode.addChild(newLocalChild.getName(), newLocalChild.getPair(), false, localParent);
												newLocalChild.setParent(localNode.getPair());
												repository.writeNode(newLocalChild, va);
												repository.writeNode(localNode, va);
											}
											else
											{
												renameAndPersist(f, newLocalChild, backup,
													FileNode.childPath(localNode.getPath(), n.getName()), fType, va);
											}
											repository.deleteNodeById(n.getHandle(), va);
											va.commit();
										}
										finally
										{
											closeHandle(newLocalParentHandle);
										}
										// Only a real move rewrites the live immutable owner and
										// the pending path prefixes from the old path to the new
										// one.
										if (supp)
										{
											String oldCPT = newLocalChild.getPath();
											newLocalChild.setPath(FileNode.childPath(localNode.getPath(), n.getName()));
											String newCPT = newLocalChild.getPath();

											if (f.getType() == FragmentType.LIVE)
											{
												namespace.setImmutableOwner(oldCPT, newCPT, false);
											}
											if (pendingPaths != null)
											{
												replacePathPrefix(pendingPaths, oldCPT, newCPT, fType);
											}
										}
										// The reused folder is no longer kept for its fragment.
										if (keepFragments != null)
										{
											keepFragments.remove(newLocalChild.getHandle());
										}
									}
									else
									{
										buildFromCloud = true;
										repository.putInodeKeyPair(n.getPair());
									}
								}
								finally
								{
									closeHandle(newLocalChildHandle);
								}
							}
							else
							{
								buildFromCloud = true;
								repository.putInodeKeyPair(n.getPair());
							}
						}
						else
						{
							buildFromCloud = true;
							repository.putInodeKeyPair(n.getPair());
						}
						// A move that reused a local node needs no cloud build.
						if (!buildFromCloud)
						{
							continue;
						}
					}

					// Builds the cloud folder's subtree: every child entry is built by
					// buildRecursive with a path builder seeded from the folder's path and linked
					// under the folder's handle; an entry raising ReasonException is skipped.
					FolderHandle ph = openParentHandle(n);

					ChildIterator childIterator = new ChildIterator(bc);
					while (childIterator.hasNext())
					{
						ChildIterator.ChildRef ref = childIterator.next();
						try
						{
							FileNode child = buildRecursive(f, fType, ph, ref.getEntry(), ref.getContext()
											, keepFragments, pendingPaths, deletedNodeMigrator,
									new StringBuilder(n.getPath()), updateUsage);
							if (child != null)
							{
								n.addChild(child.getName(), child.getPair(), false, ph);
							}
						}
						catch (ReasonException ignored)
						{

						}
					}

					// The built folder and the local folder are written together once all children
					// are linked.
					BatchWriter va = repository.createWriteBatch();
					localNode.addChild(n.getName(), n.getPair(), false, localParent);
					n.setParent(localNode.getPair());
					repository.writeNode(n, va);
					repository.writeNode(localNode, va);
					va.commit();
				}
			}

			// Merges cloud children whose local counterpart was renamed; the local node is found
			// through the operation's inode.
			for (Map.Entry<String, NodeOperation> entry : mergeCloudNameInLocalHashMap.entrySet())
			{
				FileNode localChild = lookupNode(entry.getValue().getInode(), null, false, fType);
				FileNode cloudChild = cloudChilds.get(entry.getKey());

				// With no local node left, safeguardMerge saves the cloud child and links it under
				// this folder.
				if (localChild == null)
				{
					safeguardMerge(f, cloudChild, localNode, localParent, updateUsage);
					continue;
				}

				// Only for the live fragment type: a cloud child the migrator accepts is handed
				// over and not merged here.
				if (deletedNodeMigrator != null && deletedNodeMigrator.isMigratable(cloudChild) && fType == FragmentType.LIVE)
				{
					deletedNodeMigrator.handleDeletedNode(f, cloudChild, cloudChild.isContainer() ? cloudBuildContexts.get(cloudChild.getName()) : null, pendingPaths, keepFragments, "mergeDir-toMergeRename");
					continue;
				}

				if (!localChild.isFile())
				{
					// The folder's paths come from its pending entry, or else from the operation's
					// path history; the last path is the current one.
					PendingPaths pe = pendingPaths == null ? null : pendingPaths.get(localChild.getHandle());
					List<String> paths = pe != null ? pe.getPaths() : entry.getValue().getPathHistory();
					String cwd = stripTrailingSeparator(paths.getLast());
					localChild.setPath(paths.getLast());
					// Every earlier path is rebased onto the current one: with paths A/ and B/,
					// pending entries under A become the same entries under B.
					if (pendingPaths != null)
					{
						ArrayList<String> old = new ArrayList<>(paths.subList(0, paths.size() - 1));
						for (String p : old)
						{
							String scwd = stripTrailingSeparator(p);
							replacePathPrefix(pendingPaths, scwd, cwd, fType);
						}
					}

					// For live fragments the immutable owner moves from the cloud-side path to the
					// local path.
					if (f.getType() == FragmentType.LIVE)
					{
						String oldCPT = FileNode.childPath(localNode.getPath(), cloudChild.getName());
						namespace.setImmutableOwner(oldCPT, localChild.getPath(), false);
					}

					// getSoleFragment gives a fragment only for a local fragment folder whose
					// single fragment is downloaded with cloud version 0; then the plain cloud
					// folder is merged into it.
					Fragment otherFragment = (localChild.isFragment() && !cloudChild.isFragment()
							? getSoleFragment(localChild) : null);
					// Without such a fragment, a fragment on either side stops recursion: the
					// local folder takes the cloud version, attributes by trash state or MERGE,
					// the fragment type, and its pending entry is dropped.
					if (localChild.isFragment() || cloudChild.isFragment())
					{
						if (otherFragment == null)
						{
							Loggers.mergeLogger.info("MERGE: Stop merging on rename, one of the nodes is a fragment. Local: {} | inode {} | isFragment {} vs Cloud: {} | inode {} | isFragment {}", localChild.getName(), localChild.getInode(), localChild.isFragment(), cloudChild.getName(), cloudChild.getInode(), cloudChild.isFragment());
							localChild.setVersion(cloudChild.getVersion());
							if (fType == FragmentType.TRASH)
							{
								boolean hasLocalTrash = localChild.getTrashedAt() > 0;
								boolean hasCloudTrash = cloudChild.getTrashedAt() > 0;
								if (hasLocalTrash)
								{
									mergeXAttrs(cloudChild, localChild, RollbackXAttrMerge.KEEP_LOCAL, true);
								}
								else if (hasCloudTrash)
								{
									mergeXAttrs(cloudChild, localChild, RollbackXAttrMerge.KEEP_CLOUD, false);
								}
							}
							else
							{
								mergeXAttrs(cloudChild, localChild, RollbackXAttrMerge.MERGE, true);
							}
							localChild.setType(NodeType.FRAGMENT);
							repository.saveNode(localChild);
							if (pendingPaths != null)
							{
								pendingPaths.remove(localChild.getHandle());
							}
							continue;
						}
					}
					if (otherFragment != null)
					{
						Loggers.mergeLogger.info("MERGE: Local split not in the cloud yet, merging the plain cloud folder into it: {} | inode = {}", localChild.getName(), localChild.getInode());
						localChild.setFragments(Set.of(otherFragment));
						mergeDirectory(otherFragment, entry.getValue().getFragmentType(), localChild, cloudChild, cloudBuildContexts.get(entry.getKey()), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, true, otherFragment.isSynced() && otherFragment.hasLocalChanges());
					}
					else
					{
						Fragment localFrag = localChild.getFragment();
						mergeDirectory(localFrag != null ? localFrag : f, entry.getValue().getFragmentType(), localChild, cloudChild, cloudBuildContexts.get(entry.getKey()), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, true, f.isSynced() && f.hasLocalChanges());
					}
				}
				else
				{
					// A locally renamed file that the cloud trashed, where the local operation
					// neither restored nor trashed it, goes to resolveMoveConflict under this
					// folder's handle.
					if (fType == FragmentType.TRASH && cloudChild.getTrashedAt() > 0 && !entry.getValue().wasRestored() && !entry.getValue().wasTrashed())
					{
						Loggers.mergeLogger.info("MERGE: Local live file rename with trash from cloud. Local name: {} | inode: {}, Cloud name: {} | inode: {}", localChild.getName(), localChild.getInode(), cloudChild.getName(), cloudChild.getInode());

						resolveMoveConflict(f, fType, localParent, localChild, cloudChild, entry.getValue());
					}
					else
					{
						// Any other renamed file is merged at file level under its own parent's
						// handle, marked as renamed; if that handle cannot be opened the file is
						// left as is.
						Fragment localFrag = localChild.getFragment();
						FolderHandle ph = openNodeHandle(localChild.getParent().getHandle());

						if (ph != null)
						{
							try
							{
								mergeFragment(localFrag != null ? localFrag : f,
									entry.getValue().getFragmentType(),
									ph, localChild, cloudChild, true, entry.getValue().wasTrashed(), entry.getValue().wasTrashed(), updateUsage);
							}
							finally
							{
								closeHandle(ph);
							}
						}
					}
				}

				// The renamed node's pending entry is dropped after its merge.
				if (pendingPaths != null)
				{
					pendingPaths.remove(localChild.getHandle());
				}
			}

			// Recursive merges for matched children: files at file level under this folder's
			// handle, folders by recursion that applies the cloud name (not a local rename).
			for (String name : toMerge)
			{
				if (cloudChilds.get(name).isFile())
				{
					mergeFragment(f, fType, localParent, localChilds.get(name), cloudChilds.get(name), false, false, false, updateUsage);
				}
				else
				{
					Fragment otherFragment = (localChilds.get(name).isFragment() && !cloudChilds.get(name).isFragment()
							? getSoleFragment(localChilds.get(name)) : null);
					if (localChilds.get(name).isFragment() || cloudChilds.get(name).isFragment())
					{
						if (otherFragment == null)
						{
							Loggers.mergeLogger.info("MERGE: Stop regular merge, one of the nodes is a fragment. Local: {} | inode {} | isFragment {} vs Cloud: {} | inode {} | isFragment {}", localChilds.get(name).getName(), localChilds.get(name).getInode(), localChilds.get(name).isFragment(), cloudChilds.get(name).getName(), cloudChilds.get(name).getInode(), cloudChilds.get(name).isFragment());
							// A fragment on either side without a sole fragment: the local folder
							// takes the cloud version and name, becomes a fragment, and merges
							// revision and attributes without recursion.
							localChilds.get(name).setVersion(cloudChilds.get(name).getVersion());
							if (!cloudChilds.get(name).getName().equals(localChilds.get(name).getName()))
							{
								localChilds.get(name).setName(cloudChilds.get(name).getName());
							}
							localChilds.get(name).setType(NodeType.FRAGMENT);
							if (fType == FragmentType.TRASH)
							{
								boolean hasLocalTrash = localChilds.get(name).getTrashedAt() > 0;
								boolean hasCloudTrash = cloudChilds.get(name).getTrashedAt() > 0;
								mergeRevision(localChilds.get(name), cloudChilds.get(name));
								if (hasLocalTrash)
								{
									mergeXAttrs(cloudChilds.get(name), localChilds.get(name),
										RollbackXAttrMerge.KEEP_LOCAL, true);
								}
								else if (hasCloudTrash)
								{
									mergeXAttrs(cloudChilds.get(name), localChilds.get(name),
										RollbackXAttrMerge.KEEP_CLOUD, false);
								}
							}
							else
							{
								mergeXAttrs(cloudChilds.get(name), localChilds.get(name),
									RollbackXAttrMerge.MERGE, isLocalRename);
							}
							repository.saveNode(localChilds.get(name));
							if (pendingPaths != null)
							{
								pendingPaths.remove(localChilds.get(name).getHandle());
							}
							if (keepFragments != null)
							{
								keepFragments.remove(localChilds.get(name).getHandle());
							}
							continue;
						}
					}
					// The local folder's path is set under this folder before recursion.
					localChilds.get(name).setPath(FileNode.childPath(localNode.getPath(), name));
					if (otherFragment != null)
					{
						Loggers.mergeLogger.info("MERGE: Local split not in the cloud yet, merging the plain cloud folder into it: {} | inode = {}", name, localChilds.get(name).getInode());
						localChilds.get(name).setFragments(Set.of(otherFragment));
						mergeDirectory(otherFragment, fType, localChilds.get(name), cloudChilds.get(name), cloudBuildContexts.get(name), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, otherFragment.isSynced() && otherFragment.hasLocalChanges());
					}
					else
					{
						mergeDirectory(f, fType, localChilds.get(name), cloudChilds.get(name), cloudBuildContexts.get(name), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, f.isSynced() && f.hasLocalChanges());
					}
				}
				// A merged child is no longer pending or kept.
				if (pendingPaths != null)
				{
					pendingPaths.remove(localChilds.get(name).getHandle());
				}
				if (keepFragments != null)
				{
					keepFragments.remove(localChilds.get(name).getHandle());
				}
			}

			//one side is a file and the other a folder
			for (String name : fileFolderClashes)
			{
				// mergeChildFragments first moves whichever side has a merge target to a conflict
				// name; a cloud folder is then saved and, unless it is a fragment, its children
				// are built from the listing.
				FileNode localChild = localChilds.get(name);
				FileNode cloudChild = cloudChilds.get(name);
				mergeChildFragments(f, fType, localParent, localChild, cloudChild, keepFragments, pendingPaths, updateUsage);
				if (!cloudChild.isFile())
				{
					boolean childAdded = false;
					ZalnetiaPair<FileNode, Boolean> pair = new ZalnetiaPair<>(null, false);
					repository.saveNode(cloudChild);
					BatchWriter va = repository.createWriteBatch();
					FolderHandle ph = openParentHandle(cloudChild);
					if (!cloudChild.isFragment())
					{
						ChildIterator childIterator = new ChildIterator(cloudBuildContexts.get(cloudChild.getName()));
						while (childIterator.hasNext())
						{
							ChildIterator.ChildRef ref = childIterator.next();
							try
							{
								FileNode child = buildRecursive(f, fType, ph, ref.getEntry(), ref.getContext(),
									keepFragments, pendingPaths, deletedNodeMigrator, new StringBuilder(cloudChild.getPath()), updateUsage);
								if (child != null)
								{
									cloudChild.addChild(child.getName(), child.getPair(), true, ph);
									childAdded = true;
								}
							}
							catch (ReasonException ignored)
							{

							}
						}
						if (childAdded)
						{
							repository.writeNode(cloudChild, va);
						}
					}
					// A free inode is registered to the cloud folder; a taken one goes to
					// mergeCloudMove, and the pair is registered unless mergeCloudMove reports the
					// local change was kept.
					if (!repository.hasInodeKeyPair(cloudChild.getInode()))
					{
						repository.putInodeKeyPair(cloudChild.getPair(), va);
					}
					else
					{
						if (cloudChild.getPath() != null)
						{
							cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
						}
						pair = mergeCloudMove(f, cloudChild, repository.getInodeKeyPair(cloudChild.getInode()), keepFragments, pendingPaths);
						if (!pair.getV())
						{
							repository.putInodeKeyPair(cloudChild.getPair(), va);
						}
					}
					// The cloud folder is linked here when mergeCloudMove returned a node; with
					// the flag true that node also gets this folder as parent.
					if (pair.getK() != null)
					{
						localNode.addChild(cloudChild.getName(), cloudChild.getPair(), true, localParent);
						repository.writeNode(localNode, va);
						if (pair.getV())
						{
							pair.getK().setParent(localNode.getPair());
							repository.writeNode(pair.getK(), va);
						}
						if (cloudChild.getPath() != null)
						{
							cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
						}
					}
					va.commit();
				}
			}

			// Clears the pending renames under every collected folder path.
			for (String name : removeFromList)
			{
				clearMatchingRenames(pendingPaths, name, f.getType());
			}
			// A folder that roots this fragment takes the fragment's name when one is set.
			if (f.getInode() == localNode.getInode() && f.getName() != null)
			{
				localNode.setName(f.getName());
			}
			// The cloud version is set last, after every child step, and the folder is saved.
			localNode.setVersion(cloudNode.getVersion());
			repository.saveNode(localNode);
		}
		finally
		{
			// The merging flag is cleared and every collected handle released even when a step
			// throws.
			localNode.setMerging(false);
			closeHandles(openedHandles);
		}
	}

  /**
   * Deletes a fragment root that was left over because its parent fragment was not downloaded.
   */
  private void deleteLeftoverRoot(FileNode fragmentRoot) {
    Loggers.mergeLogger.info("MERGE: deleting leftover fragment root, parent fragment "
                             + "not downloaded: {} | Pair: {}", fragmentRoot.getName(), fragmentRoot.getPair());
    // Deletes only by node id, staged and committed in its own batch.
    BatchWriter batch = repository.createWriteBatch();
    repository.deleteNodeById(fragmentRoot.getNodeId(), batch);
    batch.commit();
  }

  /**
   * Whether the node found through this node's pair key exists, has version info linking back
   * to this node's counterpart inode, and carries this node's name without its suffix.
   */
  private boolean isPairedWithParent(FileNode parentNode) {
    // The pair key for the node's inode leads to its partner node, loaded by node id.
    CacheValue pair = repository.getInodeKeyPair(TrashInodes.pairKey(parentNode.getInode()));
    FileNode parent = (pair == null) ? null : repository.loadNode(pair.getNodeId(), false);
    // A missing partner or one without version info gives false before the inode and name
    // comparisons run.
    return parent != null && parent.getVersionInfo() != null &&
           parentNode.getVersionInfo().getInode() ==
           TrashInodes.counterpartInode(parent.getVersionInfo().getInode()) &&
           TrashInodes.stripSuffix(parentNode.getName()).equals(parent.getName());
  }

  /**
   * Resolves the folder found through this node's pair key when that folder has a tracked
   * rename in the rename map, an unfinished rename operation and mergeable children. Returns it
   * with its path prefix set to its live path, or null.
   */
  private FileNode resolveMovedFolder(FileNode folder, Map<Long, PendingPaths> renameMap,
                                      List<FolderHandle> handles) {
    // Returns null when there is no rename map, the folder has data size 0 or its inode is already
    // registered.
    if (renameMap == null || folder.getDataSize() == 0 || repository.getInodeKeyPair(folder.getInode()) != null) {
      return null;
    }
    CacheValue shadowerPair = repository.getInodeKeyPair(TrashInodes.pairKey(folder.getInode()));
    // Only a partner that has an entry in the rename map qualifies.
    if (shadowerPair == null || !renameMap.containsKey(shadowerPair.getNodeId())) {
      return null;
    }
    FolderHandle shadowerHandle = openNodeHandle(shadowerPair.getNodeId());
    if (shadowerHandle == null) {
      return null;
    }
    // The handle joins the caller's list, so it stays open for the following merge and is released
    // by the caller.
    handles.add(shadowerHandle);
    FileNode shadower = shadowerHandle.getFolder();
    NodeOperation ownOperation = repository.getNodeOperation(shadower.getOperationKey());
    // The partner must have an old, non-trash rename, must not be a tombstone, must carry version
    // info, and its children must pass canMergeChildren.
    if (ownOperation != null && ownOperation.getNodeType() == NodeOperationType.RENAME
        && !ownOperation.isNew() && !ownOperation.wasTrashed() && !shadower.isTombstone()
        && shadower.getVersionInfo() != null && canMergeChildren(shadower)) {
      try {
        // The live node for the partner's node id supplies the path prefix; without a live path no
        // merge is attempted.
        FileNode liveNode = lookupNode(shadower.getNodeId(), null, true, FragmentType.LIVE);
        if (liveNode == null || liveNode.getParentPath() == null) {
          return null;
        }
        shadower.setPathPrefix(liveNode.getParentPath());
        return shadower;
      } catch (StateException stateException) {
        // A StateException is only logged, and null is returned.
        Loggers.mergeLogger.warn("MERGE: no path for the moved live folder {} | inode = {}",
                                 shadower.getName(), shadower.getInode(), stateException);
      }
    }
    return null;
  }

  /**
   * Whether every direct child that is not a dummy is neither a tombstone nor has a registered
   * counterpart inode, and whose own children, recursively, pass the same check.
   */
  private boolean canMergeChildren(FileNode folder) {
    // Walks the subtree depth-first; the first blocking child ends the walk with false.
    for (CacheValue childValue : folder.getChildren().values()) {
      FileNode child = repository.loadNode(childValue.getNodeId(), false);
      if (child == null || child.isDummy()) {
        continue;
      }
      // A tombstone child, or one whose counterpart inode is registered, blocks the merge; so does
      // a child whose handle cannot be opened.
      if (child.isTombstone() ||
          repository.getInodeKeyPair(TrashInodes.counterpartInode(child.getInode())) != null) {
        return false;
      }
      FolderHandle childHandle = openNodeHandle(child.getNodeId());
      if (childHandle == null) {
        return false;
      }
      try {
        if (!canMergeChildren(childHandle.getFolder())) {
          return false;
        }
      } finally {
        // Each child handle is released as soon as its subtree is checked.
        closeHandle(childHandle);
      }
    }
    return true;
  }

  /**
   * Merges the source folder into the place of the dummy under the parent: the source is
   * marked deleted at its old place, reattached with the dummy's name and data size, its
   * children are moved along, and the parent is relinked to it.
   */
  private void mergeDirectory(FileNode source, FileNode parent, FolderHandle parentHandle,
                              FileNode dummy, Fragment dummyFragment,
                              Map<Long, PendingPaths> renameMap, List<FolderHandle> handles) {
    // All writes share one batch, committed near the end; the path prefix is set only after the
    // commit.
    BatchWriter batch = repository.createWriteBatch();
    String sourceName = source.getName();
    String sourcePath = source.getParentPath();
    String destinationPath = FileNode.joinPath(parent.getParentPath(), dummy.getName());

    // Detach the source's entry from the folder its version info points at.
    FolderHandle ownShadowerHandle = openNodeHandle(source.getVersionInfo().getFileVersion());
    if (ownShadowerHandle != null) {
      handles.add(ownShadowerHandle);
      FileNode ownShadower = ownShadowerHandle.getFolder();
      // The entry is reattached only while that folder still lists the source under its name; then
      // the folder is written and its live fragment cleaned up.
      if (isSameChildEntry(ownShadower, sourceName, source.getPair())) {
        ownShadower.reattachTo(sourceName, false, ownShadowerHandle);
        repository.writeNode(ownShadower, batch);
        cleanupFragment(ownShadower, sourceName, FragmentType.LIVE);
      }
    }

    // markDeleted runs first, so the delete operation records the source's old node id;
    // reattachNode then switches the id to the counterpart inode.
    markDeleted(source, batch);
    renameMap.remove(source.getNodeId());
    reattachNode(source, dummy.getName(), dummy.getDataSize(), parent.getPair(), batch);
    // Children follow from the source's old path to the destination path, with the dummy's data
    // size for children that have none.
    mergeChildren(source, sourcePath, destinationPath, dummy.getDataSize(), renameMap, handles, batch);

    repository.writeNode(source, batch);
    // The parent now maps the dummy's name to the source's pair.
    parent.linkToParent(dummy.getName(), source.getPair(), true, parentHandle);
    repository.writeNode(parent, batch);
    removeChildFragment(parent, dummy.getName());
    // The dummy's fragment is passed to removeFragment only when it has no local changes.
    if (!dummyFragment.hasLocalChanges()) {
      removeFragment(dummyFragment);
    }
    batch.commit();
    source.setPathPrefix(destinationPath);
  }

  /**
   * Moves each direct child of a merged directory onto the destination path. A dummy child
   * gets a tracked rename; any other child is marked deleted (or loses its pending create),
   * reattached, re-created as a trash create operation, and its own children follow.
   */
  private void mergeChildren(FileNode oldDir, String path, String newParentPath, long dataSize,
                             Map<Long, PendingPaths> renameMap, List<FolderHandle> handles,
                             BatchWriter batch) {
    // Shadow children are reopened through a handle that joins the caller's list; a child that
    // cannot be opened is skipped.
    for (CacheValue childValue : oldDir.getChildren().values()) {
      FileNode child = repository.loadNode(childValue.getNodeId(), false);
      if (child == null) {
        continue;
      }
      if (child.isShadow()) {
        FolderHandle childHandle = openNodeHandle(child.getNodeId());
        if (childHandle == null) {
          continue;
        }
        handles.add(childHandle);
        child = childHandle.getFolder();
      }
      String subPath = FileNode.joinPath(path, child.getName());
      String newSubPath = FileNode.joinPath(newParentPath, child.getName());
      // Each child takes the moved folder's pair, and a data size of 0 is filled with the given
      // one.
      child.setPair(oldDir.getPair());
      if (child.getDataSize() == 0) {
        child.setDataSize(dataSize);
      }

      // Dummy children only get a trash rename from the old path to the new one.
      if (child.isDummy()) {
        recordRename(child, subPath, newSubPath, batch);
      } else {
        // A pending create or new operation is dropped; any other child gets a delete operation
        // instead.
        NodeOperation existingOperation = repository.getNodeOperation(child.getOperationKey());
        if (existingOperation != null &&
            (existingOperation.getNodeType() == NodeOperationType.CREATE || existingOperation.isNew())) {
          repository.deleteNodeOperation(child.getOperationKey(), batch);
        } else {
          markDeleted(child, batch);
        }
        renameMap.remove(child.getNodeId());
        reattachNode(child, child.getName(), dataSize, oldDir.getPair(), batch);
        // The reattached child gets a new trash CREATE operation carrying its data size, then its
        // own children follow one level deeper.
        repository.putNodeOperation(new NodeOperation(
                child.getOperationKey(), child.getInode(), child.getNodeId(), NodeOperationType.CREATE,
                child.getCloudVersion(), System.currentTimeMillis(), true, false, false,
                null, false, child.getDataSize(), FragmentType.TRASH), batch);
        mergeChildren(child, subPath, newSubPath, dataSize, renameMap, handles, batch);
      }
      repository.writeNode(child, batch);
    }
  }

  /**
   * Stages a live delete operation for the node; when a rename is pending, its path history
   * is carried over.
   */
  private void markDeleted(FileNode node, BatchWriter batch) {
    // A pending rename's path history is carried into the delete operation; any other operation
    // gives null.
    NodeOperation existingOperation = repository.getNodeOperation(node.getOperationKey());
    List<String> pathHistory = (existingOperation != null &&
            existingOperation.getNodeType() == NodeOperationType.RENAME) ? existingOperation.getPathHistory() : null;
    repository.putNodeOperation(new NodeOperation(
            node.getOperationKey(), node.getInode(), node.getNodeId(), NodeOperationType.DELETE,
            node.getCloudVersion(), System.currentTimeMillis(), false, true, false,
                    pathHistory, false, 0, FragmentType.LIVE), batch);
  }

  /**
   * Moves the node to its counterpart inode under the given parent pair and name: its old inode
   * pair is removed when it still points at this node, and the new pair is registered.
   */
  private void reattachNode(FileNode node, String name, long dataSize, CacheValue parent, BatchWriter batch) {
    // The old inode pair is deleted only while it still names this node, so a pair taken over by
    // another node stays.
    CacheValue registered = repository.getInodeKeyPair(node.getInode());
    if (registered != null && registered.getNodeId() == node.getNodeId()) {
      repository.deleteInodeKeyPair(node.getInode(), batch);
    }
    // The node id becomes the counterpart of the inode, and the parent key is derived from the
    // operation key.
    node.setNodeId(TrashInodes.counterpartInode(node.getInode()));
    node.setParentKey(TrashInodes.parentOf(node.getOperationKey()));
    node.setName(name);
    if (node.getDataSize() == 0) {
      node.setDataSize(dataSize);
    }
    node.setPair(parent);
    node.setModified(true);
    // Registered after the node's pair was replaced, so the new pair is the one stored.
    repository.putInodeKeyPair(node.getPair(), batch);
  }

  /**
   * Stages a trash rename from the old to the new path, carrying over the deleted versions of a
   * pending version operation. Nothing is staged when another kind of operation is pending.
   */
  private void recordRename(FileNode node, String oldPath, String newPath, BatchWriter batch) {
    // Any pending operation other than VERSION takes precedence, and no rename is recorded.
    NodeOperation prior = repository.getNodeOperation(node.getOperationKey());
    if (prior != null && prior.getNodeType() != NodeOperationType.VERSION) {
      return;
    }
    NodeOperation nodeOperation = new NodeOperation(
            node.getOperationKey(), node.getInode(), node.getNodeId(), NodeOperationType.RENAME, node.getCloudVersion(),
            System.currentTimeMillis(), false, true, false, new ArrayList<>(List.of(oldPath, newPath)),
            false, node.getDataSize(), FragmentType.TRASH);
    // Deleted versions of a pending VERSION operation are copied into the rename.
    if (prior != null && prior.getVersionsDeleted() != null) {
      for (VersionInfo hot : prior.getVersionsDeleted()) {
        nodeOperation.addVersionDeleted(hot);
      }
    }
    repository.putNodeOperation(nodeOperation, batch);
    node.setModified(true);
  }

  /**
   * Removes the node's fragment of the given type unless it has local changes; a tombstone is
   * handed to removeChildFragment instead.
   */
  private void cleanupFragment(FileNode fragmentRoot, String path, FragmentType fragmentType) {
    // A tombstone root hands the path to removeChildFragment; otherwise the node's fragment of the
    // given type is passed to removeFragment when it has no local changes.
    if (fragmentRoot.isTombstone()) {
      removeChildFragment(fragmentRoot, path);
    } else {
      Fragment fragment = metadataManager.getFragmentForNode(fragmentRoot, fragmentType);
      if (fragment != null && !fragment.hasLocalChanges()) {
        removeFragment(fragment);
      }
    }
  }

  /**
   * The node's only fragment when it has cloud version 0 and is downloaded, else null.
   */
  private Fragment getSoleFragment(FileNode file) {
    // Returns null unless the node has exactly one fragment.
    Map<?, Fragment> fragments = file.getFragments();
    if (fragments == null || fragments.size() != 1) {
      return null;
    }
    Fragment fragment = fragments.values().iterator().next();
    return (fragment.getCloudVersion() == 0L && fragment.isDownloaded()) ? fragment : null;
  }

  /** Whether a pending fragment delete operation exists whose key resolves to the given id. */
  private boolean hasPendingDelete(long inode) {
    // Scans every stored fragment operation and compares the id parsed from each key.
    return repository.getAllFragmentOperations().values().stream()
            .anyMatch(fragmentOperation -> fragmentOperation.getOpType() == FragmentOperationType.DELETE
                             && DirectoryMetadataCodec.parseKeyId(fragmentOperation.getKey()) == inode);
  }

  /**
   * Adds the source's path joined with the destination's name, marked as a directory by the
   * trailing slash, followed by the tracked rename paths of the operation, or else its recorded
   * path history.
   */
  private void addRenameEntry(FileNode source, FileNode destination, NodeOperation operation,
                              Map<Long, PendingPaths> renameMap, List<String> entries) {
    // The first entry ends with the separator, so clearMatchingRenames treats it as a folder path;
    // the tracked rename is looked up by the operation's db pointer.
    entries.add(FileNode.joinPath(source.getParentPath(), destination.getName()) + Constants.SLASH_STRING);
    PendingPaths pending = (renameMap == null) ? null : renameMap.get(operation.getDbPointer());
    List<String> paths = (pending != null) ? pending.getPaths() : operation.getPathHistory();
    if (paths != null) {
      entries.addAll(paths);
    }
  }

  /** Whether a pending fragment delete operation exists whose key resolves to the given id. */
  private boolean hasPendingDeleteFor(long inode) {
    return repository.getAllFragmentOperations().values().stream()
            .anyMatch(fragmentOperation -> fragmentOperation.getOpType() == FragmentOperationType.DELETE
                            && DirectoryMetadataCodec.parseKeyId(fragmentOperation.getKey()) == inode);
  }

  /** Marks the counterpart folder of the node as dummy again by resetting its data size. */
  public void makeFolderDummy(FileNode fragmentNode, BatchWriter batch) {
    // A missing pair or node leaves nothing staged.
    CacheValue pair = repository.getInodeKeyPair(TrashInodes.counterpartInode(fragmentNode.getInode()));
    if (pair != null) {
      FileNode rootDir = repository.loadNode(pair.getNodeId(), true);
      if (rootDir != null) {
        rootDir.setDataSize(0);
        repository.writeNode(rootDir, batch);
        Loggers.mergeLogger.info("MERGE: folder {} | inode = {} is dummy again",
                                 rootDir.getName(), rootDir.getInode());
      }
    }
  }

  /**
   * Removes the renames below a renamed folder's path from the given rename map, as well as all nested renames.
   */
  private void clearMatchingRenames(Map<Long, PendingPaths> renames, String path, FragmentType prefix) {
    // Only need to clear children of renamed folders.
    if(!path.endsWith(Constants.SLASH_STRING)) {
      return;
    }

    // Make a wrapper set to avoid concurrent modification.
    Map<Long, PendingPaths> entries = new HashMap<>();
    for (Map.Entry<Long, PendingPaths> entry : renames.entrySet()) {
      // For live clean-up, pinned entries match whatever their type.
      boolean isPinned = (prefix == FragmentType.LIVE && entry.getValue().isPinned());
      // Matches entries whose first path starts with the folder path, ignoring case: folder "/A/"
      // matches "/a/b.txt".
      if((entry.getValue().getType() == prefix || isPinned) && CommonUtils.startsWithIgnoreCase(entry.getValue().getPaths().getFirst(), path)) {
        Loggers.mergeLogger.info("MERGE: cleared rename for {} via mergeDir", entry.getValue().getPaths().getFirst());
        // A live entry hands its immutable owner from its first path to its last before it is
        // dropped.
        if(entry.getValue().getType() == FragmentType.LIVE) {
          namespace.setImmutableOwner(entry.getValue().getPaths().getFirst(), entry.getValue().getPaths().getLast(), false);
        }
        entries.put(entry.getKey(), entry.getValue());
      }
    }

    // Entries are removed after the scan, then each removed entry's own paths are cleared
    // recursively; every call removes what it matched, so the recursion ends once no entry
    // matches.
    for (Map.Entry<Long, PendingPaths> entry : entries.entrySet()) {
      renames.remove(entry.getKey());
      entry.getValue().getPaths().forEach(x -> clearMatchingRenames(renames, x, prefix));
    }
  }

  /**
   * Saves the node and links it back under the root folder, registering its inode pairs again.
   * For a dummy the fragment's usage can be updated as well.
   */
  private void safeguardMerge(Fragment fragment, FileNode fileNode, FileNode rootDir,
                              FolderHandle rootDirHandle, boolean updateStatisticsToggle) {
    Loggers.mergeLogger.info("MERGE: safeguard: {} | inode = {}", fileNode.getName(), fileNode.getInode());
    // The node is saved outside the batch; pairs and the parent link are committed together.
    repository.saveNode(fileNode);
    BatchWriter batch = repository.createWriteBatch();
    // A dummy registers every inode of its record and can add usage; any other node registers only
    // its own pair.
    if (fileNode.isDummy()) {
      if (updateStatisticsToggle) {
        UsageTracker.addLive(fragment, fileNode.getBytes());
        ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(
            fileNode, directoryService.getVolumeSettings(namespace.getNamespaceId()));
        long canonicalHot = cost.getHotBytes();
        if (canonicalHot > 0) {
          UsageTracker.addHot(fragment, canonicalHot);
        }
        long coldEstimate = cost.getColdBytes();
        if (coldEstimate > 0) {
          UsageTracker.addPending(fragment, coldEstimate);
        }
      }
      for (Inode inode : fileNode.getInodeRecord().getInodes()) {
        repository.putInodeKeyPair(new CacheValue(inode.getInode(), fileNode.getNodeId()), batch);
      }
      if (fileNode.getParentPath() != null) {
        fileNode.setPathPrefix(FileNode.joinPath(rootDir.getParentPath(), fileNode.getName()));
      }
    } else {
      repository.putInodeKeyPair(fileNode.getPair(), batch);
      if (fileNode.getParentPath() != null) {
        fileNode.setPathPrefix(FileNode.joinPath(rootDir.getParentPath(), fileNode.getName()));
      }
    }
    // The root folder links the node under its name and is written in the same batch.
    rootDir.linkToParent(fileNode.getName(), fileNode.getPair(), false, rootDirHandle);
    repository.writeNode(rootDir, batch);
    batch.commit();
  }

  /** Same as processNodeDeletion, passing isTopLevelMerge on as the children's top-level flag. */
  private boolean shouldDeleteNode(FileNode node, FolderHandle nodeHandle, FolderHandle parentHandle,
                                   Map<Long, Fragment> unreferencedInodes, boolean isMerge,
                                   boolean allowPrune, Fragment fragment, boolean isDeleteAction,
                                   boolean isTopLevelMerge) {
    return processNodeDeletion(node, nodeHandle, parentHandle, unreferencedInodes, isMerge, allowPrune,
                               fragment, isDeleteAction, isTopLevelMerge, isTopLevelMerge);
  }

  /**
   * Checks, recursing into a folder's children, whether the node is to be kept, and deletes it
   * otherwise. Kept unreferenced nodes may be recorded in unreferencedInodes, and a kept folder
   * may reset its counterpart folder to dummy.
   * @param node the node to process
   * @param nodeHandle the handle of the node
   * @param parentHandle the handle of the node's parent
   * @param fragment the fragment whose usage is released when a file is deleted and isDeleteAction is set
   * @param allowPruneOnCascade the top-level flag passed on to the children
   * @return true if the node is kept, false if it is null, was deleted or has a pending delete
   */
  private boolean processNodeDeletion(FileNode node, FolderHandle nodeHandle, FolderHandle parentHandle,
                             Map<Long, Fragment> unreferencedInodes, boolean isMerge,
                             boolean allowPrune, Fragment fragment, boolean isDeleteAction,
                             boolean isTopLevelMerge, boolean allowPruneOnCascade) {
    // A null node counts as not kept.
    if (node == null) {
      return false;
    }

    // A tombstone that still has fragments is kept.
    if (node.isTombstone() && node.getFragments() != null && !node.getFragments().isEmpty()) {
      return true;
    }

    // The parent folder, when a parent handle is given.
    FileNode fileNode = null;
    if (parentHandle != null) {
      fileNode = parentHandle.getFolder();
    }
    if (node.isFolder()) {
      boolean deletedUnreferencedChild = false;
      NodeOperation nodeOperation = repository.getNodeOperation(node.getOperationKey());
      // A renamed folder at the top level of a merge is kept, and for a live inode its trash
      // counterpart is reset to dummy (context 1).
      if (isMerge && isTopLevelMerge && nodeOperation != null && nodeOperation.getNodeType() == NodeOperationType.RENAME) {
        if (!TrashInodes.isTrashInode(node.getInode())) {
          resetDummyFolder(repository.getInodeKeyPair(TrashInodes.counterpartInode(node.getInode())), 1);
        }
        return true;
      }
      Map<?, CacheValue> children = node.getChildren();
      if (children != null) {
        // An empty folder during a merge is kept for a non-conflict create, a new rename, or any
        // rename with allowPrune; otherwise an unreferenced, orphaned or retained one is kept and
        // recorded when allowPrune is set. Anything else falls through to deletion.
        if (children.values().isEmpty() && isMerge) {
          if (nodeOperation != null) {
            if (nodeOperation.getNodeType() == NodeOperationType.CREATE && !nodeOperation.isConflict()) {
              return true;
            }
            if (nodeOperation.getNodeType() == NodeOperationType.RENAME) {
              if (nodeOperation.isNew()) {
                return true;
              } else if (allowPrune) {
                return true;
              }
            }
          }
          if (node.isUnreferenced() || node.isOrphaned() || directoryService.isRetainedInode(node.getInode())) {
            if (allowPrune) {
              if (unreferencedInodes != null) {
                unreferencedInodes.put(node.getNodeId(), fragment);
              }
              return true;
            }
          }
        } else {
          // Children are processed depth-first; deletedUnreferencedChild turns true once some
          // child returns true, and later children are still processed without changing it.
          for (CacheValue childValue : children.values()) {
            FileNode childNode = null;
            FolderHandle childHandle = null;

            // Child loading synchronizes on the string for the child's node id; a shadow child is
            // opened and marked in progress until its processing ends.
            synchronized (DirectoryMetadataCodec.toInternedString(childValue.getNodeId())) {
              childNode = repository.loadNode(childValue.getNodeId(), false);
              if (childNode == null) {
                continue;
              }
              if (childNode.isShadow()) {
                childHandle = openNodeHandle(childNode.getNodeId());
                if (childHandle == null) {
                  continue;
                }
                childNode = childHandle.getFolder();
                childNode.setInProgress(true);
              }
            }
            try {
              if (node.getParentPath() != null) {
                childNode.setPathPrefix(FileNode.joinPath(node.getParentPath(), childNode.getName()));
              }
              if (deletedUnreferencedChild) {
                shouldDeleteNode(childNode, childHandle, nodeHandle, unreferencedInodes, isMerge, allowPrune, fragment, isDeleteAction, allowPruneOnCascade);
              } else {
                deletedUnreferencedChild = shouldDeleteNode(childNode, childHandle, nodeHandle, unreferencedInodes, isMerge, allowPrune, fragment, isDeleteAction, allowPruneOnCascade);
              }
            } finally {
              // childNode is never null here, because a null child continues before the try.
              if (childNode.isShadow()) {
                childNode.setInProgress(false);
                closeHandle(childHandle);
              }
            }
          }
        }
      }
      // A folder with a kept child survives a merge: with allowPrune and no create operation it is
      // recorded as unreferenced, and at the top level a live folder resets its counterpart
      // (context 4).
      if (deletedUnreferencedChild && isMerge) {
        if (allowPrune && (nodeOperation == null || nodeOperation.getNodeType() != NodeOperationType.CREATE) && unreferencedInodes != null) {
          unreferencedInodes.put(node.getNodeId(), fragment);
        }
        if (isTopLevelMerge && !TrashInodes.isTrashInode(node.getInode())) {
          resetDummyFolder(repository.getInodeKeyPair(TrashInodes.counterpartInode(node.getInode())), 4);
        }
        repository.writeNode(node);
        return true;
      }
      // Without kept children, an unreferenced folder with allowPrune is kept, and recorded unless
      // it has a rename.
      if (!deletedUnreferencedChild && allowPrune && node.isUnreferenced()) {
        NodeOperation nodeOperation2 = repository.getNodeOperation(node.getOperationKey());
        if (nodeOperation2 == null || nodeOperation2.getNodeType() != NodeOperationType.RENAME) {
          if (unreferencedInodes != null) {
            unreferencedInodes.put(node.getNodeId(), fragment);
          }
        }
        repository.writeNode(node);
        return true;
      }
      // During a merge, an unreferenced folder with a rename that is top-level or new is kept too
      // (context 3).
      if (!deletedUnreferencedChild && isMerge && node.isUnreferenced()) {
        NodeOperation nodeOperation2 = repository.getNodeOperation(node.getOperationKey());
        if (nodeOperation2 != null && nodeOperation2.getNodeType() == NodeOperationType.RENAME && (isTopLevelMerge || nodeOperation2.isNew())) {
          if (isTopLevelMerge && !TrashInodes.isTrashInode(node.getInode())) {
            resetDummyFolder(repository.getInodeKeyPair(TrashInodes.counterpartInode(node.getInode())), 3);
          }
          repository.writeNode(node);
          return true;
        }
      }

      // Do not allow trashed folders to be deleted if they're still in use by the policy manager.
      synchronized (DirectoryMetadataCodec.toInternedString(node.getNodeId())) {
        if (TrashInodes.isTrashInode(node.getInode()) && directoryService.isInUseByPolicy(node.getInode())) {
          Loggers.mergeLogger.info("MERGE: not deleting because it is in use by the policy manager: {} | Pair: {}", node.getName(), node.getPair());
          repository.writeNode(node);
          return true;
        }
        // The folder record, its operation, its parent entry and its inode pair (only while it
        // names this node) are removed in one batch; dropping a live pair also clears the
        // immutable flag on its path.
        Loggers.mergeLogger.info("MERGE: DELETE RECURSIVE NEW (container): {} | Pair: {}", node.getName(), node.getPair());
        BatchWriter batch = repository.createWriteBatch();
        repository.deleteNodeById(node.getNodeId(), batch);
        repository.deleteNodeOperation(node.getOperationKey(), batch);
        if (fileNode != null) {
          fileNode.reattachTo(node.getName(), false, parentHandle);
        }
        CacheValue childValue = repository.getInodeKeyPair(node.getInode());
        if (childValue != null && childValue.getNodeId() == node.getNodeId()) {
          repository.deleteInodeKeyPair(node.getInode(), batch);
          if (!TrashInodes.isTrashInode(node.getInode()) && node.getParentPath() != null) {
            this.namespace.setImmutableFlag(node.getParentPath(), false);
          }
        }
        if (fileNode != null) {
          repository.writeNode(fileNode, batch);
        }
        batch.commit();
        // false tells the caller the folder is gone.
        return false;
      }
    }
    // A file during a merge: a pending delete returns false without deleting; a non-conflict or
    // new create keeps it; a rename keeps it when new, top-level or with allowPrune. Without an
    // operation, an unreferenced, orphaned or retained file is kept and recorded when allowPrune
    // is set.
    if (isMerge) {
      NodeOperation nodeOperation = repository.getNodeOperation(node.getOperationKey());
      if (nodeOperation != null && nodeOperation.getNodeType() != NodeOperationType.VERSION) {
        if (nodeOperation.getNodeType() == NodeOperationType.DELETE) {
          return false;
        }
        if (nodeOperation.getNodeType() == NodeOperationType.CREATE && (!nodeOperation.isConflict() || nodeOperation.isNew())) {
          return true;
        }

        if (nodeOperation.getNodeType() == NodeOperationType.RENAME) {
          if (nodeOperation.isNew()) {
            return true;
          } else if (isTopLevelMerge) {
            Loggers.mergeLogger.info("MERGE: Keeping renamed node on cleanup {} | {} | parent = {}",
                    node.getName(), node.getInode(), (fileNode == null) ? "null" : fileNode.getInode());
            return true;
          } else if (allowPrune) {
            return true;
          }
        }
      } else if ((node.isUnreferenced() || node.isOrphaned() || directoryService.isRetainedInode(node.getInode())) && allowPrune) {
        if (unreferencedInodes != null) {
          unreferencedInodes.put(node.getNodeId(), fragment);
        }
        return true;
      }
    }
    // The file record, its operation and every version inode pair still naming it are deleted in
    // one batch; the parent entry is reattached only during a merge.
    Loggers.mergeLogger.info("MERGE: DELETE RECURSIVE NEW (file): {} | Pair: {}", node.getName(), node.getPair());
    BatchWriter batch = repository.createWriteBatch();
    repository.deleteNodeById(node.getNodeId(), batch);
    repository.deleteNodeOperation(node.getOperationKey(), batch);
    if (node.getInodeRecord() != null) {
      List<Inode> inodes = node.getInodeRecord().getInodes();
      if (inodes != null) {
        for (Inode inode : inodes) {
          CacheValue value = repository.getInodeKeyPair(inode.getInode());
          if (value != null && value.getNodeId() == node.getNodeId()) {
            repository.deleteInodeKeyPair(inode.getInode(), batch);
          }
        }
      }
    }
    if (isMerge && fileNode != null) {
      fileNode.reattachTo(node.getName(), false, parentHandle);

      repository.writeNode(fileNode, batch);
    }
    batch.commit();

    // Usage is released after the commit and only for a delete action with a fragment: live size,
    // then hot and cold bytes when positive.
    if (fragment != null && isDeleteAction) {
      UsageTracker.releaseLive(fragment, node.getBytes());
      ByteCounts cost = VersionCostCalc.computeVersionCostForBucket(
          node, directoryService.getVolumeSettings(namespace.getNamespaceId()));
      long hotBytes = cost.getHotBytes();
      if (hotBytes > 0) {
        UsageTracker.releaseHot(fragment, hotBytes);
      }
      long coldBytes = cost.getColdBytes();
      if (coldBytes > 0) {
        UsageTracker.releaseCold(fragment, coldBytes);
      }
    }
    return false;
  }

  /**
   * Resets the folder behind the pair to dummy when it holds data, removing its trash fragment
   * when that is downloaded and has no local changes.
   */
  private void resetDummyFolder(CacheValue pair, int context) {
    if (pair == null) {
      return;
    }
    FileNode fileNode = repository.loadNode(pair.getNodeId(), true);
    // Only a folder with data (size above 0) is reset; context only appears in the log.
    if (fileNode != null && fileNode.getDataSize() > 0) {
      fileNode.setDataSize(0);
      fileNode.setModified(true);
      Fragment fragment = metadataManager.getFragmentForNode(fileNode, FragmentType.TRASH);
      // The trash fragment is passed to removeFragment only when downloaded and without local
      // changes.
      if (!fragment.hasLocalChanges() && fragment.isDownloaded()) {
        removeFragment(fragment);
      }
      repository.writeNode(fileNode);
      Loggers.mergeLogger.info("MERGE: folder {} | inode = {} is dummy again on cleanup {}",
                               fileNode.getName(), fileNode.getInode(), context);
    }
  }

  /**
   * Overwrites the metadata of a subtree, children first, and writes each directory it is
   * linked into.
   */
  private void mergeSubtree(FileNode newFileNode, FileNode newDirNode) {
    // Children are handled before the node itself; tombstones and dummies are not descended into.
    if (!newFileNode.isTombstone() && !newFileNode.isDummy()) {
      for (CacheValue childCacheValue : newFileNode.getChildren().values()) {
        FileNode childNode = repository.loadNode(childCacheValue.getNodeId(), false);
        if (childNode != null) {
          mergeSubtree(childNode, newFileNode);
        }
      }
    }
    // A folder that cannot be opened is skipped and the node is left unchanged.
    FolderHandle newDirNodeHandle = openNodeHandle(newDirNode.getNodeId());
    if (newDirNodeHandle != null) {
      try {
        BatchWriter batch = repository.createWriteBatch();
        overwriteMetadata(newFileNode, newDirNodeHandle, batch);
        repository.writeNode(newDirNode, batch);
        batch.commit();
      } finally {
        closeHandle(newDirNodeHandle);
      }
    }
  }

    /**
     * Moves local into the handle's folder: detaches it under its current name, takes the name
     * TrashInodes.resolveTrashKey gives, relinks it, copies the folder's path and stamps mtime;
     * only the node is written, and the caller writes the folder.
     */
    private void overwriteMetadata(FileNode local, FolderHandle folderHandle, BatchWriter batch) {
        FileNode folder = folderHandle.getFolder();
        folder.detachChild(local.getName(), false, folderHandle);
        local.setName(TrashInodes.resolveTrashKey(folder, local.getName()));
        folder.putChild(local.getName(), local.getPair(), false, folderHandle);
        local.setPath(folder.getPath());
        local.setMtime(System.currentTimeMillis());
        this.repository.writeNode(local, batch);
    }

    /**
     * File-level merge of one local file with its cloud counterpart in the handle's folder. Under
     * the file's lock, an unreadable local history is replaced by the cloud node; different inodes
     * produce a conflict copy or drop the local file; for the same inode a non-shared local takes
     * the cloud history and a shared one goes through MetadataMerger, whose decision keeps, merges
     * or splits the content.
     */
    private void mergeFragment(Fragment fragment, FragmentType type, FolderHandle folderHandle, FileNode local, FileNode cloud, boolean renamed, boolean inPlace, boolean isRoot, boolean updateUsage) {
        FileNode folder = folderHandle.getFolder();
        // Same inode and same flags return at once, whatever the names: inode 7 with equal flags
        // on both sides changes nothing.
        if (cloud.getInode() == local.getInode() && cloud.getFlags() == local.getFlags()) {
            return;
        }
        synchronized (local.getLock()) {
            FileHistory localHistory;
            try {
                localHistory = local.getHistoryStrict();
            } catch (ReasonException r) {
                // Local history can't be read: the cloud node replaces the local one.
                BatchWriter batch = this.repository.createWriteBatch();
                this.repository.deleteNodeById(local.getNodeKey(), batch);
                for (Inode inode : cloud.getHistory().getInodes()) {
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getNodeKey()), batch);
                }
                this.repository.writeNode(cloud, batch);
                batch.commit();
                return;
            }
            FileHistory cloudHistory = cloud.getHistory();
            if (local.getInode() != cloud.getInode()) {
                NavigableMap nameMap = folder.getChildren();
                // A shared local file whose first version has the same fop as the cloud's first
                // version only takes the cloud flags.
                if (local.isShared() && cloudHistory.getVersions().get(0).getFop() == localHistory.getVersions().get(0).getFop()) {
                    local.setFlags(cloud.getFlags());
                    this.repository.writeNode(local);
                    return;
                }
                BatchWriter batch = this.repository.createWriteBatch();
                // The local file is unlinked first; its conflict name is chosen from the children
                // map read before the unlink.
                folder.detachChild(local.getName(), false, folderHandle);
                FileVersion localVersion = local.getHistory().getCurrentVersion();
                String conflictName = this.conflictNamer.resolveConflictName(nameMap, local.getName(), localVersion, this.namespace);
                // With a name, the local file becomes a conflict copy holding only its current
                // version, with a fresh ctime, cleared rollback info and a new CREATE operation,
                // and the fragment is passed to removeFragment.
                if (conflictName != null) {
                    Loggers.mergeLogger.info("MERGE: generate metadata conflict, diff ctime: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), local.getHistory().getVersions(), cloud.getHistory().getVersions());
                    FileHistory mergedHistory = new FileHistory(localVersion, local.getHistory().getCtime(), local.getHistory().getNumGenerator());
                    Map objectMap = localVersion.getBlocks();
                    local.getHistory().setCurrentVersion(localVersion);
                    localVersion.setBlocks(objectMap);
                    local.setName(conflictName);
                    RollbackEvents.clearRollbackInfo(local);
                    this.repository.deleteNodeOperation(local.getInode(), batch);
                    local.setCtime(Time.currentMonotonicMillis());
                    local.setHistory(mergedHistory);
                    this.repository.writeNode(local, batch);
                    folder.putChild(local.getName(), local.getPair(), true, folderHandle);
                    removeChildFragment(folder, local.getName());
                    fragment.setLastModified(System.currentTimeMillis());
                    removeFragment(fragment);
                    NodeOperation op = new NodeOperation(local.getInode(), local.getSize(), local.getNodeKey(), NodeOperationType.CREATE, local.getFlags(), System.currentTimeMillis(), true, false, false, null, true, local.getMtime(), type);
                    this.repository.putNodeOperation(op, batch);
                } else {
                    // Without a conflict name the local file, its operation and its inode pairs
                    // still naming it are deleted.
                    this.repository.deleteNodeOperation(local.getInode(), batch);
                    this.repository.deleteNodeById(local.getNodeKey(), batch);
                    for (Inode inode : local.getHistory().getInodes()) {
                        CacheValue cache = this.repository.getInodeKeyPair(inode.getInode());
                        if (cache != null && cache.getNodeId() == local.getNodeKey()) {
                            this.repository.deleteInodeKeyPair(inode.getInode(), batch);
                        }
                    }
                }
                // Either way the cloud node is saved, its inodes registered and linked under its
                // name in the same batch.
                this.repository.saveNode(cloud, batch);
                for (Inode inode : cloud.getHistory().getInodes()) {
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getNodeKey()), batch);
                }
                folder.putChild(cloud.getName(), cloud.getPair(), false, folderHandle);
                this.repository.writeNode(folder, batch);
                batch.commit();
                return;
            }
            // Non-shared local file: usage for the old content is released, the node takes the
            // cloud history, name, mtime and flags, and usage for the new content is added after
            // the commit.
            if (!local.isShared()) {
                if (updateUsage) {
                    UsageTracker.releaseLive(fragment, local.getDataSize());
                    ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(local, this.directoryService.getVolumeSettings(this.namespace.getNamespaceId()));
                    long hotBytes = costs.getHotBytes();
                    if (hotBytes > 0L) {
                        UsageTracker.releaseHot(fragment, hotBytes);
                    }
                    long coldBytes = costs.getColdBytes();
                    if (coldBytes > 0L) {
                        UsageTracker.releaseCold(fragment, coldBytes);
                    }
                }
                BatchWriter batch = this.repository.createWriteBatch();
                local.setHistory(cloud.getHistory());
                local.setName(cloud.getName());
                local.touch();
                local.setMtime(cloud.getMtime());
                local.setFlags(cloud.getFlags());
                // The cached copy is dropped so the next load reads the merged node.
                invalidateNode(local.getNodeKey());
                RollbackEvents.moveRollbackInfo(cloud, local, false);
                for (Inode inode : local.getHistory().getInodes()) {
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), local.getNodeKey()), batch);
                }
                this.repository.writeNode(local, batch);
                batch.commit();
                if (updateUsage) {
                    UsageTracker.addLive(fragment, local.getDataSize());
                    ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(local, this.directoryService.getVolumeSettings(this.namespace.getNamespaceId()));
                    long hotBytes = costs.getHotBytes();
                    if (hotBytes > 0L) {
                        UsageTracker.addHot(fragment, hotBytes);
                    }
                    long coldBytes = costs.getColdBytes();
                    if (coldBytes > 0L) {
                        UsageTracker.addPending(fragment, coldBytes);
                    }
                }
            } else {
                // The deleted versions of the pending operation, or an empty list, are handed to
                // MetadataMerger.
                List visibleVersionsDeleted = new ArrayList();
                NodeOperation op = this.repository.getNodeOperation(local.getInode());
                if (op != null) {
                    visibleVersionsDeleted = Objects.requireNonNullElse(op.getVersionsDeleted(), new ArrayList());
                }
                MergeDecision decision = MetadataMerger.merge(local, cloud, visibleVersionsDeleted);
                // An empty decision keeps the history: flags and attributes come from the cloud,
                // and unless renamed so do mtime and name, with the folder entry moved to the new
                // name.
                if (decision.isEmpty()) {
                    BatchWriter batch = this.repository.createWriteBatch();
                    local.setFlags(cloud.getFlags());
                    mergeXAttrs(cloud, local, RollbackXAttrMerge.MERGE, renamed);
                    if (!renamed) {
                        local.setMtime(cloud.getMtime());
                        String oldName = local.getName();
                        local.setName(cloud.getName());
                        // The old entry is detached only when the node has a path and the folder
                        // still lists the old name.
                        if (isChildNameTaken(folder, oldName, local.getPath())) {
                            folder.detachChild(oldName, false, folderHandle);
                        }
                        folder.putChild(local.getName(), local.getPair(), false, folderHandle);
                        this.repository.writeNode(folder, batch);
                    }
                    this.repository.writeNode(local, batch);
                    batch.commit();
                } else if (decision.getMetadata() != null) {
                    BatchWriter batch = this.repository.createWriteBatch();
                    local.setHistory(decision.getMetadata());
                    local.setFlags(cloud.getFlags());
                    mergeXAttrs(cloud, local, RollbackXAttrMerge.MERGE, renamed);
                    for (Inode inode : local.getHistory().getInodes()) {
                        this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), local.getNodeKey()), batch);
                    }
                    if (!isRoot && !inPlace && !renamed) {
                        local.setMtime(cloud.getMtime());
                        String oldName = local.getName();
                        local.setName(cloud.getName());
                        if (isChildNameTaken(folder, oldName, local.getPath())) {
                            folder.detachChild(oldName, false, folderHandle);
                        }
                        folder.putChild(local.getName(), local.getPair(), false, folderHandle);
                        this.repository.writeNode(folder, batch);
                    }
                    this.repository.writeNode(local, batch);
                    batch.commit();
                } else if (decision.isSkipped()) {
                    BatchWriter batch = this.repository.createWriteBatch();
                    NavigableMap nameMap = folder.getChildren();
                    folder.detachChild(local.getName(), true, folderHandle);
                    // A trash cloud file without mtime gets the current time.
                    if (type == FragmentType.TRASH && cloud.getMtime() == 0L) {
                        cloud.setMtime(System.currentTimeMillis());
                    }
                    // Under a local rename the cloud node keeps the local name, is marked pending,
                    // and the fragment is passed to removeFragment unless downloaded-locked.
                    boolean isRenameOp = (renamed && op != null && op.getNodeType() == NodeOperationType.RENAME);
                    if (isRenameOp) {
                        cloud.setName(local.getName());
                        cloud.setPending(true);
                        fragment.setLastModified(System.currentTimeMillis());
                        if (!fragment.isDownloadedLocked()) {
                            removeFragment(fragment);
                        }
                    }
                    cloud.setPath(folder.getPath());
                    this.repository.saveNode(cloud, batch);
                    for (Inode inode : cloud.getHistory().getInodes()) {
                        this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getNodeKey()), batch);
                    }
                    folder.putChild(cloud.getName(), cloud.getPair(), true, folderHandle);
                    FileVersion localVersion = localHistory.getCurrentVersion();
                    String conflictName = this.conflictNamer.resolveConflictName(nameMap, local.getName(), localVersion, this.namespace);
                    FileHistory mergedHistory = new FileHistory(localVersion, localHistory.getCtime(), localHistory.getNumGenerator());
                    FileNode conflictNode = null;
                    // The local data is not among the cloud inodes: only the metadata conflicts.
                    if (!cloudHistory.getInodes().contains(localVersion.getInode())) {
                        // The local file keeps only its current version under the conflict name,
                        // with unmatched blocks copied, a fresh ctime, cleared rollback info and a
                        // new CREATE operation.
                        if (conflictName != null) {
                            Loggers.mergeLogger.info("MERGE: generate metadata conflict: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), localHistory.getVersions(), cloudHistory.getVersions());
                            Map objectMap = localVersion.getBlocks();
                            localHistory.setCurrentVersion(localVersion);
                            this.conflictNamer.copyUnmatchedBlocks(this.namespace.getNamespaceId(), cloudHistory, localHistory, localVersion);
                            localVersion.setBlocks(objectMap);
                            local.setName(conflictName);
                            local.setHistory(mergedHistory);
                            local.setPending(true);
                            recordRenameOperation(local, op, cloud, isRenameOp, batch);
                            local.setCtime(Time.currentMonotonicMillis());
                            folder.putChild(local.getName(), local.getPair(), true, folderHandle);
                            removeChildFragment(folder, local.getName());
                            RollbackEvents.clearRollbackInfo(local);
                            this.repository.writeNode(local, batch);
                            fragment.setLastModified(System.currentTimeMillis());
                            if (!fragment.isDownloadedLocked()) {
                                removeFragment(fragment);
                            }
                            NodeOperation newOp = new NodeOperation(local.getInode(), local.getSize(), local.getNodeKey(), NodeOperationType.CREATE, local.getFlags(), System.currentTimeMillis(), true, false, false, null, true, local.getMtime(), type);
                            this.repository.putNodeOperation(newOp, batch);
                        } else {
                            // Without a conflict name the local record and its pairs still naming
                            // it are deleted.
                            Loggers.mergeLogger.info("MERGE: could not generate metadata conflict: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), localHistory.getVersions(), cloudHistory.getVersions());
                            recordRenameOperation(local, op, cloud, isRenameOp, batch);
                            this.repository.deleteNodeById(local.getNodeKey(), batch);
                            for (Inode inode : local.getHistory().getInodes()) {
                                CacheValue cache = this.repository.getInodeKeyPair(inode.getInode());
                                if (cache != null && cache.getNodeId() == local.getNodeKey()) {
                                    this.repository.deleteInodeKeyPair(inode.getInode(), batch);
                                }
                            }
                        }
                    } else {
                        Loggers.mergeLogger.info("MERGE: generate data conflict: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", local.getName(), local.getSize(), cloud.getSize(), localHistory.getVersions(), cloudHistory.getVersions());
                        // A data conflict gets a new node built from the local current version's
                        // blocks; only when generateDataConflict succeeds is it saved, registered,
                        // linked and given a CREATE operation, with its blocks marked not in the
                        // cloud.
                        if (conflictName != null) {
                            conflictNode = createNode(this.namespace.getVersion(), conflictName, NodeType.FILE, local.getParentInode(), Time.currentMonotonicMillis(), folder.getPair(), localVersion.getFop());
                            RollbackEvents.moveRollbackInfo(local, conflictNode, true);
                            FileHistory conflictHistory = conflictNode.getHistory();
                            FileVersion conflictVersion = conflictHistory.getCurrentVersion();
                            conflictVersion.getInode().setKey(localVersion.getInodeOrigin());
                            conflictVersion.setBlocks(localVersion.getBlocks());
                            conflictVersion.setInodeId(localVersion.getFileId());
                            conflictNode.updateHistory(conflictHistory);
                            conflictNode.setMtime(cloud.getMtime());
                            if (this.conflictNamer.generateDataConflict(this.namespace.getNamespaceId(), localVersion.getInodeId(), conflictVersion.getInodeId(), conflictVersion.getBlocks())) {
                                conflictVersion.getBlocks().forEach((k, v) -> v.setInCloud(false));
                                conflictNode.setPath(folder.getPath());
                                this.repository.saveNode(conflictNode, batch);
                                this.repository.putInodeKeyPair(new CacheValue(conflictVersion.getInodeId(), conflictNode.getNodeKey()), batch);
                                folder.putChild(conflictNode.getName(), conflictNode.getPair(), true, folderHandle);
                                removeChildFragment(folder, conflictNode.getName());
                                NodeOperation newOp = new NodeOperation(conflictNode.getInode(), conflictNode.getSize(), conflictNode.getNodeKey(), NodeOperationType.CREATE, conflictNode.getFlags(), System.currentTimeMillis(), true, false, false, null, true, conflictNode.getMtime(), type);
                                this.repository.putNodeOperation(newOp, batch);
                                fragment.setLastModified(System.currentTimeMillis());
                                if (!fragment.isDownloadedLocked()) {
                                    removeFragment(fragment);
                                }
                            } else {
                                conflictNode = null;
                                Loggers.systemLogger.error("MERGE: (x) applyDurability - 1: generateDaSConflict() - some error occurred.");
                                Loggers.mergeLogger.error("MERGE: (x) applyDurability - 1: generateDaSConflict() - some error occurred.");
                            }
                        }
                        if (isRenameOp) {
                            recordRenameOperation(local, op, cloud, true, batch);
                        }
                        // The local record is deleted in both data-conflict outcomes.
                        this.repository.deleteNodeById(local.getNodeKey(), batch);
                    }
                    this.repository.writeNode(folder, batch);
                    batch.commit();
                    // The conflict node is queued only after the batch is committed.
                    if (conflictNode != null) {
                        this.conflictNamer.queueConflicts(conflictNode);
                    }
                }
            }
        }
    }

    /**
     * Drops the local operation unless it is a rename on the same inode; for a rename, records a
     * RENAME keyed by the cloud inode and node key that copies the old operation's times, flags,
     * path history, data and deleted versions.
     */
    private void recordRenameOperation(FileNode local, NodeOperation op, FileNode cloud, boolean renamed, BatchWriter batch) {
        if (!renamed || local.getInode() != cloud.getInode()) {
            this.repository.deleteNodeOperation(local.getInode(), batch);
        }
        if (!renamed) {
            return;
        }
        NodeOperation newOp = new NodeOperation(cloud.getInode(), cloud.getSize(), cloud.getNodeKey(), NodeOperationType.RENAME, op.getCtime(), op.getPutTime(), op.isNew(), op.wasTrashed(), op.wasRestored(), op.getPathHistory(), op.isConflict(), op.getDtime(), op.getFragmentType());
        if (op.getVersionsDeleted() != null) {
            for (VersionInfo info : op.getVersionsDeleted()) {
                newOp.addVersionDeleted(info);
            }
        }
        this.repository.putNodeOperation(newOp, batch);
    }

    /**
     * Settles a file/folder name clash before the cloud side is created. A local node with a merge
     * target moves to a conflict name; a cloud node with a merge target is renamed, saved and its
     * inodes registered, resolving each already registered inode through resolveCloudFileConflict.
     */
    private void mergeChildFragments(Fragment fragment, FragmentType type, FolderHandle folderHandle, FileNode local, FileNode cloud, Map<Long, Fragment> fragments, Map<Long, PendingPaths> pending, boolean trackUsage) {
        FileNode folder = folderHandle.getFolder();
        if (local.hasMergeTarget()) {
            synchronized (local.getLock()) {
                BatchWriter batch = this.repository.createWriteBatch();
                FileVersion localVersion = local.getLatestVersion();
                String conflictName = this.conflictNamer.resolveConflictName(folder.getChildren(), local.getName(), localVersion, this.namespace);
                folder.detachChild(local.getName(), true, folderHandle);
                if (conflictName != null) {
                    local.setName(conflictName);
                    local.setPending(true);
                    folder.putChild(local.getName(), local.getPair(), true, folderHandle);
                    removeChildFragment(folder, local.getName());
                    this.repository.writeNode(local, batch);
                    // A renamed local node no longer has a pending entry.
                    pending.remove(Long.valueOf(local.getKey()));
                }
                this.repository.writeNode(folder, batch);
                batch.commit();
            }
        }
        if (cloud.hasMergeTarget()) {
            FileVersion cloudVersion = cloud.getLatestVersion();
            String conflictName = this.conflictNamer.resolveConflictName(folder.getChildren(), local.getName(), cloudVersion, this.namespace);
            if (conflictName != null) {
                cloud.setName(conflictName);
                cloud.setPending(true);
                this.repository.saveNode(cloud);
                if (trackUsage) {
                    UsageTracker.addLive(fragment, cloud.getDataSize());
                }
                BatchWriter batch = this.repository.createWriteBatch();
                boolean fullyMerged = true;
                FileNode lastMerged = cloud;
                // Per version inode: free ones are registered to the cloud node; a taken one is
                // resolved, a null result ends the loop, and a false flag keeps the node under the
                // conflict name and stops with the merge marked partial.
                for (Inode inode : cloud.getHistory().getInodes()) {
                    if (!this.repository.hasInodeKeyPair(inode.getInode())) {
                        this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getNodeKey()), batch);
                        continue;
                    }
                    ZalnetiaPair<FileNode, Boolean> pair = resolveCloudFileConflict(fragment, type, folderHandle, cloud, this.repository.getInodeKeyPair(inode.getInode()), fragments, pending, trackUsage);
                    cloud = pair.getK();
                    if (cloud == null)
                        break;
                    if (!pair.getV().booleanValue()) {
                        cloud.setName(conflictName);
                        this.repository.writeNode(cloud, batch);
                        fullyMerged = false;
                        break;
                    }
                    this.repository.putInodeKeyPair(new CacheValue(inode.getInode(), cloud.getNodeKey()), batch);
                }
                // The cost is added from the final node when fully merged, or from the original
                // cloud node when the loop ended with null.
                if (cloud != null) {
                    folder.putChild(cloud.getName(), cloud.getPair(), true, folderHandle);
                    removeChildFragment(folder, cloud.getName());
                    if (cloud.getParentLink() != null)
                        cloud.setParentLink(FileNode.parentLinkOf(folder.getParentLink(), cloud.getName()));
                    if (fullyMerged && trackUsage) {
                        ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(cloud, this.directoryService.getVolumeSettings(this.namespace.getNamespaceId()));
                        long hotBytes = costs.getHotBytes();
                        if (hotBytes > 0L) {
                            UsageTracker.addHot(fragment, hotBytes);
                        }
                        long coldBytes = costs.getColdBytes();
                        if (coldBytes > 0L) {
                            UsageTracker.addPending(fragment, coldBytes);
                        }
                    }
                    this.repository.writeNode(folder, batch);
                } else if (trackUsage) {
                    ByteCounts costs = VersionCostCalc.computeVersionCostForBucket(lastMerged, this.directoryService.getVolumeSettings(this.namespace.getNamespaceId()));
                    long hotBytes = costs.getHotBytes();
                    if (hotBytes > 0L) {
                        UsageTracker.addHot(fragment, hotBytes);
                    }
                    long coldBytes = costs.getColdBytes();
                    if (coldBytes > 0L) {
                        UsageTracker.addPending(fragment, coldBytes);
                    }
                }
                batch.commit();
            }
            // The local pending entry is dropped whenever the cloud had a merge target, even
            // without a conflict name.
            pending.remove(Long.valueOf(local.getKey()));
        }
    }

    /**
     * Recursively builds a node and, for containers, its children.
     *
     * @param fragment The fragment where buildRecursive was called
     * @param fragType The type which we are building. Live or Trash
     * @param folder The handle of the parent folder
     * @param node The node data
     * @param curPathBldr The build context of the node's children
     * @param fragmentsMap The map of fragments - so we can fix in context
     * @param revisions The map of revisions we might need to fix if we have merged something
     * @param deletedNodeMigrator The migrator to call, may be null
     * @param curPath The partial path we got so far
     * @param updateStats Whether usage statistics are updated
     * @return The built node, or null if nothing was built here
     */
    private FileNode buildRecursive(
            Fragment fragment,
            FragmentType fragType,
            FolderHandle folder,
            ArrayNode node,
            BuildContext curPathBldr,
            Map<Long, Fragment> fragmentsMap,
            Map<Long, PendingPaths> revisions,
            DeletedNodeMigrator deletedNodeMigrator,
            StringBuilder curPath,
            boolean updateStats) throws ReasonFailureException, ReasonException {
        FileNode folderNode = folder.getFolder();
        // The node is decoded with the parent folder's pair.
        FileNode mergedNode = new FileNode(node, folderNode.getPair(), namespace);

        // Only for the live fragment type: the migrator takes the node, with its build context
        // when it is a container, and nothing is built here.
        if (deletedNodeMigrator != null
                && deletedNodeMigrator.isMigratable(mergedNode)
                && fragType == FragmentType.LIVE) {
            BuildContext dirOwnerNode = mergedNode.isContainer() ? curPathBldr : null;

            deletedNodeMigrator.handleDeletedNode(
                    fragment, mergedNode, dirOwnerNode, revisions, fragmentsMap, "buildRecursive");

            return null;
        }


        // Files are counted, saved, then each history inode is registered; an inode already taken
        // goes to resolveCloudFileConflict.
        if (!mergedNode.isContainer()) {
            if (updateStats) {
                UsageTracker.addLive(fragment, mergedNode.getSize());
            }
            repository.saveNode(mergedNode);

            boolean success = true;
            FileNode origMergedNode = mergedNode;
            for (Inode ancestor : mergedNode.getHistory().getInodes()) {
                Loggers.mergeLogger.info("BUILD: file = " + mergedNode.getName() +
                        ", inode = " + ancestor.getInode() +
                        " | parent = " + folderNode.getName() + ", " + folderNode.getInode());

                if (!repository.hasInodeKeyPair(ancestor.getInode())) {
                    repository.putInodeKeyPair(new CacheValue(ancestor.getInode(), mergedNode.getNodeId()));
                } else {
                    ZalnetiaPair<FileNode, Boolean> mergeResult = resolveCloudFileConflict(
                            fragment,
                            fragType,
                            folder,
                            mergedNode,
                            repository.getInodeKeyPair(ancestor.getInode()),
                            fragmentsMap,
                            revisions,
                            updateStats
                    );

                    // A null node means the file merged into an existing node; a false flag stops
                    // too and passes the fragment to removeFragment unless it is detached.
                    mergedNode = mergeResult.getK();

                    // Means we merged with a moved node from the cloud | trash queue valid stuff
                    if (mergedNode == null) {
                        break;
                    }

                    if (mergeResult.getV()) {
                        repository.putInodeKeyPair(new CacheValue(ancestor.getInode(), mergedNode.getNodeId()));
                    } else {
                        if (!fragment.isDetached()) {
                            removeFragment(fragment);
                        }

                        success = false;
                        break;
                    }
                }
            }

            // Cost is taken from the node as first built and only when no false flag stopped the
            // loop.
            if (success && updateStats) {
                ByteCounts results = VersionCostCalc.computeVersionCostForBucket(
                        origMergedNode,
                        directoryService.getVolumeSettings(namespace.getNamespaceId())
                );

                long hotBytes = results.getHotBytes();
                if (hotBytes > 0) {
                    UsageTracker.addHot(fragment, hotBytes);
                }

                long pendingBytes = results.getPendingBytes();
                if (pendingBytes > 0) {
                    UsageTracker.addPending(fragment, pendingBytes);
                }
            }

            // The result may be null, when merged away, or the node resolveCloudFileConflict
            // returned.
            return mergedNode;
        }

        Loggers.mergeLogger.info("BUILD: container: " + mergedNode.getName() +
                ", inode = " + mergedNode.getInode() +
                " | parent = " + curPath + ", " + folderNode.getInode());

        // Check if this builds the same thing
        CacheValue dirItem = repository.getInodeKeyPair(mergedNode.getInode());
        // The container's inode is already registered, so the existing local folder is reconciled
        // instead of building a second copy.
        if (dirItem != null) {
            FolderHandle nodeHandle = openNodeHandle(dirItem.getNodeId());
            FileNode dirNode = nodeHandle == null ? null : nodeHandle.getFolder();

            if (dirNode != null) {
                try {
                    FileNode existingNode = null;

                    try {
                        existingNode = getChildNode(
                                dirNode.getParentPair().getInode(),
                                fragType,
                                dirNode.getName()
                        );
                    } catch (StateException e) {
                        Loggers.mergeLogger.warn("MERGE: failed to get parent on build recursive {}. Deleting the leftover ones to create the ones from the cloud starting on {}",
                                dirNode.getParentPair().getInode(), dirNode.getInode());

                        if (dirNode.isFragment()) {
                            deleteLeftoverRoot(dirNode);
                        } else {
                            shouldDeleteNode(
                                    dirNode,
                                    openParentHandle(dirNode),
                                    null,
                                    null,
                                    false,
                                    false,
                                    null,
                                    false,
                                    false
                            );
                        }
                    }

                    if (existingNode != null) {
                        dirNode.setPath(FileNode.joinPath(existingNode.getPath(), dirNode.getName()));

                        String curDirNode = dirNode.getName();
                        boolean isRenamed = false;
                        NodeOperation op = repository.getNodeOperation(dirNode.getOperationKey());
                        if (op != null && op.getNodeType() == RENAME) {
                            isRenamed = true;
                        }

                        // Merge the nodes. If the existing node or the incoming node is a fragment
                        // then the existing node will take the fragment type.
                        if (dirNode.isFragment() || mergedNode.isFragment()) {
                            mergeNodes(dirNode, mergedNode, isRenamed, fragType);
                        } else {
                            // Neither side is a fragment: the existing folder is merged
                            // recursively, passing the rename state as isLocalRename and removing
                            // stale children.
                            mergeDirectory(
                                    fragment,
                                    fragType,
                                    dirNode,
                                    mergedNode,
                                    curPathBldr,
                                    revisions,
                                    fragmentsMap,
                                    deletedNodeMigrator,
                                    true,
                                    isRenamed,
                                    updateStats
                            );
                        }

                        // The reconciled folder is no longer kept or pending.
                        if (fragmentsMap != null) {
                            fragmentsMap.remove(dirNode.getId());
                        }

                        if (revisions != null) {
                            revisions.remove(dirNode.getId());
                        }

                        // A locally renamed folder stays where it is; for live fragments its
                        // immutable owner moves to its path, and null tells the caller not to link
                        // it here.
                        if (isRenamed) {
                            if (fragment.getType() == FragmentType.LIVE) {
                                String oldPath = FileNode.joinPath(curPath.toString(), mergedNode.getName());
                                namespace.setImmutableOwner(oldPath, dirNode.getPath(), false);
                            }

                            return null;
                        }

                        // Fix the parent.
                        FolderHandle parentHandle = openNodeHandle(dirNode.getParentPair().getNodeId());
                        boolean parentPersisted;
                        try {
                            final BatchWriter dirBatch = repository.createWriteBatch();

                            // tryApplyMove unlinks the folder from its old parent when the move is
                            // allowed; otherwise it is renamed in place and null is returned.
                            parentPersisted = tryApplyMove(
                                    fragment,
                                    dirNode,
                                    parentHandle,
                                    curDirNode,
                                    folderNode,
                                    fragType,
                                    dirBatch
                            );

                            if (parentPersisted) {
                                // Set the name and parent of the moved directory and store it.
                                dirNode.setName(mergedNode.getName());
                                dirNode.setParentPair(folderNode.getPair());

                                repository.writeNode(dirNode, dirBatch);
                            } else {
                                // The move is not allowed: rename the directory in place instead.
                                renameAndPersist(fragment, dirNode, curDirNode,
                                        FileNode.joinPath(curPath.toString(), mergedNode.getName()), fragType, dirBatch);
                            }

                            dirBatch.commit();
                        } finally {
                            closeHandle(parentHandle);
                        }

                        if (!parentPersisted) {
                            return null;
                        }

                        // The folder's path follows the builder's current path, and old prefixes
                        // in revisions move with it.
                        String oldPath = dirNode.getPath();
                        dirNode.setPath(FileNode.joinPath(curPath.toString(), dirNode.getName()));
                        String newPath = dirNode.getPath();
                        if (fragment.getType() == FragmentType.LIVE) {
                            namespace.setImmutableOwner(oldPath, newPath, false);
                        }

                        if (revisions != null) {
                            replacePathPrefix(revisions, oldPath, newPath, fragType);
                        }

                        return dirNode;
                    }
                } finally {
                    closeHandle(nodeHandle);
                }
            }
        }


        // A new container is saved and its inode registered in its own batch before its children
        // are built.
        final BatchWriter nodeBatch = repository.createWriteBatch();
        repository.saveNode(mergedNode, nodeBatch);
        repository.putInodeKeyPair(new CacheValue(mergedNode.getInode(), mergedNode.getNodeId()), nodeBatch);
        nodeBatch.commit();

        FolderHandle mergedHandle = openParentHandle(mergedNode);
        // The builder is shared down the recursion: the separator and name are appended before the
        // children and the same length (name length plus one) removed after, so the caller sees
        // its path unchanged.
        curPath.append(SLASH_STRING)
                .append(mergedNode.getName());
        ChildIterator childIter = new ChildIterator(curPathBldr);
        // Unlike the callers' loops, a ReasonException from any child here propagates and ends
        // this build.
        while (childIter.hasNext()) {
            ChildIterator.ChildRef child = childIter.next();

            FileNode builtChild = buildRecursive(
                    fragment,
                    fragType,
                    mergedHandle,
                    child.getNode(),
                    child.getContext(),
                    fragmentsMap,
                    revisions,
                    deletedNodeMigrator,
                    curPath,
                    updateStats
            );

            if (builtChild != null) {
                mergedNode.addChild(
                        builtChild.getName(),
                        builtChild.getPair(),
                        false,
                        mergedHandle
                );
            }
        }
        // Saved again once every built child is linked.
        repository.saveNode(mergedNode);

        curPath.delete(
                curPath.length() - (mergedNode.getName().length() + 1),
                curPath.length()
        );

        return mergedNode;
    }


    /**
     * Opens both folders by node id and merges the first into the second only when both open; both
     * handles are released even on failure.
     */
    private void mergeWithPair(FileNode curNode, CacheValue pair) {
        FolderHandle rmvHandle = openNodeHandle(curNode.getNodeId());
        FolderHandle keptHandle = openNodeHandle(pair.getNodeId());

        try {
            if (keptHandle != null && rmvHandle != null) {
                mergeFolders(
                        rmvHandle,
                        keptHandle
                );
            }
        } finally {
            closeHandle(rmvHandle);
            closeHandle(keptHandle);
        }
    }

    /**
     * Merges the children of the removed folder into the kept one.
     * Handles name conflicts between children.
     *
     * @param removedHandle Handle of the old folder
     * @param keptHandle    Handle of the folder that is kept
     */
    private void mergeFolders(FolderHandle removedHandle, FolderHandle keptHandle) {
        final FileNode keptNode = keptHandle.getFolder();
        final FileNode removedNode = removedHandle.getFolder();

        NavigableMap<String, CacheValue> rmChildren = removedNode.getChildren();
        NavigableMap<String, CacheValue> kpChildren = keptNode.getChildren();

        // Children of the removed folder are moved over one by one.
        for (Map.Entry<String, CacheValue> removedEntry : rmChildren.entrySet()) {
            CacheValue rmChild = removedEntry.getValue();

            FileNode loadedNode = repository.loadNode(rmChild.getNodeId(), true);

            /**
             * Saved does not have this child. Add Immediately and be done with it.
             */
            if (!kpChildren.containsKey(removedEntry.getKey())) {
                if (loadedNode != null) {
                    keptNode.addChild(
                            loadedNode.getName(),
                            loadedNode.getPair(),
                            true,
                            keptHandle
                    );
                    removeChildFragment(keptNode, loadedNode.getName());

                    removedNode.removeChild(loadedNode.getName(), false, removedHandle);
                    loadedNode.setParentPair(keptNode.getPair());
                    repository.saveNode(loadedNode);
                }
            } else if (loadedNode != null) {
                FileNode existingInKeptChild = repository.loadNode(
                        kpChildren.get(removedEntry.getKey()).getNodeId(),
                        true
                );

                // Same-named files with the same operation key stay in the removed folder.
                if (loadedNode.isFile()) {
                    // Only add new entries if we do not have the same operation key
                    if (loadedNode.getOperationKey() != existingInKeptChild.getOperationKey()) {
                        /***
                         * If the kept folder is in the trash, the child gets a trash name;
                         * otherwise a conflict name is generated.
                         */
                        if (TrashInodes.isInTrash(keptNode.getInode())) {
                            Loggers.mergeLogger.info("MERGE: folder has same child - {}, but is in trash",
                                    loadedNode);

                            removedNode.removeChild(loadedNode.getName(), false, removedHandle);
                            loadedNode.setName(
                                    TrashInodes.trashName(
                                            keptNode,
                                            loadedNode.getName()
                                    )
                            );
                            keptNode.addChild(
                                    loadedNode.getName(),
                                    loadedNode.getPair(),
                                    true,
                                    keptHandle
                            );
                            removeChildFragment(keptNode, loadedNode.getName());

                            loadedNode.setParentPair(keptNode.getPair());
                            // A child that already has a deleted time gets the current time.
                            if (loadedNode.getDeletedTime() > 0) {
                                loadedNode.setDeletedTime(System.currentTimeMillis());
                            }

                            repository.saveNode(loadedNode);
                        } else {
                            FileVersion loadedNodeRev = loadedNode.getHistory().getLatestVersion();

                            String updatedName = conflictNamer.resolveConflictName(
                                    kpChildren,
                                    loadedNode.getName(),
                                    loadedNodeRev,
                                    namespace
                            );

                            // While we always generate one we might want to be safe and not remove the old value.
                            if (updatedName != null) {
                                removedNode.removeChild(loadedNode.getName(), false, removedHandle);
                                loadedNode.setName(updatedName);
                                keptNode.addChild(loadedNode.getName(), loadedNode.getPair(), true, keptHandle);
                                removeChildFragment(keptNode, loadedNode.getName());

                                loadedNode.setParentPair(keptNode.getPair());
                                repository.saveNode(loadedNode);
                            }
                        }
                    }
                } else {
                    // Same-named folders are merged recursively through the kept child's pair.
                    mergeWithPair(loadedNode, existingInKeptChild.getPair());
                }
            }
        }

        /**
         * Finally, write the new parent and remove the old parent
         */
        repository.saveNode(keptNode);

        // A fragment folder record is left; otherwise its inode pair is dropped while it still
        // names this node, then the record is deleted.
        if (!removedNode.isFragment()) {
            CacheValue valInDb = repository.getInodeKeyPair(removedNode.getInode());
            if (valInDb != null && valInDb.getNodeId() == removedNode.getNodeId()) {
                repository.deleteInodeKeyPair(removedNode.getInode());
            }
            repository.deleteNodeById(removedNode.getNodeId());
        }
    }

    /**
     * Merges a cloud folder move with the local node.
     * Merges the children of the local node into the cloud node and handles renames.
     *
     * @param fragment       The fragment responsible for the changes
     * @param cloudNode      Cloud version of the node. May be newly added, deleted, or a normal version of the file
     * @param fileNameExists The local pair of the node, may be null
     * @param fragmentIndex  The map of fragments
     * @param revisionIndex  The map of revisions, may be null
     * @return the node to continue with, and true if the outside change was kept
     */
    private ZalnetiaPair<FileNode, Boolean> mergeCloudMove(
            Fragment fragment,
            FileNode cloudNode,
            CacheValue fileNameExists,
            Map<Long, Fragment> fragmentIndex,
            Map<Long, PendingPaths> revisionIndex
    ) {
        // No local pair: the cloud node is used and the flag is false.
        if (fileNameExists == null) {
            Loggers.mergeLogger.info("MERGE: cloud folder move {} inode {}. local pair is null",
                    cloudNode.getName(), cloudNode.getInode());

            return new ZalnetiaPair<>(
                    cloudNode,
                    false
            );
        }

        long nodeId = fileNameExists.getNodeId();
        FolderHandle handle = openNodeHandle(nodeId);
        try {
            boolean wasRenamed = false;
            boolean wasRestoredLocally;
            boolean wasTrashedLocally;

            // A local folder that cannot be opened: its fragment index entry is dropped and the
            // cloud node is used.
            if (handle == null) {
                Loggers.mergeLogger.info("MERGE: cloud folder move {} inode {}. local is null",
                        cloudNode.getName(), cloudNode.getInode());

                if (fragmentIndex != null) {
                    fragmentIndex.remove(nodeId);
                }

                return new ZalnetiaPair<>(
                        cloudNode,
                        false
                );
            }

            FileNode local = handle.getFolder();
            NodeOperation curOperation = repository.getNodeOperation(local.getOperationKey());
            wasRestoredLocally = false;
            wasTrashedLocally = false;
            // The local operation tells whether the folder was renamed, restored or trashed
            // locally.
            if (curOperation != null) {
                if (curOperation.getNodeType() == RENAME) {
                    wasRenamed = true;
                }

                NodeOperation parentOp = curOperation;

                wasRestoredLocally = parentOp.wasRestored();
                wasTrashedLocally = parentOp.wasTrashed();
            }

            // A local fragment folder is not merged child by child.
            if (local.isFragment()) {
                Loggers.mergeLogger.info("MERGE: cloud folder move " + cloudNode.getName() +
                        " inode " + cloudNode.getInode() + " parent " + cloudNode.getParentPair() +
                        ". Local is fragment, do not merge: " + local.getName() +
                        " wasRestored? " + wasRestoredLocally +
                        " wasTrashed? " + wasTrashedLocally +
                        " isLocalRename? " + wasRenamed +
                        " inode local: " + local.getInode() + " parent local: " + local.getParentPair());

                FolderHandle parentHandle = openNodeHandle(local.getParentPair().getNodeId());
                try {
                    String oldLocalPath = local.getPath();

                    String newName = cloudNode.getPath();

                    // Not renamed locally: the local folder takes the cloud name, path, deleted
                    // time, attributes and parent, leaves its old parent entry, has pending
                    // prefixes moved, and is returned with flag true.
                    if (!wasRenamed) {
                        BatchWriter localBatch = repository.createWriteBatch();

                        if (parentHandle != null) {
                            FileNode localParent = parentHandle.getFolder();
                            if (isSameChildEntry(localParent, local.getName(), local.getPair())) {
                                localParent.removeChild(local.getName(), false, parentHandle);
                                repository.writeNode(localParent, localBatch);
                            }
                        }

                        // Update local node metadata from the cloud node.
                        local.setName(cloudNode.getName());
                        local.setPath(newName);
                        local.setDeletedTime(cloudNode.getDeletedTime());
                        mergeXAttrs(cloudNode, local, KEEP_CLOUD, false);
                        if (local.isFragmentHead() && fragment != null && !fragment.isDetached()) {
                            removeFragment(fragment);
                        }

                        if (revisionIndex != null) {
                            replacePathPrefix(
                                    revisionIndex,
                                    oldLocalPath,
                                    newName,
                                    fragment.getType()
                            );
                        }

                        local.setParentPair(cloudNode.getParentPair());
                        repository.writeNode(local, localBatch);

                        localBatch.commit();

                        return new ZalnetiaPair<>(
                                local,
                                true
                        );
                    } else {
                        // Renamed locally: the local attributes win, and the result is null with
                        // flag true, whether or not the folder is trashed.
                        mergeXAttrs(cloudNode, local, KEEP_LOCAL, true);

                        // The cloud node was trashed: trash the local one too.
                        if (!wasRestoredLocally &&
                                cloudNode.getDeletedTime() > INVALID_TIMESTAMP &&
                                local.getDeletedTime() == INVALID_TIMESTAMP) {
                            final BatchWriter trashedBatch = repository.createWriteBatch();

                            /**
                             * We make this node a trash one.
                             */
                            local.setDeletedTime(cloudNode.getDeletedTime());

                            String trashName = parentHandle != null ?
                                    TrashInodes.trashName(parentHandle.getFolder(), local.getName()) :
                                    local.getName();

                            local.setName(trashName);
                            // The path keeps everything up to and including the last separator and
                            // appends the trash name.
                            local.setPath(local.getPath().substring(0, local.getPath().lastIndexOf(SLASH_STRING) + 1) + trashName);

                            if (revisionIndex != null) {
                                revisionIndex.remove(local.getId());
                                replacePathPrefix(
                                        revisionIndex,
                                        oldLocalPath,
                                        local.getPath(),
                                        fragment.getType()
                                );
                            }

                            repository.writeNode(local, trashedBatch);
                            trashedBatch.commit();

                            return new ZalnetiaPair<>(
                                    null,
                                    true
                            );
                        }

                        if (revisionIndex != null) {
                            revisionIndex.remove(local.getId());
                        }

                        return new ZalnetiaPair<>(
                                null,
                                true
                        );
                    }
                } finally {
                    closeHandle(parentHandle);
                }
            }

            Loggers.mergeLogger.info("MERGE: cloud folder move " + cloudNode.getName() +
                    " inode " + cloudNode.getInode() +
                    " cloudV: " + cloudNode.getCloudVersion() +
                    ". Merging with local " + local.getName() +
                    " inode " + local.getInode() +
                    " localCloudV: " + local.getCloudVersion() +
                    ". Is local rename? " + wasRenamed +
                    " was trashed locally? " + wasTrashedLocally +
                    " was restored locally? " + wasRestoredLocally +
                    " Cloud dTime = " + cloudNode.getDeletedTime() +
                    ". Local Ctime: " + local.getCreationTime() +
                    " Cloud Ctime: " + cloudNode.getCreationTime());

            /**
             * Merge Existing Keys and REMOVE the old ones
             */
            NavigableMap<String, CacheValue> localChildren = local.getChildren();
            NavigableMap<String, CacheValue> cloudChildren = cloudNode.getChildren();
            FolderHandle cloudParentHandle = openParentHandle(cloudNode);
            final BatchWriter mergeBatch = repository.createWriteBatch();
            // Add local keys not present in cloud
            for (Map.Entry<String, CacheValue> entry : localChildren.entrySet()) {
                if (!cloudChildren.containsKey(entry.getKey())) {
                    FileNode childNode = repository.loadNode(entry.getValue().getNodeId(), true);
                    if (childNode != null) {
                        Loggers.mergeLogger.info("MERGE: new child not present " +
                                entry.getKey() + " pair " + childNode.getPair() +
                                " dtime " + childNode.getDeletedTime() + ", building on cloudNm.");

                        if (!wasRestoredLocally &&
                                cloudNode.getDeletedTime() > INVALID_TIMESTAMP &&
                                childNode.getDeletedTime() == INVALID_TIMESTAMP) {
                            local.removeChild(childNode.getName(), false, handle);
                            mergeSubtree(childNode, cloudNode);
                        } else {
                            cloudNode.addChild(
                                    childNode.getName(),
                                    childNode.getPair(),
                                    false,
                                    cloudParentHandle
                            );
                            childNode.setParentPair(cloudNode.getPair());

                            local.removeChild(childNode.getName(), false, handle);

                            repository.writeNode(childNode, mergeBatch);
                        }
                    }
                }
            }

            // The cloud folder with its new children is written before the parent is touched.
            repository.writeNode(cloudNode, mergeBatch);
            mergeBatch.commit();

            CacheValue parentDirExists = local.getParentPair();

            FolderHandle parentHandle = openNodeHandle(parentDirExists.getNodeId());
            if (parentHandle != null) {
                try {
                    FileNode parent = parentHandle.getFolder();
                    final BatchWriter parentBatch = repository.createWriteBatch();
                    if (isSameChildEntry(parent, local.getName(), local.getPair())) {
                        parent.removeChild(local.getName(), false, parentHandle);
                    }

                    // Renamed locally: the cloud node takes the local name, or a trash name when
                    // only the cloud trashed it, takes the local deleted time when the local
                    // folder was trashed or restored, is linked into the local parent and marked
                    // explicit head fragment.
                    if (wasRenamed) {
                        /**
                         * Consolidate xattrs from local into cloudNode
                         * and re-add locally to be used on apply
                         */
                        mergeXAttrs(local, cloudNode, KEEP_CLOUD, false);

                        if (!wasRestoredLocally && cloudNode.getDeletedTime() > INVALID_TIMESTAMP && local.getDeletedTime() == INVALID_TIMESTAMP) {
                            cloudNode.setName(
                                    TrashInodes.trashName(
                                            parent,
                                            local.getName()
                                    )
                            );
                        } else {
                            cloudNode.setName(local.getName());
                        }

                        // won't trash anything if nothing was trashed
                        if (wasRestoredLocally || wasTrashedLocally) {
                            cloudNode.setDeletedTime(local.getDeletedTime());
                        }

                        parent.addChild(
                                cloudNode.getName(),
                                cloudNode.getPair(),
                                false,
                                parentHandle
                        );
                        cloudNode.setParentPair(parent.getPair());

                        if (revisionIndex != null) {
                            revisionIndex.remove(local.getId());
                        }

                        // Set explicitHeadFragment.
                        cloudNode.setExplicitHeadFragment(true);
                    }

                    // The local folder record is written, its operation dropped and it is put in
                    // the fragment index under this fragment.
                    repository.writeNode(parent, parentBatch);
                    repository.writeNode(local, parentBatch);
                    repository.deleteNodeOperation(local.getOperationKey(), parentBatch);

                    fragmentIndex.put(local.getNodeId(), fragment);

                    parentBatch.commit();
                    // A renamed case returns null with false, since the cloud node is already
                    // linked into the local parent.
                    if (wasRenamed) {
                        return new ZalnetiaPair<>(
                                null,
                                false
                        );
                    }

                    if (local.isFragmentHead() && fragment != null && !fragment.isDetached()) {
                        removeFragment(fragment);
                    }

                    // We DO keep the cloud name
                    return new ZalnetiaPair<>(
                            cloudNode,
                            false
                    );
                } finally {
                    closeHandle(parentHandle);
                }
            } else {
                // Without an openable parent, the local folder and its operation are deleted
                // directly and the cloud node is used.
                Loggers.mergeLogger.info("MERGE: deleting node directly due to null parent. " + local.getName() +
                        " | inode = " + local.getInode() + " Parent pair: " + parentDirExists);

                BatchWriter persistBatch = repository.createWriteBatch();
                if (fragmentIndex != null) {
                    fragmentIndex.remove(local.getId());
                }
                repository.deleteNodeById(local.getNodeId());
                repository.deleteNodeOperation(local.getOperationKey());
                persistBatch.commit();

                if (local.isFragmentHead() && fragment != null && !fragment.isDetached()) {
                    removeFragment(fragment);
                }

                return new ZalnetiaPair<>(
                        cloudNode,
                        false
                );
            }
        } finally {
            closeHandle(handle);
        }
    }

    /**
     * Attempts to apply a move by updating parent references.
     * Returns false if the move is not allowed, and we need to resort to a rename.
     *
     * @param fragment        the fragment responsible for the change
     * @param child           the moved node
     * @param oldParentHandle the handle of the parent that should lose the child, may be null
     * @param oldKey          the name of the child in the old parent
     * @param newParent       the new parent of the child
     * @return true on success
     */
    private boolean tryApplyMove(
            Fragment fragment,
            FileNode child,
            FolderHandle oldParentHandle,
            String oldKey,
            FileNode newParent,
            FragmentType type,
            BatchWriter dirBatch
    ) {
        // A refused move passes the fragment to removeFragment unless detached and returns false.
        if (!ancestryChecker.isMoveAllowed(child, newParent, type)) {
            if (fragment != null && !fragment.isDetached()) {
                removeFragment(fragment);
            }

            return false;
        }

        if (oldParentHandle != null) {
            FileNode oldParent = oldParentHandle.getFolder();
            // The child is unlinked only while the old parent still maps oldKey to it; the old
            // parent is written either way.
            if (isSameChildEntry(oldParent, oldKey, child.getPair())) {
                oldParent.removeChild(oldKey, false, oldParentHandle);
            }

            repository.writeNode(oldParent, dirBatch);
        }

        // A fragment head passes the fragment to removeFragment unless detached.
        if (child.isFragmentHead() && fragment != null && !fragment.isDetached()) {
            removeFragment(fragment);
        }

        return true;
    }

    /**
     * Applies the new name and updates the fragment index.
     *
     * @param rootNode      the node to rename
     * @param key           the new name
     * @param pathForChange the path passed to the fragment index
     */
    private void renameAndPersist(Fragment fragment, FileNode rootNode, String key, String pathForChange, FragmentType type, BatchWriter dirBatch) {
        // Names the node, marks it explicit head fragment and records a rename from pathForChange
        // to its current path before writing it.
        rootNode.setName(key);
        rootNode.setExplicitHeadFragment(true);

        metadataManager.recordRenameOperation(
                rootNode,
                pathForChange,
                rootNode.getPath(),
                type,
                dirBatch
        );

        repository.writeNode(rootNode, dirBatch);

        // Both the given fragment and the node's own fragment of this type go to removeFragment
        // when not detached.
        if (fragment != null && !fragment.isDetached()) {
            removeFragment(fragment);
        }

        Fragment otherFragment = metadataManager.getFragmentForNode(
                rootNode,
                type
        );

        if (otherFragment != null && !otherFragment.isDetached()) {
            removeFragment(otherFragment);
        }
    }

    /**
     * When we create a node we want to make sure it isn't replacing a previous operation.
     * If this is the case, then we have to migrate over the renames to prevent versions from messing up.
     *
     * @param newNode           The newly created node to track
     * @param existingOperation the operation that is already stored, may be null
     * @param pathForOperation  the path tracked by an existing rename
     * @param fragType          The fragment type
     * @param dirBatch          The batch to update
     */
    private void recordOperation(FileNode newNode, NodeOperation existingOperation, String pathForOperation, FragmentType fragType, BatchWriter dirBatch) {
        if (existingOperation != null &&
                existingOperation.getNodeType() == RENAME) {

            /**
             * Keep track of the path in between the rename.
             */
            existingOperation.markNew();
            existingOperation.setPathTracked(true);
            existingOperation.getPathHistory().add(pathForOperation);

            repository.putNodeOperation(existingOperation, dirBatch);
            return;
        }

        // Otherwise a fresh CREATE operation is recorded with the node's cloud version and deleted
        // time, marked new and conflict, keeping the deleted versions of any earlier operation.
        NodeOperation trackingOperation = new NodeOperation(
                newNode.getOperationKey(),
                newNode.getInode(),
                newNode.getNodeId(),
                CREATE,
                newNode.getCloudVersion(),
                System.currentTimeMillis(),
                true,
                false,
                false,
                null,
                true,
                newNode.getDeletedTime(),
                fragType
        );

        // Carry over the versions of the existing operation
        if (existingOperation != null && existingOperation.getVersionsDeleted() != null) {
            for (VersionInfo rev : existingOperation.getVersionsDeleted()) {
                trackingOperation.addVersionDeleted(rev);
            }
        }

        repository.putNodeOperation(trackingOperation, dirBatch);
    }


    /**
     * Merges two nodes from the pending / trash queue.
     *
     * @param currentNode  the old node that will be inherited
     * @param incomingNode the new node
     * @param isRenamed    did the internal operation store a rename operation
     * @param fragType     The fragment type - if TRASH we are merging in trash otherwise live
     */
    private void mergeNodes(FileNode currentNode, FileNode incomingNode, boolean isRenamed, FragmentType fragType) {
        // The current node becomes a fragment, and takes the incoming name unless renamed.
        if (!currentNode.isFragment())
            currentNode.setType(NodeType.FRAGMENT);

        if (!isRenamed)
            currentNode.setName(incomingNode.getName());

        // Trash: revision first, then attributes by which side is trashed; live: attributes with
        // MERGE.
        if (fragType == FragmentType.TRASH) {
            boolean localWasTrashed = currentNode.getDeletedTime() > 0L;
            boolean cloudWasTrashed = incomingNode.getDeletedTime() > 0L;

            mergeRevision(
                    currentNode,
                    incomingNode
            );

            if (localWasTrashed) {
                mergeXAttrs(
                        incomingNode,
                        currentNode,
                        KEEP_LOCAL,
                        true
                );
            } else if (cloudWasTrashed) {
                mergeXAttrs(
                        incomingNode,
                        currentNode,
                        KEEP_CLOUD,
                        false
                );
            }
        } else {
            mergeXAttrs(
                    incomingNode,
                    currentNode,
                    MERGE,
                    isRenamed
            );
        }
    }

    private static String stripTrailingSeparator(String path) {
        // Removes one trailing separator; other paths are returned unchanged.
        return path.endsWith(SLASH_STRING) ?
                path.substring(0, path.length() - SLASH_STRING.length()) :
                path;
    }

    /**
     * Rewrites, in place, each path lying strictly below pathToReplace.
     */
    private void replacePathPrefix(Map<Long, PendingPaths> fileVersions, String pathToReplace, String newPath, FragmentType fragType) {
        for (PendingPaths version : fileVersions.values()) {
            // With a live fragment type, non-shared trash entries are left alone.
            if (fragType == FragmentType.LIVE && version.getFragmentType() == FragmentType.TRASH && !version.isShared()) {
                // When dealing with a LIVE fragment, TRASH revisions are skipped
                // unless they are shared.
                continue;
            }

            List<String> curPaths = version.getPaths();
            for (int i = 0; i < curPaths.size(); i++) {
                // Replace the prefix of every revision path that lies under pathToReplace.
                String revPath = curPaths.get(i);
                // The appended "/" stops partial names from matching: with pathToReplace "/a/b",
                // "/a/b/c" becomes newPath + "/c", while "/a/bc" and "/a/b" itself stay.
                if (revPath.startsWith(pathToReplace + "/")) {
                    curPaths.set(i, newPath + revPath.substring(pathToReplace.length()));
                }
            }
        }
    }

    /**
     * Moves the nested paths of each non-orphaned revision onto its last path,
     * handling the shallowest last paths first.
     */
    public void collapseNestedPaths(Map<Long, PendingPaths> allFileVersions) {
        // Picks non-orphaned entries with more than one path whose last path ends with the
        // separator, sorted by the count of '/' in that last path, so shallower folders go first.
        List<Long> names = allFileVersions.entrySet()
                // Skip orphaned revisions and revisions with only one path
                .stream()
                .filter(p -> !p.getValue().isOrphaned() &&
                        p.getValue().getPaths() != null &&
                        p.getValue().getPaths().size() > 1 &&
                        p.getValue().getPaths().getLast().endsWith(SLASH_STRING))
                .sorted((r1, r2) -> (int) (r1.getValue().getPaths().getLast().chars().filter(p -> p == '/').count() -
                        r2.getValue().getPaths().getLast().chars().filter(p -> p == '/').count()))
                .map(Map.Entry::getKey)
                .toList();

        // Each entry is taken out while its earlier paths are rebased onto its last path across
        // the rest, then put back, so its own paths are not rewritten; with paths "/x/" and "/y/",
        // another entry "/x/f" becomes "/y/f".
        for (Long name : names) {
            PendingPaths addedVersion = allFileVersions.remove(name);
            List<String> addedPaths = addedVersion.getPaths();
            String selectedCloudPath = addedPaths.getLast();
            String modifiedCloudPath = stripTrailingSeparator(selectedCloudPath);

            List<String> nestedPaths = addedPaths.subList(0, addedPaths.size() - 1);
            for (String prefixPath : nestedPaths) {
                replacePathPrefix(
                        allFileVersions,
                        stripTrailingSeparator(prefixPath),
                        modifiedCloudPath,
                        addedVersion.getFragmentType()
                );
            }

            allFileVersions.put(name, addedVersion);
        }
    }

    /**
     * Settles a cloud file against the local node registered for one of its inodes. Returns the
     * node to continue with and a flag: true means the returned node is to be registered and
     * linked as the cloud result, false means it is already placed or only to be linked; a null
     * node means nothing more is added here.
     */
    private ZalnetiaPair<FileNode, Boolean> resolveCloudFileConflict(Fragment localParent, FragmentType defaultFragmentType, FolderHandle parentNodeHandle, FileNode cloudNode, CacheValue cachePair, Map<Long, Fragment> leftOverChildFragments, Map<Long, PendingPaths> versions, boolean hasUsageTracking) {
        var parentNode = parentNodeHandle.getFolder();
        final var ret = new ZalnetiaPair<FileNode, Boolean>();
        // No pair or no stored local node: the cloud node is used with flag true.
        if (cachePair == null) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ". local pair is null");
            ret.setV(true);
            ret.setK(cloudNode);
            return ret;
        }
        long localId = cachePair.getNodeId();
        FileNode localNode = repository.loadNode(localId, true);
        if (localNode == null) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ". local is null");
            ret.setV(true);
            ret.setK(cloudNode);
            return ret;
        }
        // A local node that is not dirty is replaced: its parent entry is renamed while still
        // listed, usage is released, and its record deleted.
        if (!localNode.isDirty()) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ", v = " + cloudNode.getVersion() + ". local " + localNode.getName() + ", v = " + localNode.getVersion() + " not dirty " + localNode.getInode());
            FolderHandle parent = openNodeHandle(localNode.getParentPair().getNodeId());
            try {
                BatchWriter localTrx = repository.createWriteBatch();
                if (parent != null) {
                    var parentOfTheSnapshotLockedNode = parent.getFolder();
                    if (isSameChildEntry(parentOfTheSnapshotLockedNode, localNode.getName(), localNode.getPair())) {
                        parentOfTheSnapshotLockedNode.rename(localNode.getName(), false, parent);
                        repository.writeNode(parentOfTheSnapshotLockedNode, localTrx);
                    }
                }
                if (hasUsageTracking) {
                    UsageTracker.releaseLive(localParent, localNode.getSize());
                    ByteCounts releaseSizes = VersionCostCalc.computeVersionCostForBucket(localNode, directoryService.getVolumeSettings(namespace.getNamespaceId()));
                    long hotBytes = releaseSizes.getHotBytes();
                    if (hotBytes > 0) {
                        UsageTracker.releaseHot(localParent, hotBytes);
                    }
                    long coldBytes = releaseSizes.getColdBytes();
                    if (coldBytes > 0) {
                        UsageTracker.releaseCold(localParent, coldBytes);
                    }
                }
                repository.deleteNodeById(localNode.getNodeId(), localTrx);
                localTrx.commit();
                ret.setV(true);
                ret.setK(cloudNode);
                return ret;
            } finally {
                closeHandle(parent);
            }
        }
        NodeOperation isRenamed = repository.getNodeOperation(localNode.getNodeKey());

        boolean isRenameStatus = isRenamed != null && isRenamed.getNodeType() == NodeOperationType.RENAME;
        if (isRenameStatus) {
            // A trash merge where the cloud trashed the file and the local rename neither restored
            // nor trashed it drops the pending entry and continues to the general conflict below.
            if (defaultFragmentType == FragmentType.TRASH && cloudNode.getTrashTime() > 0 && !isRenamed.wasRestored() && !isRenamed.wasTrashed()) {
                Loggers.mergeLogger.info("MERGE: cloud file toCheck {} inode {}. Local move too {} inode {}, but keeping in trash due to cloud trash + local rename resolution", cloudNode.getName(), cloudNode.getInode(), localNode.getName(), localNode.getInode());

                if (versions != null) {
                    versions.remove(localId);
                }

            } else {
                // Any other local rename is resolved in the local node's own parent; status 2
                // retries with the pair now registered for the cloud inode, and every other
                // outcome returns null with false.
                Loggers.mergeLogger.info("MERGE: cloud file toCheck {} inode {}. Local move too {} inode {}", cloudNode.getName(), cloudNode.getInode(), localNode.getName(), localNode.getInode());

                FolderHandle localParentLock = openNodeHandle(localNode.getParentPair().getNodeId());
                ZalnetiaPair<Integer, FileNode> moveRet = null;
                if (localParentLock != null) {
                    try {
                        moveRet = resolveMoveConflict(localParent, defaultFragmentType, localParentLock, localNode, cloudNode, isRenamed);
                    } finally {
                        closeHandle(localParentLock);
                    }
                }

                if (leftOverChildFragments != null) {
                    leftOverChildFragments.remove(localId);
                }

                if (versions != null) {
                    versions.remove(localId);
                }

                if (moveRet != null && moveRet.getK() == 2) {
                    return resolveCloudFileConflict(localParent, defaultFragmentType, parentNodeHandle, cloudNode, repository.getInodeKeyPair(cloudNode.getInode()), leftOverChildFragments, versions, hasUsageTracking);
                }
                ret.setV(false);
                ret.setK(null);
                return ret;
            }
        }
        Integer conflictSts;
        FileNode conflictNode;
        String localName = localNode.getName();
        long localNodeId = localNode.getNodeKey();
        // Statuses from resolveMoveConflict: 2 retries with the cloud inode's current pair, 0
        // means merged away, 1 means the unreadable local was replaced by the returned node, and
        // -1 means merged into the local node.
        var conflictTpl = resolveMoveConflict(localParent, defaultFragmentType, parentNodeHandle, localNode, cloudNode, isRenameStatus ? isRenamed : null);
        conflictSts = conflictTpl.getK();
        conflictNode = conflictTpl.getV();
        if (conflictSts == 2) {
            return resolveCloudFileConflict(localParent, defaultFragmentType, parentNodeHandle, cloudNode, repository.getInodeKeyPair(cloudNode.getInode()), leftOverChildFragments, versions, hasUsageTracking);
        } else if (conflictSts == 0) {
            //branch where local and cloud change have been merged. No more actions to be reported
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + " for local " + localNode.getName() + " inode " + localNode.getInode() + ". Conflict solved");

            ret.setV(false);
            ret.setK(null);
            // The fragment entry is dropped only when the cloud node key equals the local one.
            if (leftOverChildFragments != null && cloudNode.getNodeKey() == localNodeId) {
                leftOverChildFragments.remove(localId);
            }
            return ret;
        } else if (conflictSts == 1) {
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ", will add it");

            // Status 1: the local node is removed and the returned node written, with usage for
            // the local content released.
            FileNode cloudNodeBkp = conflictNode;

            FolderHandle localParentLock = openNodeHandle(localNode.getParentPair().getNodeId());
            try {
                BatchWriter localTrx = repository.createWriteBatch();
                if (localParentLock != null) {
                    var nodeLocalSnapShotLocked = localParentLock.getFolder();
                    if (isSameChildEntry(nodeLocalSnapShotLocked, localName, localNode.getPair())) {
                        nodeLocalSnapShotLocked.rename(localName, false, localParentLock);
                        repository.writeNode(nodeLocalSnapShotLocked, localTrx);
                    }
                }
                if (hasUsageTracking) {
                    UsageTracker.releaseLive(localParent, localNode.getSize());
                    ByteCounts releaseSizes = VersionCostCalc.computeVersionCostForBucket(localNode, directoryService.getVolumeSettings(namespace.getNamespaceId()));

                    long hotBytes = releaseSizes.getHotBytes();
                    if (hotBytes > 0) {
                        UsageTracker.releaseHot(localParent, hotBytes);
                    }
                    long coldBytes = releaseSizes.getColdBytes();
                    if (coldBytes > 0) {
                        UsageTracker.releaseCold(localParent, coldBytes);
                    }
                }
                repository.deleteNodeById(localNode.getNodeId(), localTrx);
                repository.writeNode(cloudNodeBkp, localTrx);
                localTrx.commit();
                ret.setV(true);
                ret.setK(cloudNodeBkp);
                if (leftOverChildFragments != null) {
                    leftOverChildFragments.remove(localId);
                }
                return ret;
            } finally {
                closeHandle(localParentLock);
            }
        } else {
            // Status -1: the cloud record is deleted and the merged local node moved under this
            // parent; its old parent entry is renamed when it lived elsewhere, or renamed here
            // when only its name changed.
            Loggers.mergeLogger.info("MERGE: cloud file toCheck " + cloudNode.getName() + " inode " + cloudNode.getInode() + ", will add local after merge " + localNode.getName() + " inode " + localNode.getInode());
            FolderHandle oldParentLock = null;
            try {
                BatchWriter localTrx = repository.createWriteBatch();
                FileNode cloudNodeBkp = conflictNode;
                repository.deleteNodeById(cloudNode.getNodeId(), localTrx);

                if (hasUsageTracking) {
                    UsageTracker.releaseLive(localParent, cloudNode.getSize());
                }

                if (!Objects.equals(cloudNodeBkp.getParentPair(), parentNode.getPair())) {
                    oldParentLock = openNodeHandle(cloudNodeBkp.getParentPair().getNodeId());
                    if (oldParentLock != null) {
                        var nodeRename = oldParentLock.getFolder();
                        if (isSameChildEntry(nodeRename, localName, cloudNodeBkp.getPair())) {
                            nodeRename.rename(localName, false, oldParentLock);
                            repository.writeNode(nodeRename, localTrx);
                        }
                    }
                } else if (!localName.equals(cloudNodeBkp.getName()) && isSameChildEntry(parentNode, localName, cloudNodeBkp.getPair())) {
                    parentNode.rename(localName, false, parentNodeHandle);
                    repository.writeNode(parentNode, localTrx);
                }

                cloudNodeBkp.setPair(parentNode.getPair());
                repository.writeNode(cloudNodeBkp, localTrx);
                localTrx.commit();
                ret.setV(false);
                ret.setK(cloudNodeBkp);
                if (leftOverChildFragments != null) {
                    leftOverChildFragments.remove(localId);
                }
                return ret;
            } finally {
                closeHandle(oldParentLock);
            }
        }
    }

    /**
     * With no pending rename, the cloud trash time and name are taken and false returned. With a
     * rename, only a trash merge where the cloud trashed it, the local did not and the rename was
     * not restored gives the node a trash name, records a trash rename and returns true.
     */
    private boolean mergeRenameMetadata(FragmentType fragmentType, FileNode parentNode, FileNode target, FileNode source, NodeOperation nodeOp, BatchWriter localTrx) {
        if (nodeOp == null || nodeOp.getNodeType() != NodeOperationType.RENAME) {
            target.setTrashTime(source.getTrashTime());
            target.setName(source.getName());
            return false;
        } else {
            // If this is a trash event, the cloud version is in the trash, the local one is not,
            // and the local rename was not restored, keep it in the trash.
            if (fragmentType == FragmentType.TRASH && !nodeOp.wasRestored() && source.getTrashTime() > 0 && target.getTrashTime() == 0) {
                target.setTrashTime(source.getTrashTime());
                target.setName(TrashInodes.buildTrashName(parentNode, target.getName()));
                addRenameOperation(parentNode, target, nodeOp, localTrx);
                return true;
            } else {
                return false;
            }
        }
    }

    private void addRenameOperation(FileNode parentNode, FileNode node, NodeOperation nodeOp, BatchWriter localTrx) {
        // The new history path is appended to the rename's path history only when both exist.
        if (parentNode.getHistoryLink() != null && nodeOp.getPathHistory() != null) {
            metadataManager.appendRenamePath(nodeOp, null, FileNode.joinPath(parentNode.getHistoryLink(), node.getName()), true);
        }
        // Record the rename as a trash operation
        NodeOperation nodeOperation = new NodeOperation(
                node.getNodeKey(),
                node.getInode(),
                node.getNodeId(),
                NodeOperationType.RENAME,
                nodeOp.getCloudVersion(),
                nodeOp.getPutTime(),
                nodeOp.isNew(),
                true,
                false,
                nodeOp.getPathHistory(),
                nodeOp.isConflict(),
                node.getTrashTime(),
                FragmentType.TRASH
        );

        List<VersionInfo> versionsDeleted = nodeOp.getVersionsDeleted();
        if (versionsDeleted != null) {
            for (VersionInfo versionDeleted : versionsDeleted) {
                nodeOperation.addVersionDeleted(versionDeleted);
            }
        }

        repository.putNodeOperation(nodeOperation, localTrx);
    }

    /**
     * Merges the local file toMove with the cloud file dest under the handle's folder. Returns -1
     * with toMove when both are the same node and version or dest was merged into toMove, 1 with
     * dest when toMove's history cannot be loaded, 0 when a conflict copy or deletion settled it,
     * and 2 when dest's inode belongs to another node and the caller must retry.
     */
    private ZalnetiaPair<Integer, FileNode> resolveMoveConflict(Fragment localParent, FragmentType defaultFragment, FolderHandle parentNodeHandle, FileNode toMove, FileNode dest, NodeOperation nodeOp) {
        FileNode parentNode = parentNodeHandle.getFolder();
        final ZalnetiaPair<Integer, FileNode> res;

        // Same node with the same version
        if (dest.getNodeKey() == toMove.getNodeKey() && dest.getVersion() == toMove.getVersion()) {
            if (nodeOp == null) {
                toMove.setTrashTime(dest.getTrashTime());
                toMove.setName(dest.getName());
            }
            return new ZalnetiaPair<>(-1, toMove);
        }
        synchronized (toMove.getLock()) {
            FileHistory toMovePrevHistory;
            try {
                toMovePrevHistory = toMove.loadHistory();
            } catch (ReasonException e) {
                BatchWriter localTrx = repository.createWriteBatch();
                repository.deleteNodeById(toMove.getNodeId(), localTrx);

                for (Inode inode : dest.getHistory().getInodes()) {
                    repository.putInodeKeyPair(new CacheValue(inode.getInode(), dest.getNodeId()), localTrx);
                }

                repository.writeNode(dest, localTrx);
                localTrx.commit();
                return new ZalnetiaPair<>(1, dest);
            }
            FileHistory destHistory = dest.getHistory();

            // Resolve the conflict
            if (toMove.getNodeKey() != dest.getNodeKey()) {
                // move the current folder locally
                FolderHandle localParentLock = openNodeHandle(toMove.getParentPair().getNodeId());
                try {

                    BatchWriter localTrx = repository.createWriteBatch();
                    NavigableMap<String, CacheValue> parentChildren = parentNode.getChildren();

                    if (localParentLock != null) {
                        var nodeLocalSnapShotLocked = localParentLock.getFolder();
                        if (isSameChildEntry(nodeLocalSnapShotLocked, toMove.getName(), toMove.getPair())) {
                            nodeLocalSnapShotLocked.rename(toMove.getName(), false, localParentLock);
                        }
                        repository.writeNode(nodeLocalSnapShotLocked, localTrx);
                    }

                    FileVersion toMovePrevHead = toMove.getHistory().getCurrentVersion();

                    String newName = conflictNamer.resolveConflictName(parentChildren, toMove.getName(), toMovePrevHead, namespace);
                    // A proposed name equal to dest's name ignoring case is discarded and the
                    // namer asked again from that name.
                    while (newName != null && newName.equalsIgnoreCase(dest.getName())) {
                        // skip names that clash with the cloud name ignoring case
                        newName = conflictNamer.resolveConflictName(parentChildren, newName, toMovePrevHead, namespace);
                    }

                    if (newName != null) {
                        FileHistory copyToMoveHistory = new FileHistory(
                                toMovePrevHead,
                                toMove.getHistory().getCtime(),
                                toMove.getHistory().getNumGenerator());

                        Map slots = toMovePrevHead.getBlocks();

                        toMove.getHistory().removeVersion(toMovePrevHead);

                        toMovePrevHead.setBlocks(slots);

                        // Conflict
                        RollbackEvents.clearRollbackInfo(toMove);
                        toMove.setName(newName);
                        toMove.setHistory(copyToMoveHistory);
                        repository.writeNode(toMove, localTrx);
                        parentNode.setChildEntry(toMove.getName(), toMove.getPair(), true, parentNodeHandle);
                        removeChildFragment(parentNode, toMove.getName());

                        NodeOperation nodeOpLocal = repository.getNodeOperation(toMove.getNodeKey());
                        String oldName = null;
                        // For a pending rename, the tracked path is the last history path with its
                        // final name replaced by the conflict name.
                        if (nodeOpLocal != null && nodeOpLocal.getNodeType() == NodeOperationType.RENAME) {
                            String oldPath = nodeOpLocal.getPathHistory().getLast();
                            oldName = oldPath.substring(0, oldPath.lastIndexOf(Constants.SLASH_STRING) + 1) + newName;
                        }
                        recordOperation(toMove, nodeOpLocal, oldName, defaultFragment, localTrx);

                        // The fragment's modified time is bumped and it is passed to
                        // removeFragment.
                        localParent.setLastModified(System.currentTimeMillis());
                        removeFragment(localParent);
                    } else {
                        // no conflict name found: delete the local node
                        repository.deleteNodeOperation(toMove.getNodeKey(), localTrx);
                        repository.deleteNodeById(toMove.getNodeId(), localTrx);

                        for (Inode inode : toMove.getHistory().getInodes()) {
                            CacheValue inodeKey = repository.getInodeKeyPair(inode.getInode());
                            if (inodeKey != null && inodeKey.getNodeId() == toMove.getNodeId()) {
                                repository.deleteInodeKeyPair(inode.getInode(), localTrx);
                            }
                        }
                    }
                    //add the cloud node to it's local parent
                    CacheValue exists = repository.getInodeKeyPair(dest.getInode());
                    boolean isRenamed = exists != null && exists.getNodeId() != toMove.getNodeId();
                    if (!isRenamed) {
                        for (Inode inode : dest.getHistory().getInodes()) {
                            repository.putInodeKeyPair(new CacheValue(inode.getInode(), dest.getNodeId()), localTrx);
                        }
                        parentNode.setChildEntry(dest.getName(), dest.getPair(), false, parentNodeHandle);
                    } else {
                        Loggers.mergeLogger.info("MERGE: cloud file {} | inode = {} exists locally, merging it with its own node after the conflict with {} | inode = {}", dest.getName(), dest.getInode(), toMove.getName(), toMove.getInode());
                    }
                    repository.writeNode(parentNode, localTrx);
                    localTrx.commit();

                    if (isRenamed) {
                        res = new ZalnetiaPair<>(2, null);
                    } else {
                        res = new ZalnetiaPair<>(0, null);
                    }
                } finally {
                    closeHandle(localParentLock);
                }
            } else {
                List<VersionInfo> oldDeletedVes = new ArrayList<>();

                NodeOperation oldOperation = repository.getNodeOperation(toMove.getNodeKey());
                if (oldOperation != null) {
                    oldDeletedVes = Objects.requireNonNullElse(oldOperation.getVersionsDeleted(), new ArrayList<>());
                }

                MergeDecision mergeReturn = MetadataMerger.merge(toMove, dest, oldDeletedVes);
                // An empty decision: toMove takes the cloud version and attributes, gets rename
                // metadata, and is relinked under this parent, leaving its old parent entry.
                if (mergeReturn.isEmpty()) {
                    FolderHandle localParentLock = null;
                    try {
                        BatchWriter localTrx = repository.createWriteBatch();
                        toMove.setVersion(dest.getVersion());
                        boolean isRename = nodeOp != null && nodeOp.getNodeType() == NodeOperationType.RENAME;
                        mergeXAttrs(dest, toMove, RollbackXAttrMerge.MERGE, isRename);
                        String toMoveCache = toMove.getName();
                        boolean isMoved = mergeRenameMetadata(defaultFragment, parentNode, toMove, dest, nodeOp, localTrx);

                        localParentLock = openNodeHandle(toMove.getParentPair().getNodeId());
                        if (localParentLock != null) {
                            var cloudNodeLocalSnapShotParentLocked = localParentLock.getFolder();
                            if (isSameChildEntry(cloudNodeLocalSnapShotParentLocked, toMoveCache, toMove.getPair())) {
                                cloudNodeLocalSnapShotParentLocked.rename(toMoveCache, false, localParentLock);
                            }
                            repository.writeNode(cloudNodeLocalSnapShotParentLocked, localTrx);
                        }
                        toMove.setPair(parentNode.getPair());
                        parentNode.setChildEntry(toMove.getName(), toMove.getPair(), isMoved, parentNodeHandle);
                        if (isMoved) {
                            removeChildFragment(parentNode, toMove.getName());
                        }
                        repository.writeNode(parentNode, localTrx);

                        repository.writeNode(toMove, localTrx);
                        localTrx.commit();

                        res = new ZalnetiaPair<>(-1, toMove);
                    } finally {
                        closeHandle(localParentLock);
                    }
                } else {
                    // The old parent handle is opened before the merged or skipped branches and
                    // released in the finally block.
                    FolderHandle localParentLock = openNodeHandle(toMove.getParentPair().getNodeId());
                    var cloudNodeLocalSnapShotParentLocked = localParentLock == null ? null : localParentLock.getFolder();
                    try {
                        // Merged metadata replaces the history; name, entry, version, pair and
                        // attributes follow as in the empty case.
                        if (mergeReturn.getMetadata() != null) {
                            // Apply the merged metadata
                            BatchWriter localTrx = repository.createWriteBatch();
                            toMove.setHistory(mergeReturn.getMetadata());

                            String toMoveCache = toMove.getName();
                            boolean isMoved = mergeRenameMetadata(defaultFragment, parentNode, toMove, dest, nodeOp, localTrx);

                            if (cloudNodeLocalSnapShotParentLocked != null) {
                                if (isSameChildEntry(cloudNodeLocalSnapShotParentLocked, toMoveCache, toMove.getPair())) {
                                    cloudNodeLocalSnapShotParentLocked.rename(toMoveCache, false, localParentLock);
                                }
                                repository.writeNode(cloudNodeLocalSnapShotParentLocked, localTrx);
                            }
                            parentNode.setChildEntry(toMove.getName(), toMove.getPair(), isMoved, parentNodeHandle);
                            if (isMoved) {
                                removeChildFragment(parentNode, toMove.getName());
                            }

                            repository.writeNode(parentNode, localTrx);

                            toMove.setVersion(dest.getVersion());
                            toMove.setPair(parentNode.getPair());
                            mergeXAttrs(dest, toMove, RollbackXAttrMerge.MERGE, false);
                            repository.writeNode(toMove, localTrx);
                            localTrx.commit();

                            res = new ZalnetiaPair<>(-1, toMove);
                        } else if (mergeReturn.isSkipped()) {
                            BatchWriter localTrx = repository.createWriteBatch();
                            NavigableMap<String, CacheValue> tmpChildren = parentNode.getChildren();

                            if (cloudNodeLocalSnapShotParentLocked != null) {
                                if (isSameChildEntry(cloudNodeLocalSnapShotParentLocked, toMove.getName(), toMove.getPair())) {
                                    cloudNodeLocalSnapShotParentLocked.rename(toMove.getName(), false, localParentLock);
                                }
                                repository.writeNode(cloudNodeLocalSnapShotParentLocked, localTrx);
                            }

                            for (Inode inode : dest.getHistory().getInodes()) {
                                repository.putInodeKeyPair(new CacheValue(inode.getInode(), dest.getNodeId()), localTrx);
                            }

                            boolean isRename = false;
                            if (nodeOp != null && nodeOp.getNodeType() == NodeOperationType.RENAME) {
                                String newName;
                                if (dest.getTrashTime() > 0 && toMove.getTrashTime() == 0) {
                                    newName = TrashInodes.buildTrashName(parentNode, toMove.getName());
                                    isRename = true;
                                } else {
                                    newName = toMove.getName();
                                }
                                dest.setName(newName);
                            }
                            if (TrashInodes.isTrashInode(parentNode.getInode())) {
                                if (dest.getTrashTime() == 0) {
                                    dest.setTrashTime(System.currentTimeMillis());
                                }
                            }

                            parentNode.setChildEntry(dest.getName(), dest.getPair(), true, parentNodeHandle);
                            if (isRename) {
                                removeChildFragment(parentNode, dest.getName());
                            }

                            dest.setPair(parentNode.getPair());
                            repository.writeNode(dest, localTrx);

                            FileVersion toMovePrevHead = toMovePrevHistory.getCurrentVersion();

                            String newName = conflictNamer.resolveConflictName(tmpChildren, toMove.getName(), toMovePrevHead, namespace);
                            FileHistory copyToMoveHistory = new FileHistory(
                                    toMovePrevHead,
                                    toMovePrevHistory.getCtime(),
                                    toMovePrevHistory.getNumGenerator());

                            FileNode toMoveCopy = null;
                            // The local head's inode is absent from the cloud history, so only the
                            // metadata conflicts and the local node itself becomes the conflict
                            // copy.
                            if (!destHistory.getInodes().contains(toMovePrevHead.getInode())) {
                                if (newName != null) {
                                    Loggers.mergeLogger.info("MERGE: generate metadata conflict on cloud move: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", toMove.getName(), toMove.getInode(), dest.getInode(), toMovePrevHistory.getVersions(), destHistory.getVersions());
                                    Map slots = toMovePrevHead.getBlocks();

                                    toMovePrevHistory.removeVersion(toMovePrevHead);
                                    conflictNamer.copyUnmatchedBlocks(namespace.getNamespaceId(), destHistory, toMovePrevHistory, toMovePrevHead);

                                    toMovePrevHead.setBlocks(slots);

                                    // Conflict
                                    toMove.setName(newName);
                                    toMove.setHistory(copyToMoveHistory);
                                    toMove.setConflicted(true);
                                    toMove.setTrashTime(dest.getTrashTime());
                                    RollbackEvents.clearRollbackInfo(toMove);
                                    repository.deleteNodeOperation(toMove.getNodeKey(), localTrx);

                                    toMove.setMtime(Time.currentMonotonicMillis());
                                    parentNode.setChildEntry(toMove.getName(), toMove.getPair(), true, parentNodeHandle);
                                    removeChildFragment(parentNode, toMove.getName());

                                    toMove.setPair(parentNode.getPair());

                                    repository.writeNode(toMove, localTrx);

                                    NodeOperation nodeOperation = new NodeOperation(toMove.getNodeKey(), toMove.getInode(), toMove.getNodeId(),
                                            NodeOperationType.CREATE,
                                            toMove.getVersion(),
                                            System.currentTimeMillis(),
                                            true,
                                            false,
                                            false,
                                            null, true, toMove.getTrashTime(), defaultFragment);
                                    repository.putNodeOperation(nodeOperation, localTrx);

                                    localParent.setLastModified(System.currentTimeMillis());
                                    if (!localParent.hasLocalChanges()) {
                                        removeFragment(localParent);
                                    }
                                } else {
                                    // No conflict name found: delete the local node
                                    Loggers.mergeLogger.warn("MERGE: could not generate metadata conflict on cloud move: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", toMove.getName(), toMove.getInode(), dest.getInode(), toMovePrevHistory.getVersions(), destHistory.getVersions());
                                    repository.deleteNodeOperation(toMove.getNodeKey(), localTrx);
                                    repository.deleteNodeById(toMove.getNodeId(), localTrx);

                                    for (Inode inode : toMove.getHistory().getInodes()) {
                                        CacheValue inodeKey = repository.getInodeKeyPair(inode.getInode());
                                        if (inodeKey != null && inodeKey.getNodeId() == toMove.getNodeId()) {
                                            repository.deleteInodeKeyPair(inode.getInode(), localTrx);
                                        }
                                    }
                                }
                            } else {
                                Loggers.mergeLogger.info("MERGE: generate data conflict on cloud move: {} | local inode = {} | cloud inode = {} | local = {} | cloud = {}", toMove.getName(), toMove.getInode(), dest.getInode(), toMovePrevHistory.getVersions(), destHistory.getVersions());

                                // Data changed on both sides: create a new node for the conflict
                                if (newName != null) {
                                    FileNode cloudSnapLocked = createNode(namespace.getVersion(), newName, NodeType.FILE, toMove.getSequence(), Time.currentMonotonicMillis(), parentNode.getPair(), toMovePrevHead.getFop());
                                    toMoveCopy = cloudSnapLocked;
                                    RollbackEvents.moveRollbackInfo(toMove, toMoveCopy, true);

                                    FileHistory copyHistory = cloudSnapLocked.getHistory();
                                    FileVersion copyToMoveHeadLocked = copyHistory.getCurrentVersion();
                                    copyToMoveHeadLocked.getInode().setInode(toMovePrevHead.getInodeId());
                                    copyToMoveHeadLocked.setBlocks(toMovePrevHead.getBlocks());
                                    copyToMoveHeadLocked.getDataCounter().set(toMovePrevHead.getDataCount());
                                    cloudSnapLocked.replaceHistory(copyHistory);
                                    cloudSnapLocked.setTrashTime(dest.getTrashTime());
                                    boolean ok = conflictNamer.generateDataConflict(namespace.getNamespaceId(), toMovePrevHead.getInodeId(), copyToMoveHeadLocked.getInodeId(),
                                            copyToMoveHeadLocked.getBlocks());

                                    if (ok) {
                                        copyToMoveHeadLocked.getBlocks().forEach((slotIndex, blockSlot) -> blockSlot.setInCloud(false));

                                        cloudSnapLocked.setPair(parentNode.getPair());
                                        repository.saveNode(cloudSnapLocked, localTrx);

                                        repository.putInodeKeyPair(new CacheValue(copyToMoveHeadLocked.getInodeId(), cloudSnapLocked.getNodeId()), localTrx);
                                        parentNode.setChildEntry(cloudSnapLocked.getName(), cloudSnapLocked.getPair(), true, parentNodeHandle);
                                        removeChildFragment(parentNode, cloudSnapLocked.getName());

                                        NodeOperation nodeOperation = new NodeOperation(cloudSnapLocked.getNodeKey(), cloudSnapLocked.getInode(), cloudSnapLocked.getNodeId(), NodeOperationType.CREATE, cloudSnapLocked.getVersion(), System.currentTimeMillis(),
                                                true,
                                                false,
                                                false,
                                                null,
                                                true, cloudSnapLocked.getTrashTime(), defaultFragment);
                                        repository.putNodeOperation(nodeOperation, localTrx);

                                        localParent.setLastModified(System.currentTimeMillis());
                                        if (!localParent.hasLocalChanges()) {
                                            removeFragment(localParent);
                                        }

                                    } else {
                                        toMoveCopy = null;
                                        Loggers.systemLogger.error("MERGE: (x) applyDurability: generateDaSConflict() - some error occurred.");
                                        Loggers.mergeLogger.error("MERGE: (x) applyDurability: generateDaSConflict() - some error occurred.");
                                    }
                                }
                                repository.deleteNodeById(toMove.getNodeId(), localTrx);

                            }

                            repository.writeNode(parentNode, localTrx);
                            localTrx.commit();

                            // Both outcomes return status 0; a created data-conflict node is also
                            // queued after the commit.
                            if (toMoveCopy == null) {
                                res = new ZalnetiaPair<>(0, null);
                            } else {
                                res = new ZalnetiaPair<>(0, null);
                                conflictNamer.queueConflicts(toMoveCopy);
                            }
                        } else {
                            // A decision that is neither empty, merged nor skipped leaves
                            // everything as is.
                            res = new ZalnetiaPair<>(-1, toMove);
                        }
                    } finally {
                        closeHandle(localParentLock);
                    }
                }
            }
            return res;
        }
    }

    /**
     * Checks whether the parent still maps the child name to an entry with the expected nitrite id.
     */
    /** Whether the folder still lists an entry under name, the old name of the node at path. */
    private boolean isChildNameTaken(FileNode folder, String name, String path) {
        // True only when the node has a path and the folder still lists the name.
        return path != null && folder.getChildren().containsKey(name);
    }

    /** Drops the cached copy of the node so that the next load reads the merged record. */
    private void invalidateNode(long nodeKey) {
        this.directoryService.getFolderCache().invalidate(this.namespace, nodeKey);
    }

    /**
     * Compares by node id: true only when the parent lists childName and that entry names the
     * expected node.
     */
    private static boolean isSameChildEntry(FileNode parent, String childName, CacheValue expectedPair) {
        CacheValue currentPair = parent.getChildren().get(childName);

        return currentPair != null && currentPair.getNodeId() == expectedPair.getNodeId();
    }

    /**
     * Merges revision information between two file nodes, resolving conflicts appropriately.
     * Handles cases where og node has revision 0 but other has positive, and vice versa.
     *
     * @param og    the original node to merge into
     * @param other the other node to merge from
     */
    private void mergeRevision(FileNode og, FileNode other) {
        // A node without a version takes the other's.
        if (!og.hasVersion()) {
            og.setVersion(other.getVersion());
        } else {
            if (og.getVersion() == 0 && other.getVersion() == 0) {
                // both zero: nothing to merge
            } else {
                // Both positive and different: og changes only when the other is 1, e.g. 5 vs 1
                // gives 1, 5 vs 3 keeps 5.
                if (og.getVersion() > 0 && other.getVersion() > 0) {
                    // both have positive revisions
                    if (og.getVersion() != other.getVersion()) {
                        // only the other side at revision 1: take revision 1
                        if (og.getVersion() != 1 && other.getVersion() == 1) {
                            og.setVersion(1);
                        }
                    }
                } else {
                    // one side is zero: the node operation decides whether to take the other version
                    NodeOperation op = repository.getNodeOperation(og.getDbPointer());
                    if (og.getVersion() > 0 && other.getVersion() == 0) {
                        if (op != null) {
                            if (op.getNodeType() != NodeOperationType.DUMMY && !op.wasTrashed()) {
                                og.setVersion(other.getVersion());
                            }
                        } else {
                            og.setVersion(other.getVersion());
                        }
                    } else if (og.getVersion() == 0 && other.getVersion() > 0) {
                        if (op != null) {
                            if (op.getNodeType() != NodeOperationType.DUMMY && !op.wasRestored()) {
                                og.setVersion(other.getVersion());
                            }
                        } else {
                            og.setVersion(other.getVersion());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies extended attributes from one FileNode into another according to the merge policy.
     * <p>
     * If the source has no attributes, the legacy WinFsp attributes and the security descriptor
     * are removed from the target. If only one of the two nodes has legacy WinFsp attributes,
     * they are removed from the target after the copy.
     * <ul>
     *   <li>KEEP_CLOUD - copy the source attributes into the target</li>
     *   <li>KEEP_LOCAL - clear rollback info on the source, then copy</li>
     *   <li>MERGE - diff rollback events, copy, and store the resulting rollback info on the target</li>
     * </ul>
     *
     * @param og     FileNode whose xattrs are copied
     * @param other  target FileNode to receive merged attributes
     * @param policy merge policy to apply
     */
    private void mergeXAttrs(FileNode og, FileNode other, RollbackXAttrMerge policy, boolean updateCacheFlag) {
        // The same object on both sides copies nothing.
        if (og == other) {
            return;
        }
        if (!og.getXAttrs().isEmpty()) {
            // legacy WinFsp attributes present on only one side
            boolean differentTypes = (!hasLegacySecurityAttrs(og) && hasLegacySecurityAttrs(other))
                    || (hasLegacySecurityAttrs(og) && !hasLegacySecurityAttrs(other));
            // A source without the security descriptor removes it from the target before the copy.
            if (!og.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey())) {
                other.removeXAttr(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey());
            }
            switch (policy) {
                case MERGE ->     {
                    // The rollback time comes from the volume settings; diffed rollback info is
                    // stored on the target after the attributes are copied.
                    long rollbackToLongInstant = RollbackService.getRollbackTime(
                            directoryService.getVolumeSettings(namespace.getNamespaceId()));
                    try {
                        byte[] rollbackInfo = RollbackEvents
                                .diffRollbackEvents(og, other, updateCacheFlag, rollbackToLongInstant);
                        other.getXAttrs().putAll(og.getXAttrs());
                        other.saveXAttrs(other.getXAttrs(), false);
                        if (rollbackInfo != null) {
                            RollbackEvents.setRollbackXAttr(other, rollbackInfo, false);
                        }
                    } catch (UserErrorWithCauseAndDetail e) {
                        // rollback events could not be diffed: copy attributes without them
                        if (updateCacheFlag) {
                            RollbackEvents.clearRollbackInfo(og);
                        }
                        other.getXAttrs().putAll(og.getXAttrs());
                        other.saveXAttrs(other.getXAttrs(), false);
                    }

                }
                case KEEP_LOCAL -> {
                    RollbackEvents.clearRollbackInfo(og);
                    other.getXAttrs().putAll(og.getXAttrs());
                    other.saveXAttrs(other.getXAttrs(), false);
                }
                case KEEP_CLOUD -> {
                    other.getXAttrs().putAll(og.getXAttrs());
                    other.saveXAttrs(other.getXAttrs(), false);
                }
            }
            // Legacy keys on only one side are removed from the target after the copy, including
            // any just copied from the source.
            if (differentTypes) {
                clearLegacySecurityAttrs(other);
            }
        } else {
            // no source attributes: drop legacy attrs and the security descriptor from the target
            clearLegacySecurityAttrs(other);
            other.removeXAttr(ZalnetiaXAttrs.WINFSP_SECURITY_DESCRIPTOR.getKey());
        }
    }

    /**
     * True when any of the four legacy keys is present.
     */
    private static boolean hasLegacySecurityAttrs(FileNode fn) {
        return fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_OLD_SD.getKey())
               || fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_SD.getKey())
               || fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_FA.getKey())
               || fn.getXAttrs().containsKey(ZalnetiaXAttrs.WINFSP_OLD_RP.getKey());
    }

    private static void clearLegacySecurityAttrs(FileNode fn) {
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_OLD_SD.getKey());
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_SD.getKey());
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_FA.getKey());
        fn.removeXAttr(ZalnetiaXAttrs.WINFSP_OLD_RP.getKey());
    }

    private FileNode getNodeOfType(FragmentType type) {
        return this.metadataManager.getRootNode(type);
    }

    private boolean isReady() {
        // isReady reports the metadata manager's paused state.
        return this.metadataManager.isPaused();
    }

    private void commit() {
        // Resumes the metadata manager; mergeFragment calls it once after the directory merge.
        this.metadataManager.resume();
    }

    private FileNode findNode(long inode, String name, boolean load, FragmentType type) {
        // Looks up by inode and name with loading enabled.
        return this.metadataManager.getNodeByInodePathChecked(inode, name, load, true, type);
    }

    /**
     * Loads a directory node and checks that the fragment holding the given child is downloaded.
     *
     * @param inode      parent directory inode
     * @param fragmentType type of fragment to search
     * @param childName  name of the child
     * @return the loaded FileNode
     * @throws StateException if the child's fragment is not downloaded and not marked with cloud version -3
     */
    private FileNode getChildNode(long inode, FragmentType fragmentType, String childName) {
        // Only a node with fragments is checked; the fragment for the child must be downloaded or
        // have cloud version -3, otherwise StateException, which callers catch to delete
        // leftovers.
        FileNode node = findNode(inode, null, true, fragmentType);
        if (node.hasFragments() && node.getFragments() != null) {
            Fragment f = node.getFragments().get(node.getFragmentKey(childName));

            if (!f.isDownloaded() && f.getCloudVersion() != -3) {
                throw new StateException("Fragment " + f.getKey() +
                        " not downloaded for child \'" + childName + "\', redo!");
            }
        }
        return node;
    }

    private FileNode lookupNode(long inode, String inodePath, boolean forceTrash, FragmentType type) {
        return this.metadataManager.findNodeByInodePathChecked(inode, inodePath, forceTrash, true, type);
    }

    private FileNode createNode(long inode, String name, NodeType nodeType, long ctime, long mtime, CacheValue pair, short flags) {
        FileNode node = this.metadataManager.createNodeInstance(inode, name, nodeType, 0L, ctime, pair, flags);
        node.setMtime(mtime);
        return node;
    }

    private void removeFragment(Fragment f) {
        // Hands the fragment to the metadata manager's persistFragment.
        this.metadataManager.persistFragment(f);
    }

    void removeChildFragment(FileNode parent, String key) {
        // Nothing happens unless the parent has fragments and one exists for the key.
        if (!parent.hasFragments()) {
            return;
        }

        Fragment f = parent.getChildFragment(key);
        if (f == null) {
            return;
        }

        // only fragments without local changes
        if (!f.hasLocalChanges()) {
            removeFragment(f);

        }
    }

    private FolderHandle openParentHandle(FileNode metadata) {
        // Locks the node's metadata and returns its handle.
        return this.metadataManager.lockNodeMetadata(metadata);
    }

    private FolderHandle openNodeHandle(long ptr) {
        // Locks a folder by node id; callers treat a null result as not openable.
        return this.metadataManager.lockNodeById(ptr);
    }

    private void closeHandle(FolderHandle handle) {
        this.metadataManager.unlockNodeMetadata(handle);
    }

    private void closeHandles(List<FolderHandle> handles) {

        this.metadataManager.unlockNodeMetadataList(handles);
    }

    private void markInodeDirty(final long inode) {
        // Marks the inode's repository state as closing when one exists.
        RepositoryState repositoryState = directoryService.getRepositoryState(inode);
        if (repositoryState != null) {
            repositoryState.setClosing(true);
        }
    }

    public void mergeDeletedNodes(final Set<Long> deleted) {
        // Every id maps to a null fragment, and remote deletes are allowed.
        Map<Long, Fragment> fragments = new HashMap<>();
        for (Long inode : deleted) {
            fragments.put(inode, null);
        }
        mergeDeletedFragments(fragments, true);
    }

    // processes the batch of delete operations
    public void mergeDeletedFragments(final Map<Long, Fragment> deletedFragments, boolean allowDeleteRemote) {
        NodeOperation op;
        for (Map.Entry<Long, Fragment> entry : deletedFragments.entrySet()) {
            Long inode = entry.getKey();
            Fragment fragment = entry.getValue();

            // Entries whose node is gone are skipped.
            FileNode node = this.repository.loadNode(inode, true);
            if (node == null) {
                continue;
            }

            FolderHandle nodeHandle = null;
            FolderHandle parentHandle = null;
            // Only folders are opened by their own handle.
            if (!node.isFile()) {
                nodeHandle = openNodeHandle(node.getNitriteId());
            }
            try {
                boolean parentFound = false;
                boolean parentInTrash = false;
                op = this.repository.getNodeOperation(node.getDbPointer());

                // check parent can be found
                parentHandle = openNodeHandle(node.getParentRef().getNodeId());
                if (parentHandle == null) {
                    // parent may be stored in trash, unless the parent path is a root path
                    if (node.getParentRef().getParentInode() != this.metadataManager.getLiveRoot().getInode()) {
                        long parentInode = TrashInodes.toTrashInode(node.getParentRef().getParentInode());
                        CacheValue trashPair = this.repository.getInodeKeyPair(parentInode);
                        if (trashPair != null) {
                            parentHandle = openNodeHandle(trashPair.getNodeId());
                            if (parentHandle != null) {
                                parentFound = true;
                                parentInTrash = true;
                                Loggers.mergeLogger.info("MERGE: Found parent {} in trash, does not exist in the live tree",
                                        parentHandle.getFolder().getName());
                            }
                        }
                    }
                } else {
                    parentFound = true;
                }

                if (!parentFound) {
                    // the parent no longer exists: delete this node too
                    Loggers.mergeLogger.info("MERGE: delete nodes cleanup, parent deleted: {}. Deleting this node too {} | inode = {} | nitriteId = {}",
                            node.getPair(), node.getName(), node.getInode(), node.getNitriteId());
                    // With no parent at all, the node is processed without a parent handle: a
                    // merge without pruning, top-level only when remote deletes are not allowed,
                    // counted as a delete action only for a downloaded fragment with local
                    // changes; its operation is then dropped.
                    processNodeDeletion(node, nodeHandle, null, null, true, false, fragment,
                            (fragment != null && fragment.isDownloaded() && fragment.hasLocalChanges()),
                            !allowDeleteRemote, true);

                    if (fragment != null) {
                        this.repository.updateFragment(fragment);
                    }

                    this.repository.deleteNodeOperation(node.getDbPointer());
                    continue;
                }

                FileNode nodeParent = parentHandle.getFolder();

                if (!isSameChildEntry(nodeParent, node.getName(), node.getPair())) {
                    // the parent maps this name to another entry: special merge on delete
                    boolean result;
                    // A new operation with remote deletes allowed counts as kept without
                    // processing.
                    if (op != null && op.isNew() && allowDeleteRemote) {
                        result = true;
                    } else {
                        result = processNodeDeletion(node, nodeHandle, null, null, true, false, fragment,
                                (fragment != null && fragment.isDownloaded() && fragment.hasLocalChanges()),
                                !allowDeleteRemote, true);
                        if (fragment != null) {
                            this.repository.updateFragment(fragment);
                        }
                    }

                    Loggers.mergeLogger.info("MERGE: special merge on delete: {} : {} with inode {} | nitriteId = {}. Any left? {}. Is rename special? {}. Parent pair: {}",
                            node.isFile() ? "File" : "Folder",
                            node.getName(),
                            node.getInode(), node.getNitriteId(),
                            result ? "Yes" : "No",
                            op != null && op.isNew() && allowDeleteRemote,
                            nodeParent.getPair());

                    // A kept folder is merged into the folder now holding its name; a deleted one
                    // has its record and matching pair removed.
                    if (!node.isFile()) {
                        if (result) {
                            mergeWithPair(node, nodeParent.getChildren().get(node.getName()));
                        } else {
                            // remove the folder node, and its inode pair if it still points to this node
                            BatchWriter batch = this.repository.createWriteBatch();
                            CacheValue pair = this.repository.getInodeKeyPair(node.getInode());
                            if (pair != null && pair.getNodeId() == node.getNitriteId()) {
                                this.repository.deleteInodeKeyPair(node.getInode(), batch);
                            }
                            this.repository.deleteNodeById(node.getNitriteId(), batch);
                            batch.commit();
                        }
                    }
                    continue;
                }

                Loggers.mergeLogger.info("MERGE: deleting node if not created: {} with inode {} - {}. Is new rename case? {}. Parent pair {}. extra {}",
                        node.getName(), node.getInode(), node.getNitriteId(), op != null && op.isNew() && allowDeleteRemote, nodeParent.getPair(),
                        node.getNitriteId());

                // Deleted unless a new operation exists and remote deletes are allowed.
                if (op == null || !op.isNew() || !allowDeleteRemote) {
                    // folders: restore the path before deleting
                    if (!node.isFile()) {
                        // A live folder gets its path from the live lookup; otherwise, with remote
                        // deletes allowed and a non-trash operation, from the last path in its
                        // history.
                        if (!parentInTrash && fragment != null && fragment.getType() == FragmentType.LIVE) {
                            FileNode originNodeRef = lookupNode(node.getNitriteId(), null, true, fragment.getType());
                            if (originNodeRef != null) {
                                node.setPath(originNodeRef.getPath());
                            }
                        } else if (allowDeleteRemote && op != null && !op.wasTrashed() && op.getPathHistory() != null) {
                            String originPathRef = op.getPathHistory().getLast();
                            node.setPath(originPathRef);
                        }
                    }

                    processNodeDeletion(node, nodeHandle, parentHandle, null, true, false, fragment,
                            (fragment != null && fragment.isDownloaded() && fragment.hasLocalChanges()),
                            !allowDeleteRemote, true);

                    if (fragment != null) {
                        this.repository.updateFragment(fragment);
                    }

                    // A non-new operation is dropped only when remote deletes are allowed.
                    if (allowDeleteRemote && op != null && !op.isNew()) {
                        this.repository.deleteNodeOperation(node.getDbPointer());
                    }
                }

            } finally {
                // Both handles are released for every entry, including skipped ones.
                closeHandle(nodeHandle);
                closeHandle(parentHandle);
            }
        }
    }
}
