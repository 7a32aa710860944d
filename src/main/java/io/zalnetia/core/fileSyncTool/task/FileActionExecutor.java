/*
 * Carries out one sync job action on the destination file system core. Each action kind is sent to
 * its own routine: copying file content, updating metadata only, creating a directory, deleting
 * recursively or renaming. Each routine checks the stop future, creates missing parent directories
 * where it needs them, writes node times and security descriptors, and reports progress through a
 * ProgressRecorder that wraps the job listener. A copy streams source bytes into a target handle,
 * flushes every 16 MiB, can hash the source with MD5, and can wait for uploads to finish. Checked
 * failures are mapped to FileSyncException or a failure wrapper, and some of them cause a retry.
 */
package io.zalnetia.core.fileSyncTool.task;

import static io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin.DESTINATION;
import static io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin.SOURCE;
import static io.zalnetia.core.fileSyncTool.FileSyncUtils.shouldRetryAfterDelay;
import static io.zalnetia.core.fileSyncTool.FileSyncUtils.toFileSyncFailure;
import static io.zalnetia.core.fileSyncTool.exceptions.FileSyncException.Severity.HIGH;
import static io.zalnetia.core.fileSyncTool.exceptions.FileSyncException.Severity.MEDIUM;
import static io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException.fromFuture;
import static io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException.throwIfDone;
import static io.zalnetia.core.general.RequestOrigin.DS;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.InvalidNamespaceException;
import io.zalnetia.VersionNotFoundException;
import io.zalnetia.SerializedException;
import io.zalnetia.NotContainerException;
import io.zalnetia.RetryException;
import io.zalnetia.NotEmptyDirectoryException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.InternalErrorException;
import io.zalnetia.SyncJobSource;
import io.zalnetia.ConnectionMonitor;
import io.zalnetia.JobConfig;
import io.zalnetia.DownloadQuotaExceededException;
import io.zalnetia.InconsistentVolumeListException;
import io.zalnetia.GenericUserException;
import io.zalnetia.StorageLimitExceededException;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.dataPlane.winfsp.WinFspMetadataCodec;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncCauseWrapper;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException.Origin;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFailureException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncDetailException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceTracker;
import io.zalnetia.core.fileSyncTool.source.ReadableSource;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileHandle;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.InvalidArchivalStateException;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.storageService.events.FileEventListener;
import io.zalnetia.core.storageService.events.FileEventType;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

public final class FileActionExecutor {

	/**
	 * Number of connection failures that get a wait in shouldRetry. With 1, only the first failure
	 * waits, for up to RETRY_TIMEOUT; later failures only check whether the connection is already
	 * up.
	 */
	private static final int RETRY_LIMIT = 1;
	/**
	 * Upper bound on how long shouldRetry waits for ConnectionMonitor to report a connection.
	 */
	private static final Duration RETRY_TIMEOUT = Duration.ofMinutes(1);
	/**
	 * Pause between connectivity checks, so a full wait makes about 60 polls.
	 */
	private static final Duration RETRY_POLL_INTERVAL = Duration.ofSeconds(1);
	/**
	 * Algorithm name passed to MessageDigest.getInstance by createMd5Digest.
	 */
	private static final String DIGEST_ALGORITHM = "MD5";

	private FileActionExecutor() {}

