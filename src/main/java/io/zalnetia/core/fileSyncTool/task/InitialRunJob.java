/*
 * Sets up the executor-based sync pass for the initial run of an active job. It creates an
 * InitialProgress from the start reason and returns that object both as the progress events
 * updated during the run and as the live progress read for the job record. The job type name given
 * to the performance tracker is ActiveInitialRun.
 */
package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.core.fileSyncTool.JobActionExecutor;
import io.zalnetia.core.fileSyncTool.progress.AbstractJobProgress;
import io.zalnetia.core.fileSyncTool.progress.InitialProgress;
import io.zalnetia.core.fileSyncTool.progress.LiveProgress;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobStartReason;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class InitialRunJob extends ExecutorJob {
	private final InitialProgress progressTracker;

	public InitialRunJob(
			JobStartReason reason,
			ExecutorService syncPool,
			ScheduledExecutorService scheduledThreadPool,
			JobActionExecutor jobActionExecutor,
			FileSyncRepository repository,
			FileSystemCore fileSystemCore
	) {
		super(syncPool, scheduledThreadPool, jobActionExecutor, repository, fileSystemCore);
		// A single progress object per job instance; both getters below return it.
		this.progressTracker = new InitialProgress(reason);
	}

	@Override
	protected String getJobType() {
		return "ActiveInitialRun";
	}

	protected InitialProgress getRunProgress() {
		return progressTracker;
	}

	@Override
	protected AbstractJobProgress getProgressEvents() {
		return getRunProgress();
	}

	@Override
	protected LiveProgress getProgress() {
		return getRunProgress();
	}
}
