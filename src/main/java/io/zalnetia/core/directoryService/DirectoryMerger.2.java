package io.zalnetia.core.directoryService;

import io.zalnetia.BatchWriter;
import io.zalnetia.ByteCounts;
import io.zalnetia.FolderHandle;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.StateException;
import io.zalnetia.TrashInodes;
import io.zalnetia.UsageTracker;
import io.zalnetia.VersionCostCalc;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.mergeUtils.ConflictGenerator;
import io.zalnetia.core.directoryService.mergeUtils.MoveAncestryChecker;
import io.zalnetia.core.general.rollback.RollbackXAttrMerge;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Merges a cloud directory listing into the local metadata store. Each child is classified against
 * the local children, and the resulting create, delete, conflict, rename and merge work is applied
 * in a fixed order.
 */
public class DirectoryMerger
{
	private final DirectoryService store;
	private final DirectoryNamespace cloudClient;
	private final ConflictGenerator conflictNamer;
	private final MetadataManager fragmentIndex;
	private final RocksDbMetadataRepository repository;
	private final MoveAncestryChecker ancestryChecker;

	/**
	 * Returns at once when cloudNode is null or a file. Folder children recurse through this
	 * method. keepFragments and pendingPaths are shared across the recursion and updated in place.
	 */
	public void mergeDirectory(Fragment f, FragmentType fType, FileNode localNode, FileNode cloudNode, BuildContext buildContext, Map<Long, PendingPaths> pendingPaths,
		Map<Long, Fragment> keepFragments, DeletedNodeMigrator deletedNodeMigrator, boolean removeStaleChildren, boolean isLocalRename, boolean updateUsage) throws ReasonFailureException
	{
		if (cloudNode == null || cloudNode.isFile())
		{
			return;
		}
		// Names are compared case-insensitively. Two cloud children differing only in case
		// collapse to one entry, and the later one wins.
		Map<String, FileNode> cloudChilds = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, FileNode> localChilds = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, BuildContext> cloudBuildContexts = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
		ChildIterator it = new ChildIterator(buildContext);

		while (it.hasNext())
		{
			ChildIterator.ChildRef ref = it.next();
			try
			{
				FileNode n = new FileNode(ref.getEntry(), localNode.getPair(), cloudClient);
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

		// In toCreate a null value means a plain create from the cloud. A non-null value is an
		// inode already known locally, and the entry is handled as a move or dummy (see isDummy
		// below).
		Map<String, Long> toCreate = new HashMap<>();
		Map<String, CacheValue> toDeleteOldLocal = new HashMap<>();
		List<CacheValue> toDeleteOldCloud = new LinkedList<>();
		List<String> toMerge = new LinkedList<>();
		Map<String, ZalnetiaPair<Long, Boolean>> conflictingCloud = new HashMap<>();
		List<String> fileFolderClashes = new LinkedList<>();
		Map<String, NodeOperation> mergeCloudNameInLocalHashMap = new HashMap<>();
		List<String> removeFromList = new LinkedList<>();
		List<String> conflictingFolders = new LinkedList<>();
		FolderHandle localParent = null;
		List<FolderHandle> openedHandles = new ArrayList<>();

		try
		{
			// Only this first phase (classifying children, creating them, renaming, trash metadata
			// and storing localNode) runs under the lock. The monitor is the interned handle
			// string, so two merges of the same local node serialise even when they hold different
			// FileNode instances. The conflict, rename and recursive passes after the block run
			// without it.
			synchronized (DirectoryMetadataCodec.toInternedString(localNode.getHandle()))
			{
				// The path is saved because localNode may be replaced by the handle's node, and it
				// is restored after.
				String lk = localNode.getPath();
				// Handles from openNodeHandle are collected and closed in the finally block. When
				// none is opened, including for the context root, the parent handle is used
				// instead.
				if (localNode.getInode() != context(fType).getInode())
				{
					localParent = openNodeHandle(localNode.getHandle());
				}
				if (localParent != null)
				{
					localNode = localParent.getNode();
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

				// For a fragment root only the children belonging to this fragment by name are
				// compared.
				if (f.getRootInode() == localNode.getInode())
				{
					localNodes = localNode.getFragmentChildren(f.getName());
				}
				else
				{
					localNodes = localNode.getChildren();
				}

				for (FileNode cNode : cloudChilds.values())
				{
					if (!localNodes.containsKey(cNode.getName()))
					{
						NodeOperation op = repository.getOperation(cNode.getOperationKey());
						// No local operation, or only a version bump, means the child is new to
						// this side and is created.
						if (op == null || op.getType() == NodeOperationType.VERSION)
						{
							// A folder trashed in the cloud that was moved locally follows the
							// delete and is merged from its local spot.
							if (fType == FragmentType.TRASH && !cNode.isFile() && !cNode.isFragment() && localNode.getPath() != null)
							{
								FileNode fNode = findLocallyMovedFolder(cNode, pendingPaths, openedHandles);
								if (fNode != null)
								{
									Loggers.mergeLogger.info("MERGE: Folder trashed in cloud was moved locally, it follows the delete. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
									mergeChildren(fNode, localNode, localParent, cNode, f, pendingPaths, openedHandles);
									localChilds.put(cNode.getName(), fNode);
									toMerge.add(cNode.getName());
									continue;
								}
							}
							// Stamps trash time now so a cloud-trashed file without one still gets
							// an age.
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
							toCreate.put(cNode.getName(), null);
							continue;
						}
						switch (op.getType())
						{
							case RENAME ->
							{
								Loggers.mergeLogger.info("MERGE: Local node was renamed. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
								if (!f.isModified())
								{
									removeFragment(f);
								}
								mergeCloudNameInLocalHashMap.put(cNode.getName(), op);
							}
							case DELETE ->
							{
								// The cloud version is newer than the local delete, so the cloud
								// changed after the delete. Files stay deleted. A fragment stays
								// deleted while a delete for its inode is still pending. A
								// fragment with no pending delete is the first root delete being
								// undone: it is restored as a plain DIR and not queued for
								// merging.
								if (op.getVersion() < cNode.getVersion())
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

									// The node, its pair, the dropped delete operation and any
									// dummy marking go into one batch. The child is linked into
									// localNode only after the commit.
									BatchWriter writeBatch = repository.createWriteBatch();
									Loggers.mergeLogger.info("MERGE: Redo deleted folder: {} | inode = {}", cNode.getName(), cNode.getInode());
									FileNode deletedCloudNode = cloudChilds.get(cNode.getName());
									if (isFirstRootDeleteBeingUndone)
									{
										deletedCloudNode.setType(NodeType.DIR);
									}
									if (!f.isModified())
									{
										removeFragment(f);
									}
									deletedCloudNode.setChanged(true);
									// A folder trashed remotely becomes a dummy again. Its trash
									// time is cleared and its trash fragment is no longer kept.
									if (op.isTrashedRemotely())
									{
										Loggers.mergeLogger.info("MERGE: Restored folder {} | inode = {} was trashed remotely, so it is dummy again", deletedCloudNode.getName(), deletedCloudNode.getInode());
										deletedCloudNode.setTrashedAt(0);
										CacheValue trashValue = repository.findPair(TrashInodes.trashKey(deletedCloudNode.getInode()));
										if (trashValue != null)
										{
											keepFragments.remove(trashValue.getHandle());
										}
									}
									repository.writeNode(deletedCloudNode, writeBatch);
									repository.writePair(deletedCloudNode.getPair(), writeBatch);
									repository.deleteOperation(op.getKey(), writeBatch);

									if (op.isMovedToTrash())
									{
										makeFolderDummy(deletedCloudNode, writeBatch);

										CacheValue trashValue = repository.findPair(TrashInodes.fragmentKey(deletedCloudNode.getInode()));

										FileNode localFragment = trashValue == null ? null : repository.getNode(trashValue.getHandle(), false);

										// When the restored folder's name differs from its
										// original trash name, pending paths under the old name
										// are moved to the new one.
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
									localNode.addChild(deletedCloudNode.getName(), deletedCloudNode.getPair(), true, localParent);
									localChilds.put(deletedCloudNode.getName(), deletedCloudNode);
									if (!isFirstRootDeleteBeingUndone)
									{
										toMerge.add(deletedCloudNode.getName());
									}
								}
								else
								{
									// The local delete is at least as new as the cloud, so local
									// folders stay as they are. Files are left untouched.
									if (!cNode.isFile())
									{
										keepLocalFolder(localNode, cNode, op, pendingPaths, removeFromList);
									}
								}
							}
							case DUMMY ->
							{
								if (!cNode.isFile() && op.getInode() == cNode.getInode())
								{
									Loggers.mergeLogger.info("MERGE: Dummy node moved in cloud, merging as a cloud move. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
									cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
									toCreate.put(cNode.getName(), cNode.getInode());
								}
							}
							case CREATE ->
							{
								boolean shouldCreate = true;
								// A conflicted local create is merged as a rename. It is a move
								// when the inode is already paired, otherwise a plain create that
								// leaves keepFragments untouched.
								if (op.hasConflict() && !cNode.isFile())
								{
									Loggers.mergeLogger.info("MERGE: Local node generated a conflict, merging as a rename. From cloud: {} | inode: {}", cNode.getName(), cNode.getInode());
									cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
									if (repository.findPair(cNode.getInode()) != null)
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
										fNode = lookupNode(op.getHandle(), null, true, fType);
									}
									catch (StateException e)
									{
										Loggers.mergeLogger.warn("MERGE: Folder built on both sides, local not reachable, taking the cloud's place. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode(), e);
									}
									if (fNode != null && fNode.getPath() != null && isPairedWithParent(fNode))
									{
										Loggers.mergeLogger.info("MERGE: Folder built on both sides, the local follows the live folder, merging as a rename. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
										op.setPaths(List.of(FileNode.childPath(localNode.getPath(), cNode.getName()) + Constants.SLASH_STRING,
											fNode.getPath() + Constants.SLASH_STRING));
										mergeCloudNameInLocalHashMap.put(cNode.getName(), op);
										continue;
									}
									else
									{
										Loggers.mergeLogger.info("MERGE: Folder built on both sides, the local does not follow the live folder, merging as a cloud move. From cloud: {} | inode = {}", cNode.getName(), cNode.getInode());
										cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
										toCreate.put(cNode.getName(), cNode.getInode());
										continue;
									}
								}
								if (shouldCreate)
								{
									keepFragments.remove(op.getHandle());
								}
							}
							default ->
							{
							}
						}
					}
					else
					{
						FileNode localChild = repository.getNode(localNodes.get(cNode.getName()).getHandle(), true);
						if (localChild == null)
						{
							Loggers.mergeLogger.info("MERGE: SHOULD NOT HAPPEN: exists in the list of local childs, but not on local DB: {} | {}", cNode.getName(), localNodes.get(cNode.getName()));
							localNode.removeChild(cNode.getName(), false, localParent);
							CacheValue val = localNodes.get(cNode.getName());
							CacheValue existing = repository.findPair(val.getInode());
							//remove only if equal
							if (existing != null && existing.getHandle() == val.getHandle())
							{
								repository.deletePair(val.getInode());
							}
							if (!cNode.isFile() && localNode.getPath() != null)
							{
								cNode.setPath(FileNode.childPath(localNode.getPath(), cNode.getName()));
							}
							toCreate.put(cNode.getName(), null);
							continue;
						}
						localChilds.put(cNode.getName(), localChild);
						// Same operation key and equal positive versions mean neither side changed
						// this child. A version of 0 never counts as unchanged, so such children
						// always go through the other branches.
						if (cNode.getOperationKey() == localChild.getOperationKey() && localChild.getVersion() > 0 && cNode.getVersion() == localChild.getVersion())
						{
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
										repository.storeNode(localChild);
									}
								}
							}
							// For a plain folder this skips recursion only when the fragment is
							// synced and no full merge is requested. Files and fragments on either
							// side always take the skip path, which drops their pending path and
							// keep entry instead of recursing.
							if ((f.isSynced() || localChild.isFile() || localChild.isFragment() || cNode.isFragment())
								&& (!f.needsFullMerge() || localChild.isFile() || localChild.isFragment() || cNode.isFragment()))
							{
								pendingPaths.remove(localChild.getHandle());
								keepFragments.remove(localChild.getHandle());
								if (!localChild.isFile())
								{
									// The trailing slash targets pending paths under this folder,
									// which are removed at the end.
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
							if (localChild.isFolder() && cNode.isFolder() && (localChild.getOperationKey() != cNode.getOperationKey() || localChild.getInode() != cNode.getInode()))
							{
								NodeOperation op = repository.getOperation(cNode.getOperationKey());
								if (op != null && op.getType() == NodeOperationType.DELETE)
								{
									if (cNode.isFragment() && isDeletedLocally(cNode.getInode()))
									{
										Loggers.mergeLogger.info("MERGE: Fragment {} | inode = {} was deleted locally, keeping local folder | inode = {}",
											cNode.getName(), cNode.getInode(), localChild.getInode());
										keepLocalFolder(localNode, cNode, op, pendingPaths, removeFromList);
										continue;
									}
									else if (op.getVersion() < cNode.getVersion())
									{
										Loggers.mergeLogger.info("MERGE: Folder {} | inode = {} was deleted locally but has cloud changes, generating conflict with local | inode = {}",
											cNode.getName(), cNode.getInode(), localChild.getInode());
										if (op.isMovedToTrash())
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
										keepLocalFolder(localNode, cNode, op, pendingPaths, removeFromList);
									}
								}
								else
								{
									Loggers.mergeLogger.info("MERGE: Folders are different: {}. Local inode {} vs Cloud inode {}", cNode.getName(), localChild.getInode(), cNode.getInode());
									conflictingFolders.add(cNode.getName());
								}
							}
							else if ((localChild.isFolder() && cNode.isFile()) || (localChild.isFile() && cNode.isFolder()))
							{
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
								NodeOperation op = repository.getOperation(cNode.getOperationKey());
								if (op != null && op.getType() == NodeOperationType.DELETE)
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
								NodeOperation op = repository.getOperation(cNode.getOperationKey());
								if (op != null && op.getType() == NodeOperationType.DELETE)
								{
									Loggers.mergeLogger.info("MERGE: conflict merge solved for {}, cloud deleted.", cNode.getName());
									continue;
								}

								Loggers.mergeLogger.info("MERGE: conflict merge for {} | cloud inode = {} | local inode = {}", cNode.getName(), cNode.getInode(), localChild.getInode());

								//two files here, we need to decide which comes from where
								long cloudParent = cNode.getInode();
								if (op != null && op.getType() == NodeOperationType.RENAME)
								{
									cloudParent = op.getInode();
								}
								else
								{
									NodeOperation localOp = repository.getOperation(localChild.getOperationKey());
									if (localOp != null && (localOp.getType() == NodeOperationType.CREATE || localOp.getType() == NodeOperationType.RENAME || localOp.isNew()))
									{
										cloudParent = localChild.getInode();
									}
								}
								conflictingCloud.put(cNode.getName(), new ZalnetiaPair<>(cloudParent, true));
								toDeleteOldCloud.add(localChild.getPair());
							}
							else
							{
								Loggers.mergeLogger.info("MERGE: regular merge for {}: {} | local inode = {} | cloud inode = {}", cNode.isFile() ? "file" : "folder", cNode.getName(), localChild.getInode(), cNode.getInode());

								toMerge.add(cNode.getName());
							}
						}
					}
				}
				// Local children missing from the cloud are not deleted here. Unchanged ones and
				// non-new dummies are registered in keepFragments, and local creates stay as they
				// are.
				if (removeStaleChildren)
				{
					for (Map.Entry<String, CacheValue> entry : localNodes.entrySet())
					{
						if (!cloudChilds.containsKey(entry.getKey()))
						{
							FileNode existing = repository.getNode(entry.getValue().getHandle(), true);
							if (existing == null)
							{
								continue;
							}
							NodeOperation op = repository.getOperation(existing.getOperationKey());
							if (op == null || op.getType() == NodeOperationType.VERSION)
							{
								Loggers.mergeLogger.info("MERGE: Remove local node, keep if used: {} | inode = {}", entry.getKey(), entry.getValue().getInode());
								keepFragments.put(existing.getHandle(), f);
								continue;
							}
							switch (op.getType())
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
									if (!f.isModified())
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

				// Replaced local files are unlinked before creates add cloud files under the same
				// names.
				for (String n : toDeleteOldLocal.keySet())
				{
					localNode.removeChild(n, false, localParent);
				}

				// An explicit iterator lets migrated entries be removed during the loop.
				for (Iterator<Map.Entry<String, Long>> it1 = toCreate.entrySet().iterator(); it1.hasNext(); )
				{
					Map.Entry<String, Long> entry = it1.next();
					String name = entry.getKey();
					boolean isDummy = entry.getValue() != null;
					boolean opsDone = false;
					FileNode n = cloudChilds.get(name);

					// Migration happens only in LIVE fragments. Migrated entries leave toCreate,
					// so later passes skip them.
					if (deletedNodeMigrator != null && deletedNodeMigrator.shouldMigrate(n) && fType == FragmentType.LIVE)
					{
						deletedNodeMigrator.migrate(f, n, n.isContainer() ? cloudBuildContexts.get(n.getName()) : null, pendingPaths, keepFragments, "mergeDir-toCreate");
						it1.remove();
						continue;
					}

					repository.addNode(n);

					if (n.isFile())
					{
						// Size is counted even for dummies, which skip the hot and cold byte
						// counts.
						if (updateUsage)
						{
							UsageTracker.addSize(f, n.getSize());
						}

						if (isDummy)
						{
							continue;
						}

						//conflict might have moved here
						BatchWriter va = repository.createWriteBatch();
						// Each version inode is paired to the new node until one is found that
						// already has a pair. The file is then handed to the conflictingCloud pass
						// with false, because addNode has already run. Pairs written before the
						// break are still committed.
						for (Inode in : n.getVersions().inodes())
						{
							if (repository.hasPair(in.getId()))
							{
								conflictingCloud.put(n.getName(), new ZalnetiaPair<>(in.getId(), false));
								opsDone = true;
								break;
							}
							repository.writePair(new CacheValue(in.getId(), n.getHandle()), va);
						}
						va.commit();

						if (opsDone)
						{
							continue;
						}

						if (updateUsage)
						{
							ByteCounts cost = VersionCostCalc.compute(n, BuildContext.getDefault().forAccount(cloudClient.getAccount()));
							long hot = cost.hot();

							if (hot > 0)
							{
								UsageTracker.addHotBytes(f, hot);
							}

							long cold = cost.cold();

							if (cold > 0)
							{
								UsageTracker.addColdBytes(f, cold);
							}
						}

						if (n.getPath() != null)
						{
							n.setPath(FileNode.childPath(localNode.getPath(), n.getName()));
						}
						localNode.addChild(n.getName(), n.getPair(), false, localParent);
					}
					else
					{
						// A folder whose inode is already paired elsewhere gets its entry value
						// set to that inode. The container pass then treats it as a dummy, reusing
						// the existing node instead of building from cloud.
						if (!isDummy)
						{
							//other fragments could be inside here, generating a conflict
							if (!repository.hasPair(n.getInode()))
							{
								repository.savePair(n.getPair());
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

						if (!opsDone && n.getPath() != null)
						{
							n.setPath(FileNode.childPath(localNode.getPath(), n.getName()));
						}
					}
				}

				// The cloud name wins unless this merge is for a local rename.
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
				repository.storeNode(localNode);
			}

			// A node whose handle cannot be opened is skipped rather than deleted.
			for (CacheValue deleteCloudKey : toDeleteOldLocal.values())
			{
				FileNode oldClouds = repository.getNode(deleteCloudKey.getHandle(), true);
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
						oldClouds = deleteLocalNodeHandle.getNode();
						openedHandles.add(deleteLocalNodeHandle);
					}
					oldClouds.setPath(FileNode.childPath(localNode.getPath(), oldClouds.getName()));
					processNodeDeletion(oldClouds, deleteLocalNodeHandle, localParent, keepFragments, false, false, f, updateUsage, false);
				}
			}

			//Existing files
			for (CacheValue deleteCloudKey : toDeleteOldCloud)
			{
				FileNode fNode = repository.getNode(deleteCloudKey.getHandle(), true);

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
					fNode = deleteLocalNodeHandle.getNode();
					openedHandles.add(deleteLocalNodeHandle);
				}
				fNode.setPath(FileNode.childPath(localNode.getPath(), fNode.getName()));
				processNodeDeletion(fNode, deleteLocalNodeHandle, localParent, keepFragments, true, true, f, updateUsage, false);
			}

			// Holds handles of local nodes that replaced a cloud child, so they are not registered
			// for keeping.
			Set<Long> merged = new HashSet<>();

			//Conflicts here: folders present on both sides with different identities
			for (String n : conflictingFolders)
			{
				FileNode localChild = localChilds.get(n);
				FileNode cloudChild = cloudChilds.get(n);
				boolean deleteList;
				FileNode pairedLocal;

				// Names that differ beyond case, or a paired node with a different exact name,
				// mean the clash is already resolved and no conflict name is generated.
				if (!localChild.getName().equalsIgnoreCase(cloudChild.getName()))
				{
					deleteList = true;
					pairedLocal = localChild;
				}
				else
				{
					CacheValue cv = repository.findPair(localChild.getInode());
					pairedLocal = repository.getNode(cv.getHandle(), true);
					deleteList = pairedLocal != null && !localChild.getName().equals(pairedLocal.getName());
				}
				repository.addNode(cloudChild);
				cloudChild.setPath(FileNode.childPath(localNode.getPath(), n));
				boolean finished = true;
				boolean cloudMovedAway = false;
				NodeOperation localFolderOp = repository.getOperation(localChild.getOperationKey());
				boolean localContributesToExisting = localFolderOp != null && localFolderOp.getType() == NodeOperationType.RENAME;
				boolean stored = false;
				boolean cloudReplacedByLocal = false;
				// The cloud inode is already held by another local node (node3). That node is
				// either merged into this spot or kept where it is, and the cloud record is
				// dropped.
				CacheValue v = repository.findPair(cloudChild.getInode());
				BatchWriter wb = repository.createWriteBatch();
				if (v != null)
				{
					NodeOperation staged = repository.getOperation(cloudChild.getOperationKey());

					// The cloud inode has a staged local rename, so the rename pass handles it.
					// Nothing is written for this name in this pass.
					if (staged != null && staged.getType() == NodeOperationType.RENAME)
					{
						Loggers.mergeLogger.info("MERGE: not generating conflict, because cloud was moved locally. Cloud inode: {}", cloudChild.getInode());
						//but we should still catch this move
						mergeCloudNameInLocalHashMap.put(n, staged);
						continue;
					}

					FolderHandle localNode3Handle = openNodeHandle(v.getHandle());
					FileNode localNode3 = localNode3Handle == null ? null : localNode3Handle.getNode();

					try
					{
						if (localNode3 != null)
						{
							NodeOperation localStaged = repository.getOperation(localNode3.getOperationKey());
							boolean localRename = localStaged != null && localStaged.getType() == NodeOperationType.RENAME;
							Loggers.mergeLogger.info("MERGE: reconciling node3 with cloud. Inode: {} | localRename: {}", cloudChild.getInode(), localRename);
							FileNode parent3 = null;
							try
							{
								parent3 = resolveParent(localNode3.getParent().getInode(), fType, localNode3.getName());
							}
							catch (StateException e)
							{
								Loggers.mergeLogger.warn("MERGE: failed to get parent {} of node3. Inode: {}", localNode3.getParent().getInode(), localNode3.getInode(), e);
								// node3's parent cannot be resolved, so the local copy is deleted
								// and the cloud pair saved, letting the cloud side own the inode.
								processNodeDeletion(localNode3, openParentHandle(localNode3), null, null, false, false, null, false, false);
								repository.savePair(cloudChild.getPair());
							}

							if (parent3 != null)
							{
								localNode3.setPath(FileNode.childPath(parent3.getPath(), localNode3.getName()));

								String oldName = localNode3.getName();
								if (!localNode3.isFragment() && !cloudChild.isFragment()) //fragment moves are overriden anyway
								{
									mergeDirectory(f, fType, localNode3, cloudChild, cloudBuildContexts.get(n), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, updateUsage);
								}
								else
								{
									mergeNodes(localNode3, cloudChild, localRename, fType);
								}

								// node3 stays where it is when it was renamed locally or cannot be
								// moved into localNode. The cloud record is deleted and nothing is
								// linked here (cloudMovedAway). Otherwise node3 is moved here
								// under the cloud name and stands in for the cloud child.
								if (localRename || !ancestryChecker.canMoveInto(localNode3, localNode, fType))
								{
									if (!localRename)
									{
										renameAndPersist(f, localNode3, oldName,
											FileNode.childPath(localNode.getPath(), cloudChild.getName()), fType, wb);
									}
									repository.updateNode(localNode3, wb);
									repository.deleteNode(cloudChild.getHandle(), wb);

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
										repository.updateNode(localNode3, wb);
										repository.updateNode(localNode, wb);
										repository.deleteNode(cloudChild.getHandle(), wb);
									}
									finally
									{
										closeHandle(newParent);
									}
									String oldCPT = localNode3.getPath();
									localNode3.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
									String newCPT = localNode3.getPath();

									// Cloud paths are moved only for LIVE fragments.
									if (f.getType() == FragmentType.LIVE)
									{
										cloudClient.movePath(oldCPT, newCPT, false);
									}
									if (pendingPaths != null)
									{
										replacePathPrefix(pendingPaths, oldCPT, newCPT, fType);
									}
									if (keepFragments != null)
									{
										keepFragments.remove(localNode3.getHandle());
									}
									if (localNode3.isDummy() && !f.isModified())
									{
										removeFragment(f);
									}
									cloudChild = localNode3;
									cloudReplacedByLocal = true;
									merged.add(localNode3.getHandle());
								}
								// The recursive rebuild below is not needed, and the pair must not
								// be re-saved, since node3 already owns it.
								finished = false;
								stored = true;
							}
						}
						else
						{
							repository.savePair(cloudChild.getPair()); //we re-initialize the cloud side
						}
					}
					finally
					{
						closeHandle(localNode3Handle);
					}
					removeFromList.add(cloudChild.getPath());
				}

				// The cloud child is merged against itself, which builds its contents from the
				// cloud build context. Usage is counted only when the fragment is both synced and
				// modified.
				if (finished)
				{
					mergeDirectory(f, fType, cloudChild, cloudChild, cloudBuildContexts.get(n), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, f.isSynced() && f.isModified());
				}

				FileNode local = repository.getNode(localChild.getHandle(), true);
				boolean movedToOtherFragment = local != null && !Objects.equals(local.getParent(), localNode.getPair());
				// The local folder is kept only when it did not become part of the surviving node:
				// it was not renamed, is not a fragment, was not merged in, and did not move to
				// another parent.
				if (!localContributesToExisting && !localChild.isFragment()
					&& !merged.contains(localChild.getHandle()) && !movedToOtherFragment)
				{
					keepFragments.put(localChild.getHandle(), f);
				}
				if (!stored)
				{
					repository.savePair(cloudChild.getPair());
				}

				// The local folder is renamed to a conflict name, using the trash naming in TRASH,
				// and re-linked. Pending paths under the cloud path are rebased onto the local
				// folder's new path, except when local replaced the cloud child, since the paths
				// already match.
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
						cName = conflictNamer.generateName(localNode, localChild.getName());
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
				// The cloud child is linked here unless it stayed elsewhere. Its parent is reset
				// only when it was not replaced by a local node.
				if (!cloudMovedAway)
				{
					localNode.addChild(cloudChild.getName(), cloudChild.getPair(), false, localParent);
					if (!cloudReplacedByLocal)
					{
						cloudChild.setParent(localNode.getPair());
						cloudChild.setChanged(true);
						repository.updateNode(cloudChild, wb);
					}
					repository.updateNode(localChild, wb);
					if (!f.isModified())
					{
						removeFragment(f);
					}
				}
				else
				{
					Loggers.mergeLogger.info("MERGE: cloud does not stay here, do not append here. Cloud name {} | Pair {}", cloudChild.getName(), cloudChild.getPair());
				}
				repository.updateNode(localNode, wb);
				wb.commit();
			}

			for (Map.Entry<String, ZalnetiaPair<Long, Boolean>> t : conflictingCloud.entrySet())
			{
				FileNode cloudChild = cloudChilds.get(t.getKey());
				if (cloudChild.isFile())
				{
					if (t.getValue().getV())
					{
						repository.addNode(cloudChild);
						if (updateUsage)
						{
							UsageTracker.addSize(f, cloudChild.getSize());
						}
					}

					// No local node holds this inode, so the cloud file is placed here and every
					// version inode is paired to it. Otherwise mergeMoveEntry decides. A null node
					// means nothing is placed here and only usage is counted.
					CacheValue old = repository.findPair(t.getValue().getK());
					if (old == null)
					{
						Loggers.mergeLogger.info("MERGE: cloud move {} inode: {}. On create pair null", cloudChild.getName(), cloudChild.getInode());

						BatchWriter va = repository.createWriteBatch();
						for (Inode in : cloudChild.getVersions().inodes())
						{
							repository.writePair(new CacheValue(in.getId(), cloudChild.getHandle()), va);
						}
						if (cloudChild.getPath() != null)
						{
							cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
						}

						if (updateUsage)
						{
							ByteCounts cost = VersionCostCalc.compute(cloudChild, BuildContext.getDefault().forAccount(cloudClient.getAccount()));
							long hot = cost.hot();

							if (hot > 0)
							{
								UsageTracker.addHotBytes(f, hot);
							}

							long cold = cost.cold();

							if (cold > 0)
							{
								UsageTracker.addColdBytes(f, cold);
							}
						}

						localNode.addChild(cloudChild.getName(), cloudChild.getPair(), false, localParent);
						repository.updateNode(localNode, va);
						cloudChild.setParent(localNode.getPair());
						repository.updateNode(cloudChild, va);
						va.commit();
					}
					else
					{
						ZalnetiaPair<FileNode, Boolean> r = mergeMoveEntry(f, fType, localParent, cloudChild, old, keepFragments, pendingPaths, updateUsage);
						if (r.getK() != null)
						{
							// true: the returned node becomes the entry here and gets its version
							// pairs. false: an existing local node is reused, only its version is
							// taken from the cloud, and no usage is added.
							if (r.getV())
							{
								BatchWriter va = repository.createWriteBatch();

								for (Inode in : r.getK().getVersions().inodes())
								{
									repository.writePair(new CacheValue(in.getId(), r.getK().getHandle()), va);
								}
								if (cloudChild.getPath() != null)
								{
									cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
								}

								localNode.addChild(r.getK().getName(), r.getK().getPair(), false, localParent);
								repository.updateNode(localNode, va);

								r.getK().setParent(localNode.getPair());
								repository.updateNode(r.getK(), va);

								if (updateUsage)
								{
									ByteCounts cost = VersionCostCalc.compute(cloudChild, BuildContext.getDefault().forAccount(cloudClient.getAccount()));
									long hot = cost.hot();

									if (hot > 0)
									{
										UsageTracker.addHotBytes(f, hot);
									}

									long cold = cost.cold();

									if (cold > 0)
									{
										UsageTracker.addColdBytes(f, cold);
									}
								}

								va.commit();
							}
							else
							{
								BatchWriter va = repository.createWriteBatch();

								r.getK().setVersion(cloudChild.getVersion());
								localNode.addChild(r.getK().getName(), r.getK().getPair(), false, localParent);
								repository.updateNode(localNode, va);

								r.getK().setParent(localNode.getPair());
								repository.updateNode(r.getK(), va);

								va.commit();

								r.getK().setPath(FileNode.childPath(localNode.getPath(), r.getK().getName()));

								if (!f.isModified())
								{
									removeFragment(f);
								}
							}
						}
						else
						{
							if (updateUsage)
							{
								ByteCounts cost = VersionCostCalc.compute(cloudChild, BuildContext.getDefault().forAccount(cloudClient.getAccount()));
								long hot = cost.hot();

								if (hot > 0)
								{
									UsageTracker.addHotBytes(f, hot);
								}

								long cold = cost.cold();

								if (cold > 0)
								{
									UsageTracker.addColdBytes(f, cold);
								}
							}
						}
						toCreate.remove(t.getKey());
					}
				}
			}

			// Only containers are acted on in this pass. Files were finished in the first create
			// loop or in the conflictingCloud pass.
			for (Map.Entry<String, Long> entry : toCreate.entrySet())
			{
				String name = entry.getKey();
				boolean isDummy = entry.getValue() != null;
				FileNode n = cloudChilds.get(name);
				// Holds the stored inode for dummies, otherwise the cloud inode.
				long operationKey = isDummy ? entry.getValue() : n.getInode();

				if (n.isContainer())
				{
					BuildContext bc = cloudBuildContexts.get(n.getName());
					boolean buildFromCloud = false;
					// A dummy entry names an inode already held locally. That node is merged and
					// moved here. If it is missing or its parent cannot be resolved, it is built
					// from the cloud and the leftovers are deleted.
					if (isDummy)
					{
						//the element itself has been moved into this context after construction
						CacheValue pair = repository.findPair(operationKey);
						if (pair != null)
						{
							FolderHandle newLocalChildHandle = openNodeHandle(pair.getHandle());
							FileNode newLocalChild = newLocalChildHandle == null ? null : newLocalChildHandle.getNode();

							if (newLocalChild != null)
							{
								try
								{
									FileNode newParent;
									try
									{
										newParent = resolveParent(newLocalChild.getParent().getInode(), fType, newLocalChild.getName());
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
											processNodeDeletion(newLocalChild, openParentHandle(newLocalChild), null, null, false, false, null, false, false);
										}
										newParent = null;
										buildFromCloud = true;
										repository.savePair(n.getPair());
									}
									if (newParent != null)
									{
										newLocalChild.setPath(FileNode.childPath(newParent.getPath(), newLocalChild.getName()));

										String backup = newLocalChild.getName();
										if (!newLocalChild.isFragment() && !n.isFragment()) //fragment moves are overriden anyway
										{
											mergeDirectory(f, fType, newLocalChild, n, bc, pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, updateUsage);
										}
										else
										{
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

										FolderHandle newLocalParentHandle = openNodeHandle(newLocalChild.getParent().getHandle());
										boolean supp;
										try
										{
											BatchWriter va = repository.createWriteBatch();
											// When the move is not applied, the local node keeps
											// its place but is renamed to the path under
											// localNode. In both cases the cloud record is
											// deleted, because the local node stands in for it.
											supp = tryApplyMove(f, newLocalChild, newLocalParentHandle, backup, localNode, fType, va);
											if (supp)
											{
												newLocalChild.setName(n.getName());
												localNode.addChild(newLocalChild.getName(), newLocalChild.getPair(), false, localParent);
												newLocalChild.setParent(localNode.getPair());
												repository.updateNode(newLocalChild, va);
												repository.updateNode(localNode, va);
											}
											else
											{
												renameAndPersist(f, newLocalChild, backup,
													FileNode.childPath(localNode.getPath(), n.getName()), fType, va);
											}
											repository.deleteNode(n.getHandle(), va);
											va.commit();
										}
										finally
										{
											closeHandle(newLocalParentHandle);
										}
										if (supp)
										{
											String oldCPT = newLocalChild.getPath();
											newLocalChild.setPath(FileNode.childPath(localNode.getPath(), n.getName()));
											String newCPT = newLocalChild.getPath();

											if (f.getType() == FragmentType.LIVE)
											{
												cloudClient.movePath(oldCPT, newCPT, false);
											}
											if (pendingPaths != null)
											{
												replacePathPrefix(pendingPaths, oldCPT, newCPT, fType);
											}
										}
										if (keepFragments != null)
										{
											keepFragments.remove(newLocalChild.getHandle());
										}
									}
									else
									{
										buildFromCloud = true;
										repository.savePair(n.getPair());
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
								repository.savePair(n.getPair());
							}
						}
						else
						{
							buildFromCloud = true;
							repository.savePair(n.getPair());
						}
						// The local node was reused, so building the cloud children would
						// duplicate it.
						if (!buildFromCloud)
						{
							continue;
						}
					}

					// Children are attached to n before n is linked under localNode. A child that
					// throws ReasonException is skipped.
					FolderHandle ph = openParentHandle(n);

					ChildIterator childIterator = new ChildIterator(bc);
					while (childIterator.hasNext())
					{
						ChildIterator.ChildRef ref = childIterator.next();
						try
						{
							FileNode child = mergeChildNode(f, fType, ph, ref.getEntry(), ref.getContext()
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

					BatchWriter va = repository.createWriteBatch();
					localNode.addChild(n.getName(), n.getPair(), false, localParent);
					n.setParent(localNode.getPair());
					repository.updateNode(n, va);
					repository.updateNode(localNode, va);
					va.commit();
				}
			}

			// A rename whose local node is gone falls back to merging the cloud child as a file
			// root.
			for (Map.Entry<String, NodeOperation> entry : mergeCloudNameInLocalHashMap.entrySet())
			{
				FileNode localChild = lookupNode(entry.getValue().getHandle(), null, false, fType);
				FileNode cloudChild = cloudChilds.get(entry.getKey());

				if (localChild == null)
				{
					mergeFileRoot(f, cloudChild, localNode, localParent, updateUsage);
					continue;
				}

				if (deletedNodeMigrator != null && deletedNodeMigrator.shouldMigrate(cloudChild) && fType == FragmentType.LIVE)
				{
					deletedNodeMigrator.migrate(f, cloudChild, cloudChild.isContainer() ? cloudBuildContexts.get(cloudChild.getName()) : null, pendingPaths, keepFragments, "mergeDir-toMergeRename");
					continue;
				}

				if (!localChild.isFile())
				{
					PendingPaths pe = pendingPaths == null ? null : pendingPaths.get(localChild.getHandle());
					// Paths from pendingPaths take precedence over the operation's. The last entry
					// is the node's current path, and every earlier entry is an old path whose
					// pending entries are rebased onto it. For example, with paths [/a/x/, /b/y/]
					// the pending entries under /a/x move to /b/y.
					List<String> paths = pe != null ? pe.getPaths() : entry.getValue().getPaths();
					String cwd = stripTrailingSeparator(paths.getLast());
					localChild.setPath(paths.getLast());
					if (pendingPaths != null)
					{
						ArrayList<String> old = new ArrayList<>(paths.subList(0, paths.size() - 1));
						for (String p : old)
						{
							String scwd = stripTrailingSeparator(p);
							replacePathPrefix(pendingPaths, scwd, cwd, fType);
						}
					}

					if (f.getType() == FragmentType.LIVE)
					{
						String oldCPT = FileNode.childPath(localNode.getPath(), cloudChild.getName());
						cloudClient.movePath(oldCPT, localChild.getPath(), false);
					}

					// Only a local split that the cloud does not have yet (local fragment, cloud
					// plain folder) is merged into the sole fragment. Any other fragment mismatch
					// stops recursion and the local node just takes the cloud version.
					Fragment otherFragment = (localChild.isFragment() && !cloudChild.isFragment()
							? getSoleFragment(localChild) : null);
					if (localChild.isFragment() || cloudChild.isFragment())
					{
						if (otherFragment == null)
						{
							Loggers.mergeLogger.info("MERGE: Stop merging on rename, one of the nodes is a fragment. Local: {} | inode {} | isFragment {} vs Cloud: {} | inode {} | isFragment {}", localChild.getName(), localChild.getInode(), localChild.isFragment(), cloudChild.getName(), cloudChild.getInode(), cloudChild.isFragment());
							localChild.setVersion(cloudChild.getVersion());
							if (fType == FragmentType.TRASH)
							{
								boolean hasLocalTrash = localNode.getTrashedAt() > 0;
								boolean hasCloudTrash = cloudNode.getTrashedAt() > 0;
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
								mergeXAttrs(cloudNode, localNode, RollbackXAttrMerge.MERGE, true);
							}
							localChild.setType(NodeType.FRAGMENT);
							repository.storeNode(localChild);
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
						mergeDirectory(otherFragment, entry.getValue().getFragmentType(), localChild, cloudChild, cloudBuildContexts.get(entry.getKey()), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, true, otherFragment.isSynced() && otherFragment.isModified());
					}
					else
					{
						Fragment localFrag = localChild.getFragment();
						mergeDirectory(localFrag != null ? localFrag : f, entry.getValue().getFragmentType(), localChild, cloudChild, cloudBuildContexts.get(entry.getKey()), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, true, f.isSynced() && f.isModified());
					}
				}
				else
				{
					// A file renamed locally that the cloud has trashed, where this operation is
					// neither trashed remotely nor moved to trash, is resolved by mergeCloudFile.
					// Otherwise the pair is merged under the file's current parent, and skipped
					// when that handle cannot be opened.
					if (fType == FragmentType.TRASH && cloudChild.getTrashedAt() > 0 && !entry.getValue().isTrashedRemotely() && !entry.getValue().isMovedToTrash())
					{
						Loggers.mergeLogger.info("MERGE: Local live file rename with trash from cloud. Local name: {} | inode: {}, Cloud name: {} | inode: {}", localChild.getName(), localChild.getInode(), cloudChild.getName(), cloudChild.getInode());

						mergeCloudFile(f, fType, localParent, localChild, cloudChild, entry.getValue());
					}
					else
					{
						Fragment localFrag = localChild.getFragment();
						FolderHandle ph = openNodeHandle(localChild.getParent().getHandle());

						if (ph != null)
						{
							try
							{
								mergeFragmentPair(localFrag != null ? localFrag : f,
									entry.getValue().getFragmentType(),
									ph, localChild, cloudChild, true, entry.getValue().isTrashedRemotely(), entry.getValue().isMovedToTrash(), updateUsage);
							}
							finally
							{
								closeHandle(ph);
							}
						}
					}
				}

				if (pendingPaths != null)
				{
					pendingPaths.remove(localChild.getHandle());
				}
			}

			// Files merge as pairs. Folders recurse unless exactly one side is a fragment without
			// a sole split fragment.
			for (String name : toMerge)
			{
				if (cloudChilds.get(name).isFile())
				{
					mergeFragmentPair(f, fType, localParent, localChilds.get(name), cloudChilds.get(name), false, false, false, updateUsage);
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
							repository.storeNode(localChilds.get(name));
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
					localChilds.get(name).setPath(FileNode.childPath(localNode.getPath(), name));
					if (otherFragment != null)
					{
						Loggers.mergeLogger.info("MERGE: Local split not in the cloud yet, merging the plain cloud folder into it: {} | inode = {}", name, localChilds.get(name).getInode());
						localChilds.get(name).setFragments(Set.of(otherFragment));
						mergeDirectory(otherFragment, fType, localChilds.get(name), cloudChilds.get(name), cloudBuildContexts.get(name), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, otherFragment.isSynced() && otherFragment.isModified());
					}
					else
					{
						mergeDirectory(f, fType, localChilds.get(name), cloudChilds.get(name), cloudBuildContexts.get(name), pendingPaths, keepFragments, deletedNodeMigrator, removeStaleChildren, false, f.isSynced() && f.isModified());
					}
				}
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
				FileNode localChild = localChilds.get(name);
				FileNode cloudChild = cloudChilds.get(name);
				resolveFileFolderClash(f, fType, localParent, localChild, cloudChild, keepFragments, pendingPaths, updateUsage);
				if (!cloudChild.isFile())
				{
					boolean childAdded = false;
					ZalnetiaPair<FileNode, Boolean> pair = new ZalnetiaPair<>(null, false);
					repository.addNode(cloudChild);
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
								FileNode child = mergeChildNode(f, fType, ph, ref.getEntry(), ref.getContext(),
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
							repository.updateNode(cloudChild, va);
						}
					}
					if (!repository.hasPair(cloudChild.getInode()))
					{
						repository.writePair(cloudChild.getPair(), va);
					}
					else
					{
						if (cloudChild.getPath() != null)
						{
							cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
						}
						pair = mergeExistingFolder(f, cloudChild, repository.findPair(cloudChild.getInode()), keepFragments, pendingPaths);
						if (!pair.getV())
						{
							repository.writePair(cloudChild.getPair(), va);
						}
					}
					// In the fresh-pair branch pair stays (null, false), so the cloud folder is
					// linked here only when mergeExistingFolder returned a node.
					if (pair.getK() != null)
					{
						localNode.addChild(cloudChild.getName(), cloudChild.getPair(), true, localParent);
						repository.updateNode(localNode, va);
						if (pair.getV())
						{
							pair.getK().setParent(localNode.getPair());
							repository.updateNode(pair.getK(), va);
						}
						if (cloudChild.getPath() != null)
						{
							cloudChild.setPath(FileNode.childPath(localNode.getPath(), cloudChild.getName()));
						}
					}
					va.commit();
				}
			}

			for (String name : removeFromList)
			{
				removeFromMap(pendingPaths, name, f.getType());
			}
			// A fragment root keeps the fragment's name, overriding the cloud name set earlier.
			if (f.getRootInode() == localNode.getInode())
			{
				localNode.setName(f.getName());
			}
			// The cloud version is copied only after every pass has run. If a pass throws, the
			// local version is not advanced.
			localNode.setVersion(cloudNode.getVersion());
			repository.storeNode(localNode);
		}
		finally
		{
			// Cleared even when a pass throws, so events for this node are acknowledged again.
			localNode.setMerging(false);
			closeHandles(openedHandles);
		}
	}
}