	/**
	 * Sends the action to its handler with a pattern switch. The guarded CopyFileAction case must
	 * come before the unguarded one; the other order is rejected as dominated. A copy whose size
	 * is not known gets only its metadata updated. Every case builds a new ProgressRecorder, so
	 * the byte count it may retract covers only this action.
	 */
	static void execute(
		JobAction action,
		JobConfig jobConfig,
		JobSource jobSource,
		SyncJobSource syncJobSource,
		JobActionListener listener,
		JobPerformanceTracker perf,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	)
		throws FileSyncException, FileSyncCauseWrapper, JobStoppedException {

		switch (action) {
			case CopyFileAction copyAction when copyAction.isSizeKnown() -> {
				// recordFlush is paired with recordFlushEvent in the finally block below, so the
				// tracker sees both calls even when copyFile throws.
				perf.recordFlush(copyAction.getName());
				try {
					copyFile(
						copyAction,
						jobConfig,
						jobSource,
						syncJobSource,
						new ProgressRecorder(listener),
						perf,
						fsCore,
						stopFuture
					);
				} finally {
					perf.recordFlushEvent(copyAction.getName());
				}
			}

			case CopyFileAction copyAction -> updateMetadata(
				copyAction,
				jobConfig,
				new ProgressRecorder(listener),
				fsCore,
				stopFuture
			);

			case CreateDirAction createAction -> makeDirectoryEntry(
				createAction,
				jobConfig,
				new ProgressRecorder(listener),
				fsCore,
				stopFuture
			);

			case DeleteTargetAction deleteAction -> deleteEntry(
				deleteAction,
				jobConfig,
				new ProgressRecorder(listener),
				fsCore,
				stopFuture
			);

			case RenameTargetAction renameAction -> renameEntry(
				renameAction,
				jobConfig,
				new ProgressRecorder(listener),
				fsCore,
				stopFuture
			);
		}
	}

	/**
	 * Makes sure every ancestor of childPath exists as a directory, but not childPath itself. It
	 * recurses before checking, so the ancestors are handled from the root down. For "/a/b/c.txt":
	 * the parent "/a/b" recurses to "/a", whose parent "/" ends the recursion; then "/a" is
	 * checked or created, and then "/a/b".
	 */
	private static void ensureParentDirectory(String childPath, FileSystemCore fsCore)
		throws
		OperationNotAllowedException,
		NoInternetConnectionException,
		AccountSuspendedException,
		RetryException,
		NotContainerException,
		OutdatedMetadataError,
		NoLockAvailableException,
		IOException {

		String parentPath = FileNode.getParentPath(childPath);
		if (parentPath == null || parentPath.equals("/")) {
			return;
		}
		ensureParentDirectory(parentPath, fsCore);

		try {
			// A missing node shows up as an InternalErrorException and leads to creating the
			// directory. A node that exists but is not a directory raises RetryException.
			if (!fsCore.getFileNode(parentPath, false, DS).isDirectory()) {
				throw new RetryException("'" + parentPath + "' is not a directory");
			}

		} catch (InternalErrorException e) {
			fsCore.persistNode(createDirectory(parentPath, fsCore));
		}
	}

	/**
	 * Builds a directory node with full permissions and a monotonic clock timestamp. The caller
	 * decides whether to persist it.
	 */
	private static FileNode createDirectory(String path, FileSystemCore fsCore)
		throws
		NoInternetConnectionException,
		AccountSuspendedException,
		RetryException,
		NotContainerException,
		OutdatedMetadataError,
		NoLockAvailableException,
		OperationNotAllowedException,
		IOException {

		// mode 040777: directory, rwxrwxrwx
		return fsCore.createDirectoryNode(path, 16895L, Time.currentMonotonicMillis(), DS);
	}

