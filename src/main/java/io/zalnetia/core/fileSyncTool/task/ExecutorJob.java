/*
 * Runs one finite sync pass for a job. After the source and destination are checked, discovery
 * runs on a background executor using a fork-join walk, while the calling thread takes actions
 * from the repository and executes them. Both sides share an AsyncJobActionContext. A
 * JobCompletionTracker counts the discovery task and each submitted copy or directory action. On
 * every exit an archived record is built, optionally reported and saved, and the job's stored
 * actions are cleared.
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
import io.zalnetia.core.fileSyncTool.progress.AbstractJobProgress;
import io.zalnetia.core.fileSyncTool.progress.LiveProgress;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.AsyncJobActionContext;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;

abstract class ExecutorJob extends AbstractFileSyncJob {
	private final ExecutorService executor;
	private final ScheduledExecutorService scheduler;

	ExecutorJob(
			ExecutorService executor,
			ScheduledExecutorService scheduler,
			JobActionExecutor jobActionExecutor,
			FileSyncRepository repository,
			FileSystemCore fileSystemCore
	) {
		super(jobActionExecutor, repository, fileSystemCore);
		this.executor = Objects.requireNonNull(executor);
		this.scheduler = Objects.requireNonNull(scheduler);
	}

	@Override
	public Optional<JobPerformanceReport> buildPerformanceReport(JobConfig jobConfig) {
		// Always present, even when the report holds no data.
		return Optional.of(performance.buildReport(jobConfig));
	}

	@Override
	protected void process(JobConfig jobConfig) {
		// Declared outside the try so the finally block can pass it to reportJobResult. It is
		// still null there if the source lookup threw.
		JobSource source = null;
		String sourceName = "<unknown source>";
		try (JobPerformanceTracker t = performance.start(jobConfig.getJobName(), getJobType())) {

			source = fileSystemCore.findSource(jobConfig.requireSourceId()).orElseThrow(() ->
					new FileSyncException(
							UserErrorType.FILE_SYNC_UNKNOWN_SOURCE_ID,
							jobConfig.requireSourceId(),
							FileSyncErrorOrigin.SOURCE));
			sourceName = source.getAbsolutePath(jobConfig.requireSourceConfig());
			// A short-lived session used only to resolve a readable location name. It is closed
			// before the working session is opened.
			try (SyncJobSource sourceConnection = source.createSession(fileSystemCore)) {
				sourceName = source.resolveLocation(fileSystemCore, sourceConnection, jobConfig.requireSourceConfig()).toString();
			}

			if (!runOperationSafely(jobConfig, fileSystemCore)) {
				throw new FileSyncException(
						UserErrorType.FILE_SYNC_DESTINATION_NOT_ACCESSIBLE,
						FileSyncErrorOrigin.DESTINATION);
			}
			Loggers.systemLogger.info("FILE-SYNC: job {} from '{}' to '{}' started",
					jobConfig.getJobName(),
					sourceName,
					jobConfig.getSourcePath());
			// The job's stored actions are cleared before discovery starts and again in the
			// finally block.
			repository.clearJobActions(jobConfig.getJobName());
			try (SyncJobSource sourceConnection = source.createSession(fileSystemCore,
					new SessionOption.Scheduled(
							completion, scheduler, performance))) {
				var completionTracker = new JobCompletionTracker();
				AsyncJobActionContext actionContext = new AsyncJobActionContext();
				// runAsync only submits the discovery task and returns. runSynchronous then
				// processes actions on this thread while discovery may still be running. The final
				// wait covers both the discovery task and any submitted actions.
				runAsync(jobConfig, source, sourceConnection, completionTracker, actionContext);
				runSynchronous(jobConfig, source, sourceConnection, completionTracker, actionContext);
				completionTracker.waitForCompletion(completion);
			}
			// Reached only when every step above returned normally.
			getProgressEvents().finish();

			Loggers.systemLogger.info("FILE-SYNC: job {} from '{}' to '{}' finished",
					jobConfig.getJobName(),
					sourceName,
					jobConfig.getSourcePath());
		} catch (JobStoppedException e) {
			Loggers.systemLogger.warn("FILE-SYNC: job {} from '{}' to '{}' was stopped by '{}'",
					jobConfig.getJobName(), sourceName, jobConfig.getSourcePath(), e.getOrigin());
			// Register cancellation in the progress events
			if (e.getOrigin().isCancellation()) {
				getProgressEvents().cancelByUser();
			}
			return;
		} catch (FileSyncException e) {
			Loggers.systemLogger.error("FILE-SYNC: job {} from '{}' to '{}' aborted with error",
					jobConfig.getJobName(), sourceName, jobConfig.getSourcePath(), e);
			getProgressEvents().finishWithError(jobConfig.getJobName(), e);
			return;
		} catch (Throwable t) {
			Loggers.systemLogger.error("FILE-SYNC: !!! job {} from '{}' to '{}' aborted with internal error !!!",
					jobConfig.getJobName(), sourceName, jobConfig.getSourcePath(), t);
			// The throwable itself is only logged; the progress records a generic message.
			Exception t2 = new Exception("Internal error! Please contact Zalnetia team");
			getProgressEvents().finishWithError(jobConfig.getJobName(), t2);
			return;
		} finally {
			// Runs on every exit, including stops and errors, so a report is always saved and the
			// stored actions cleared.
			var report = getProgressEvents().buildArchivedRecord(jobConfig, performance.snapshot());
			if (jobConfig.getOptions().isReportingEnabled()) {
				fileSystemCore.reportJobResult(report, source);
			}
			repository.saveReport(report);
			repository.clearJobActions(jobConfig.getJobName());
		}
	}

	protected abstract String getJobType();

	private void runAsync(
		JobConfig jobConfig,
			JobSource source,
			SyncJobSource sourceConnection,
			JobCompletionTracker completionTracker,
			AsyncJobActionContext context
	) throws FileSyncException {
		// Registered before submission, so the final wait cannot finish before discovery has even
		// started.
		completionTracker.addPending();
		getProgressEvents().fileStamp();
		executor.submit(() -> {
			Throwable secondaryFailure = null;
			// Try-with-resources closes the shared context whether discovery succeeds or fails.
			try (var tc = context) {
				// A new walk pool is created for each run and shut down in the finally block, even
				// if discovery throws.
				ForkJoinPool pool = createWalkPool(jobConfig);
				try {
					JobActionDiscovery.discoverAll(
							jobConfig,
							source,
							sourceConnection,
							pool,
							repository,
							fileSystemCore,
							completion,
							getProgressEvents(),
							context
					);
					getProgressEvents().logTimestamp();
				} finally {
					pool.shutdownNow();
				}
			} catch (Throwable e) {
				// Any throwable, including a stop, is handed to removePending, so the pending
				// count is released in every case.
				secondaryFailure = e;
			} finally {
				completionTracker.removePending(secondaryFailure);
			}
		});
	}

	private void runSynchronous(
		JobConfig jobConfig,
			JobSource source,
			SyncJobSource sourceConnection,
			JobCompletionTracker completionTracker,
			AsyncJobActionContext context
	) throws FileSyncException, JobStoppedException {
		try {
			repository.processActions(jobConfig.getJobName(), context, (action) -> {
				try {
					switch (action.getType()) {
						case COPY_FILE, CREATE_DIR -> executeActionWithCompletion(
								action, jobConfig, source, sourceConnection, getProgressEvents(), completionTracker);
						default -> executeAction(action, jobConfig, source, sourceConnection, getProgressEvents());
					}
					// Called after every action before the repository hands over the next one.
					completionTracker.waitForCompletion();
				} catch (FileSyncException ex) {
					// Wrapped so it can leave the processActions callback, then unwrapped below as
					// the original FileSyncException.
					throw new FileSyncWrapperException(ex);
				}
			});
		} catch (FileSyncWrapperException e) {
			throw e.getFileSyncException();
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			// An interrupt while processing actions is treated as a job stop, with the interrupt
			// flag restored.
			throw JobStoppedException.fromFuture(completion);
		}
	}

	protected abstract AbstractJobProgress getProgressEvents();

	@Override
	protected LiveProgress getProgress() {
		return getProgressEvents();
	}
}
