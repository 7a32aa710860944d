package io.zalnetia.core.rocksdb.repository;

import io.zalnetia.BatchWriter;
import io.zalnetia.Codec;
import io.zalnetia.FileSyncSourceRegistry;
import io.zalnetia.JobConfig;
import io.zalnetia.JobContext;
import io.zalnetia.JobReport;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.rocksdb.repository.fileSync.action.AsyncJobActionContext;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobActionListener;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncInternalEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.UpdateEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

/**
 * The file-sync database: job configurations and run state (context) by job name, reports by
 * report name, content digests of synced files by job and path, and each job's queue of pending
 * actions. It is opened by initialize and closed by close. The active-sync watcher events, the
 * delayed discovery events and the reconciliation listener of each job are kept in memory only.
 */
public class FileSyncRepository {
	private static final String DIRECTORY_NAME = "fileSync";
	private static final char KEY_SEPARATOR = '\u0000';

	/** Stores a job's pending actions as one JSON list. */
	public static final class JobActionListSerializer implements Codec<List<JobAction>> {
		private final Codec<List<JobAction>> codec = Codec.jsonReference(new JobActionListReference(this));

		@Override
		public byte[] serialise(List<JobAction> value) {
			return codec.serialise(value);
		}

		@Override
		public List<JobAction> deserialise(byte[] value) {
			return codec.deserialise(value);
		}
	}

	/** The source changes an active-sync job has to handle, taken from the watcher in one go. */
	public static final class ChangeSession implements AutoCloseable {
		private final List<ActiveSyncJobEvent> events;
		private final Runnable onClose;

		ChangeSession(List<ActiveSyncJobEvent> events, Runnable onClose) {
			this.events = List.copyOf(events);
			this.onClose = onClose;
		}

		public List<ActiveSyncJobEvent> getEvents() {
			return events;
		}

		/** The job closes the session once its changes are applied. */
		@Override
		public void close() {
			onClose.run();
		}
	}

	/** How many create and modify events the watcher reported under one path. */
	public static final class EventCounter {
		private final String path;
		private final Map<ActiveSyncJobEvent.Type.Update, Integer> counts = new EnumMap<>(ActiveSyncJobEvent.Type.Update.class);

		EventCounter(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public synchronized int countOf(ActiveSyncJobEvent.Type.Update type) {
			return counts.getOrDefault(type, 0);
		}

		synchronized void add(ActiveSyncJobEvent.Type.Update type) {
			counts.merge(type, 1, Integer::sum);
		}
	}

	/** In-memory active-sync state of one job; waiters are woken on every change. */
	private static final class ActiveState {
		final List<ActiveSyncJobEvent> watchEvents = new ArrayList<>();
		final Map<String, EventCounter> counters = new LinkedHashMap<>();
		final List<ActiveSyncInternalEvent> internalEvents = new ArrayList<>();
		JobActionListener listener;
		int openSessions;
	}

	private final Map<String, ActiveState> activeStates = new HashMap<>();
	private final Path directory;
	private boolean resetOnOpen;
	private final Object actionsLock = new Object();
	private final Map<String, Long> actionsClears = new HashMap<>();
	private RocksDatabase database;
	private TypedStore<String, JobConfig> configs;
	private TypedStore<String, JobContext> contexts;
	private TypedStore<String, JobReport> reports;
	private TypedStore<String, byte[]> digests;
	private TypedStore<String, List<JobAction>> actions;

	public FileSyncRepository() {
		this(AppDirs.getRepositoriesDir().resolve(DIRECTORY_NAME));
	}

	public FileSyncRepository(Path directory) {
		this.directory = Objects.requireNonNull(directory);
	}

	/**
	 * With migrating set, old-format data is about to be migrated into this store: what an earlier,
	 * unfinished migration left in it is dropped when it is opened, so the migration starts anew.
	 * The store is then opened at once, since the migration writes the old jobs before start.
	 */
	public FileSyncRepository(boolean migrating) {
		this();
		this.resetOnOpen = migrating;
		if (migrating) {
			initialize();
		}
	}

