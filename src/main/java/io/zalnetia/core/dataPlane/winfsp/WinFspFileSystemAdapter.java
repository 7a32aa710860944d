/*
 * Bridges the WinFsp callback API to FileSystemCore. Each overridden callback turns the Windows
 * path it receives into an internal forward-slash path, prefixed with the volume name in drive
 * mode. It then reads or changes FileNode metadata and file data through the core, and turns the
 * node back into a FileInfo carrying a Windows path. Windows-only metadata (attributes, security
 * descriptors and reparse points) is kept on nodes through WinFspMetadataCodec and persisted with
 * saveNode. Core failures become NTStatusException codes that are trace-logged and rethrown,
 * except in cleanup and close, which only log them.
 */
package io.zalnetia.core.dataPlane.winfsp;

import com.github.jnrwinfspteam.jnrwinfsp.api.CleanupFlags;
import com.github.jnrwinfspteam.jnrwinfsp.api.CreateOptions;
import com.github.jnrwinfspteam.jnrwinfsp.api.FileAttributes;
import com.github.jnrwinfspteam.jnrwinfsp.api.FileInfo;
import com.github.jnrwinfspteam.jnrwinfsp.api.NTStatusException;
import com.github.jnrwinfspteam.jnrwinfsp.api.OpenContext;
import com.github.jnrwinfspteam.jnrwinfsp.api.OpenResult;
import com.github.jnrwinfspteam.jnrwinfsp.api.ReparsePoint;
import com.github.jnrwinfspteam.jnrwinfsp.api.SecurityDescriptorHandler;
import com.github.jnrwinfspteam.jnrwinfsp.api.SecurityResult;
import com.github.jnrwinfspteam.jnrwinfsp.api.VolumeInfo;
import com.github.jnrwinfspteam.jnrwinfsp.api.WinFspStubFS;
import com.github.jnrwinfspteam.jnrwinfsp.api.WinSysTime;
import com.github.jnrwinfspteam.jnrwinfsp.api.WriteResult;

import io.zalnetia.ClientEventHooks;
import io.zalnetia.GenericUserException;
import io.zalnetia.IdGenerator;
import io.zalnetia.InternalErrorException;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.ObjectStreamLease;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import jnr.ffi.Pointer;

/**
 * Each instance is bound to one volumeName and one path-mapping mode, fixed at construction.
 */
public class WinFspFileSystemAdapter extends WinFspStubFS {

	public static final boolean DEBUG_ENABLED = false;

	/**
	 * Owns nodes, open handles and file data; every callback goes through it, and the constructor
	 * rejects null.
	 */
	private final FileSystemCore fileService;
	/**
	 * When true, the volume root maps to the internal directory "/" + volumeName, sizes are
	 * reported for that directory only, and requests are tagged FS_DRIVE; when false, Windows
	 * paths map straight onto internal paths.
	 */
	private final boolean driveMode;
	private final String volumeName;
	/**
	 * The only mutable field; it is read and written only while holding lock.
	 */
	private String volumeLabel;
	/**
	 * Guards volumeLabel so that getVolumeInfo and setVolumeLabel see a consistent label.
	 */
	private final Object lock;

	public WinFspFileSystemAdapter(final FileSystemCore fileService, final String volumeName, final boolean driveMode) {
		this.fileService = Objects.requireNonNull(fileService);
		this.volumeName = volumeName;
		this.driveMode = driveMode;
		// The initial label comes from volumeName; a null volumeName fails inside capitalizeFirst
		// with a NullPointerException.
		this.volumeLabel = capitalizeFirst(volumeName);
		this.lock = new Object();
	}

	/**
	 * Upper-cases the first character with the root locale and keeps at most 30 characters:
	 * "archive" becomes "Archive", a 40-character name keeps its first 30, and "" stays "".
	 */
	private static String capitalizeFirst(final String string) {
		if (string.isEmpty()) {
			return "";
		}
		return string.substring(0, 1).toUpperCase(Locale.ROOT) + string.substring(1, Math.min(30, string.length()));
	}

	/**
	 * Every core call passes this origin, so the core can tell drive-mode requests from default
	 * ones.
	 */
	private RequestOrigin requestOrigin() {
		return driveMode ? RequestOrigin.FS_DRIVE : RequestOrigin.FS_DEFAULT;
	}

	@Override
	public VolumeInfo getVolumeInfo() {
		Loggers.systemLogger.trace("GET-VOLUME-INFO");
		// Held while building the result so the returned label is never read in the middle of
		// setVolumeLabel.
		synchronized (lock) {
			return buildVolumeInfo();
		}
	}

	@Override
	public VolumeInfo setVolumeLabel(final String volumeLabel) {
		Loggers.systemLogger.trace("SET-VOLUME-LABEL: {}", volumeLabel);
		synchronized (lock) {
			// Stored exactly as given; unlike the constructor's value, it is neither capitalized
			// nor cut to 30 characters.
			this.volumeLabel = volumeLabel;
			return buildVolumeInfo();
		}
	}

	private VolumeInfo buildVolumeInfo() {
		// In drive mode, total and free space are those of the "/" + volumeName directory;
		// otherwise they are the whole store's.
		final long totalSpace = driveMode ? fileService.getDriveTotalSize("/" + volumeName, requestOrigin()) : fileService.getTotalSize();
		final long freeSpace = driveMode ? fileService.getDriveFreeSize("/" + volumeName, requestOrigin()) : fileService.getFreeSize();
		return new VolumeInfo(totalSpace, freeSpace, volumeLabel);
	}

