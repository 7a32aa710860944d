/*
 * Keeps the in-memory counters, phase and timestamps for one sync-job run, updated by callbacks
 * from discovery and action execution and by explicit phase calls. Every mutable field is read and
 * written under the single lock monitor, so callbacks from several threads serialize against each
 * other and against phase changes. Success callbacks bump counters and then hand the action to the
 * writeSuccessLog hook through recordSuccess. Failure callbacks write through writeErrorLog and
 * remember the returned path. The phase moves from STARTED to DISCOVERING_AND_SYNCHRONIZING
 * (fileStamp), then to SYNCHRONIZING (logTimestamp), and ends through finish, cancelByUser or
 * finishWithError.
 */
package io.zalnetia.core.fileSyncTool.progress;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyCallback;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Common in-memory progress counters for sync-job executions.
 */
public abstract class AbstractJobProgress extends LiveProgress implements JobActionListener, CopyCallback {

	/**
	 * Sole monitor guarding every counter, phase, log path and timestamp; readers on other threads
	 * need the same monitor to see consistent values.
	 */
	protected final Object lock;

	protected final Instant startedAt;

	protected final JobStartReason startReason;
	/**
	 * Starts as STARTED and is changed only under the lock by the phase methods at the end of the
	 * class.
	 */
	protected JobPhase phase;

	protected long itemsProcessed;
	protected long successfulTransfers;
	protected long skippedItems;
	protected long successfulDeletions;
	protected long failedItems;
	protected long renamedItems;
	/**
	 * Grows in onBytesCopied, onComplete, onCancel and onFileCopied, and in onTargetDeleted when
	 * the source paths differ.
	 */
	protected long totalOperations;

	/**
	 * Sum of the three success callbacks; finish() passes it with errorCount to
	 * JobProgress.derivePhase.
	 */
	protected long successfulActions;

	protected long bytesProcessed;
	/**
	 * Running sum of transfer deltas, clamped so it never drops below zero.
	 */
	protected long pendingBytes;
	protected long errorCount;

	/**
	 * Each holds the last path returned by its log writer, or null until a write succeeds.
	 */
	protected Path successLogPath;
	protected Path errorLogPath;

	/**
	 * Each stays null until its phase or the end of the job is reached.
	 */
	protected Instant discoveryStartedAt;
	protected Instant synchronizingStartedAt;
	protected Instant finishedAt;

	public AbstractJobProgress(JobStartReason startReason) {
		this.lock = new Object();
		this.startedAt = Instant.now();
		this.startReason = Objects.requireNonNull(startReason);

		this.phase = JobPhase.STARTED;
		this.itemsProcessed = 0;
		this.successfulTransfers = 0;
		this.skippedItems = 0;
		this.successfulDeletions = 0;
		this.renamedItems = 0;
		this.failedItems = 0;
		this.totalOperations = 0;
		this.successfulActions = 0;

		this.bytesProcessed = 0;
		this.pendingBytes = 0;
		this.errorCount = 0;

		this.successLogPath = null;
		this.errorLogPath = null;

		this.discoveryStartedAt = null;
		this.synchronizingStartedAt = null;
		this.finishedAt = null;
	}

	@Override
	public Instant getStartTime() {
		return startedAt;
	}

	@Override
	public final void supportsSymlinks() {
		// counted like a copy item without bytes
		onBytesCopied(0L);
	}

	@Override
	public final void onBytesCopied(long bytes) {
		synchronized (lock) {
			// discovery found a file to copy, of that many bytes
			// Every call counts one item and one operation, whatever the byte count.
			itemsProcessed += 1;
			totalOperations += 1;
			// A zero or negative byte count leaves bytesProcessed unchanged; onBytesCopied(-5)
			// still adds one item and one operation.
			if (bytes > 0) {
				bytesProcessed += bytes;
			}
		}
	}

	@Override
	public final void onComplete() {
		synchronized (lock) {
			// discovery found a folder to create
			skippedItems += 1;
			totalOperations += 1;
		}
	}

	@Override
	public final void onCancel() {
		synchronized (lock) {
			// discovery found a target to delete
			failedItems += 1;
			totalOperations += 1;
		}
	}

	@Override
	public final void onBytesTransferred(long delta) {
		synchronized (lock) {
			// Clamp example: pending 100 with delta -150 gives 0, not -50.
			pendingBytes = Math.max(0, pendingBytes + delta);
		}
	}

	@Override
	public final void onCopyFinished(
			CopyFileAction currentAction,
			boolean supportsSymlinks,
			String message) {
		synchronized (lock) {
			successfulTransfers += 1;
			successfulActions += 1;

			// Runs while the lock is held, so success-log writes are serialized with the counter
			// updates.
			recordSuccess(
					SuccessfulAction.from(currentAction, supportsSymlinks),
					currentAction.getPath(),
					message);
		}
	}

