/*
 * Adapts S3-style requests to the file system core by turning bucket paths into store calls and
 * the store's many checked and runtime exceptions into RequestException types or messages. Every
 * store call is tagged with RequestOrigin.S3. Some operations serialize work on one path by
 * locking an interned "atomicCheck"+path string: visibility-checked lookups, opens for reading,
 * size changes and full entry updates. Implicitly created folders get a default flag that a later
 * explicit directory creation clears. Missing metadata usually maps to NoSuchKey, but deletes
 * treat it as success.
 */
package io.zalnetia.core.dataPlane.s3;

import static io.zalnetia.core.dataPlane.s3.RequestException.Type.AccessDenied;
import static io.zalnetia.core.dataPlane.s3.RequestException.Type.InternalError;
import static io.zalnetia.core.dataPlane.s3.RequestException.Type.InvalidArgument;
import static io.zalnetia.core.dataPlane.s3.RequestException.Type.InvalidBucketState;
import static io.zalnetia.core.dataPlane.s3.RequestException.Type.InvalidObjectState;
import static io.zalnetia.core.dataPlane.s3.RequestException.Type.NoSuchKey;
import static io.zalnetia.core.dataPlane.s3.RequestException.Type.ServiceUnavailable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.ObjectStreamLease;
import io.zalnetia.core.general.OpenOptions;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.InvalidArchivalStateException;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.exceptions.RehydrateFailedException;
import io.zalnetia.core.general.exceptions.RehydrateQuotaException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.InconsistentVolumeListException;
import io.zalnetia.InternalErrorException;
import io.zalnetia.InvalidNamespaceException;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.NotContainerException;
import io.zalnetia.NotEmptyDirectoryException;
import io.zalnetia.RetryException;
import io.zalnetia.S3ObjectUtils;
import io.zalnetia.FetchRequestErrorException;
import io.zalnetia.DownloadQuotaExceededException;
import io.zalnetia.GenericUserException;
import io.zalnetia.StorageLimitExceededException;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.SequenceTracker;

import java.io.File;
import java.io.IOException;

/**
 * The only state is the store reference, so one adapter may be shared by threads. Per-path
 * ordering comes from the interned-string locks, and these lock only within this JVM.
 */
public class S3Adapter {
	/**
	 * The FileSystemCore needed to access zalnetia files and metadata
	 */
	private final FileSystemCore store;

	/**
	 * Constructor gets a reference to the FileSystemCore.
	 *
	 * @param store The FileSystemCore
	 */
	public S3Adapter(FileSystemCore store) {
		// The reference is kept as given, so the adapter sees every metadata and data change made
		// through the same core.
		this.store = store;
	}

	public FileNode getMetadata(String pathInBucket) throws RequestException {
		// A simple query skips both the per-path lock and the visibility check, so it can return
		// metadata for an entry that getEntry would report as NoSuchKey.
		return this.lookupEntry(pathInBucket, true);
	}

	public FileNode getEntry(String pathInBucket) throws RequestException {
		// Returns only entries that S3ObjectUtils.isVisible accepts; anything else surfaces as
		// NoSuchKey.
		return this.lookupEntry(pathInBucket, false);
	}