	/**
	 * Copies a whole source file into the target path. The loop runs again only for a
	 * SourceFileSyncDetailException or a NoInternetConnectionException that the retry helpers
	 * allow; every other exception leaves the method. targetCreated is set again on each attempt,
	 * so cleanup removes only a node that this attempt made.
	 */
	private static void copyFile(
		CopyFileAction action,
		JobConfig jobConfig,
		JobSource jobSource,
		SyncJobSource syncJobSource,
		ProgressRecorder recorder,
		JobPerformanceTracker perf,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	)
		throws FileSyncException, FileSyncCauseWrapper, JobStoppedException {

		throwIfDone(stopFuture);
		String sourcePath = action.getSourcePath();
		Instant sourceCreatedTime = action.getCreatedInstant();
		Instant sourceLastModifiedTime = action.getModifiedInstant();
		byte[] sourceSecurityDescriptor = action.getContent();
		String targetPath = action.getName();

		int sourceRetryCount = 0;
		int connectionRetryCount = 0;

		while (true) {
			try {
				boolean targetCreated = false;
				FileNode targetNode;
				try {
					// findNode signals a missing node with InternalErrorException, which switches
					// to the create path.
					targetNode = fsCore.findNode(targetPath, DS);
				} catch (InternalErrorException e) {
					ensureParentDirectory(targetPath, fsCore);
					// prepareWrite comes before createFileNode, and any Throwable from the
					// creation is followed by abortWrite, so a failed create does not leave a
					// prepared write behind.
					fsCore.prepareWrite(targetPath);
					try {
						// mode 0100644: regular file, rw-r--r--
						targetNode = fsCore.createFileNode(
							targetPath,
							33188L,
							Time.currentMonotonicMillis(),
							DS
						);
						targetCreated = true;
					} catch (Throwable t) {
						fsCore.abortWrite(targetPath);
						throw t;
					}
				}

				CompletableFuture<Void> uploadFuture;
				FileEventListener uploadListener;

				// Upload tracking is set up only when the job options are enabled. The listener
				// completes uploadFuture on UPLOAD_FINISHED once nothing is pending for the path,
				// and completes it exceptionally on UPLOAD_ERROR.
				if (jobConfig.getOptions().isEnabled()) {
					uploadFuture = new CompletableFuture<>();
					uploadListener = (path, type) -> {
						if (type.equals(FileEventType.UPLOAD_FINISHED) && !fsCore.isUploadPending(path)) {
							uploadFuture.complete(null);
						}
						if (type.equals(FileEventType.UPLOAD_ERROR)) {
							uploadFuture.completeExceptionally(new Exception());
						}
					};
				} else {
					uploadFuture = null;
					uploadListener = null;
				}

				try {

					// The digest exists only when fsCore asks for a checksum of this source path;
					// otherwise all hashing is skipped.
					MessageDigest sourceDigest = fsCore.needsChecksum(sourcePath) ? createMd5Digest() : null;
					int flushResult = 0;

					// The target handle is opened before the source stream, so try-with-resources
					// closes the source first.
					try (FileHandle targetHandle = FileHandle.open(fsCore, targetPath, targetNode, false, DS)) {
						try (
							ReadableSource sourceStream = jobSource.openStream(
								sourcePath,
								syncJobSource,
								jobConfig.requireSourceConfig()
							)
						) {
							// The node is reread from the open handle. Truncating to 0 makes sure
							// no tail from an older, longer file is left after the new content.
							targetNode = targetHandle.getMetadata();
							targetHandle.truncate(0);

							byte[] buffer = new byte[FileSystemCore.instance.getBufferSize()];
							long offset = 0;
							long bytesWrittenSinceFlush = 0;

							while (true) {
								int bytesRead;
								throwIfDone(stopFuture);

								perf.recordRead(sourcePath);
								// bytesRead is set to -1 before the read, so the duration call in
								// finally gets -1 if the read throws. At end of stream it gets the
								// negative value that read returned.
								bytesRead = -1;
								try {
									bytesRead = sourceStream.read(buffer);

									if (bytesRead < 0) {
										break;
									}

								} finally {
									perf.recordReadDuration(sourcePath, bytesRead);
								}

								throwIfDone(stopFuture);
								perf.recordWrite(targetPath);
								try {
									// Each chunk is written at the running offset, and only
									// bytesRead bytes of the buffer are used.
									targetHandle.write(new DataBuffer(buffer, bytesRead), offset);

								} finally {
									perf.recordWriteDuration(targetPath, bytesRead);
								}

								if (sourceDigest != null) {
									sourceDigest.update(buffer, 0, bytesRead);
								}

								offset += bytesRead;
								bytesWrittenSinceFlush += bytesRead;
								recorder.addBytes(bytesRead);

								// flush every 16 MiB written
								if (bytesWrittenSinceFlush >= 16777216L) {
									bytesWrittenSinceFlush -= 16777216L;

									// The upload listener is registered before this flush only
									// when the single-byte read here returns 0.
									boolean isEOF = sourceStream.read() == 0;

									if (uploadListener != null && isEOF) {
										fsCore.addFileEventListener(targetNode, uploadListener);
									}
									flushResult = targetHandle.flush(false);
								}
							}

							// The remainder since the last flush is flushed here, with the
							// listener registered first so the upload events of this flush reach
							// it. For a file of exactly 32 MiB the counter ends at 0, so the last
							// flush is the one inside the loop.
							if (bytesWrittenSinceFlush > 0) {
								if (uploadListener != null) {
									fsCore.addFileEventListener(targetNode, uploadListener);
								}
								flushResult = targetHandle.flush(false);
							}

							// After the content is written, the node gets the source creation and
							// modification times, and the source security descriptor when the
							// action carries one.
							FileNode savedNode = fsCore.upsertNode(
								targetPath,
								sourceCreatedTime,
								sourceLastModifiedTime,
								true,
								true,
								DS
							);
							if (sourceSecurityDescriptor != null) {
								WinFspMetadataCodec.setSecurityDescriptor(savedNode, sourceSecurityDescriptor);
							}
							fsCore.persistNode(savedNode);

						} catch (Exception e) {
							try {
								if (targetCreated) {
									fsCore.removeNode(targetPath, false, DS);
								} else {
									fsCore.discardNode(targetPath);
								}
								recorder.resetBytes();
							} catch (Exception suppressed) {
								e.addSuppressed(suppressed);
							}
							throw e;
						}
					}

					// The checksum is stored only after the handle closed without error, so it
					// covers every byte that was written.
					if (sourceDigest != null) {
						fsCore.storeChecksum(jobConfig.getJobName(), sourcePath, sourceDigest.digest());
					}

					if (uploadFuture != null) {
						// When the flush returned 1, the copy blocks until either the upload or
						// the stop future completes. If the upload failed, join throws
						// CompletionException, which becomes FILE_SYNC_UPLOAD_ERROR. If stop won
						// the race, throwIfDone throws.
						if (flushResult == 1) {
							try {
								CompletableFuture.anyOf(uploadFuture, stopFuture).join();
								throwIfDone(stopFuture);
							} catch (CompletionException e) {
								throw new FileSyncException(UserErrorType.FILE_SYNC_UPLOAD_ERROR, e, DESTINATION);
							}
						}

						// Polls every 100 ms until no upload is pending for the inode. The loop
						// still stops at once on a stop request or on an upload error seen by the
						// listener.
						while (fsCore.isUploadPending(targetNode.getInode())) {
							throwIfDone(stopFuture);
							if (uploadFuture.isCompletedExceptionally()) {
								throw new FileSyncException(UserErrorType.FILE_SYNC_UPLOAD_ERROR, DESTINATION);
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// Restores the interrupt flag before turning the interruption into
								// a job stop built from the stop future.
								Thread.currentThread().interrupt();
								throw fromFuture(stopFuture);
							}
						}
					}

				} finally {
					// The listener is removed in finally, so none stays registered after a
					// success, an error or a stop.
					if (uploadListener != null) {
						fsCore.removeFileEventListener(targetNode, uploadListener);
					}
				}

				recorder.recordFileAction(action, targetCreated, jobConfig.getJobName());
				break;

			} catch (OperationNotAllowedException e) {
				throw toSyncException(e, DESTINATION);

			} catch (SourceFileSyncDetailException e) {
				// A source detail failure is retried while shouldRetryAfterDelay allows it for the
				// growing count. After that it becomes a MEDIUM failure that keeps the exception's
				// own origin.
				sourceRetryCount++;
				if (shouldRetryAfterDelay(sourceRetryCount, stopFuture)) {
					continue;
				}
				throw toFileSyncFailure(e, e.getOrigin(), MEDIUM);

			} catch (SourceFileSyncException e) {
				throw toSyncException(e, e.getOrigin());

			} catch (IOException e) {
				throw toSyncException(e, DESTINATION);

			} catch (
				NotContainerException
				| InternalErrorException
				| RetryException
				| InvalidFileHandleException e
			) {
				throw toSyncException(e, DESTINATION);

			} catch (
				InvalidArchivalStateException
				| InvalidNamespaceException
				| VersionNotFoundException
				| NoLockAvailableException e
			) {
				throw toSyncException(e, DESTINATION);

			} catch (NoInternetConnectionException e) {
				// The connection retry count is kept apart from the source retry count, so each
				// kind of failure has its own limit.
				connectionRetryCount++;
				if (shouldRetry(connectionRetryCount, stopFuture)) {
					continue;
				}
				throw toFileSyncFailure(e, DESTINATION, MEDIUM);

			} catch (
				OutdatedMetadataError
				| AccountSuspendedException
				| StorageLimitExceededException
				| GenericUserException e
			) {
				throw toFileSyncFailure(e, FileSyncErrorOrigin.OTHER, HIGH);

			} catch (InconsistentVolumeListException e) {
				throw toFileSyncFailure(e, DESTINATION, HIGH);

			} catch (DownloadQuotaExceededException e) {
				throw toFileSyncFailure(e, FileSyncErrorOrigin.OTHER, HIGH);

			} catch (SourceFailureException e) {
				// A source failure that arrives after the stop future is done is reported as a job
				// stop, not as a source error.
				if (stopFuture.isDone()) {
					throw JobStoppedException.fromCompleted(stopFuture);
				}
				throw toFileSyncFailure(e.getFileSyncException(), SOURCE, HIGH);

			} catch (JobStoppedException e) {
				throw e;

			} catch (RuntimeException e) {
				// A runtime error during a stop is logged and turned into JobStoppedException;
				// without a stop it propagates unchanged.
				if (stopFuture.isDone()) {
					Loggers.systemLogger.error("FILE-SYNC: Unexpected runtime error when job was stopped while copying file", e);
					throw JobStoppedException.fromCompleted(stopFuture);
				}
				throw e;
			}
		}
	}

