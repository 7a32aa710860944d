/*
 * Static helpers for file-sync jobs. They check a job destination against the file system and
 * build the source path under it, build and recognize per-job log file names, and look up
 * configured sources by type and key. They also recount how many runs use each source, classify
 * jobs as active-sync, find a job's stored report, pace retries, and turn exceptions into
 * FileSyncException wrappers. Each method works on its own arguments, except refreshSourceCounts,
 * which rewrites session counts on the sources held by FileSystemCore.instance and trims the
 * multiset it is given.
 */
package io.zalnetia.core.fileSyncTool;

import com.google.common.collect.Multiset;

import io.zalnetia.InternalErrorException;
import io.zalnetia.JobConfig;
import io.zalnetia.JobReport;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.common.Constants;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncCauseWrapper;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException.Origin;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.S3JobSource;
import io.zalnetia.core.fileSyncTool.source.SmbJobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.ActiveSyncSchedule;
import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import static io.zalnetia.common.userErrors.UserErrorType.PATH_DESTINATION_FORMAT;
import static io.zalnetia.common.userErrors.UserErrorType.PATH_DESTINATION_INVALID_END;
import static io.zalnetia.common.userErrors.UserErrorType.PATH_DESTINATION_INVALID_START;
import static io.zalnetia.common.userErrors.UserErrorType.PATH_DESTINATION_IS_MOUNT_POINT;
import static io.zalnetia.common.userErrors.UserErrorType.PATH_DESTINATION_NOT_EXISTS;
import static io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin.DESTINATION;
import static io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException.throwIfDone;
import static io.zalnetia.core.general.RequestOrigin.DS;
import static io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress.Type.ACTIVE_SYNC;
import static io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress.Type.REGULAR;

/**
 * Helper functions for various the fileSync tasks.
 * */
public final class FileSyncUtils
{
	/** single job retry config */
	private static final int maxRetries = 5;
	/**
	 * shouldRetryAfterDelay sleeps this long for every retry value up to maxRetries, so retry
	 * values 0 through 5 each cost one second before the next attempt.
	 */
	private static final Duration retryDelay = Duration.ofSeconds(1);

	/**
	 * Validates the given job destination and returns the path of its existing file node
	 */
	public static String resolveDestinationPath(String jobDestination, FileSystemCore fileSystem) throws FileSyncException
	{
		// The three string checks run before any file-system call, and "/" is caught first: it
		// both starts and ends with a slash, so without this check it would get the less specific
		// PATH_DESTINATION_INVALID_END.
		if (jobDestination.equals(Constants.SLASH_STRING))
			throw new FileSyncException(PATH_DESTINATION_IS_MOUNT_POINT, DESTINATION);

		// A relative destination such as "share/dir" is rejected here.
		if (!jobDestination.startsWith(Constants.SLASH_STRING))
			throw new FileSyncException(PATH_DESTINATION_INVALID_START, DESTINATION);

		// A trailing slash, as in "/share/dir/", is rejected, so callers must pass the path
		// without one.
		if (jobDestination.endsWith(Constants.SLASH_STRING))
			throw new FileSyncException(PATH_DESTINATION_INVALID_END, DESTINATION);

		try
		{
			// This throw is caught by the OperationNotAllowedException handler below, which
			// rethrows it as a FileSyncException that keeps its type and detail.
			if (fileSystem.isMountPoint(jobDestination))
				throw OperationNotAllowedException.forNoWritePermissionInSubfolders(jobDestination);

			if (fileSystem.isVolumeNotAccessible(jobDestination, DS))
				throw new FileSyncException(UserErrorType.VOLUME_NOT_ACCESSIBLE,DESTINATION);

			// If the lookup raises InternalErrorException, the handler below reports it the same
			// way as a node that does not exist, as PATH_DESTINATION_NOT_EXISTS.
			FileNode destinationFsNode = fileSystem.findNode(jobDestination, false, DS);
			if (!destinationFsNode.exists())
			{
				throw new FileSyncException(PATH_DESTINATION_NOT_EXISTS, DESTINATION);
			}
			else
			{
				// The method returns the path the node reports, not the input string, so callers
				// get the file system's form of the destination.
				return destinationFsNode.getPath();
			}
		} catch (InternalErrorException e)
		{
			throw new FileSyncException(PATH_DESTINATION_NOT_EXISTS, DESTINATION);
		} catch (InvalidPathException e)
		{
			// An InvalidPathException from java.nio means the string could not be parsed as a
			// path, and it is reported as a format error.
			throw new FileSyncException(PATH_DESTINATION_FORMAT, DESTINATION);
		}
		catch (OperationNotAllowedException e)
		{
			throw new FileSyncException(e.getType(), e.getDetail(), e, DESTINATION);
		}
	}