	/**
	 * Both public lookups funnel through here. The flag selects between a plain fetch and a fetch
	 * plus visibility check done atomically against other "atomicCheck" holders for the same path.
	 */
	private FileNode lookupEntry(String pathInBucket, boolean simpleQuery)
	throws RequestException {
		// Path in bucket to key in metadata
		try {
			// A trailing slash is dropped so folder keys match their metadata key: "photos/"
			// becomes "photos". The length test keeps a lone "/" intact rather than turning it
			// into an empty string.
			if (pathInBucket.endsWith("/") && pathInBucket.length() > 1) {
				pathInBucket = pathInBucket.substring(0, pathInBucket.length() - 1);
			}

			FileNode metadata;
			if (simpleQuery) {
				metadata = this.store.getMetadata(pathInBucket, RequestOrigin.S3);
			} else {
				// Interning makes every caller that builds the same "atomicCheck"+path string lock
				// the same object. The fetch and visibility test therefore cannot interleave with
				// setSize, a reading open or a full updateEntryFlags on that path.
				synchronized (("atomicCheck" + pathInBucket).intern()) {
					metadata = this.store.getMetadata(pathInBucket, RequestOrigin.S3);
					if (!S3ObjectUtils.isVisible(metadata)) {
						throw new RequestException(NoSuchKey);
					}
				}
			}

			return metadata;
		} catch (InternalErrorException e) {
			// The store signals an absent entry with InternalErrorException, so here it means the
			// key does not exist rather than a server fault.
			throw new RequestException(NoSuchKey);
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (OperationNotAllowedException e) {
			throw new RequestException(AccessDenied);
		}
	}

	/**
	 * The annotation only silences a static-analysis warning; java.io.File is used purely to split
	 * the string.
	 */
	@SuppressFBWarnings(
		value = "PATH_TRAVERSAL_IN",
		justification = "String manipulation only; no file is accessed"
	)
	public String getParentPath(String pathInBucket) {
		// The path needs a parent component, because File.getParent returns null when there is
		// none and the replaceAll call then has nothing to work on.
		File tmpFile = new File(pathInBucket);
		String parent = tmpFile.getParent();
		// Backslashes are turned into forward slashes so the result uses bucket separators even
		// where File uses backslashes: "/a/b/c" gives "/a/b".
		return parent.replaceAll("\\\\", "/");
	}

	/**
	 * Every branch throws, so callers that write a return after calling this never reach it; the
	 * returns exist only because the compiler cannot see that. Paused writes become
	 * ServiceUnavailable before the subtype is looked at.
	 */
	private void handleNotAllowed(OperationNotAllowedException e) throws RequestException {
		if (e.getType() == UserErrorType.WRITES_PAUSED) {
			throw new RequestException(ServiceUnavailable);
		}

		// A FILE_SYSTEM subtype becomes InvalidBucketState; every other subtype becomes
		// AccessDenied.
		switch (e.getSubType()) {
		case FILE_SYSTEM:
			throw new RequestException(InvalidBucketState);
		default:
			throw new RequestException(AccessDenied);
		}
	}

	/**
	 * Idempotent: an existing entry of any kind counts as present and nothing is created or
	 * checked further.
	 */
	public void ensureDirectory(String path) throws RequestException {
		try {
			// Check if folder exists
			try {
				// The second argument is false here, the same value makeDirectories passes.
				FileNode fileInfo = this.store.findMetadata(path, false, RequestOrigin.S3);

				if (fileInfo.isPresent()) {
					return;
				}
			} catch (InternalErrorException error) {
			}

			// Folder doesn't exist, make it
			this.makeDirectories(path);
		} catch (OperationNotAllowedException e) {
			throw new RequestException(AccessDenied);
		} catch (RuntimeException e) {
			// RequestException raised by makeDirectories is not caught here and reaches the caller
			// unchanged.
			throw new RequestException(InternalError);
		}
	}

	/**
	 * Recurses on the parent first, so ancestors are created before descendants. The recursion
	 * stops as soon as a path's parent is "/", and returns before that path itself is looked up.
	 */
	private void makeDirectories(String path) throws
	RequestException, OperationNotAllowedException {
		String pathParent = this.getParentPath(path);
		// This comparison depends on getParentPath having normalized separators to "/".
		if (pathParent.equals("/")) {
			// No need to create parent, already exists
			return;
		}

		// If parent doesn't exist, make it
		this.makeDirectories(pathParent);

		try {
			// An existing entry that is not a directory stops the whole chain with a message
			// naming it, since nothing can be created beneath a file.
			FileNode fileInfo = this.store.findMetadata(path, false, RequestOrigin.S3);
			if (!fileInfo.isDirectory()) {
				throw new RequestException("'" + path + "' is not a directory");
			}
		} catch (InternalErrorException error) {
			// Uses the same mode value as createDirectory's default.
			FileNode folder = this.createNode(path, 16895L);
			// The default flag marks the folder as created implicitly for a child; createDirectory
			// clears it when the same folder is later created explicitly.
			S3FileFlags.setDefaultFlag(folder, true);
			this.store.updateMetadata(folder);
		}
	}

	/**
	 * Idempotent for files: an existing file is left untouched and no timestamps change.
	 */
	public void createFile(String pathInBucket) throws RequestException {
		final long DEFAULT_CREATE_FILE_MODE = 33188L;
		try {
			// Unlike lookupEntry, no trailing slash is stripped and no lock is taken.
			FileNode fileInfo = this.store.getMetadata(pathInBucket, RequestOrigin.S3);
			if (!fileInfo.isFile()) {
				throw new RequestException("'" + pathInBucket + "' is not a file");
			}
		} catch (InternalErrorException error) {
			// Blind file creation
			this.store.reservePath(pathInBucket);
			try {
				this.createFileEntry(pathInBucket, DEFAULT_CREATE_FILE_MODE);
			} catch (Throwable e) {
				this.store.releasePath(pathInBucket);
				throw e;
			}
		} catch (OperationNotAllowedException e) {
			throw new RequestException(AccessDenied);
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		}
	}

	/**
	 * Returns the node in both branches: the existing directory, or the newly created one from
	 * createNode.
	 */
	public FileNode createDirectory(String pathInBucket) throws RequestException {
		final long DEFAULT_CREATE_DIR_MODE = 16895L;
		try {
			FileNode fileInfo = this.store.getMetadata(pathInBucket, RequestOrigin.S3);
			if (!fileInfo.isDirectory()) {
				throw new RequestException("'" + pathInBucket + "' is not a directory");
			}
			// An implicitly created folder becomes explicit here. The flag is cleared and saved
			// only when it was set, so repeat calls make no update.
			if (S3FileFlags.isDefaultFlagSet(fileInfo)) {
				S3FileFlags.setDefaultFlag(fileInfo, false);
				this.store.updateMetadata(fileInfo);
			}
			return fileInfo;
		} catch (InternalErrorException error) {
			// Blind file creation
			return this.createNode(pathInBucket, DEFAULT_CREATE_DIR_MODE);
		} catch (OperationNotAllowedException e) {
			throw new RequestException(AccessDenied);
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		}
	}

	private FileNode createNode(final String pathInBucket,
								final long mode) throws RequestException {
		// A monotonic clock gives the creation timestamp, so it does not go backwards if the wall
		// clock is adjusted.
		final long timestamp = Time.currentMonotonicMillis();

		FileNode node;
		try {
			node = this.store.createFolder(pathInBucket, mode, timestamp, RequestOrigin.S3);
		} catch (AccountSuspendedException | NoInternetConnectionException |
				 NoLockAvailableException | RetryException | NotContainerException |
				 IOException exception) {
			// These failures carry their own message into a message-only RequestException instead
			// of a fixed type.
			throw new RequestException(exception.getMessage());
		} catch (OperationNotAllowedException exception) {
			this.handleNotAllowed(exception);
			// Never reached, because handleNotAllowed always throws.
			return null;
		} catch (RuntimeException exception) {
			throw new RequestException(InternalError);
		} catch (OutdatedMetadataError exception) {
			// Stale metadata is reported to the client as AccessDenied.
			throw new RequestException(AccessDenied);
		}

		return node;
	}

	private void createFileEntry(final String pathInBucket,
								 final long mode) throws RequestException {
		// Shares createNode's timestamp source and exception mapping, but returns nothing because
		// createFile only needs the entry to exist.
		final long timestamp = Time.currentMonotonicMillis();

		try {
			this.store.createFile(pathInBucket, mode, timestamp, RequestOrigin.S3);
		} catch (NoLockAvailableException | AccountSuspendedException | NoInternetConnectionException |
				 RetryException | NotContainerException |
				 IOException exception) {
			throw new RequestException(exception.getMessage());
		} catch (OperationNotAllowedException exception) {
			this.handleNotAllowed(exception);
		} catch (RuntimeException exception) {
			throw new RequestException(InternalError);
		} catch (OutdatedMetadataError exception) {
			throw new RequestException(AccessDenied);
		}
	}

	public boolean exists(String pathInBucket) {
		// Passes straight through to the store with no exception mapping, no origin tag and no
		// slash normalization.
		return this.store.exists(pathInBucket);
	}

	public void deleteDirectory(String pathInBucket) throws RequestException {
		try {
			// The false argument matches deleteEntry's non-forced call.
			this.store.deleteDirectory(pathInBucket, false, RequestOrigin.S3);
		} catch (NotEmptyDirectoryException e) {
			// The message from the exception, usually the path, is embedded in the client-facing
			// text.
			throw new RequestException("Could not delete " + e.getMessage() + " because the directory is not empty");
		} catch (NoLockAvailableException | AccountSuspendedException | UserErrorWithCauseAndDetail e) {
			// UserErrorWithCauseAndDetail is caught after NotEmptyDirectoryException, so that more
			// specific case keeps its own wording.
			throw new RequestException(e.getMessage());
		} catch (InternalErrorException e) {
			// We don't need to remove this because it already doesn't exist
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	public void deleteEntry(String pathInBucket) throws RequestException {
		// Non-forced delete; NotEmptyDirectoryException is one of the outcomes mapped below.
		this.removeEntry(pathInBucket, false);
	}

	/**
	 * Exception mapping matches deleteDirectory, including treating a missing entry as already
	 * deleted.
	 */
	public void removeEntry(String pathInBucket, boolean force) throws RequestException {
		try {
			this.store.deleteEntry(pathInBucket, force, RequestOrigin.S3);
		} catch (NotEmptyDirectoryException e) {
			throw new RequestException("Could not delete " + e.getMessage() + " because the directory is not empty");
		} catch (NoLockAvailableException | AccountSuspendedException | UserErrorWithCauseAndDetail e) {
			throw new RequestException(e.getMessage());
		} catch (InternalErrorException e) {
			// We don't need to remove this because it already doesn't exist
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	public ObjectStreamLease openFile(
		String pathInBucket, FileNode metadata, boolean writing) throws RequestException {
		try {
			// The second option is true only for reads, so the two kinds of open receive different
			// options.
			OpenOptions openOptions = new OpenOptions(true, !writing);
			if (writing) {
				// Writers open without the per-path lock.
				return this.store.open(pathInBucket, metadata, true, RequestOrigin.S3, openOptions);
			} else {
				// Readers open while holding the path's lock. The open therefore cannot overlap a
				// locked lookup, size change or full entry update on the same path.
				synchronized (("atomicCheck" + pathInBucket).intern()) {
					return this.store.open(pathInBucket, metadata, false, RequestOrigin.S3, openOptions);
				}
			}
		} catch (AccountSuspendedException | NoInternetConnectionException | IOException e) {
			throw new RequestException(e.getMessage());
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (InternalErrorException e) {
			throw new RequestException(NoSuchKey);
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
			return null;
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	/**
	 * Opens the object for reading (readOnly) or for writing; the lease's id names the handle.
	 */
	public ObjectStreamLease openLease(String pathInBucket, FileNode metadata, boolean readOnly) throws RequestException {
		// The boolean is inverted: readOnly=true opens with writing=false, which takes the locked
		// read path in openFile.
		return this.openFile(pathInBucket, metadata, !readOnly);
	}

	public ObjectStreamLease openFileHandle(
		String pathInBucket, FileNode metadata, boolean writing) throws RequestException {
		try {
			// Folders are not opened; return null
			if (this.store.isFolder(metadata)) {
				// Callers must handle null, because folders never get a handle.
				return null;
			}

			// Unlike openFile, no OpenOptions are built and no lock is taken for readers.
			return this.store.openHandle(pathInBucket, metadata, writing, RequestOrigin.S3);
		} catch (AccountSuspendedException | NoInternetConnectionException | IOException e) {
			throw new RequestException(e.getMessage());
		} catch (RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (InternalErrorException e) {
			throw new RequestException(NoSuchKey);
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
			return null;
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	public void writeData(String pathInBucket, DataBuffer buffer, long position, long length) throws RequestException {
		// A plain write is the cached write with priority 0 and no sequence tracker.
		this.writeDataWithCache(pathInBucket, buffer, position, length, 0, null);
	}

	public void writeDataWithCache(String pathInBucket, DataBuffer buffer, long position, long length, int priority, SequenceTracker seqTracker) throws RequestException {
		try {
			this.store.write(pathInBucket, buffer, position, RequestOrigin.S3, length, priority, seqTracker);
		} catch (AccountSuspendedException | NoInternetConnectionException | StorageLimitExceededException | DownloadQuotaExceededException | GenericUserException e) {
			throw new RequestException(e.getMessage());
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (IOException | RuntimeException | InvalidFileHandleException | NoLockAvailableException e) {
			throw new RequestException(InternalError);
		} catch (InternalErrorException e) {
			throw new RequestException(NoSuchKey);
		} catch (OutdatedMetadataError | InconsistentVolumeListException e) {
			throw new RequestException(AccessDenied);
		} catch (InvalidArchivalStateException e) {
			// Writing to an object in an archival state gives InvalidObjectState with an explicit
			// 403 status and a fixed message.
			throw new RequestException(InvalidObjectState, "The operation is not valid for the object's storage class", 403);
		}
	}

	public void writeDataWithPriority(String pathInBucket, DataBuffer buffer, long position, long length, int priority) throws RequestException {
		try {
			// Both the requested length and the buffer's own length are passed on; only the buffer
			// length is logged as the size.
			Loggers.systemLogger.debug("SPECIAL WRITING S3 data [offset={} | size={} | cache-priority={}]: {}", position, buffer.getLength(), priority, pathInBucket);
			// Uses the store's priority-write entry point, and no sequence tracker is passed.
			this.store.writeWithPriority(pathInBucket, buffer, position, RequestOrigin.S3, length, priority);
		} catch (AccountSuspendedException | NoInternetConnectionException | StorageLimitExceededException | DownloadQuotaExceededException | GenericUserException e) {
			throw new RequestException(e.getMessage());
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (IOException | RuntimeException | InvalidFileHandleException | NoLockAvailableException e) {
			throw new RequestException(InternalError);
		} catch (InternalErrorException e) {
			throw new RequestException(NoSuchKey);
		} catch (OutdatedMetadataError | InconsistentVolumeListException e) {
			throw new RequestException(AccessDenied);
		} catch (InvalidArchivalStateException e) {
			throw new RequestException(InvalidObjectState, "The operation is not valid for the object's storage class", 403);
		}
	}

	public void setSize(String pathInBucket, long newSize) throws RequestException {
		try {
			// The size change holds the same per-path lock as visibility-checked lookups, so a
			// lookup never observes it midway.
			synchronized (("atomicCheck" + pathInBucket).intern()) {
				this.store.setSize(pathInBucket, newSize, RequestOrigin.S3);
			}
		} catch (AccountSuspendedException | NoInternetConnectionException | StorageLimitExceededException | DownloadQuotaExceededException | GenericUserException | InvalidArchivalStateException e) {
			throw new RequestException(e.getMessage());
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (IOException | RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (InternalErrorException e) {
			throw new RequestException(NoSuchKey);
		} catch (OutdatedMetadataError | InconsistentVolumeListException e) {
			throw new RequestException(AccessDenied);
		}
	}

	public void truncate(String pathInBucket, long length) throws RequestException {
		// Delegates with a null sequence tracker.
		this.truncateWithCache(pathInBucket, length, null);
	}

	public void truncateWithCache(String pathInBucket, long length, SequenceTracker seqTracker) throws RequestException {
		try {
			// The false argument is fixed for every truncate issued through this adapter.
			this.store.truncate(pathInBucket, false, length, RequestOrigin.S3, seqTracker);
		} catch (AccountSuspendedException | NoInternetConnectionException | GenericUserException e) {
			throw new RequestException(e.getMessage());
		} catch (IOException | RuntimeException | InvalidFileHandleException | InternalErrorException e) {
			throw new RequestException(InternalError);
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	public void updateEntry(String pathInBucket, boolean simpleUpdate, long timestamp) throws RequestException {
		// Always updates as a non-folder entry.
		this.updateEntryFlags(pathInBucket, simpleUpdate, timestamp, false);
	}

	public void updateEntryFlags(String pathInBucket, boolean simpleUpdate, long timestamp, boolean folder)
	throws RequestException {
		try {
			// simpleUpdate both chooses whether to take the per-path lock and is forwarded to the
			// store; the fourth store argument is always true.
			if (simpleUpdate) {
				this.store.updateEntry(pathInBucket, true, timestamp, true, folder, RequestOrigin.S3);
			} else {
				synchronized (("atomicCheck" + pathInBucket).intern()) {
					this.store.updateEntry(pathInBucket, false, timestamp, true, folder, RequestOrigin.S3);
				}
			}
		} catch (AccountSuspendedException | NoInternetConnectionException e) {
			throw new RequestException(e.getMessage());
		} catch (InternalErrorException e) {
			throw new RequestException(NoSuchKey);
		} catch (IOException | RuntimeException e) {
			throw new RequestException(InternalError);
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	public RehydrationState rehydrate(
		FileNode metadata,
		FileVersion version
	) throws RequestException {
		try {
			return this.store.rehydrate(metadata, version);
		} catch (OperationNotAllowedException | NoInternetConnectionException | RehydrateFailedException e) {
			if (e.getType() == UserErrorType.REHYDRATION_NOT_SUPPORTED) {
				throw new RequestException(InvalidObjectState);
			}

			throw new RequestException(e.getMessage());
		} catch (OutdatedMetadataError | InconsistentVolumeListException e) {
			throw new RequestException(AccessDenied);
		} catch (UserErrorWithCauseAndDetail e) {
			if (e.getType() == UserErrorType.BAD_VALUE) {
				throw new RequestException(InvalidArgument);
			}

			throw new RequestException(InternalError);
		} catch (RehydrateQuotaException e) {
			throw new RequestException(e.getMessage());
		} catch (Exception | Error e) {
			throw new RequestException(InternalError);
		}
	}

	public RehydrationStatus getRehydrationInfo(
		FileNode metadata,
		FileVersion version
	) throws RequestException {
		try {
			return this.store.getRehydrationInfo(metadata, version);
		} catch (FetchRequestErrorException e) {
			throw new RequestException(InternalError);
		} catch (OperationNotAllowedException e) {
			if (e.getType() == UserErrorType.REHYDRATION_NOT_SUPPORTED) {
				// Null means rehydration does not apply to this object, so callers must handle
				// null before reading any status.
				return null;
			} else {
				throw new RequestException(e.getMessage());
			}
		} catch (OutdatedMetadataError | InconsistentVolumeListException e) {
			throw new RequestException(AccessDenied);
		} catch (IllegalArgumentException e) {
			throw new RequestException(InvalidArgument);
		}
	}

	/**
	 * Reads into buffer from offset of the version (null: the current content) through an open
	 * handle; returns the number of bytes read.
	 */
	public int read(String pathInBucket, DataBuffer buffer, long offset, long handle, FileVersion version) throws RequestException {
		try {
			return this.store.read(pathInBucket, buffer, offset, handle, RequestOrigin.S3, version);
		} catch (AccountSuspendedException | NoInternetConnectionException | StorageLimitExceededException | DownloadQuotaExceededException | GenericUserException e) {
			throw new RequestException(e.getMessage());
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
			// Never reached, because handleNotAllowed always throws.
			return 0;
		} catch (IOException | RuntimeException | InvalidFileHandleException | InvalidNamespaceException e) {
			throw new RequestException(InternalError);
		} catch (MetadataNotFoundException e) {
			throw new RequestException(NoSuchKey);
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		} catch (InvalidArchivalStateException e) {
			throw new RequestException(InvalidObjectState, "The operation is not valid for the object's storage class", 403);
		}
	}

	/**
	 * Makes the data written through the handle durable: the node is saved with its new size.
	 */
	public void finishWrite(String pathInBucket, long handle, SequenceTracker seqTracker) throws RequestException {
		try {
			// Only the handle is flushed; the sequence tracker parameter is not passed to the
			// store.
			this.store.flush(pathInBucket, false, handle, RequestOrigin.S3);
		} catch (AccountSuspendedException | NoInternetConnectionException | GenericUserException e) {
			throw new RequestException(e.getMessage());
		} catch (OperationNotAllowedException e) {
			this.handleNotAllowed(e);
		} catch (IOException | RuntimeException | InvalidFileHandleException e) {
			throw new RequestException(InternalError);
		} catch (MetadataNotFoundException e) {
			throw new RequestException(NoSuchKey);
		} catch (OutdatedMetadataError e) {
			throw new RequestException(AccessDenied);
		}
	}

	public void closeFile(String pathInBucket, boolean readOnly, long handle) throws RequestException {
		// A close without discard keeps the store's cached node.
		this.closeFile(pathInBucket, readOnly, handle, false);
	}

	/**
	 * Closes a handle. With discard set the cached node is dropped, so changes not yet saved are
	 * lost.
	 */
	public void closeFile(String pathInBucket, boolean readOnly, long handle, boolean discard) throws RequestException {
		try {
			// The node is invalidated only after the close succeeds; if closing throws, the cached
			// node stays in place.
			this.store.closeFile(pathInBucket, readOnly, handle, RequestOrigin.S3);
			if (discard) {
				this.store.invalidateNode(pathInBucket);
			}
		} catch (RuntimeException e) {
			// Only runtime failures are mapped, so closing never reports NoSuchKey or
			// AccessDenied.
			throw new RequestException(InternalError);
		}
	}
}
