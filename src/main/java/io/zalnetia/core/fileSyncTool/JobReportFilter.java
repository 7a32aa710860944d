/*
 * Tests a job report against optional criteria. Every non-null field must hold for a report to
 * pass, and null fields are skipped, so a filter built with no fields accepts every report.
 * Instances are made through the Lombok builder.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.JobReport;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;

import java.time.Instant;
import java.util.Set;
import java.util.function.Predicate;

import lombok.Builder;
import lombok.Getter;

/**
 * Filters job reports by job id, name, run types, time range and phase
 */
@Builder
@Getter
public final class JobReportFilter implements Predicate<JobReport>
{
	private final String jobId;
	private final String jobName;
	private final Set<JobProgress.Type> jobRunTypes;
	private final Instant notBefore;
	private final Instant notAfter;
	private final JobPhase jobPhase;

	public boolean matches(JobReport job)
	{
		if (jobId != null && !job.getJobId().equals(jobId))
		{
			return false;
		}

		if (jobName != null && !job.getName().equals(jobName))
		{
			return false;
		}

		// An empty run-type set is treated the same as null and accepts every type.
		if (jobRunTypes != null && !jobRunTypes.isEmpty()
				&& !jobRunTypes.contains(job.getProgress().getType()))
		{
			return false;
		}

		// Both time bounds are inclusive: a report that starts exactly at notBefore, or ends
		// exactly at notAfter, still passes.
		if (notBefore != null && job.getStart().isBefore(notBefore))
		{
			return false;
		}

		if (notAfter != null && job.getEnd().isAfter(notAfter))
		{
			return false;
		}

		if (jobPhase != null && !job.getProgress().getPhase().equals(jobPhase))
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean test(JobReport jobReport)
	{
		return matches(jobReport);
	}
}