	/**
	 * Reads the whole source in 128 KiB chunks and returns its MD5 digest, which is 16 bytes. The
	 * stop future is checked before each chunk, and try-with-resources closes the stream even when
	 * a stop ends the read early.
	 */
	public static byte[] computeChecksum(
		String sourcePath,
		JobConfig jobConfig,
		JobSource jobSource,
		SyncJobSource syncJobSource,
		CompletableFuture<Origin> stopFuture
	) throws FileSyncException {

		MessageDigest digest = createMd5Digest();

		try (ReadableSource sourceStream = jobSource.openStream(
			sourcePath,
			syncJobSource,
			jobConfig.requireSourceConfig()
		)) {
			byte[] buffer = new byte[128 * 1024];
			while (true) {
				throwIfDone(stopFuture);
				int bytesRead = sourceStream.read(buffer);
				if (bytesRead < 0) {
					break;
				}
				digest.update(buffer, 0, bytesRead);
			}
		}

		return digest.digest();
	}

	/**
	 * Every Java platform must provide MD5 for MessageDigest, so the INTERNAL_ERROR branch is not
	 * expected to run.
	 */
	@SuppressFBWarnings(
		value = "WEAK_MESSAGE_DIGEST_MD5",
		justification = "Detects whether a source file changed since the last sync; whoever could craft a collision already controls the file"
	)
	private static MessageDigest createMd5Digest() throws FileSyncException {
		try {
			return MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new FileSyncException(UserErrorType.INTERNAL_ERROR, e, FileSyncErrorOrigin.OTHER);
		}
	}

