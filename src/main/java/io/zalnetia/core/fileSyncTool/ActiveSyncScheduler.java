package io.zalnetia.core.fileSyncTool;

import io.zalnetia.PollingTask;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncInternalEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent.Type.Update;

import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncInternalEvent.Action.FLAT_DISCOVERY;
import static io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncInternalEvent.Action.RECURSIVE_DISCOVERY;

/**
 * Schedules discovery events and polling for active-sync jobs.
 *
 * If a directory was created in the source, a recursive discovery event is added.
 *
 * If the quantity of modify events on a directory reaches the discovery threshold, a flat discovery event is added.
 * */
public final class ActiveSyncScheduler
{
	public static final Duration SHORT_TIMEOUT = Duration.ofSeconds(5);
	public static final Duration LONG_TIMEOUT = Duration.ofSeconds(30);

	// the timeouts plus one second of grace
	private static final Duration SHORT_TIMEOUT_GRACE = SHORT_TIMEOUT.plusSeconds(1);
	private static final Duration LONG_TIMEOUT_GRACE = LONG_TIMEOUT.plusSeconds(1);

	public static void scheduleDiscoveryEvent(FileSyncRepository.EventCounter watchedEntry, BasicFileAttributes attrs, String jobID,
			FileSyncRepository repository, String destination)
	{
		// Recursive discovery takes precedence. A new directory that also has at least 500
		// modifies gets only a recursive event.
		if (shouldRecursiveDiscover(watchedEntry, attrs))
		{
			repository.addEvent(jobID, ActiveSyncInternalEvent.create(watchedEntry.getPath(),
					RECURSIVE_DISCOVERY, SHORT_TIMEOUT_GRACE), destination);
		} else if (shouldFlatDiscover(watchedEntry, attrs))
		{
			repository.addEvent(jobID, ActiveSyncInternalEvent.create(watchedEntry.getPath(),
					FLAT_DISCOVERY, SHORT_TIMEOUT_GRACE), destination);
		}
	}

	/**
	 * Example: 499 modify events on a directory add nothing; the 500th triggers a flat discovery.
	 */
	private static final int MODIFY_THRESHOLD = 500;

	private static boolean shouldRecursiveDiscover(FileSyncRepository.EventCounter watchedEntry, BasicFileAttributes attrs)
	{
		return attrs.isDirectory() && watchedEntry.countOf(Update.CREATE) > 0;
	}

	private static boolean shouldFlatDiscover(FileSyncRepository.EventCounter watchedEntry, BasicFileAttributes attrs)
	{
		return attrs.isDirectory() && watchedEntry.countOf(Update.MODIFY) >= MODIFY_THRESHOLD;
	}

	/**
	 * Checks the task every 5 seconds until it finishes. A stopped task ends the chain without
	 * close or updateDelay.
	 */
	public static void schedulePolling(PollingTask pollingTask, String jobID, ScheduledExecutorService executorService,
			FileSyncRepository repository)
	{
		if (pollingTask.isStopped())
			return;

		executorService.schedule(() -> pollTaskUntilDone(pollingTask, jobID, executorService, repository),
				SHORT_TIMEOUT.toNanos(), TimeUnit.NANOSECONDS);
	}

	private static void pollTaskUntilDone(PollingTask pollingTask, String jobID, ScheduledExecutorService executorService,
			FileSyncRepository repository)
	{
		if (pollingTask.isFinished())
		{
			// once the polled task has finished, delay the job and close the task
			repository.updateDelay(jobID, LONG_TIMEOUT_GRACE);
			pollingTask.close();
		} else
		{
			// Not finished yet, so another check is queued; this call repeats until finished or
			// stopped.
			schedulePolling(pollingTask, jobID, executorService, repository);
		}
	}

	private ActiveSyncScheduler()
	{
	}
}
