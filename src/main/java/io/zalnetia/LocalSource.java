package io.zalnetia;

import io.zalnetia.common.util.structs.Lazy;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;
import io.zalnetia.core.fileSyncTool.source.FailureHandler;
import io.zalnetia.core.fileSyncTool.source.ReadableSource;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * Session on the local file system. It holds nothing open between calls; streams and directory
 * listings are closed by their users.
 */
public final class LocalSource extends SyncJobSource {

	/**
	 * Only regular files and directories are synced; links and special files are left out.
	 */
	private static final Predicate<BasicFileAttributes> SYNCED_ENTRIES = attrs -> attrs.isRegularFile() || attrs.isDirectory();

	public static LocalSource create() {
		return new LocalSource();
	}

	private LocalSource() {
	}

	@Override
	public JobSourceType getSourceType() {
		return JobSourceType.LOCAL;
	}

	/**
	 * The folder a job copies from: it must exist, be a folder, and not be a mount of the volumes
	 * themselves.
	 */
	public LocalUrl listPath(String path, FileSystemCore fileSystemCore) throws FileSyncException {
		final LocalUrl url;
		try {
			url = new LocalUrl(path);
		} catch (IllegalArgumentException e) {
			throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, e, FileSyncErrorOrigin.SOURCE);
		}
		if (!Files.isDirectory(url.getPath()))
			throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_EXISTS, FileSyncErrorOrigin.SOURCE);
		if (fileSystemCore.isMountPoint(path))
			throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_SUPPORTED, FileSyncErrorOrigin.SOURCE);
		return url;
	}

	/**
	 * The security descriptor of a file. The JDK gives no access to raw descriptors, so there is
	 * none to copy from a local file.
	 */
	public Optional<byte[]> readBytes(String path) {
		return Optional.empty();
	}

	/**
	 * Empty when nothing exists at the path.
	 */
	public Optional<BasicFileAttributes> readAttributes(String path) throws SourceFileSyncException {
		try {
			return Optional.of(Files.readAttributes(Path.of(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS));
		} catch (NoSuchFileException e) {
			return Optional.empty();
		} catch (IOException | InvalidPathException e) {
			throw new SourceFileSyncException(e);
		}
	}

	public ReadableSource openStream(String path) throws SourceFileSyncException {
		try {
			final Path file = Path.of(path);
			final long size = Files.size(file);
			return new FileReader(Files.newInputStream(file), size);
		} catch (IOException | InvalidPathException e) {
			throw new SourceFileSyncException(e);
		}
	}

	/**
	 * Walks the tree under rootPath in the pool; see ParallelWalk. Failures to read an entry go to
	 * the failure handler and the walk goes on.
	 */
	public <T> ParallelWalk.Handle<T> walk(String rootPath, int depth, boolean recursive, ForkJoinPool pool,
			FailureHandler failureHandler, BiFunction<StorageUrl, BasicFileAttributes, Result<T>> visitor)
			throws FileSyncException {
		final LocalSourceNode root = LocalSourceNode.fromPath(rootPath, SYNCED_ENTRIES);
		if (root == null)
			throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_EXISTS, FileSyncErrorOrigin.SOURCE);
		return ParallelWalk.start(pool, root, depth, recursive,
				node -> visitor.apply(node.getUrl(), node.getAttributes()),
				(node, failure) -> failureHandler.reportFailure(node.getPath(), failure));
	}

	@Override
	public void close() {
	}

	/**
	 * Reads a file; read() without a buffer tells how many bytes are left, 0 at the end.
	 */
	private static final class FileReader implements ReadableSource {
		private final InputStream in;
		private final long size;
		private long position;

		FileReader(InputStream in, long size) {
			this.in = in;
			this.size = size;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws SourceFileSyncException {
			try {
				final int n = in.read(buffer, offset, length);
				if (n > 0)
					position += n;
				return n;
			} catch (IOException e) {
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
	 * One file or folder of a local tree. A folder lists its entries only when they are asked for.
	 */
	public static final class LocalSourceNode implements SourceStream<LocalSourceNode> {
		final String path;
		final BasicFileAttributes attributes;
		final Predicate<BasicFileAttributes> filter;

		private LocalSourceNode(String path, BasicFileAttributes attributes, Predicate<BasicFileAttributes> filter) {
			this.path = path;
			this.attributes = attributes;
			this.filter = filter;
		}

		/**
		 * Null when the entry is gone or the filter leaves it out.
		 */
		static LocalSourceNode fromPath(String path, Predicate<BasicFileAttributes> filter) throws SourceFileSyncException {
			final BasicFileAttributes attributes;
			try {
				attributes = Files.readAttributes(Path.of(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			} catch (NoSuchFileException e) {
				return null;
			} catch (IOException | InvalidPathException e) {
				throw new SourceFileSyncException(e);
			}
			return filter.test(attributes) ? new LocalSourceNode(path, attributes, filter) : null;
		}

		public String getPath() {
			return path;
		}

		public LocalUrl getUrl() {
			return new LocalUrl(path);
		}

		public BasicFileAttributes getAttributes() {
			return attributes;
		}

		@Override
		public boolean hasChildren() {
			return attributes.isDirectory();
		}

		@Override
		public Lazy<SourceCursor<LocalSourceNode>> childCursor() {
			return Lazy.of(() -> {
				try {
					final DirectoryStream<Path> stream = Files.newDirectoryStream(Path.of(path));
					return new LocalPathIterator(this, stream.iterator(), stream);
				} catch (IOException e) {
					throw new FileSyncWrapperException(new SourceFileSyncException(e));
				}
			});
		}
	}
}
