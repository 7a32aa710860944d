package io.zalnetia.core.fileSyncTool.task;

import io.zalnetia.JobConfig;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.FileSyncUtils;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.fileSyncTool.exceptions.JobStoppedException;
import io.zalnetia.core.fileSyncTool.source.ExclusionRuleMatcher;
import io.zalnetia.core.fileSyncTool.source.FailureHandler;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.rocksdb.repository.FileSyncRepository;
import io.zalnetia.core.rocksdb.repository.fileSync.action.AsyncJobActionContext;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyCallback;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CopyFileAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.CreateDirAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.DeleteTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;
import io.zalnetia.core.rocksdb.repository.fileSync.action.RenameTargetAction;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.CleanupEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.DeleteEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ModifyEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.RenameEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.UpdateEvent;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Finds what a job has to do: it walks the job's source folder and compares each entry with the
 * job's folder in the volume. A folder missing there is created; a file missing there, or of
 * another size or modification time, is copied; with deletion enabled, what the volume holds and
 * the source no longer has is deleted. Excluded entries are neither copied nor deleted. Each
 * planned action is counted on the callback (a file to copy with its size, a folder to create, a
 * target to delete), and so is each entry that could not be read.
 */
public final class JobActionDiscovery {

	private JobActionDiscovery() {
	}

	/**
	 * The whole source folder of a run: actions are stored for the run and the consumer is
	 * signalled after each one.
	 */
	static void discoverAll(JobConfig job, JobSource source, SyncJobSource session, ForkJoinPool pool,
			FileSyncRepository repository, FileSystemCore fsCore, CompletableFuture<JobStoppedException.Origin> completion,
			CopyCallback callback, AsyncJobActionContext context) throws FileSyncException {
		final var walk = new Walk(job, source, session, fsCore, completion, callback);
		walk.run(walk.root.toString(), Integer.MAX_VALUE, true, pool, action -> {
			repository.addAction(job.getJobName(), action);
			context.signalUpdate();
		});
	}

	/**
	 * A reconciliation of an active sync job: the differences found under path (the whole source
	 * folder when null; only its direct entries when flat) become events for the active sync.
	 */
	static void discover(String path, boolean flat, JobConfig job, JobSource source, SyncJobSource session,
			ForkJoinPool pool, FileSyncRepository repository, FileSystemCore fsCore,
			CompletableFuture<JobStoppedException.Origin> completion, CopyCallback callback,
			ActiveSyncJobEvent.Origin origin) throws FileSyncException {
		final var walk = new Walk(job, source, session, fsCore, completion, callback);
		final List<ActiveSyncJobEvent> events = new ArrayList<>();
		walk.run(path == null ? walk.root.toString() : path, flat ? 1 : Integer.MAX_VALUE, !flat, pool, action -> {
			synchronized (events) {
				events.add(switch (action) {
					case DeleteTargetAction delete -> new DeleteEvent(origin, walk.relativeOfTarget(delete.getPath()));
					default -> new ModifyEvent(origin, walk.relativeOfTarget(action.getPath()));
				});
			}
		});
		if (!events.isEmpty())
			repository.addWatchEvents(job.getJobName(), events, source.getSeparator());
	}

	/**
	 * The actions for the source changes of an active sync job that the change session holds.
	 */
	static Stream<JobAction> discoverChanges(FileSyncRepository.ChangeSession changes, JobConfig job, JobSource source,
			SyncJobSource session, FileSystemCore fsCore, FileSyncRepository repository,
			CompletableFuture<JobStoppedException.Origin> completion) throws FileSyncException {
		final var walk = new Walk(job, source, session, fsCore, completion, null);
		final List<JobAction> actions = new ArrayList<>();
		for (ActiveSyncJobEvent event : changes.getEvents()) {
			JobStoppedException.throwIfDone(completion);
			switch (event) {
				case UpdateEvent update -> {
					final StorageUrl url = walk.root.resolve(update.getPath());
					final Optional<BasicFileAttributes> attributes = source.getAttributes(url.toString(), session, walk.config);
					// A file gone again before its event was handled leaves nothing to do.
					if (attributes.isPresent() && !walk.isExcluded(update.getPath(), attributes.get().isDirectory()))
						walk.compare(url, attributes.get()).ifPresent(actions::add);
				}
				case CleanupEvent cleanup -> {
					final String target = walk.targetOf(cleanup.getPath());
					if (walk.isExcluded(cleanup.getPath(), null))
						continue;
					switch (cleanup) {
						case RenameEvent rename when !walk.isExcluded(rename.getSerializedNewPath(), null) ->
								actions.add(new RenameTargetAction(target, walk.targetOf(rename.getSerializedNewPath())));
						case RenameEvent rename -> actions.add(new DeleteTargetAction(target));
						default -> {
							if (job.getOptions().isDeleteEnabled())
								actions.add(new DeleteTargetAction(target));
						}
					}
				}
			}
		}
		return actions.stream();
	}

	/**
	 * One comparison of a source folder with the job's folder in the volume.
	 */
	private static final class Walk {
		final JobConfig job;
		final JobSource source;
		final SyncJobSource session;
		final FileSystemCore fsCore;
		final CompletableFuture<JobStoppedException.Origin> completion;
		final CopyCallback callback;
		final io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig config;
		final StorageUrl root;
		final String targetRoot;
		final List<ExclusionRuleMatcher> rules;

