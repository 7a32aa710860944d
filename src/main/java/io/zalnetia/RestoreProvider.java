package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.directoryService.MetadataManager;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.RocksDbMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

/**
 * The steps a restore out of the trash takes when {@link MetadataManager} moves or renames a
 * trashed node back into place with a restore policy.
 */
public interface RestoreProvider {

	/** Takes the node out of its trash folder and returns it as it goes back to the live tree. */
	FileNode restoreNode(FileNode node, FolderHandle trashParent, BatchWriter batch, MetadataManager metadata)
			throws UserErrorWithCauseAndDetail, InternalErrorException;

	/** Brings the children of a restored folder back under its new name. */
	void finishRestore(FileNode restored, FileNode oldParent, String newName, MetadataManager metadata,
			RocksDbMetadataRepository repository, BatchWriter batch) throws UserErrorWithCauseAndDetail, InternalErrorException;

	void moveWithinTrash(FileNode node, long trashFolder, String newName, long oldParentInode, FileNode newParent,
			MetadataManager metadata, boolean force) throws UserErrorWithCauseAndDetail, InternalErrorException;

	void moveAcrossNamespaces(MetadataManager metadata, RocksDbMetadataRepository repository, String parentPath, FileNode node,
			long trashFolder, long oldParentInode, String newName, boolean force) throws UserErrorWithCauseAndDetail, InternalErrorException;

	/** Records that the folder at {@code path} collides with an existing one. */
	void markConflict(FileNode node, FileNode other, String path, boolean folder);

	void completeRestore(FileNode node, boolean force) throws OperationNotAllowedException;

	/** Links the node from its old parent under the new one; true when anything changed. */
	boolean relinkNode(FileNode node, FileNode oldParent, FileNode newParent, String newName, MetadataManager metadata,
			RocksDbMetadataRepository repository, BatchWriter batch) throws UserErrorWithCauseAndDetail, InternalErrorException;
}
