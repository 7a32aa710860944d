/*
 * Runs a continuous sync job until it is stopped. Each pass opens a change session on the
 * repository, discovers source changes and applies them as actions. A setup error marked HIGH ends
 * the job. Any other FileSyncException is logged and then retried after a three-second pause with
 * a new source session. Events go to a SyncProgress, which is paired with the job's stored
 * reconciliation hooks when they exist. On exit any recorded error is reported and the performance
 * counters may be rolled over.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.JobConfig;
import io.zalnetia.SessionOption;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.JobActionExecutor;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceTracker;
import io.zalnetia.core.fileSyncTool.progress.LiveProgress;
import io.zalnetia.core.fileSyncTool.progress.SyncProgress;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

public class ActiveSyncJob extends AbstractFileSyncJob {
	private final ScheduledExecutorService scheduler;
	private final SyncProgress syncProgress;

	public ActiveSyncJob(
		String jobName,
			JobStartReason reason,
			ScheduledExecutorService scheduledThreadPool,
			JobActionExecutor jobActionExecutor,
			FileSyncRepository repository,
			FileSystemCore fileSystemCore,
			SyncProgress syncProgress
	) {
		super(jobActionExecutor, repository, fileSystemCore);
		this.scheduler = Objects.requireNonNull(scheduledThreadPool);
		this.syncProgress = Objects.requireNonNull(syncProgress);
		checkStartup();
	}

	/**
	 * Refreshes the progress with the current counters. When refresh returns true, the tracker is
	 * snapshotted and reset so later counts start from zero. It runs at construction and at the
	 * end of every process call.
	 */
	public void checkStartup() {
		if (syncProgress.refresh(performance.snapshot()))
			performance.snapshotAndReset();
	}

	@Override
	public Optional<JobPerformanceReport> buildPerformanceReport(JobConfig jobConfig) {
		// Returns an empty Optional when the tracker has nothing to report; the executor jobs
		// always return a report.
		return Optional.of(performance.buildReport(jobConfig)).filter(Predicate.not(JobPerformanceReport::isEmpty));
	}

	@Override
	public void process(JobConfig jobConfig) {
		// Declared outside the try so the catch blocks can log it. It starts as a placeholder,
		// then holds the absolute path, then the resolved location once a session exists.
		String sourceName = "<unknown source>";
		try (JobPerformanceTracker t = performance.start(jobConfig.getJobName(), "ActiveSync")) {
			// Gates error logging: while true, the next retryable error is logged. It is cleared
			// after one log and set again only when the source reports CONNECTED, so a source that
			// keeps failing logs one error per outage.
			boolean verbose = true;

			// While job is not cancelled
			while (true) {
				// Each pass of the outer loop checks for a stop, looks up the source again and
				// opens a new session, so a retry after an error starts from a fresh connection.
				JobStoppedException.throwIfDone(completion);

				var source = fileSystemCore.findSource(jobConfig.requireSourceId()).orElseThrow(() ->
						new FileSyncException(
								UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID,
								jobConfig.requireSourceId(),
								FileSyncErrorOrigin.SOURCE).setSeverity(FileSyncException.Severity.HIGH));
				sourceName = source.getAbsolutePath(jobConfig.requireSourceConfig());

				try (SyncJobSource sourceConnection =
							 source.createSession(
									 fileSystemCore,
									 new SessionOption.Scheduled(completion, scheduler, performance)
							 )) {
					sourceName = source.resolveLocation(fileSystemCore, sourceConnection, jobConfig.requireSourceConfig()).toString();

					// The destination is checked once per session. A failure is HIGH severity, so
					// it ends the job instead of being retried.
					if (!runOperationSafely(jobConfig, fileSystemCore)) {
						throw new FileSyncException(
								UserErrorType.FILE_SYNC_DESTINATION_NOT_ACCESSIBLE,
								FileSyncErrorOrigin.DESTINATION).setSeverity(FileSyncException.Severity.HIGH);
					}

					// While the job is not cancelled
					while (true) {
						JobStoppedException.throwIfDone(completion);

						// Each inner pass opens a new change session and closes it only after the
						// wait below returns.
						try (FileSyncRepository.ChangeSession repo = openRepository(jobConfig, source)) {
							// For example, after an error clears verbose and the source later
							// reports CONNECTED, verbose becomes true again and the next error is
							// logged.
							if (!verbose) {
								verbose = fileSystemCore.getConnectionState(source).getType()
										.equals(JobSourceConnectionState.Type.CONNECTED);
							}
							// A new tracker for each pass keeps pending work from one pass
							// separate from the next.
							var jobCompletionTracker = new JobCompletionTracker();
							runSession(jobConfig, source, sourceConnection, repo, jobCompletionTracker);
							jobCompletionTracker.waitForCompletion(completion);
						}
					}

				} catch (FileSyncException fe) {
					if (fe.getSeverity() == FileSyncException.Severity.HIGH) {
						// No point of retrying if setup is not correct or failed.
						throw fe;
					} else {
						// Checking for a stop here lets a stopped job return at once instead of
						// sleeping before the retry.
						JobStoppedException.throwIfDone(completion);

						if (verbose) {
							verbose = false;
							Loggers.systemLogger.error("FILE-SYNC: error while processing active sync events", fe);
						}
						try {
							// A fixed three-second pause, after which the outer loop looks up the
							// source and opens a new session.
							Thread.sleep(Duration.ofSeconds(3));
						} catch (InterruptedException ie) {
							// Restores the interrupt flag and turns the interruption into a stop
							// of the job.
							Thread.currentThread().interrupt();
							throw JobStoppedException.fromFuture(completion);
						}
					}
				}
			}
		} catch (JobStoppedException e) {
			Loggers.systemLogger.warn("FILE-SYNC: active sync job {} from '{}' to '{}' was stopped by '{}'",
					jobConfig.getJobName(), sourceName, jobConfig.getSourcePath(), e.getOrigin());
			// A stop is only logged; no error is recorded in the progress.
			return;
		} catch (FileSyncException e) {
			Loggers.systemLogger.error("FILE-SYNC: active sync job {} from '{}' to '{}' aborted with error",
					jobConfig.getJobName(), sourceName, jobConfig.getSourcePath(), e);
			syncProgress.recordError(e);
			return;
		} catch (Throwable t) {
			Loggers.systemLogger.error(
					"FILE-SYNC: !!! active sync job {} from '{}' to '{}' aborted with internal error !!!",
					jobConfig.getJobName(), sourceName, jobConfig.getSourcePath(), t);
			// The throwable itself is only logged; the progress records a generic message.
			Exception t2 = new Exception("Internal error! Please contact Zalnetia team");
			syncProgress.recordError(t2);
		} finally {
			// The nested finally makes checkStartup run even if error reporting throws.
			try {
				if (jobConfig.getOptions().isReportingEnabled()) {
					var errorType = syncProgress.getErrorOrigin();
					// A null error origin means the progress holds no error, so nothing is
					// reported.
					if (errorType != null) {
						fileSystemCore.reportJobError(jobConfig, errorType, syncProgress.getErrorMessage(), true);
					}
				}
			} finally {
				checkStartup();
			}
		}
	}

	private FileSyncRepository.ChangeSession openRepository(JobConfig jobConfig, JobSource source) {
		try {
			return repository.openChangeSession(jobConfig.getJobName(), source.getSeparator());
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			// An interrupt while opening the change session is treated as a job stop, with the
			// interrupt flag restored.
			throw JobStoppedException.fromFuture(completion);
		}
	}

	private void runSession(
			JobConfig jobConfig,
			JobSource source,
			SyncJobSource sourceConnection,
			FileSyncRepository.ChangeSession repo,
			JobCompletionTracker jobCompletionTracker
	) throws FileSyncException {
		try {
			// With no stored hooks for the job, syncProgress alone is the listener; otherwise a
			// wrapper feeds events to both.
			var hooks = repository.findReconciliationHooks(jobConfig.getJobName()).<JobActionListener>map(this::wrapHooks).orElse(syncProgress);

			JobActionDiscovery.discoverChanges(
					repo,
					jobConfig,
					source,
					sourceConnection,
					fileSystemCore,
					repository,
					completion
			).forEachOrdered((action) -> {
				try {
					switch (action.getType()) {
						// COPY_FILE and CREATE_DIR run on jobActionExecutor. Every other action type
						// runs here on the discovery thread.
						case COPY_FILE, CREATE_DIR -> executeActionWithCompletion(
								action,
								jobConfig,
								source,
								sourceConnection,
								hooks,
								jobCompletionTracker
						);
						default -> executeAction(
								action,
								jobConfig,
								source,
								sourceConnection,
								hooks
						);
					}
					// Called after every action, whether it ran inline or was submitted, before
					// the next action is taken.
					jobCompletionTracker.waitForCompletion();
				} catch (FileSyncException e) {
					// Wrapped in an unchecked exception so it can leave the callback, then
					// unwrapped below so callers see the original FileSyncException.
					throw new FileSyncWrapperException(e);
				}
			});
		} catch (FileSyncWrapperException fw) {
			throw fw.getFileSyncException();
		}
	}

	protected SyncProgress getSyncProgress() {
		return syncProgress;
	}

	private JobActionListener wrapHooks(JobActionListener reconciliationHooks) {
		Objects.requireNonNull(reconciliationHooks, "reconciliationHooks");
		// Each event goes to syncProgress first and then to the hooks, so progress is already
		// updated if a hook throws.
		return new JobActionListener() {
			@Override
			public void onBytesTransferred(long bytes) {
				syncProgress.onBytesTransferred(bytes);
				reconciliationHooks.onBytesTransferred(bytes);
			}

			@Override
			public void onCopyFinished(CopyFileAction action, boolean success, String errorMessage) {
				syncProgress.onCopyFinished(action, success, errorMessage);
				reconciliationHooks.onCopyFinished(action, success, errorMessage);
			}

			@Override
			public void onDirectoryCreated(CreateDirAction action, String errorMessage) {
				syncProgress.onDirectoryCreated(action, errorMessage);
				reconciliationHooks.onDirectoryCreated(action, errorMessage);
			}

			@Override
			public void onTargetDeleted(DeleteTargetAction action, String srcPath, String errorMessage) {
				syncProgress.onTargetDeleted(action, srcPath, errorMessage);
				reconciliationHooks.onTargetDeleted(action, srcPath, errorMessage);
			}

			@Override
			public void onTargetRenamed(RenameTargetAction action, String errorMessage) {
				syncProgress.onTargetRenamed(action, errorMessage);
				reconciliationHooks.onTargetRenamed(action, errorMessage);
			}

			@Override
			public void onActionFailed(JobAction action, Throwable t, String errorMessage) throws IOException {
				// If syncProgress throws here, the hooks are not told about the failure.
				syncProgress.onActionFailed(action, t, errorMessage);
				reconciliationHooks.onActionFailed(action, t, errorMessage);
			}
		};
	}

	@Override
	protected LiveProgress getProgress() {
		return getSyncProgress();
	}
}