	public synchronized void initialize() {
		if (database != null) {
			return;
		}
		try {
			if (resetOnOpen) {
				CommonUtils.deleteRecursively(directory);
				resetOnOpen = false;
			}
			AppDirs.ensureDirectory(directory);
			database = new RocksDatabase.Builder(directory.toString(), RocksOptionsFactory.createOptions())
					.setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
					.build();
		} catch (RocksDBException | IOException e) {
			throw new IllegalStateException("cannot open the file sync database in " + directory, e);
		}
		configs = database.openStringKeyStore("jobConfigs", JobConfig.class);
		contexts = database.openStringKeyStore("jobContexts", JobContext.class);
		reports = database.openStringKeyStore("jobReports", JobReport.class);
		digests = database.openStore("fileDigests", Codec.utf8(), Codec.identity());
		actions = database.openStore("jobActions", Codec.utf8(), new JobActionListSerializer());
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Store migration: every job gets a run context.
	 */
	public void migrate(FileSyncSourceRegistry sourcesRegistry) throws UserError {
		initialize();
		try (Stream<JobConfig> jobs = streamConfigs()) {
			jobs.filter(job -> contexts.get(job.getJobName()) == null)
					.forEach(job -> contexts.put(job.getJobName(), new JobContext()));
		}
	}

	// ---- jobs ----

	/** Rejects a name that another job (not jobId) already has. */
	public void checkJobName(String jobId, String jobName) throws UserError {
		if (!jobName.equals(jobId) && configs.containsKey(jobName)) {
			throw new UserError(UserErrorType.FILE_SYNC_JOB_NAME_ALREADY_EXISTS, jobName);
		}
	}

	/** Rejects a source and destination pair that another job (not jobId) already syncs. */
	public void checkDestination(String jobId, String sourceId, JobSourceConfig sourceConfig, String destinationPath)
			throws UserError {
		try (Stream<JobConfig> jobs = streamConfigs()) {
			boolean taken = jobs.anyMatch(job -> !job.getJobName().equals(jobId)
					&& Objects.equals(job.getSourceId(), sourceId)
					&& Objects.equals(job.getSourceConfig(), sourceConfig)
					&& Objects.equals(job.getSourcePath(), destinationPath));
			if (taken) {
				throw new UserError(UserErrorType.FILE_SYNC_SOURCE_CONF_ALREADY_EXISTS, destinationPath);
			}
		}
	}

	public void addJob(JobConfig job, JobContext context) throws UserError {
		checkJobName(null, job.getJobName());
		saveJob(job, context);
	}

	/** Stores the job, and its context when one is given, in one write. */
	public void saveJob(JobConfig job, JobContext context) throws UserError {
		BatchWriter batch = database.newBatch();
		batch.add(configs.putOperation(job.getJobName(), job));
		if (context != null) {
			batch.add(contexts.putOperation(job.getJobName(), context));
		}
		batch.commit();
	}

	public void saveConfig(JobConfig job) {
		configs.put(job.getJobName(), job);
	}

	/**
	 * Replaces the job stored as oldName, whose name may have changed: the old name's config,
	 * context, digests and pending actions move to the new name, in one write.
	 */
	public void updateJob(String oldName, JobConfig job, JobContext context) throws UserError {
		String name = job.getJobName();
		BatchWriter batch = database.newBatch();
		if (!name.equals(oldName)) {
			JobContext oldContext = contexts.get(oldName);
			List<JobAction> pending = actions.get(oldName);
			batch.add(configs.deleteOperation(oldName));
			batch.add(contexts.deleteOperation(oldName));
			batch.add(actions.deleteOperation(oldName));
			if (oldContext != null) {
				batch.add(contexts.putOperation(name, oldContext));
			}
			if (pending != null) {
				batch.add(actions.putOperation(name, pending));
			}
			try (var entries = digests.entryIterator(oldName + KEY_SEPARATOR, true)) {
				entries.stream().takeWhile(e -> e.getKey().startsWith(oldName + KEY_SEPARATOR)).forEach(e -> {
					batch.add(digests.deleteOperation(e.getKey()));
					batch.add(digests.putOperation(name + e.getKey().substring(oldName.length()), e.getValue()));
				});
			}
		}
		batch.add(configs.putOperation(name, job));
		if (context != null) {
			batch.add(contexts.putOperation(name, context));
		}
		batch.commit();
	}

	/** Removes the job with its context, digests and pending actions; reports stay when keepReports. */
	public void deleteJob(String jobName, boolean keepReports) {
		BatchWriter batch = database.newBatch();
		batch.add(configs.deleteOperation(jobName));
		batch.add(contexts.deleteOperation(jobName));
		batch.add(actions.deleteOperation(jobName));
		try (var keys = digests.keyIterator(jobName + KEY_SEPARATOR, true)) {
			keys.stream().takeWhile(k -> k.startsWith(jobName + KEY_SEPARATOR))
					.forEach(k -> batch.add(digests.deleteOperation(k)));
		}
		if (!keepReports) {
			try (Stream<JobReport> all = streamReports()) {
				all.filter(r -> jobName.equals(r.getName()))
						.forEach(r -> batch.add(reports.deleteOperation(r.getReportName())));
			}
		}
		batch.commit();
	}

	public JobConfig findConfig(String jobName) {
		return configs.get(jobName);
	}

	public JobConfig findJob(String jobName) {
		return configs.get(jobName);
	}

	public JobConfig getJob(String jobName) {
		return configs.get(jobName);
	}

	public Stream<JobConfig> streamConfigs() {
		return configs.valueIterator().stream();
	}

	public Stream<JobConfig> streamJobs() {
		return streamConfigs();
	}

	public Stream<JobConfig> streamAllJobs() {
		return streamConfigs();
	}

	public JobContext getContext(String jobName) {
		return contexts.get(jobName);
	}

	public JobContext getJobState(String jobName) {
		return contexts.get(jobName);
	}

	/** Applies change to the job's context and stores it; a job without context is left alone. */
	public void updateContext(String jobName, Consumer<JobContext> change) {
		synchronized (contexts) {
			JobContext context = contexts.get(jobName);
			if (context != null) {
				change.accept(context);
				contexts.put(jobName, context);
			}
		}
	}

	// ---- reports ----

	public void saveReport(JobReport report) {
		reports.put(report.getReportName(), report);
	}

	/** With replace false, an already stored report of that name is kept. */
	public void saveReport(JobReport report, boolean replace) {
		if (replace || !reports.containsKey(report.getReportName())) {
			saveReport(report);
		}
	}

	public void saveJobReport(JobReport report) {
		saveReport(report);
	}

	public JobReport findEntry(String reportName) {
		return reports.get(reportName);
	}

	public JobReport getReport(String reportName) {
		return reports.get(reportName);
	}

	public Stream<JobReport> streamReports() {
		return reports.valueIterator().stream();
	}

	public Stream<JobReport> streamEntries() {
		return streamReports();
	}

	// ---- digests ----

	public void saveDigest(String jobName, String filePath, byte[] digest) {
		digests.put(jobName + KEY_SEPARATOR + filePath, digest);
	}

	public byte[] findDigest(String jobName, String filePath) {
		return digests.get(jobName + KEY_SEPARATOR + filePath);
	}

	// ---- active sync ----

	private ActiveState state(String jobName) {
		return activeStates.computeIfAbsent(jobName, k -> new ActiveState());
	}

	/**
	 * Queues watcher events for the job's next change session and counts creates and modifies per
	 * path. Returns the counters of the paths touched.
	 */
	public List<EventCounter> addWatchEvents(String jobName, List<ActiveSyncJobEvent> events, String separator) {
		List<EventCounter> touched = new ArrayList<>();
		synchronized (activeStates) {
			ActiveState state = state(jobName);
			state.watchEvents.addAll(events);
			for (ActiveSyncJobEvent event : events) {
				if (event instanceof UpdateEvent update) {
					EventCounter counter = state.counters.computeIfAbsent(update.getPath(), EventCounter::new);
					counter.add(update.updateType());
					touched.add(counter);
				}
			}
			activeStates.notifyAll();
		}
		return touched;
	}

	/** Waits until the watcher reported changes for the job, then hands them all over. */
	public ChangeSession openChangeSession(String jobName, String separator) throws InterruptedException {
		synchronized (activeStates) {
			while (state(jobName).watchEvents.isEmpty()) {
				activeStates.wait();
			}
			ActiveState state = state(jobName);
			ChangeSession session = new ChangeSession(state.watchEvents, () -> {
				synchronized (activeStates) {
					state.openSessions--;
					activeStates.notifyAll();
				}
			});
			state.openSessions++;
			state.watchEvents.clear();
			state.counters.clear();
			return session;
		}
	}

	public void addEvent(String jobName, ActiveSyncInternalEvent event, String destination) {
		synchronized (activeStates) {
			state(jobName).internalEvents.add(event);
			activeStates.notifyAll();
		}
	}

	/** Postpones every pending internal event of the job by delay from now. */
	public void updateDelay(String jobName, Duration delay) {
		synchronized (activeStates) {
			List<ActiveSyncInternalEvent> events = state(jobName).internalEvents;
			events.replaceAll(e -> ActiveSyncInternalEvent.create(e.getPath(), e.getAction(), delay));
			activeStates.notifyAll();
		}
	}

	/**
	 * Waits at most the timeout until the job has no change left to take or to apply; true when
	 * that is so.
	 */
	public boolean awaitChangesApplied(String jobName, Duration timeout) throws InterruptedException {
		long end = System.nanoTime() + timeout.toNanos();
		synchronized (activeStates) {
			ActiveState state = state(jobName);
			while (!state.watchEvents.isEmpty() || state.openSessions > 0) {
				long left = end - System.nanoTime();
				if (left <= 0)
					return false;
				activeStates.wait(Math.max(1L, left / 1_000_000L));
			}
			return true;
		}
	}

	/** Waits until at least one internal event of the job is due and returns the due ones. */
	public List<ActiveSyncInternalEvent> pollInternalEvents(String jobName, String separator) throws InterruptedException {
		synchronized (activeStates) {
			while (true) {
				List<ActiveSyncInternalEvent> events = state(jobName).internalEvents;
				Instant now = Instant.now();
				List<ActiveSyncInternalEvent> due = events.stream().filter(e -> !e.getDueTime().isAfter(now)).toList();
				if (!due.isEmpty()) {
					events.removeAll(due);
					return due;
				}
				long waitMillis = events.stream().map(ActiveSyncInternalEvent::getDueTime)
						.min(Instant::compareTo).map(t -> Math.max(1L, Duration.between(now, t).toMillis())).orElse(0L);
				activeStates.wait(waitMillis);
			}
		}
	}

	public void clearAdditionalEvents(String jobName) throws InterruptedException {
		synchronized (activeStates) {
			state(jobName).internalEvents.clear();
		}
	}

	/** Sets (or with null clears) the listener a running reconciliation wants actions reported to. */
	public void setActionListener(String jobName, JobActionListener listener) {
		synchronized (activeStates) {
			state(jobName).listener = listener;
		}
	}

	public Optional<JobActionListener> findReconciliationHooks(String jobName) {
		synchronized (activeStates) {
			ActiveState state = activeStates.get(jobName);
			return Optional.ofNullable(state == null ? null : state.listener);
		}
	}

	// ---- pending actions ----

	public void addAction(String jobName, JobAction action) {
		synchronized (actionsLock) {
			List<JobAction> queue = actions.get(jobName);
			List<JobAction> updated = queue == null ? new ArrayList<>() : new ArrayList<>(queue);
			updated.add(action);
			actions.put(jobName, updated);
		}
	}

	public void clearJobActions(String jobName) {
		synchronized (actionsLock) {
			actions.remove(jobName);
			actionsClears.merge(jobName, 1L, Long::sum);
		}
	}

	public int getPendingCount(String jobName) {
		List<JobAction> queue = actions.get(jobName);
		return queue == null ? 0 : queue.size();
	}

	/**
	 * Hands the job's queued actions to handler in order, removing each once handled, and waits on
	 * context for more until it is closed; actions queued before the close are still handled.
	 */
	public void processActions(String jobName, AsyncJobActionContext context, Consumer<JobAction> handler)
			throws InterruptedException {
		while (true) {
			while (true) {
				JobAction next;
				long clears;
				synchronized (actionsLock) {
					List<JobAction> queue = actions.get(jobName);
					next = queue == null || queue.isEmpty() ? null : queue.getFirst();
					clears = actionsClears.getOrDefault(jobName, 0L);
				}
				if (next == null) {
					break;
				}
				handler.accept(next);
				synchronized (actionsLock) {
					List<JobAction> stored = actions.get(jobName);
					if (stored != null && !stored.isEmpty() && clears == actionsClears.getOrDefault(jobName, 0L)) {
						List<JobAction> queue = new ArrayList<>(stored);
						queue.removeFirst();
						actions.put(jobName, queue);
					}
				}
			}
			if (context.awaitUpdate() == AsyncJobActionContext.Result.CLOSED && getPendingCount(jobName) == 0) {
				return;
			}
		}
	}
}
