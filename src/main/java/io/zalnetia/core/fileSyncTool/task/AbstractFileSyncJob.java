/*
 * Runs JobActions for the sync jobs through FileActionExecutor. Each action is counted in this
 * job's own performance tracker and runs either inline on the caller's thread or on the
 * JobActionExecutor, where a JobCompletionTracker counts it as pending. A FileSyncException from
 * one action is reported to the listener and does not stop the job. finishJob combines the
 * subclass progress with a snapshot of the tracker.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.JobActionExecutor;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncCauseWrapper;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceReport;
import io.zalnetia.core.fileSyncTool.performance.JobPerformanceTracker;
import io.zalnetia.core.fileSyncTool.progress.LiveProgress;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Base for file-sync jobs. It holds the repository, file system core and action executor, and a
 * performance tracker owned by this job instance. Subclasses supply the live progress used by
 * finishJob.
 */
public abstract class AbstractFileSyncJob extends AbstractFileSyncTask {
	protected final JobActionExecutor jobActionExecutor;
	protected final FileSyncRepository repository;
	protected final FileSystemCore fileSystemCore;
	protected final JobPerformanceTracker performance;

	protected AbstractFileSyncJob(
		JobActionExecutor jobActionExecutor,
			FileSyncRepository repository,
			FileSystemCore fileSystemCore
	) {
		this.jobActionExecutor = Objects.requireNonNull(jobActionExecutor);
		this.repository = Objects.requireNonNull(repository);
		this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
		// The tracker is created here rather than passed in, so counters start at zero for each
		// job object and no other job shares them.
		this.performance = new JobPerformanceTracker();
	}

	public abstract Optional<JobPerformanceReport> buildPerformanceReport(JobConfig jobConfig);

	/**
	 * The record holds whatever progress the subclass returns, plus the counters as they stand at
	 * the moment of the call.
	 */
	public final JobReport finishJob(JobConfig jobConfig) {
		return getProgress().buildRecord(jobConfig, performance.snapshot());
	}

	protected abstract LiveProgress getProgress();

	protected final void executeAction(
			JobAction action,
			JobConfig jobConfig,
			JobSource source,
			SyncJobSource sourceConnection,
			JobActionListener listener
	) throws FileSyncException, JobStoppedException {
		// JobStoppedException is not caught and propagates unchanged. A failing action is logged
		// by its root cause and passed to the listener. The method then returns normally, so the
		// caller moves on to the next action.
		try {
			FileActionExecutor.execute(
					action,
					jobConfig,
					source,
					sourceConnection,
					listener,
					performance,
					fileSystemCore,
					completion
			);
		} catch (FileSyncException e) {
			Loggers.systemLogger.warn("FILE-SYNC: job '{}' ({}) had an error executing an action: {}",
					jobConfig.getId(), jobConfig.getJobName(),
					ExceptionUtils.getRootCauseMessage(e));
			try {
				listener.onActionFailed(action, e, jobConfig.getJobName());
			} catch (IOException ioe) {
				// The listener's IOException becomes the primary cause and the action's exception
				// is attached as suppressed, so both causes are kept.
				ioe.addSuppressed(e);
				throw new FileSyncException(UserErrorType.IO_ERROR, ioe, FileSyncErrorOrigin.OTHER);
			}
		} catch (FileSyncCauseWrapper fw) {
			// Unwraps the FileSyncException carried inside the wrapper and rethrows it.
			throw fw.getFileSyncException();
		}
	}

	protected final void executeActionWithCompletion(
			JobAction action,
			JobConfig jobConfig,
			JobSource source,
			SyncJobSource sourceConnection,
			JobActionListener listener,
			JobCompletionTracker completionTracker
	) {
		// Registered before submitting, so a waiter cannot see zero pending in the gap between
		// submission and the task starting.
		completionTracker.addPending();
		jobActionExecutor.submit(completion, () -> {
			// Any throwable, including a stop, is captured and passed to removePending in the
			// finally block. The pending count is therefore released even when the action fails;
			// null means the action succeeded.
			Throwable secondaryFailure = null;
			try {
				executeAction(action, jobConfig, source, sourceConnection, listener);
			} catch (Throwable e) {
				secondaryFailure = e;
			} finally {
				completionTracker.removePending(secondaryFailure);
			}
		});
	}
}