	/**
	 * Handles a copy action whose size is unknown: no bytes are moved. It ensures the parents
	 * exist, updates the node times and the optional security descriptor, and reports the copy
	 * with targetCreated set to false. Only connection failures lead to another pass of the loop.
	 */
	private static void updateMetadata(
		CopyFileAction action,
		JobConfig jobConfig,
		ProgressRecorder recorder,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	) throws FileSyncException, JobStoppedException, FileSyncCauseWrapper {

		throwIfDone(stopFuture);
		Instant createdTime = action.getCreatedInstant();
		Instant lastModifiedTime = action.getModifiedInstant();
		byte[] securityDescriptor = action.getContent();
		String targetPath = action.getName();

		int retryCount = 0;

		while (true) {
			try {
				ensureParentDirectory(targetPath, fsCore);

				FileNode node = fsCore.upsertNode(
					targetPath,
					createdTime,
					lastModifiedTime,
					false,
					true,
					DS
				);
				if (securityDescriptor != null) {
					WinFspMetadataCodec.setSecurityDescriptor(node, securityDescriptor);
				}
				fsCore.persistNode(node);
				recorder.recordFileAction(action, false, jobConfig.getJobName());
				break;

			} catch (OperationNotAllowedException e) {
				throw toSyncException(e, DESTINATION);

			} catch (
				  InternalErrorException
				| RetryException
				| NotContainerException e
			) {
				throw toSyncException(e, DESTINATION);

			} catch (NoLockAvailableException e) {
				throw toSyncException(e, DESTINATION);

			} catch (NoInternetConnectionException e) {
				// Another pass follows while shouldRetry reports a connection. Once it reports
				// none, the failure becomes MEDIUM with origin DESTINATION.
				retryCount++;
				if (shouldRetry(retryCount, stopFuture)) {
					continue;
				}
				throw toFileSyncFailure(e, DESTINATION, MEDIUM);

			} catch (
				OutdatedMetadataError
				| AccountSuspendedException
				| IOException e
			) {
				throw toFileSyncFailure(e, FileSyncErrorOrigin.OTHER, HIGH);

			} catch (JobStoppedException e) {
				throw e;

			} catch (RuntimeException e) {
				if (stopFuture.isDone()) {
					Loggers.systemLogger.error("FILE-SYNC: Unexpected runtime error when job was stopped while updating metadata", e);
					throw JobStoppedException.fromCompleted(stopFuture);
				}
				throw e;
			}
		}
	}