	/**
	 * The source path is the destination path joined by CommonUtils.joinPath with the display name
	 * that the source gives for this repository config.
	 */
	public static String resolveSourcePath(String destinationPath, JobSource jobSource,
			io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig repositorySource) throws FileSyncException
	{
		String displayName = jobSource.getDisplayName(repositorySource);
		return CommonUtils.joinPath(destinationPath, displayName);
	}

	/**
	 * The four fields are joined by underscores, so ("nightly", "42", "dst", "full") gives
	 * "nightly_42_dst_full.log".
	 */
	public static String formatLogFileName(String jobName, String jobId, String jobDestination, String jobRunType)
	{
		return String.format("%s_%s_%s_%s.log", jobName, jobId, jobDestination, jobRunType);
	}

	/**
	 * getFileName returns null for a root path, and that case is treated as not a log of the job.
	 * Otherwise the match is a prefix match on the identifier followed by "_", which lines up with
	 * the first field that formatLogFileName writes.
	 */
	public static boolean isLogOfJob(Path log, String jobIdentifier) {
		return log.getFileName() != null && log.getFileName().toString()
		                                       .startsWith(jobIdentifier +"_");
	}

	/**
	 * Only SMB sources count as active sources, and they are matched on both hostname and share
	 * name. If several match, any one of them may be returned, and null is returned when none
	 * match.
	 */
	public static JobSource findActiveSource(ZalnetiaSettings settings, String host, String share)
	{
		return settings.getFileSyncSources().getSources().stream()
		               .filter(source -> {
			               if (source instanceof SmbJobSource smb)
			               {
				               return smb.getHostname().equals(host) && smb.getShareName().equals(share);
			               }
			               return false;
		               }).findAny().orElse(null);
	}

	/**
	 * Only S3 sources count as regular sources, and they are matched on both endpoint and bucket.
	 * The method returns null when none match.
	 */
	public static JobSource findRegularSource(ZalnetiaSettings settings, String s3Endpoint, String bucket)
	{
		return settings.getFileSyncSources().getSources().stream()
		               .filter(source -> {
			               if (source instanceof S3JobSource s3)
			               {
				               return s3.getEndpoint().equals(s3Endpoint) && s3.getBucket().equals(bucket);
			               }
			               return false;
		               }).findAny().orElse(null);
	}

	/**
	 * Looks for an SMB source by name; sources of other types never match, and the method returns
	 * null when there is no match.
	 */
	public static JobSource findActiveSourceByName(ZalnetiaSettings settings, String name)
	{
		return settings.getFileSyncSources().getSources().stream()
		               .filter(source -> {
			               if (source instanceof SmbJobSource smb)
			               {
				               return smb.getName().equals(name);
			               }
			               return false;
		               }).findAny().orElse(null);
	}

	/**
	 * Looks for an S3 source by name; sources of other types never match, and the method returns
	 * null when there is no match.
	 */
	public static JobSource findRegularSourceByName(ZalnetiaSettings settings, String name)
	{
		return settings.getFileSyncSources().getSources().stream()
		               .filter(source -> {
			               if (source instanceof S3JobSource s3)
			               {
				               return s3.getName().equals(name);
			               }
			               return false;
		               }).findAny().orElse(null);
	}

