/*
 * Holds a job's derived state, its scheduling info and its progress reports, and is built only
 * through create. create evaluates the schedule at the current instant, computes the state from
 * that result and the reports, and keeps only the reports that the state uses.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.JobContext;
import io.zalnetia.JobReport;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;

import java.time.Instant;
import java.util.Objects;

/**
 * A immutable info object about scheduling information and progress
 * of a job.
 */
public final class JobRunStatus
{
	private final JobState state;
	private final JobSchedulingInfo schedulingInfo;
	private final JobReport progress;
	private final JobReport secondaryProgress;
	private final boolean retry;

	public static JobRunStatus create(JobReport progress, JobReport secondaryProgress, JobSchedule schedule,
			JobContext context, boolean retry)
	{
		JobSchedulingInfo schedulingInfo = JobScheduleEvaluator.evaluate(schedule, context, Instant.now());
		JobState state = JobState.compute(schedulingInfo, progress, secondaryProgress);
		// Stopped and scheduled states drop both reports, running states keep the primary one, and
		// only active reconciliation also keeps the secondary one. The switch expression has no
		// default, so a new JobState constant needs a case here before this will compile.
		return switch (state)
		{
			case STOPPED_REGULAR, SCHEDULED_REGULAR, STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY,
			     STOPPED_ACTIVE -> new JobRunStatus(state, schedulingInfo, null, null, retry);
			case RUNNING_REGULAR, RUNNING_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_SYNC ->
					new JobRunStatus(state, schedulingInfo, progress, null, retry);
			case RUNNING_ACTIVE_RECONCILIATION -> new JobRunStatus(state, schedulingInfo, progress, secondaryProgress,
					retry);
		};
	}

	private JobRunStatus(JobState state, JobSchedulingInfo schedulingInfo, JobReport progress,
			JobReport secondaryProgress, boolean retry)
	{
		// State and scheduling info must be non-null, while either report may be null.
		this.state = Objects.requireNonNull(state);
		this.schedulingInfo = Objects.requireNonNull(schedulingInfo);
		this.progress = progress;
		this.secondaryProgress = secondaryProgress;
		this.retry = retry;
	}

	public JobState getState()
	{
		return state;
	}

	public JobSchedulingInfo getSchedulingInfo()
	{
		return schedulingInfo;
	}

	public JobReport getProgress()
	{
		return progress;
	}

	public JobReport getSecondaryProgress()
	{
		return secondaryProgress;
	}

	public boolean isRetry()
	{
		return retry;
	}
}
