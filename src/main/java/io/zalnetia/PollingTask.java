package io.zalnetia;

import io.zalnetia.common.util.structs.Lazy;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceConnectionException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFailureException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;
import io.zalnetia.core.fileSyncTool.performance.SampleSnapshot;
import io.zalnetia.core.fileSyncTool.source.FailureHandler;
import io.zalnetia.core.fileSyncTool.source.ReadableSource;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ActiveSyncJobEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.CreateEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.DeleteEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.ModifyEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.event.RenameEvent;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;

import jcifs.CIFSException;
import jcifs.CloseableIterator;
import jcifs.FileNotifyInformation;
import jcifs.RuntimeCIFSException;
import jcifs.SmbResource;
import jcifs.SmbWatchHandle;
import jcifs.smb.SmbFile;

/**
 * Session on one SMB share, through jcifs. The share is opened on the first connect. Paths are
 * taken relative to the share root. A session opened for a job run can be stopped by the run;
 * while it waits for SMB credits it gives up once the time granted by the last backoff has
 * passed. A session opened for a watch reads the share's change notifications.
 */
public final class PollingTask extends SyncJobSource {

	private static final int WATCH_FILTER = FileNotifyInformation.FILE_NOTIFY_CHANGE_NAME
			| FileNotifyInformation.FILE_NOTIFY_CHANGE_SIZE
			| FileNotifyInformation.FILE_NOTIFY_CHANGE_LAST_WRITE
			| FileNotifyInformation.FILE_NOTIFY_CHANGE_SECURITY;

	private static final Duration CREDIT_POLL = Duration.ofMillis(50);

	private final String user;
	private final String password;
	private final String host;
	private final String domain;
	private final String shareName;
	private final SessionOption.CheckOption checkOption;

	private SmbShare share;
	private volatile boolean closed;
	private volatile boolean watchEnded;
	private volatile long creditDeadlineNanos;

	public static PollingTask create(String user, String password, String host, String domain, String shareName,
			SessionOption.PollOption pollOption, SessionOption.CheckOption checkOption) {
		return new PollingTask(user, password, host, domain, shareName, pollOption, checkOption);
	}

	private PollingTask(String user, String password, String host, String domain, String shareName,
			SessionOption.PollOption pollOption, SessionOption.CheckOption checkOption) {
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		this.host = host;
		this.domain = domain;
		this.shareName = shareName;
		this.checkOption = checkOption;
		this.creditDeadlineNanos = System.nanoTime();
	}

	@Override
	public JobSourceType getSourceType() {
		return JobSourceType.SMB;
	}

	/**
	 * Opens the share if it is not open yet; with check set, also makes sure it answers.
	 */
	public synchronized void connect(boolean check) throws FileSyncException {
		if (closed)
			throw SourceFailureException.connectionClosed().getFileSyncException();
		try {
			if (share == null) {
				share = SmbShare.open(user, password, host, domain, shareName);
				if (checkOption != null) {
					final SmbShare opened = share;
					checkOption.performance().setSampleSupplier(() -> new SampleSnapshot(opened.getAvailableCredits(),
							opened.getInitialCredits(), opened.getAvailableCredits() == 0 ? 1 : 0));
				}
			}
			if (check && !share.getFile().exists())
				throw new IOException("Share does not exist");
		} catch (IOException | RuntimeCIFSException e) {
			throw new SourceConnectionException(e.getMessage(), e);
		}
	}

	private synchronized SmbShare share() throws FileSyncException {
		connect(false);
		return share;
	}