	@Override
	public Optional<SecurityResult> getSecurityByName(final String path) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(path);
			Loggers.systemLogger.trace("GET-SECURITY-BY-NAME: {}", internalPath);
			// A missing path yields an empty Optional rather than an exception, while refused
			// access and runtime failures still throw from findNode.
			final Optional<FileNode> node = findNode(internalPath);
			if (node.isEmpty()) {
				Loggers.systemLogger.trace("GET-SECURITY-BY-NAME RETURNED NOTHING");
				return Optional.empty();
			}
			final byte[] securityDescriptor;
			// The root always gets the fixed protected-directory descriptor instead of one stored
			// on its node.
			if (internalPath.equals("/")) {
				securityDescriptor = WinFspMetadataCodec.getProtectedDirSd();
			} else {
				securityDescriptor = WinFspMetadataCodec.getSecurityDescriptor(node.get(), fileService);
			}
			// Attributes come through toFileInfo, so a directory never reports READONLY here
			// either.
			final Set<FileAttributes> fa = toFileInfo(node.get(), internalPath).getFileAttributes();
			if (Loggers.systemLogger.isTraceEnabled()) {
				Loggers.systemLogger.trace("GET-SECURITY-BY-NAME RETURNED: sd={} fa={}",
						SecurityDescriptorHandler.securityDescriptorToString(securityDescriptor),
						fa);
			}
			return Optional.of(new SecurityResult(securityDescriptor, fa));

		} catch (final NTStatusException e) {
			logError("GET-SECURITY-BY-NAME", e);
			throw e;
		}
	}

	@Override
	public OpenResult create(final String path, final Set<CreateOptions> createOptions, final int grantedAccess, final Set<FileAttributes> fileAttributes, final byte[] securityDescriptor, final long allocationSize,
							 final ReparsePoint reparsePoint) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(path);
			Loggers.systemLogger.trace("CREATE: {}", internalPath);
			final FileNode node;
			final long handle;
			final long now = Time.currentMonotonicMillis();
			// The directory branch creates a bare node with no open stream, so there is no core
			// handle to return.
			if (createOptions.contains(CreateOptions.FILE_DIRECTORY_FILE)) {
				// Directories created here always return handle 1, whereas open hands out a fresh
				// IdGenerator id for each directory.
				handle = 1L;
				final long fileMode = 16895L;
				node = FileSystemOperation.runWithStatus(internalPath, () -> fileService.createNode(internalPath, fileMode, now, requestOrigin()));
				// The core may hand back a node without creating it; a creation time different
				// from this call's timestamp means the path already existed, so the call is
				// reported as a name collision.
				if (node == null || node.getCreatedMillis() != now) {
					throw new NTStatusException(0xC0000035); // STATUS_OBJECT_NAME_COLLISION
				}
				// The caller's attribute set is changed in place, and that same set is then stored
				// on the node.
				fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
			} else {
				final long fileMode = 33188L;
				final FileNode fileNode = FileSystemOperation.runWithStatus(internalPath, () -> fileService.createFile(internalPath, fileMode, now, requestOrigin()));
				if (fileNode == null || fileNode.getCreatedMillis() != now) {
					throw new NTStatusException(0xC0000035); // STATUS_OBJECT_NAME_COLLISION
				}
				fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
				// A new file also needs an open stream, so the core opens one and the lease's node
				// and handle become the result; hasFlagBit derives the boolean argument from the
				// low access bits.
				final ObjectStreamLease lease = FileSystemOperation.runWithStatus(internalPath, () -> fileService.openHandle(internalPath, fileNode, hasFlagBit(grantedAccess), requestOrigin()));
				node = lease.getNode();
				handle = lease.getHandle();
			}
			// A reparse point given at creation is stored on the node and flagged in the
			// attributes before they are written.
			if (reparsePoint != null) {
				fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT);
				WinFspMetadataCodec.setReparsePoint(node, reparsePoint);
			}
			// Attributes and descriptor are only set on the in-memory node; the single saveNode
			// below persists them together with any reparse point.
			WinFspMetadataCodec.setAttributes(node, fileAttributes);
			WinFspMetadataCodec.setSecurityDescriptor(node, securityDescriptor);
			fileService.saveNode(node);
			final FileInfo res = toFileInfo(node, internalPath);
			final OpenResult result = new OpenResult(handle, res);
			Loggers.systemLogger.trace("CREATE RETURNED: {} - {}", res, handle);
			return result;
		} catch (final NTStatusException e) {
			logError("CREATE", e);
			throw e;
		}
	}

	@Override
	public OpenResult open(final String path, final Set<CreateOptions> createOptions, final int grantedAccess) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(path);
			Loggers.systemLogger.trace("OPEN: {}", internalPath);
			final long handle;
			final FileNode node = lookupNode(internalPath);
			final FileNode resultNode;
			// Delete-on-close is refused up front when the core says the node cannot be deleted,
			// before any handle is opened.
			if (createOptions.contains(CreateOptions.FILE_DELETE_ON_CLOSE) && !fileService.isDeletable(node, requestOrigin())) {
				throw new NTStatusException(0xC0000022); // STATUS_ACCESS_DENIED
			}
			if (node.isFile()) {
				// Files get a core stream handle and the node from the lease, which may be newer
				// than the one just looked up.
				final ObjectStreamLease lease = FileSystemOperation.runWithStatus(internalPath, () -> fileService.openHandle(internalPath, node, hasFlagBit(grantedAccess), requestOrigin()));
				resultNode = lease.getNode();
				handle = lease.getHandle();
			} else {
				// Directories have no core stream, so they get a unique id only to satisfy
				// WinFsp's handle slot.
				handle = IdGenerator.nextId();
				resultNode = node;
			}
			final FileInfo res = toFileInfo(resultNode, internalPath);
			final OpenResult result = new OpenResult(handle, res);
			Loggers.systemLogger.trace("OPEN RETURNED: {} - {}", res, handle);
			return result;
		} catch (final NTStatusException e) {
			logError("OPEN", e);
			throw e;
		}
	}

	@Override
	public FileInfo overwrite(final OpenContext openContext, final Set<FileAttributes> fileAttributes, final boolean replaceAttributes, final long allocationSize) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("OVERWRITE: {}", internalPath);
			//
			// truncate
			//
			FileSystemOperation.runWithStatus(internalPath, () -> {
				// A GenericUserException during truncation raises a NO_DISK_SPACE_ON_WRITE client
				// event and becomes the disk-full status.
				try {
					return fileService.truncateFile(internalPath, 0L, requestOrigin());
				} catch (final GenericUserException e) {
					ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
					throw new NTStatusException(-1073741697); // STATUS_DISK_FULL
				}
			});
			//
			// update modtime and accesstime as we clear the file
			//
			final Instant now = Instant.now();
			// Passing true for failOnDirectory makes overwriting a directory fail with the
			// file-is-a-directory status.
			final FileNode node = loadNodeWithTimes(internalPath, now, now, true);
			//
			// update the metadata
			//
			final EnumSet<FileAttributes> fav = WinFspMetadataCodec.getAttributes(node, fileService);
			// ARCHIVE is always added to the caller's set. With stored {READONLY, HIDDEN} and
			// incoming {HIDDEN}, replaceAttributes=false gives {READONLY, HIDDEN, ARCHIVE}, and
			// replaceAttributes=true gives {HIDDEN, ARCHIVE}.
			fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
			if (replaceAttributes) {
				fav.clear();
			}
			fav.addAll(fileAttributes);
			WinFspMetadataCodec.setAttributes(node, fav);
			fileService.saveNode(node);
			//
			// return result
			//
			final FileInfo res = toFileInfo(node, internalPath);
			Loggers.systemLogger.trace("OVERWRITE RETURNED: {}", res);
			return res;
		} catch (final NTStatusException e) {
			logError("OVERWRITE", e);
			throw e;
		}
	}

	@Override
	public void cleanup(final OpenContext openContext, final Set<CleanupFlags> cleanupFlags) {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("CLEANUP [flags={}]: {}", cleanupFlags, internalPath);
			// With DELETE set, the node is removed and no times or attributes are touched.
			if (cleanupFlags.contains(CleanupFlags.DELETE)) {
				FileSystemOperation.runWithStatus(internalPath, () -> {
					fileService.deleteNode(internalPath, requestOrigin());
					return null;
				});
				Loggers.systemLogger.trace("CLEANUP DELETED FILE/DIR");
			} else {
				// Tracks whether anything changed, so saveNode runs only when a flag asked for an
				// update.
				boolean save = false;
				final Instant lastAccessTime;
				final Instant lastWriteTime;
				final Instant now = Instant.now();
				// A time whose flag is absent is passed as null to loadNodeWithTimes.
				if (cleanupFlags.contains(CleanupFlags.SET_LAST_ACCESS_TIME)) {
					save = true;
					lastAccessTime = now;
				} else {
					lastAccessTime = null;
				}
				if (cleanupFlags.contains(CleanupFlags.SET_LAST_WRITE_TIME)) {
					save = true;
					lastWriteTime = now;
				} else {
					lastWriteTime = null;
				}
				final FileNode node = loadNodeWithTimes(internalPath, lastAccessTime, lastWriteTime, false);
				// The archive bit is set only on files; directories are still loaded but keep
				// their attributes.
				if (cleanupFlags.contains(CleanupFlags.SET_ARCHIVE_BIT) && node.isFile()) {
					save = true;
					final EnumSet<FileAttributes> attributes = WinFspMetadataCodec.getAttributes(node, fileService);
					attributes.add(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
					WinFspMetadataCodec.setAttributes(node, attributes);
				}
				if (save) {
					fileService.saveNode(node);
				}
			}
		} catch (final NTStatusException e) {
			// Cleanup has no way to report failure back to WinFsp, so errors are only
			// trace-logged.
			logError("CLEANUP", e);
		}
	}

	@Override
	public void close(final OpenContext openContext) {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("CLOSE: {}", internalPath);
			// Directory handles were never opened in the core, so only files need flushing and
			// closing.
			if (openContext.isFile()) {
				FileSystemOperation.runWithStatus(internalPath, () -> {
					Throwable throwable = null;
					try {
						// attempt flushing (before closing)
						fileService.flushFile(internalPath, false, openContext.getFileHandle(), requestOrigin());
					} catch (final Throwable e) {
						throwable = e;
					}
					// attempt closing (even if flush fails)
					try {
						return fileService.closeFile(internalPath, false, openContext.getFileHandle(), requestOrigin());
					} catch (final Throwable e) {
						// When both flush and close fail, the close error is thrown with the flush
						// error attached as suppressed.
						if (throwable != null) {
							e.addSuppressed(throwable);
						}
						throw e;
					}
				});
			}
		} catch (final NTStatusException e) {
			logError("CLOSE", e);
		}
	}

	@Override
	public long read(final OpenContext openContext, final Pointer buffer, final long offset, final int length) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("READ [off={} | len={}]: {}", offset, length, internalPath);
			// The size is read first, so both the end-of-file check and the read length use the
			// same value; a directory fails with the file-is-a-directory status.
			final long size = requireFileNode(internalPath).getSize();
			if (offset >= size) {
				throw new NTStatusException(0xC0000011); // STATUS_END_OF_FILE
			}
			final long bytesTransferred = FileSystemOperation.runWithStatus(internalPath, () -> {
				try {
					// The length is clamped to the bytes left: with size 100, offset 90 and length
					// 4096, readSize is 10. The cast is within range because the value never
					// exceeds length.
					final int readSize = (int) Math.min(size - offset, length);
					final DataBuffer dataBuffer = new DataBuffer(buffer, readSize);
					return fileService.readData(internalPath, dataBuffer, offset, openContext.getFileHandle(), requestOrigin());
				} catch (final GenericUserException e) {
					// Read failures of this type raise the read-side disk-space event but are
					// reported with the same disk-full status as writes.
					ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_READ, e.getMessage());
					throw new NTStatusException(-1073741697); // STATUS_DISK_FULL
				}
			});
			Loggers.systemLogger.trace("READ RETURNED: {}", bytesTransferred);
			return bytesTransferred;
		} catch (final NTStatusException e) {
			logError("READ", e);
			throw e;
		}
	}

	@Override
	public WriteResult write(final OpenContext openContext, final Pointer buffer, final long offset, final int length, final boolean writeToEndOfFile, final boolean constrainedIo) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("WRITE [off={} | len={} | writeToEnd={} | constrained={}]: {}", offset, length, writeToEndOfFile, constrainedIo, internalPath);
			final long bytesTransferred;
			// Constrained I/O, such as paging writes, may not grow the file, so it goes through
			// writeClamped; all other writes may extend it.
			if (constrainedIo) {
				bytesTransferred = writeClamped(internalPath, buffer, offset, length, openContext.getFileHandle());
			} else {
				bytesTransferred = writeData(internalPath, buffer, offset, length, writeToEndOfFile, openContext.getFileHandle());
			}
			Loggers.systemLogger.trace("WRITE RETURNED: {}", bytesTransferred);
			// The node is reloaded after the write, so the returned FileInfo shows any size the
			// write produced.
			final FileInfo res = toFileInfo(requireFileNode(internalPath), internalPath);
			return new WriteResult(bytesTransferred, res);
		} catch (final NTStatusException e) {
			logError("WRITE", e);
			throw e;
		}
	}

	private long writeData(final String internalPath, final Pointer buffer, final long offset, final int length, final boolean writeToEndOfFile, final long fileHandle) throws NTStatusException {
		// When writeToEndOfFile is set, the offset is the size read here: a 100-byte file appends
		// at 100 whatever offset was passed.
		final long size = requireFileNode(internalPath).getSize();
		return FileSystemOperation.runWithStatus(internalPath, () -> {
			try {
				final io.zalnetia.core.general.DataBuffer dataBuffer = new io.zalnetia.core.general.DataBuffer(buffer, length);
				final long offsetFixed = writeToEndOfFile ? size : offset;
				fileService.writeBuffer(internalPath, dataBuffer, offsetFixed, requestOrigin(), fileHandle);
				// Reports the full requested length as written, since writeBuffer returns no count
				// of its own.
				return length;
			} catch (final GenericUserException e) {
				ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
				throw new NTStatusException(-1073741697); // STATUS_DISK_FULL
			}
		});
	}

	private long writeClamped(final String internalPath, final Pointer buffer, final long offset, final int length, final long fileHandle) throws NTStatusException {
		final long size = requireFileNode(internalPath).getSize();
		// Nothing is written at or past the end. With size 100, offset 90 and length 20, writeEnd
		// is 110, actualEnd is 100 and 10 bytes are written.
		if (offset >= size) {
			return 0L;
		} else {
			final long writeEnd = offset + length;
			final long actualEnd = Math.min(size, writeEnd);
			final int actualLength = (int) (actualEnd - offset);
			return FileSystemOperation.runWithStatus(internalPath, () -> {
				try {
					final io.zalnetia.core.general.DataBuffer dataBuffer = new io.zalnetia.core.general.DataBuffer(buffer, actualLength);
					fileService.writeBuffer(internalPath, dataBuffer, offset, requestOrigin(), fileHandle);
					return actualLength;
				} catch (final GenericUserException e) {
					ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
					throw new NTStatusException(-1073741697); // STATUS_DISK_FULL
				}
			});
		}
	}

	@Override
	public FileInfo flush(final OpenContext openContext) throws NTStatusException {
		try {
			// A null context means a whole-volume flush, which needs no work here and returns no
			// file info.
			if (openContext == null) {
				Loggers.systemLogger.trace("FLUSH VOLUME");
				return null;
			}
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("FLUSH: {}", internalPath);
			FileSystemOperation.runWithStatus(internalPath, () -> {
				try {
					return fileService.flushFile(internalPath, false, openContext.getFileHandle(), requestOrigin());
				} catch (final GenericUserException e) {
					ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
					throw new NTStatusException(-1073741697); // STATUS_DISK_FULL
				}
			});
			// Returns info from a fresh lookup, so any size or time change from the flush is
			// included.
			return toFileInfo(lookupNode(internalPath), internalPath);
		} catch (final NTStatusException e) {
			logError("FLUSH", e);
			throw e;
		}
	}

	@Override
	public FileInfo getFileInfo(final OpenContext openContext) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("GET-FILE-INFO: {}", internalPath);
			return toFileInfo(lookupNode(internalPath), internalPath);
		} catch (final NTStatusException e) {
			logError("GET-FILE-INFO", e);
			throw e;
		}
	}

	@Override
	public FileInfo setBasicInfo(final OpenContext openContext, final Set<FileAttributes> fileAttributes, final WinSysTime creationTime, final WinSysTime lastAccessTime, final WinSysTime lastWriteTime, final WinSysTime changeTime) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("SET-BASIC-INFO: {}", internalPath);
			// creation and change times are not stored
			final Instant at = (lastAccessTime.get() == 0L || lastAccessTime.get() == -1L) ? null : lastAccessTime.toInstant();
			final Instant mt = (lastWriteTime.get() == 0L || lastWriteTime.get() == -1L) ? null : lastWriteTime.toInstant();
			final FileNode node = loadNodeWithTimes(internalPath, at, mt, false);
			// INVALID_FILE_ATTRIBUTES in the set means "keep current attributes"; otherwise the
			// given set replaces them whole.
			if (!fileAttributes.contains(FileAttributes.INVALID_FILE_ATTRIBUTES)) {
				WinFspMetadataCodec.setAttributes(node, fileAttributes);
			}
			// The node is saved even when neither times nor attributes changed.
			fileService.saveNode(node);
			return toFileInfo(node, internalPath);
		} catch (final NTStatusException e) {
			logError("SET-BASIC-INFO", e);
			throw e;
		}
	}

	@Override
	public FileInfo setFileSize(final OpenContext openContext, final long newSize, final boolean setAllocationSizeOnly) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("SET-FILE-SIZE [size={} | setAlloc={}]: {}", newSize, setAllocationSizeOnly, internalPath);
			FileSystemOperation.runWithStatus(internalPath, () -> {
				try {
					// Both a real resize and an allocation-only change are delegated to the core;
					// space failures become disk-full after a client event.
					return fileService.setFileSize(internalPath, newSize, requestOrigin(), setAllocationSizeOnly);
				} catch (final GenericUserException e) {
					ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
					throw new NTStatusException(-1073741697); // STATUS_DISK_FULL
				}
			});
			// The node is reloaded after the resize, and a directory path fails here with the
			// file-is-a-directory status.
			return toFileInfo(requireFileNode(internalPath), internalPath);
		} catch (final NTStatusException e) {
			logError("SET-FILE-SIZE", e);
			throw e;
		}
	}

	@Override
	public void canDelete(final OpenContext openContext) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("CAN-DELETE: {}", internalPath);
			final FileNode node = lookupNode(internalPath);
			// Checks run in order: a node already pending deletion, then a symlink that does not
			// resolve, then the core's own deletability rule; the first failing check decides the
			// status.
			if (node.isPendingDelete()) {
				throw new NTStatusException(0xC0000022); // STATUS_ACCESS_DENIED
			}
			// An unresolvable symlink is answered with the directory-not-empty status, which
			// blocks its deletion.
			if (node.isSymlink() && !node.isResolvable()) {
				throw new NTStatusException(0xC0000101); // STATUS_DIRECTORY_NOT_EMPTY
			}
			if (!fileService.isDeletable(node, requestOrigin())) {
				System.out.println("------- CAN DELETE WINFSP 2 = " + internalPath);
				throw new NTStatusException(0xC0000022); // STATUS_ACCESS_DENIED
			}
		} catch (final NTStatusException e) {
			logError("CAN-DELETE", e);
			throw e;
		}
	}

	@Override
	public void rename(final OpenContext openContext, final String src, final String dest, final boolean replaceIfDestExists) throws NTStatusException {
		try {
			final String srcInternal = toInternalPath(src);
			final String destInternal = toInternalPath(dest);
			Loggers.systemLogger.trace("RENAME [replace={}]: {} -> {}", replaceIfDestExists, srcInternal, destInternal);
			final Optional<FileNode> destNode = findNode(destInternal);
			// Only an existing destination different from the source needs checks: without
			// replaceIfDestExists it is a collision, and a directory is never replaced. Renaming a
			// path onto itself skips both checks.
			if (destNode.isPresent() && !srcInternal.equals(destInternal)) {
				if (!replaceIfDestExists) {
					throw new NTStatusException(0xC0000035); // OBJECT_NAME_COLLISION
				} else if (destNode.get().isDirectory()) {
					throw new NTStatusException(0xC0000022); // ACCESS_DENIED
				}
			}
			// Core errors are reported against the source path.
			FileSystemOperation.runWithStatus(srcInternal, () -> {
				fileService.renameNode(srcInternal, destInternal, requestOrigin());
				return null;
			});
		} catch (final NTStatusException e) {
			logError("RENAME", e);
			throw e;
		}
	}

	@Override
	public byte[] getSecurity(final OpenContext openContext) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("GET-SECURITY: {}", internalPath);
			final FileNode node = lookupNode(internalPath);
			final byte[] securityDescriptor;
			// The root always returns the fixed protected descriptor; other nodes read theirs
			// through the codec.
			if (internalPath.equals("/")) {
				securityDescriptor = WinFspMetadataCodec.getProtectedDirSd();
			} else {
				securityDescriptor = WinFspMetadataCodec.readSecurityDescriptor(node, fileService);
			}
			if (Loggers.systemLogger.isTraceEnabled()) {
				Loggers.systemLogger.trace("GET-SECURITY RETURNED: {}", SecurityDescriptorHandler.securityDescriptorToString(securityDescriptor));
			}
			return securityDescriptor;
		} catch (final NTStatusException e) {
			logError("GET-SECURITY", e);
			throw e;
		}
	}

	@Override
	public void setSecurity(final OpenContext openContext, final byte[] securityDescriptor) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			if (Loggers.systemLogger.isTraceEnabled()) {
				Loggers.systemLogger.trace("SET-SECURITY [desc={}]: {}", SecurityDescriptorHandler.securityDescriptorToString(securityDescriptor), internalPath);
			}
			// The lookup comes first, so a missing path reports not-found before the root and
			// writability checks run.
			final FileNode node = lookupNode(internalPath);
			// The root's descriptor is fixed, so changing it is refused with the device-error
			// status.
			if (internalPath.equals("/")) {
				throw new NTStatusException(0xC0000185); // STATUS_IO_DEVICE_ERROR
			}
			try {
				// A read-only location in the core surfaces as access denied rather than as the
				// core exception.
				fileService.assertWritable(internalPath);
			} catch (final OperationNotAllowedException e) {
				throw new NTStatusException(0xC0000022); // ACCESS_DENIED
			}
			WinFspMetadataCodec.setSecurityDescriptor(node, securityDescriptor);
			fileService.saveNode(node);
		} catch (final NTStatusException e) {
			logError("SET-SECURITY", e);
			throw e;
		}
	}

	@Override
	public void readDirectory(final OpenContext openContext, final String pattern, final String marker, final Predicate<FileInfo> filler) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("READ-DIRECTORY [pattern={} | marker={}]: {}", pattern, marker, internalPath);
			// Set to false as soon as the filler returns false, meaning WinFsp's buffer is full,
			// and no further entries are offered.
			boolean fillMore = true;
			String currentMarker = marker;
			// The internal root gets no "." or ".." entries. In drive mode the volume root maps to
			// "/" + volumeName, so it does get them, with ".." pointing at the internal root.
			if (!internalPath.equals("/")) {
				final FileNode node = requireDirectoryNode(internalPath);
				//
				// "." - fill if marker is 'null'
				//
				if (currentMarker == null) {
					// The marker names the last entry already returned, so "." is emitted only on
					// the first call.
					fillMore = filler.test(toFileInfo(node, "."));
				}
				//
				// ".." - fill if marker is 'null' || "."
				//
				if (fillMore && (currentMarker == null || currentMarker.equals("."))) {
					// Path.of may use the platform separator, so the parent string is turned back
					// to forward slashes before lookup; for "/docs/a" the parent is "/docs".
					final Path rawParent = Path.of(internalPath).getParent();
					if (rawParent != null) {
						final String internalParent = toForwardSlashes(rawParent.toString());
						fillMore = filler.test(toFileInfo(requireDirectoryNode(internalParent), ".."));
					}
					// Once the dot entries are done, the listing of real children starts from the
					// beginning.
					currentMarker = null; // nullify the marker so we can fill the files
				}
			}
			//
			// fill files
			//
			if (fillMore) {
				// An effectively final copy of the marker, because the lambda below cannot capture
				// the reassigned local.
				final String lambdaMarker = currentMarker;
				// Children are reported by bare name, not full path, and the filler's return value
				// tells the core whether to keep going.
				final Predicate<FileNode> fileNodeFiller = (final FileNode childNode) -> filler.test(toFileInfo(childNode, childNode.getName()));
				FileSystemOperation.runWithStatus(internalPath, () -> {
					fileService.readDirectory(internalPath, lambdaMarker, fileNodeFiller, requestOrigin());
					return null;
				});
			}
		} catch (final NTStatusException e) {
			logError("READ-DIRECTORY", e);
			throw e;
		}
	}

	@Override
	public FileInfo getDirInfoByName(final OpenContext openContext, final String fileName) throws NTStatusException {
		try {
			final String parentPath = toInternalPath(openContext.getPath());
			// The child path is built from the internal parent path, so in drive mode it keeps the
			// volume prefix.
			final String internalPath = FileNode.combinePath(parentPath, fileName);
			Loggers.systemLogger.trace("GET-DIR-INFO-BY-NAME: {}", internalPath);
			// Fails with not-a-directory when the opened path is a file, before the child is
			// looked up.
			requireDirectoryNode(parentPath);
			final FileNode childNode = lookupNode(internalPath);
			// The entry's name is the bare fileName, not its combined path.
			return toFileInfo(childNode, fileName);
		} catch (final NTStatusException e) {
			logError("GET-DIR-INFO-BY-NAME", e);
			throw e;
		}
	}

	@Override
	public byte[] getReparsePointData(final OpenContext openContext) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("GET-REPARSE-POINT-DATA: {}", internalPath);
			final FileNode node = lookupNode(internalPath);
			final EnumSet<FileAttributes> fa = WinFspMetadataCodec.getAttributes(node, fileService);
			// The attribute flag, not the stored reparse data, decides whether this node counts as
			// a reparse point.
			if (!fa.contains(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT)) {
				throw new NTStatusException(0xC0000275); // NOT_A_REPARSE_POINT
			}
			final ReparsePoint reparsePoint = WinFspMetadataCodec.getReparsePoint(node, fileService);
			return reparsePoint.getData();
		} catch (final NTStatusException e) {
			// A missing path is an expected outcome here, so it is rethrown without being logged.
			if (e.getNtStatus() != 0xC0000034) { // OBJECT_NAME_NOT_FOUND
				logError("GET-REPARSE-POINT-DATA", e);
			}
			throw e;
		}
	}

	@Override
	public void setReparsePoint(final OpenContext openContext, final byte[] data, final int reparseTag) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("SET-REPARSE-POINT: {}", internalPath);
			final FileNode node = lookupNode(internalPath);
			// An unresolvable symlink is refused with the directory-not-empty status before the
			// writability check.
			if (node.isSymlink() && !node.isResolvable()) {
				throw new NTStatusException(0xC0000101); // STATUS_DIRECTORY_NOT_EMPTY
			}
			try {
				fileService.assertWritable(internalPath);
			} catch (final OperationNotAllowedException e) {
				throw new NTStatusException(0xC0000022); // ACCESS_DENIED
			}
			// The flag is added to the stored attributes and the point is set, then both are
			// persisted by one saveNode.
			final EnumSet<FileAttributes> fileAttributes = WinFspMetadataCodec.getAttributes(node, fileService);
			fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT);
			WinFspMetadataCodec.setAttributes(node, fileAttributes);
			WinFspMetadataCodec.setReparsePoint(node, new ReparsePoint(data, reparseTag));
			fileService.saveNode(node);
		} catch (final NTStatusException e) {
			logError("SET-REPARSE-POINT", e);
			throw e;
		}
	}

	@Override
	public void deleteReparsePoint(final OpenContext openContext) throws NTStatusException {
		try {
			final String internalPath = toInternalPath(openContext.getPath());
			Loggers.systemLogger.trace("DELETE-REPARSE-POINT: {}", internalPath);
			final FileNode node = lookupNode(internalPath);
			try {
				// Writability is checked before the attribute test, so a read-only location
				// reports access denied even for a node that is not a reparse point.
				fileService.assertWritable(internalPath);
			} catch (final OperationNotAllowedException e) {
				throw new NTStatusException(0xC0000022); // ACCESS_DENIED
			}
			final EnumSet<FileAttributes> fileAttributes = WinFspMetadataCodec.getAttributes(node, fileService);
			if (!fileAttributes.contains(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT)) {
				throw new NTStatusException(0xC0000275); // NOT_A_REPARSE_POINT
			}
			fileAttributes.remove(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT);
			WinFspMetadataCodec.setAttributes(node, fileAttributes);
			// The cast picks the ReparsePoint overload of setReparsePoint, clearing the stored
			// point.
			WinFspMetadataCodec.setReparsePoint(node, (ReparsePoint) null);
			fileService.saveNode(node);
		} catch (final NTStatusException e) {
			logError("DELETE-REPARSE-POINT", e);
			throw e;
		}
	}

	/*
	 * internal
	 */

	private FileNode requireFileNode(final String internalPath) throws NTStatusException {
		// Same status mapping as lookupNode, plus the file-is-a-directory status for anything that
		// is not a file.
		final FileNode node = lookupNode(internalPath);
		if (!node.isFile()) {
			throw new NTStatusException(0xC00000BA); // STATUS_FILE_IS_A_DIRECTORY
		}
		return node;
	}

	/**
	 * Loads a node while applying the given access and modification times, where null leaves that
	 * time unchanged. It maps core failures to NT statuses: missing path to not-found, other
	 * runtime failures to unexpected I/O, and refused operations to access denied.
	 */
	private FileNode loadNodeWithTimes(final String internalPath, final Instant at, final Instant mt, final boolean failOnDirectory) throws NTStatusException {
		try {
			final FileNode node = fileService.loadNode(internalPath, at, mt, failOnDirectory, true, requestOrigin());
			// The core also receives failOnDirectory, but the directory case is checked again here
			// so it always yields the file-is-a-directory status.
			if (failOnDirectory && node.isDirectory()) {
				throw new NTStatusException(0xC00000BA); // STATUS_FILE_IS_A_DIRECTORY
			}
			return node;
		} catch (final InternalErrorException e) {
			throw new NTStatusException(-1073741772); // STATUS_OBJECT_NAME_NOT_FOUND
		} catch (final RuntimeException e) {
			e.printStackTrace();
			throw new NTStatusException(-1073741591); // STATUS_UNEXPECTED_IO_ERROR
		} catch (final OperationNotAllowedException e) {
			// Only FILE_SYSTEM refusals also raise a NOT_ALLOWED client event; every subtype maps
			// to access denied.
			if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
				ClientEventHooks.getInstance().onError(internalPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
			}
			throw new NTStatusException(0xC0000022); // STATUS_ACCESS_DENIED
		}
	}

	/**
	 * Like lookupNode, but a node that is not a directory fails with the not-a-directory status.
	 */
	private FileNode requireDirectoryNode(final String internalPath) throws NTStatusException {
		final FileNode node = lookupNode(internalPath);
		if (!node.isDirectory()) {
			throw new NTStatusException(-1073741565); // STATUS_NOT_A_DIRECTORY
		}
		return node;
	}

	/**
	 * Strict lookup: a missing path (InternalErrorException) becomes not-found, other runtime
	 * failures print their trace and become unexpected I/O, and a refused operation becomes access
	 * denied.
	 */
	private FileNode lookupNode(final String internalPath) throws NTStatusException {
		try {
			return fileService.getNode(internalPath, requestOrigin());
		} catch (final InternalErrorException e) {
			throw new NTStatusException(-1073741772); // STATUS_OBJECT_NAME_NOT_FOUND
		} catch (final RuntimeException e) {
			e.printStackTrace();
			throw new NTStatusException(-1073741591); // STATUS_UNEXPECTED_IO_ERROR
		} catch (final OperationNotAllowedException e) {
			throw new NTStatusException(0xC0000022); // STATUS_ACCESS_DENIED
		}
	}

	/**
	 * Lenient lookup: the same mapping as lookupNode, except that a missing path becomes an empty
	 * Optional, so callers can test for existence.
	 */
	private Optional<FileNode> findNode(final String internalPath) throws NTStatusException {
		try {
			return Optional.of(fileService.getNode(internalPath, requestOrigin()));
		} catch (final InternalErrorException e) {
			return Optional.empty();
		} catch (final OperationNotAllowedException e) {
			throw new NTStatusException(0xC0000022); // STATUS_ACCESS_DENIED
		} catch (final RuntimeException e1) {
			e1.printStackTrace();
			throw new NTStatusException(-1073741591); // STATUS_UNEXPECTED_IO_ERROR
		}
	}

	/**
	 * The second argument becomes the FileInfo's name through toWindowsPath, so callers pass "."
	 * or ".." or a bare child name for directory entries and a full path elsewhere.
	 */
	private FileInfo toFileInfo(final FileNode node, final String internalPath) {
		final FileInfo info = new FileInfo(toWindowsPath(internalPath));
		final EnumSet<FileAttributes> fa = WinFspMetadataCodec.getAttributes(node, fileService);
		if (node.isDirectory()) {
			// Directories never report READONLY, even when that flag is stored on the node.
			fa.remove(FileAttributes.FILE_ATTRIBUTE_READONLY);
		}
		info.getFileAttributes().addAll(fa);
		// Allocation size is reported equal to the file size, so no extra allocated space is ever
		// shown.
		info.setAllocationSize(node.getSize());
		info.setFileSize(node.getSize());
		info.setCreationTime(WinSysTime.fromInstant(node.getCreatedTime()));
		info.setLastAccessTime(WinSysTime.fromInstant(node.getAccessTime()));
		info.setLastWriteTime(WinSysTime.fromInstant(node.getModifiedTime()));
		info.setChangeTime(WinSysTime.fromInstant(node.getModifiedTime())); // the same as modification
		info.setReparseTag(WinFspMetadataCodec.getReparsePoint(node, fileService).getTag());
		info.setIndexNumber(node.getIndexNumber());
		return info;
	}

	/**
	 * Swaps backslashes for forward slashes and, in drive mode, adds the volume prefix. With
	 * volumeName "docs", "\\a\\b.txt" becomes "/docs/a/b.txt" and "\\" becomes "/docs"; in default
	 * mode "\\a" becomes "/a".
	 */
	private String toInternalPath(final String windowsPath) {
		final String path = toForwardSlashes(windowsPath);
		if (driveMode) {
			if (path.equals("/")) {
				return "/" + volumeName;
			} else {
				return "/" + volumeName + path;
			}
		} else {
			return path;
		}
	}

	/**
	 * Inverse of toInternalPath. With volumeName "docs" in drive mode, "/docs" becomes "\\" and
	 * "/docs/a" loses its first five characters to give "\\a". A relative name such as "." or
	 * "report.txt" has no slash and is returned unchanged.
	 */
	private String toWindowsPath(final String internalPath) {
		if (driveMode && internalPath.equals("/" + volumeName)) {
			return "\\";
		} else if (driveMode && internalPath.startsWith("/" + volumeName)) {
			return toBackslashes(internalPath.substring(volumeName.length() + 1));
		} else {
			return toBackslashes(internalPath);
		}
	}

	private static String toForwardSlashes(final String path) {
		return path.replace('\\', '/');
	}

	private static String toBackslashes(final String path) {
		return path.replace('/', '\\');
	}

	/**
	 * Only the low two bits of grantedAccess matter: 0 or 1 give true, 2 or 3 give false. For
	 * example, 0x120089 & 3 = 1 gives true, and 0x12019F & 3 = 3 gives false.
	 */
	private static boolean hasFlagBit(final int grantedAccess) {
	    return switch (grantedAccess & 3) {
	      case 1 -> true;
	      case 2 -> false;
	      case 3 -> false;
	      default -> true;
	    };
	}

	/**
	 * Logs only when trace is enabled, printing the status in hex: 0xC0000022 prints as
	 * "0xC0000022", because %X prints a negative int as its unsigned bit pattern.
	 */
	private static void logError(final String operation, final NTStatusException error) {
		if (Loggers.systemLogger.isTraceEnabled()) {
			Loggers.systemLogger.trace("{} ERROR {}", operation, String.format("0x%X", error.getNtStatus()), error);
		}
	}

}