		Walk(JobConfig job, JobSource source, SyncJobSource session, FileSystemCore fsCore,
				CompletableFuture<JobStoppedException.Origin> completion, CopyCallback callback) throws FileSyncException {
			this.job = job;
			this.source = source;
			this.session = session;
			this.fsCore = fsCore;
			this.completion = completion;
			this.callback = callback;
			this.config = job.requireSourceConfig();
			this.root = source.resolveLocation(fsCore, session, config);
			this.targetRoot = FileSyncUtils.resolveSourcePath(job.getSourcePath(), source, config);
			this.rules = source.buildExclusionRules(fsCore, job.getSources(), config);
		}

		interface ActionSink {
			void accept(JobAction action) throws FileSyncException;
		}

		void run(String start, int depth, boolean recursive, ForkJoinPool pool, ActionSink sink) throws FileSyncException {
			final Set<String> seen = ConcurrentHashMap.newKeySet();
			final FailureHandler failures = (url, failure) -> reportFailure(url.isLeft() ? url.getLeft().toString() : url.getRight(), failure);
			final var handle = source.<Void>walkTree(start, depth, recursive, pool, session, config, failures, (url, attributes) -> {
				JobStoppedException.throwIfDone(completion);
				final String relative = root.relativize(url.toString());
				if (!relative.isEmpty() && isExcluded(relative, attributes.isDirectory()))
					return Result.skip();
				seen.add(relative);
				try {
					final Optional<JobAction> action = compare(url, attributes);
					if (action.isPresent())
						sink.accept(action.get());
				} catch (FileSyncException e) {
					throw new FileSyncWrapperException(e);
				}
				return Result.next();
			});
			try {
				handle.join();
			} catch (FileSyncWrapperException e) {
				throw e.getFileSyncException();
			}
			if (job.getOptions().isDeleteEnabled()) {
				final String startRelative = root.relativize(start);
				deleteMissing(startRelative, targetOf(startRelative), depth, seen, sink);
			}
		}

		/**
		 * Deletes what lies in the volume under target and was not seen in the source. Only the
		 * depth that was walked is looked at.
		 */
		private void deleteMissing(String relative, String target, int depth, Set<String> seen, ActionSink sink) throws FileSyncException {
			if (depth <= 0)
				return;
			final List<FileNode> children;
			try {
				children = fsCore.listChildren(target, RequestOrigin.DS);
			} catch (Exception e) {
				// a folder the volume does not have holds nothing to delete
				return;
			}
			for (FileNode child : children) {
				JobStoppedException.throwIfDone(completion);
				final String childRelative = relative.isEmpty() ? child.getName() : relative + source.getSeparator() + child.getName();
				final String childTarget = CommonUtils.joinPath(target, child.getName());
				if (isExcluded(childRelative, child.isDirectory()))
					continue;
				if (!seen.contains(childRelative)) {
					sink.accept(new DeleteTargetAction(childTarget));
					if (callback != null)
						callback.onCancel();
				} else if (child.isDirectory()) {
					deleteMissing(childRelative, childTarget, depth - 1, seen, sink);
				}
			}
		}

		boolean isExcluded(String relative, Boolean folder) {
			for (var rule : rules)
				if (rule.matches(relative, folder))
					return true;
			return false;
		}

		String targetOf(String relative) {
			final String unix = relative.replace(source.getSeparator(), "/");
			return unix.isEmpty() ? targetRoot : CommonUtils.joinPath(targetRoot, unix);
		}

		String relativeOfTarget(String target) {
			final String rest = target.length() > targetRoot.length() ? target.substring(targetRoot.length() + 1) : "";
			return rest.replace("/", source.getSeparator());
		}

		/**
		 * The action the entry needs, empty when the volume has it already.
		 */
		Optional<JobAction> compare(StorageUrl url, BasicFileAttributes attributes) throws FileSyncException {
			final String target = targetOf(root.relativize(url.toString()));
			final FileNode node = findTarget(target);
			final Instant created = attributes.creationTime().toInstant();
			final Instant modified = attributes.lastModifiedTime().toInstant();
			if (attributes.isDirectory()) {
				if (node != null && node.isDirectory())
					return Optional.empty();
				if (callback != null)
					callback.onComplete();
				return Optional.of(new CreateDirAction(created, modified, readContent(url), target));
			}
			// the volume keeps modification times in milliseconds
			if (node != null && !node.isDirectory() && node.getSize() == attributes.size()
					&& modified.toEpochMilli() == node.getModifiedTimeMillis())
				return Optional.empty();
			if (callback != null)
				callback.onBytesCopied(attributes.size());
			return Optional.of(CopyFileAction.createWithSize(url.toString(), created, modified, attributes.size(),
					readContent(url), target));
		}

		private FileNode findTarget(String target) {
			try {
				return fsCore.findNode(target, RequestOrigin.DS);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * The security descriptor, only when the job copies them and the source has them.
		 */
		private byte[] readContent(StorageUrl url) throws FileSyncException {
			if (!job.getOptions().isSyncWindowsSecurityDescriptors() || !source.isFileBased())
				return null;
			return source.readContent(url.toString(), session, config).orElse(null);
		}

		private void reportFailure(String path, Throwable failure) {
			if (callback == null)
				return;
			try {
				callback.onFileCopied(path, ExceptionUtils.getRootCauseMessage(failure), ExceptionUtils.getStackTrace(failure));
			} catch (IOException e) {
				throw new FileSyncWrapperException(new io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException(e));
			}
		}
	}
}