	/**
	 * Every configured source is reset to zero before the recount, so a source with no entry in
	 * the multiset ends with a count of 0.
	 */
	public static void refreshSourceCounts(Multiset<String> currentRunCounts)
	{
		//Uses multi-set to count the number of source occurrence within a given context
		// e.g. currently running jobs, or currently running sessions (each job contains multiple sessions)
		FileSystemCore.instance.getFileSyncSources().getSources().forEach(source -> source.setSessionCount(0));

		// Removing through the entry set changes the caller's multiset. For example, with {A×2,
		// B×1} where B is no longer configured, A gets a count of 2 and B is dropped from the
		// multiset.
		currentRunCounts.entrySet().removeIf(entry -> {
			String source = entry.getElement();
			int count = entry.getCount();

			JobSource jobSource = FileSystemCore.instance.getFileSyncSources().getSource(source).orElse(null);
			if (jobSource == null)
				return true;

			// Each element appears only once in the entry set, so after the reset this sets the
			// source's count to that element's multiplicity.
			jobSource.setSessionCount(jobSource.getSessionCount() + count);
			return false;
		});
	}

	/**
	 * Whether a job is active-sync is decided by its schedule alone.
	 */
	public static boolean isActiveSyncJob(JobConfig job)
	{
		return isRecurringEnabled(job.getSchedule());
	}

	public static boolean isRecurringEnabled(JobSchedule schedule)
	{
		// Both conditions must hold: an ActiveSyncSchedule without catch-up does not count, and
		// neither does a catch-up schedule of another type.
		return schedule.isCatchUp() && schedule instanceof ActiveSyncSchedule;
	}

	public static JobReport findJobProgressForJob(JobConfig job, FileSyncRepository repository)
	{
		// Active-sync jobs are looked up by ACTIVE_SYNC reports and all other jobs by REGULAR
		// reports.
		Set<JobProgress.Type> types = isActiveSyncJob(job) ?
				Set.of(ACTIVE_SYNC) : Set.of(REGULAR);
		return findJobProgressByNameAndType(job.getJobName(), types, repository);
	}

	public static JobReport findJobProgressByNameAndType(String jobName,
			Set<JobProgress.Type> types, FileSyncRepository fileSyncRepository)
	{
		// The try-with-resources closes the repository stream even when a match ends the search
		// early. The method returns the first report whose type is in the given set, or null if
		// there is none.
		try (Stream<JobReport> jobReportStream = fileSyncRepository.streamReports())
		{
			return jobReportStream
					.filter(j -> j.getJobId().equals(jobName) && types.contains(j.getProgress().getType()))
					.findFirst().orElse(null);
		}
	}

	/** default fileSync task retry strategy with waiting delay */
	public static boolean shouldRetryAfterDelay(int retry, CompletableFuture<Origin> future) throws JobStoppedException
	{
		// A job that has already been stopped raises JobStoppedException here, before any sleep.
		throwIfDone(future);
		if (retry <= maxRetries)
		{
			try
			{
				Thread.sleep(retryDelay);
				return true;
			} catch (InterruptedException iex)
			{
				// The interrupt flag is restored, and the interrupted sleep is reported as a job
				// stop built from the future.
				Thread.currentThread().interrupt();
				throw JobStoppedException.fromFuture(future);
			}
		}
		// Once retry is past maxRetries, the method returns false at once, without sleeping.
		return false;
	}

	/**
	 * wraps the exception into a FileSyncCauseWrapper, converting it to a FileSyncException with the given severity
	 * unless it already is a SourceFileSyncException
	 * */
	public static FileSyncCauseWrapper toFileSyncFailure(Exception cause, FileSyncErrorOrigin termination,
			FileSyncException.Severity severity)
	{
		// Cases are tried from top to bottom. A SourceFileSyncException is wrapped as it is,
		// keeping its own severity and origin, so the termination and severity given here apply
		// only to the other cases.
		return switch (cause)
		{
			case SourceFileSyncException ex -> new FileSyncCauseWrapper(ex);
			case UserError ex -> new FileSyncCauseWrapper(new FileSyncException(ex.getType(), ex.getDetail(), ex, termination)
					.setSeverity(severity));
			// An IOException becomes IO_ERROR and any other exception becomes INTERNAL_ERROR; in
			// both cases the original is kept as the cause.
			case IOException ex -> new FileSyncCauseWrapper(
					new FileSyncException(UserErrorType.IO_ERROR, ex, termination).setSeverity(severity));
			default -> new FileSyncCauseWrapper(
					new FileSyncException(UserErrorType.INTERNAL_ERROR, cause, termination).setSeverity(severity));
		};
	}

	/**
	 * The private constructor means no instances can be made; only the static methods are used.
	 */
	private FileSyncUtils()
	{
	}

}