	/**
	 * Creates the directory only when findNode reports it missing; a node already at the path is
	 * left as it is, whatever its kind. Then times and the optional descriptor are written, and
	 * the creation is reported.
	 */
	private static void makeDirectoryEntry(
		CreateDirAction action,
		JobConfig jobConfig,
		ProgressRecorder recorder,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	) throws FileSyncException, FileSyncCauseWrapper, JobStoppedException {

		throwIfDone(stopFuture);
		Instant createdTime = action.getCreatedInstant();
		Instant lastModifiedTime = action.getModifiedInstant();
		byte[] securityDescriptor = action.getContent();
		String targetPath = action.getName();

		int retryCount = 0;

		while (true) {
			try {
				ensureParentDirectory(targetPath, fsCore);

				try {
					fsCore.findNode(targetPath, DS);
				} catch (InternalErrorException noEntry) {
					createDirectory(targetPath, fsCore);
				}

				FileNode node = fsCore.upsertNode(
					targetPath,
					createdTime,
					lastModifiedTime,
					false,
					true,
					DS
				);
				if (securityDescriptor != null) {
					WinFspMetadataCodec.setSecurityDescriptor(node, securityDescriptor);
				}
				fsCore.persistNode(node);
				recorder.recordDirectoryAction(action, jobConfig.getJobName());
				break;

			} catch (OperationNotAllowedException e) {
				throw toSyncException(e, DESTINATION);

			} catch (
				  NotContainerException
				| InternalErrorException
				| RetryException e
			) {
				throw toSyncException(e, DESTINATION);

			} catch (NoLockAvailableException e) {
				// A lock failure here is attributed to OTHER rather than DESTINATION, as in
				// deleteEntry and renameEntry.
				throw toSyncException(e, FileSyncErrorOrigin.OTHER);

			} catch (NoInternetConnectionException e) {
				retryCount++;
				if (shouldRetry(retryCount, stopFuture)) {
					continue;
				}
				throw toFileSyncFailure(e, DESTINATION, MEDIUM);

			} catch (
				OutdatedMetadataError
				| AccountSuspendedException
				| IOException e
			) {
				throw toFileSyncFailure(e, FileSyncErrorOrigin.OTHER, HIGH);

			} catch (JobStoppedException e) {
				throw e;

			} catch (RuntimeException e) {
				if (stopFuture.isDone()) {
					Loggers.systemLogger.error("FILE-SYNC: Unexpected runtime error when job was stopped while creating directory", e);
					throw JobStoppedException.fromCompleted(stopFuture);
				}
				throw e;
			}
		}
	}