	/**
	 * Waits while the share has no credit left. A run may wait as long as its last backoff allows.
	 */
	private void awaitCredits(SmbShare share) {
		while (share.getAvailableCredits() == 0) {
			if (isStopped())
				throw SourceFailureException.connectionClosed();
			if (System.nanoTime() - creditDeadlineNanos > 0)
				throw SourceFailureException.lowSmbCredits();
			try {
				Thread.sleep(CREDIT_POLL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw SourceFailureException.connectionClosed();
			}
		}
	}

	private SmbFile resolve(String path, boolean directory) throws FileSyncException {
		final SmbShare share = share();
		awaitCredits(share);
		final String rel = path.replace('\\', '/');
		final String name = rel.isEmpty() || rel.endsWith("/") || !directory ? rel : rel + "/";
		try {
			return name.isEmpty() ? share.getFile() : new SmbFile(share.getFile(), name);
		} catch (IOException e) {
			throw new SourceFileSyncException(e);
		}
	}

	/**
	 * The security descriptor of the file at a full smb:// URL.
	 */
	public Optional<byte[]> readContent(String url) throws FileSyncException {
		final SmbShare share = share();
		awaitCredits(share);
		try (SmbFile file = new SmbFile(url, share.getFile().getContext())) {
			return Optional.of(SmbFiles.readAclBytes(file));
		} catch (IOException | RuntimeCIFSException e) {
			throw new SourceFileSyncException(e);
		}
	}

	public Optional<BasicFileAttributes> getAttributes(String path) throws FileSyncException {
		final SmbFile file = resolve(path, false);
		// An empty path resolves to the share's own root file, which the share keeps open.
		try (SmbFile resolved = path.isEmpty() ? null : file) {
			if (!file.exists())
				return Optional.empty();
			return Optional.of(attributesOf(file));
		} catch (IOException | RuntimeCIFSException e) {
			throw new SourceFileSyncException(e);
		}
	}

	private static SmbAttributes attributesOf(SmbResource file) throws CIFSException {
		final boolean directory = file.isDirectory();
		return new SmbAttributes(directory ? 0 : file.length(), file.createTime(), file.lastModified(), directory);
	}

	public ReadableSource openReader(String path) throws FileSyncException {
		final SmbFile file = resolve(path, false);
		try {
			final long size = file.length();
			return new ShareReader(this, file.openInputStream(), size);
		} catch (IOException | RuntimeCIFSException e) {
			throw new SourceFileSyncException(e);
		}
	}

	/**
	 * Walks the share under the path; the visitor gets each entry's smb:// URL.
	 */
	public <T> ParallelWalk.Handle<T> walk(String path, int depth, boolean recursive, ForkJoinPool pool,
			FailureHandler failureHandler, BiFunction<StorageUrl, BasicFileAttributes, Result<T>> visitor, SmbUrl base)
			throws FileSyncException {
		final SmbFile rootFile = resolve(path, true);
		final SmbNode root;
		try {
			if (!rootFile.exists())
				throw new SourceFileSyncException(io.zalnetia.common.userErrors.UserErrorType.PATH_SOURCE_NOT_EXISTS);
			root = new SmbNode(this, rootFile, path.replace('\\', '/'), attributesOf(rootFile));
		} catch (IOException | RuntimeCIFSException e) {
			throw new SourceFileSyncException(e);
		}
		return ParallelWalk.start(pool, root, depth, recursive,
				node -> visitor.apply(base.child(node.path), node.attributes),
				(node, failure) -> failureHandler.reportFailure(base.child(node.path), failure));
	}

	/**
	 * Change notifications for the folder at path and everything under it. Event paths are
	 * relative to that folder.
	 */
	public SyncEventSource watch(String path, SmbUrl base) throws FileSyncException {
		final SmbFile folder = resolve(path, true);
		final SmbWatchHandle handle;
		try {
			handle = folder.watch(WATCH_FILTER, true);
		} catch (IOException | RuntimeCIFSException e) {
			throw new SourceFileSyncException(e);
		}
		return new SyncEventSource() {
			@Override
			public JobSourceType getSourceType() {
				return JobSourceType.SMB;
			}

			@Override
			public List<ActiveSyncJobEvent> listEvents(WatchFailureHandler failureHandler) throws FileSyncException {
				final List<FileNotifyInformation> changes;
				try {
					changes = handle.watch();
				} catch (CIFSException | RuntimeCIFSException e) {
					watchEnded = true;
					if (closed)
						throw SourceFailureException.connectionClosed();
					throw new SourceFileSyncException(e);
				}
				return toEvents(changes);
			}

			@Override
			public void close() {
				watchEnded = true;
				try {
					handle.close();
				} catch (CIFSException | RuntimeCIFSException e) {
					// the share is closed with the session
				}
			}
		};
	}

	static List<ActiveSyncJobEvent> toEvents(List<FileNotifyInformation> changes) {
		final List<ActiveSyncJobEvent> events = new ArrayList<>();
		String renamedFrom = null;
		for (var change : changes) {
			final String name = change.getFileName().replace('\\', '/');
			switch (change.getAction()) {
				case FileNotifyInformation.FILE_ACTION_ADDED -> events.add(new CreateEvent(ActiveSyncJobEvent.Origin.WATCHER, name));
				case FileNotifyInformation.FILE_ACTION_MODIFIED -> events.add(new ModifyEvent(ActiveSyncJobEvent.Origin.WATCHER, name));
				case FileNotifyInformation.FILE_ACTION_REMOVED, FileNotifyInformation.FILE_ACTION_REMOVED_BY_DELETE ->
						events.add(new DeleteEvent(ActiveSyncJobEvent.Origin.WATCHER, name));
				case FileNotifyInformation.FILE_ACTION_RENAMED_OLD_NAME -> renamedFrom = name;
				case FileNotifyInformation.FILE_ACTION_RENAMED_NEW_NAME -> {
					// A new name without its old one is a file that moved in.
					events.add(renamedFrom == null ? new CreateEvent(ActiveSyncJobEvent.Origin.WATCHER, name)
							: new RenameEvent(ActiveSyncJobEvent.Origin.WATCHER, renamedFrom, name));
					renamedFrom = null;
				}
				default -> {
					// stream changes are covered by the file's own events
				}
			}
		}
		return events;
	}

	/**
	 * A run's session is stopped with its run; any session is stopped once closed.
	 */
	public boolean isStopped() {
		return closed || (checkOption != null && checkOption.completion().isDone());
	}

	/**
	 * A watch is finished once its notifications ended or the session closed.
	 */
	public boolean isFinished() {
		return closed || watchEnded;
	}

	/**
	 * Lets operations wait for SMB credits for the given time from now.
	 */
	public void backoff(Duration duration) {
		creditDeadlineNanos = System.nanoTime() + duration.toNanos();
	}

	@Override
	public synchronized void close() {
		closed = true;
		if (share != null) {
			share.close();
			share = null;
		}
	}

	private record SmbAttributes(long size, long created, long modified, boolean directory) implements BasicFileAttributes {
		@Override
		public FileTime lastModifiedTime() {
			return FileTime.fromMillis(modified);
		}

		@Override
		public FileTime lastAccessTime() {
			return FileTime.fromMillis(modified);
		}

		@Override
		public FileTime creationTime() {
			return FileTime.fromMillis(created);
		}

		@Override
		public boolean isRegularFile() {
			return !directory;
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		@Override
		public boolean isSymbolicLink() {
			return false;
		}

		@Override
		public boolean isOther() {
			return false;
		}

		@Override
		public Object fileKey() {
			return null;
		}
	}

	/**
	 * Reads a file of the share; read() without a buffer tells how many bytes are left, 0 at the
	 * end.
	 */
	private static final class ShareReader implements ReadableSource {
		private final PollingTask session;
		private final InputStream in;
		private final long size;
		private long position;

		ShareReader(PollingTask session, InputStream in, long size) {
			this.session = session;
			this.in = in;
			this.size = size;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws SourceFileSyncException {
			if (session.isStopped())
				throw SourceFailureException.connectionClosed();
			try {
				final int n = in.read(buffer, offset, length);
				if (n > 0)
					position += n;
				return n;
			} catch (IOException | RuntimeCIFSException e) {
				throw new SourceFileSyncException(e);
			}
		}

		@Override
		public int read() {
			return (int) Math.min(Integer.MAX_VALUE, Math.max(0, size - position));
		}

		@Override
		public void close() throws SourceFileSyncException {
			try {
				in.close();
			} catch (IOException e) {
				throw new SourceFileSyncException(e);
			}
		}
	}

	/**
	 * One file or folder of the share, its path relative to the share root.
	 */
	private static final class SmbNode implements SourceStream<SmbNode> {
		final PollingTask session;
		final SmbResource file;
		final String path;
		final SmbAttributes attributes;

		SmbNode(PollingTask session, SmbResource file, String path, SmbAttributes attributes) {
			this.session = session;
			this.file = file;
			this.path = path;
			this.attributes = attributes;
		}

		@Override
		public boolean hasChildren() {
			return attributes.isDirectory();
		}

		@Override
		public Lazy<SourceCursor<SmbNode>> childCursor() {
			return Lazy.of(() -> {
				try {
					session.awaitCredits(session.share());
					return new ChildCursor(this, file.children());
				} catch (CIFSException | RuntimeCIFSException e) {
					throw new FileSyncWrapperException(new SourceFileSyncException(e));
				} catch (FileSyncException e) {
					throw new FileSyncWrapperException(e);
				}
			});
		}
	}

	private static final class ChildCursor implements SourceCursor<SmbNode> {
		private final SmbNode owner;
		private final CloseableIterator<SmbResource> children;

		ChildCursor(SmbNode owner, CloseableIterator<SmbResource> children) {
			this.owner = owner;
			this.children = children;
		}

		@Override
		public Optional<SmbNode> next() throws SourceFileSyncException {
			try {
				if (!children.hasNext())
					return Optional.empty();
				final SmbResource child = children.next();
				String name = child.getName();
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				final String path = owner.path.isEmpty() || owner.path.endsWith("/") ? owner.path + name : owner.path + "/" + name;
				return Optional.of(new SmbNode(owner.session, child, path, attributesOf(child)));
			} catch (CIFSException | RuntimeCIFSException e) {
				throw new SourceFileSyncException(e);
			}
		}

		@Override
		public void close() throws SourceFileSyncException {
			try {
				children.close();
			} catch (CIFSException | RuntimeCIFSException e) {
				throw new SourceFileSyncException(e);
			}
		}
	}
}