	@Override
	public final void onDirectoryCreated(
			CreateDirAction createDir,
			String message) {
		synchronized (lock) {
			// A created directory is counted in successfulDeletions as well as successfulActions.
			successfulDeletions += 1;
			successfulActions += 1;

			recordSuccess(
					SuccessfulAction.from(createDir),
					createDir.getPath(),
					message);
		}
	}

	@Override
	public final void onTargetDeleted(
			DeleteTargetAction nextAction,
			String sourcePath,
			String message) {
		synchronized (lock) {
			// Case-insensitive comparison: "A/b" and "a/B" count as equal; only a real difference
			// adds a failed item and an operation, while renamedItems and successfulActions grow
			// in both cases.
			if (!nextAction.getSourcePath().equalsIgnoreCase(sourcePath)) {
				failedItems += 1;
				totalOperations += 1;
			}

			renamedItems += 1;
			successfulActions += 1;

			// Logs the sourcePath argument rather than a path read from the action.
			recordSuccess(
					SuccessfulAction.from(nextAction),
					sourcePath,
					message);
		}
	}

	@Override
	public final void onTargetRenamed(
			RenameTargetAction nextAction,
			String message) {
		// log nothing
	}

	/**
	 * Caller must hold the lock. An IOException is logged and swallowed, so successLogPath keeps
	 * its previous value and the callback itself never fails.
	 */
	private void recordSuccess(SuccessfulAction successfulAction, String path, String message) {
		try {
			successLogPath = writeSuccessLog(
					successfulAction,
					path,
					message);
		} catch (IOException e) {
			Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to a success log file", e);
		}
	}

	@Override
	public final void onActionFailed(
			JobAction action,
			Throwable cause,
			String message) throws IOException {
		synchronized (lock) {
			var origin = originOf(cause);
			// Source-side errors are logged with describeAction(action); all other origins use the
			// action's own path.
			var errorPath = (origin == FileSyncErrorOrigin.SOURCE)
					? describeAction(action)
					: action.getPath();

			// An IOException from the writer propagates before the counters below change, so
			// errorCount and errorLogPath stay as they were.
			var errorLogPath = writeErrorLog(
					action.getType().toString(),
					origin,
					errorPath,
					ExceptionUtils.getRootCauseMessage(cause),
					message);

			errorCount += 1;
			this.errorLogPath = errorLogPath;
		}
	}

	@Override
	public final void onFileCopied(
			String fileName,
			String message,
			String stackTrace) throws IOException {
		synchronized (lock) {
			var errorLogPath = writeErrorLog(
					"Discovery",
					FileSyncErrorOrigin.SOURCE,
					fileName,
					message,
					stackTrace);

			// Discovery failures count as an operation and an error, whereas onActionFailed only
			// counts an error.
			totalOperations += 1;
			errorCount += 1;
			this.errorLogPath = errorLogPath;
		}
	}

	public final void fileStamp() {
		synchronized (lock) {
			// Sets the phase whatever the current one is and overwrites discoveryStartedAt on each
			// call.
			phase = JobPhase.DISCOVERING_AND_SYNCHRONIZING;
			discoveryStartedAt = Instant.now();
		}
	}

	public final void logTimestamp() {
		synchronized (lock) {
			// Only moves on from DISCOVERING_AND_SYNCHRONIZING; called before fileStamp or after a
			// terminal phase, it leaves phase and synchronizingStartedAt untouched.
			if (phase == JobPhase.DISCOVERING_AND_SYNCHRONIZING) {
				phase = JobPhase.SYNCHRONIZING;
				synchronizingStartedAt = Instant.now();
			}
		}
	}

	public final void finish() {
		synchronized (lock) {
			// The final phase is chosen by JobProgress.derivePhase from the success and error
			// counts.
			phase = JobProgress.derivePhase(successfulActions, errorCount);
			finishedAt = Instant.now();
		}
	}

	public final void cancelByUser() {
		synchronized (lock) {
			phase = JobPhase.CANCELLED_BY_USER;
			finishedAt = Instant.now();
		}
	}

	public final void finishWithError(
			String summary,
			Throwable cause) {
		synchronized (lock) {
			// If the job error log cannot be written, the failure is logged, errorLogPath keeps
			// its old value, and the phase still becomes FINISHED_WITH_ERROR.
			try {
				errorLogPath = writeJobErrorLog(summary, cause);
			} catch (IOException e) {
				Loggers.systemLogger.error("FILE-SYNC: An I/O error occurred when writing to an error log file", e);
			}

			phase = JobPhase.FINISHED_WITH_ERROR;
			finishedAt = Instant.now();
		}
	}
}