	/**
	 * Deletes the node found at the action's source path and everything below it. There is no
	 * retry loop, so any failure ends the action after being mapped. A path that does not exist
	 * reaches the InternalErrorException branch.
	 */
	private static void deleteEntry(
		DeleteTargetAction action,
		JobConfig jobConfig,
		ProgressRecorder recorder,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	) throws FileSyncException, FileSyncCauseWrapper, JobStoppedException {

		String targetPath = action.getSourcePath();

		try {
			FileNode targetNode = fsCore.findNode(targetPath, DS);
			deleteRecursively(targetNode, action, jobConfig, recorder, fsCore, stopFuture);

		} catch (OperationNotAllowedException e) {
			throw toSyncException(e, DESTINATION);

		} catch (UserErrorWithCauseAndDetail e) {
			throw toSyncException(e, DESTINATION);

		} catch (
			  NotContainerException
			| InternalErrorException
			| NotEmptyDirectoryException e
		) {
			throw toSyncException(e, DESTINATION);

		} catch (NoLockAvailableException e) {
			throw toSyncException(e, FileSyncErrorOrigin.OTHER);

		} catch (
			OutdatedMetadataError
			| AccountSuspendedException e
		) {
			throw toFileSyncFailure(e, FileSyncErrorOrigin.OTHER, HIGH);

		} catch (JobStoppedException e) {
			throw e;

		} catch (RuntimeException e) {
			if (stopFuture.isDone()) {
				Loggers.systemLogger.error("FILE-SYNC: Unexpected runtime error when job was stopped while deleting", e);
				throw JobStoppedException.fromCompleted(stopFuture);
			}
			throw e;
		}
	}

	/**
	 * Deletes in post-order: children first and then the node, so a directory is empty when it is
	 * deleted. Each deleted path is reported separately; for "/d" holding "/d/f", "/d/f" is
	 * deleted and reported before "/d". The stop checks between steps can leave a partly deleted
	 * tree whose deleted entries have already been reported.
	 */
	private static void deleteRecursively(
		FileNode node,
		DeleteTargetAction action,
		JobConfig jobConfig,
		ProgressRecorder recorder,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	) throws
		InternalErrorException,
		NotContainerException,
		NotEmptyDirectoryException,
		OperationNotAllowedException,
		NoLockAvailableException,
		AccountSuspendedException,
		OutdatedMetadataError,
		JobStoppedException,
		UserErrorWithCauseAndDetail {

		if (node.isDirectory()) {
			for (FileNode child : fsCore.listChildren(node.getPath(), DS)) {
				throwIfDone(stopFuture);
				deleteRecursively(child, action, jobConfig, recorder, fsCore, stopFuture);
			}
		}
		throwIfDone(stopFuture);
		fsCore.deleteNode(node.getPath(), DS);
		recorder.recordDeleteAction(action, node.getPath(), jobConfig.getJobName());
	}

	/**
	 * A single rename call with no retry. Progress is reported only after renameNode returns
	 * without an exception.
	 */
	private static void renameEntry(
		RenameTargetAction action,
		JobConfig jobConfig,
		ProgressRecorder recorder,
		FileSystemCore fsCore,
		CompletableFuture<Origin> stopFuture
	) throws FileSyncException, FileSyncCauseWrapper, JobStoppedException {

		throwIfDone(stopFuture);
		String fromPath = action.getSourcePath();
		String toPath = action.getTargetPath();

		try {
			fsCore.renameNode(fromPath, toPath, DS);
			recorder.recordRenameAction(action, jobConfig.getJobName());

		} catch (OperationNotAllowedException e) {
			throw toSyncException(e, DESTINATION);

		} catch (InternalErrorException e) {
			throw toSyncException(e, DESTINATION);

		} catch (SerializedException e) {
			throw toSyncException(e, DESTINATION);

		} catch (NoLockAvailableException e) {
			throw toSyncException(e, FileSyncErrorOrigin.OTHER);

		} catch (
			OutdatedMetadataError
			| AccountSuspendedException
			| IOException e
		) {
			throw toFileSyncFailure(e, FileSyncErrorOrigin.OTHER, HIGH);

		} catch (JobStoppedException e) {
			throw e;

		} catch (RuntimeException e) {
			if (stopFuture.isDone()) {
				Loggers.systemLogger.error("FILE-SYNC: Unexpected runtime error when job was stopped while renaming", e);
				throw JobStoppedException.fromCompleted(stopFuture);
			}
			throw e;
		}
	}

	/**
	 * Checks the stop future first. For counts up to RETRY_LIMIT it polls connectivity each
	 * RETRY_POLL_INTERVAL for up to RETRY_TIMEOUT, and it always returns the current connectivity.
	 * With count 1 it waits up to 60 s. With count 2 it returns at once, so the caller tries again
	 * only if the connection is already up.
	 */
	private static boolean shouldRetry(int retryCount, CompletableFuture<Origin> stopFuture) throws JobStoppedException {
		throwIfDone(stopFuture);
		if (retryCount <= RETRY_LIMIT) {
			long startNanos = System.nanoTime();

			while (!ConnectionMonitor.isConnected() && (System.nanoTime() - startNanos < RETRY_TIMEOUT.toNanos())) {
				throwIfDone(stopFuture);
				try {
					Thread.sleep(RETRY_POLL_INTERVAL);
				} catch (InterruptedException sleepException) {
					Thread.currentThread().interrupt();
					throw fromFuture(stopFuture);
				}
			}
		}
		return ConnectionMonitor.isConnected();
	}

	/**
	 * Maps an exception to a FileSyncException. A SourceFileSyncException is returned as it is,
	 * keeping its own origin and ignoring the argument. A UserError keeps its type and detail, an
	 * IOException becomes IO_ERROR, and anything else becomes INTERNAL_ERROR.
	 */
	private static FileSyncException toSyncException(Exception e, FileSyncErrorOrigin origin) {
		return switch (e) {
			case SourceFileSyncException syncException -> syncException;
			case UserError ue -> new FileSyncException(ue.getType(), ue.getDetail(), ue, origin);
			case IOException _ -> new FileSyncException(UserErrorType.IO_ERROR, e, origin);
			default -> new FileSyncException(UserErrorType.INTERNAL_ERROR, e, origin);
		};
	}

	/**
	 * Sends progress and completion events to the job listener for one action. It remembers the
	 * bytes reported so far, so a failed copy attempt can take them back.
	 */
	private static final class ProgressRecorder {

		private final JobActionListener listener;
		private final AtomicLong bytesCopied;

		ProgressRecorder(JobActionListener listener) {
			// The listener must not be null; a null fails here when the recorder is built, not at
			// the first event.
			this.listener = Objects.requireNonNull(listener);
			this.bytesCopied = new AtomicLong(0);
		}

		void addBytes(long bytes) {
			bytesCopied.addAndGet(bytes);
			listener.onBytesTransferred(bytes);
		}

		/**
		 * Reports the negative of the running total and sets the total back to zero. If 5 MiB were
		 * reported before a failure, -5 MiB is sent, so the listener's net count is zero, and the
		 * next attempt counts from 0 again.
		 */
		void resetBytes() {
			long bytes = bytesCopied.getAndSet(0);
			listener.onBytesTransferred(-bytes);
		}

		void recordFileAction(CopyFileAction action, boolean targetCreated, String jobName) {
			listener.onCopyFinished(action, targetCreated, jobName);
		}

		void recordDirectoryAction(CreateDirAction action, String jobName) {
			listener.onDirectoryCreated(action, jobName);
		}

		void recordDeleteAction(DeleteTargetAction action, String deletedPath, String jobName) {
			listener.onTargetDeleted(action, deletedPath, jobName);
		}

		void recordRenameAction(RenameTargetAction action, String jobName) {
			listener.onTargetRenamed(action, jobName);
		}
	}
}
