package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.Time;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.error.ZalnetiaCoreError;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.OutdatedVersionNotifier;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.InvalidArchivalStateException;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jnr.constants.platform.OpenFlags;
import jnr.ffi.Pointer;
import jnr.ffi.types.gid_t;
import jnr.ffi.types.mode_t;
import jnr.ffi.types.off_t;
import jnr.ffi.types.size_t;
import jnr.ffi.types.uid_t;
import jnr.posix.util.Platform;

import ru.serce.jnrfuse.ErrorCodes;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.flags.AccessConstants;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;
import ru.serce.jnrfuse.struct.Timespec;

public class ZalnetiaFileSystem extends ZalnetiaFuseBase {

    public static final boolean DEBUG = false;
    private static final int fsId = ZalnetiaEnv.DEV_MODE.asBool()
        ? (ZalnetiaEnv.DEV_EXTRA_MODE.asBool()
        ? "zalnetia-dev-extra".hashCode()
        : "zalnetia-dev".hashCode())
        : "zalnetia".hashCode();
    private final FileSystemCore core;
    private final String basePath;
    private final boolean customOrigin;

    public ZalnetiaFileSystem(FileSystemCore core, String basePath, boolean customOrigin) {
        this.core = core;
        this.basePath = basePath;
        this.customOrigin = customOrigin;
    }

    private String resolvePath(String path) {
        return basePath != null
            ? path.equals("/")
            ? "/" + basePath
            : "/" + basePath + path
            : path;
    }

    public Path getMountPath() {
        return mountPath;
    }

    private RequestOrigin requestOrigin() {
        return customOrigin ? RequestOrigin.FS_CUSTOM : RequestOrigin.FS_DEFAULT;
    }

    @Override
    public int getattr(String path, FileStat stat) {
        var realPath = resolvePath(path);
        try {
            var node = core.getNode(realPath, requestOrigin());
            var lastAccessTime = node.getLastAccessTime();
            var lastModificationTime = node.getLastModificationTime();
            var created = node.getCreationTime();

            var context = getFuseContext();
            if (context == null) {
                System.err.println("context == null");
                return -ErrorCodes.EIO();
            }

            if (!realPath.equals("/") && !realPath.equals(".")) {
                stat.st_uid.set(context.uid.get());
                stat.st_gid.set(context.gid.get());
                if (node.isDirectory() || node.isVirtualDirectory()) {
                    stat.st_mode.set(FileStat.S_IFDIR | core.getMode(node));
                } else {
                    stat.st_mode.set(FileStat.S_IFREG | core.getMode(node));
                }
                stat.st_atim.tv_sec.set(lastAccessTime.getEpochSecond());
                stat.st_atim.tv_nsec.set(lastAccessTime.getNano());
                stat.st_mtim.tv_sec.set(lastModificationTime.getEpochSecond());
                stat.st_mtim.tv_nsec.set(lastModificationTime.getNano());
                stat.st_ctim.tv_sec.set(lastModificationTime.getEpochSecond());
                stat.st_ctim.tv_nsec.set(lastModificationTime.getNano());
                if (stat.st_birthtime != null) {
                    stat.st_birthtime.tv_sec.set(created.getEpochSecond());
                    stat.st_birthtime.tv_nsec.set(created.getNano());
                }
                stat.st_nlink.set(1);
                if (node.hasSize()) {
                    stat.st_size.set(node.getSize());
                    stat.st_blocks.set(node.getSize() / 512 + 1);
                }
                stat.st_blksize.set(4096);
            } else {
                stat.st_uid.set(context.uid.get());
                stat.st_gid.set(context.gid.get());
                stat.st_mode.set(FileStat.S_IFDIR | 0744);
                stat.st_nlink.set(1);
                stat.st_atim.tv_sec.set(lastAccessTime.getEpochSecond());
                stat.st_atim.tv_nsec.set(lastAccessTime.getNano());
                stat.st_mtim.tv_sec.set(lastModificationTime.getEpochSecond());
                stat.st_mtim.tv_nsec.set(lastModificationTime.getNano());
                stat.st_ctim.tv_sec.set(lastModificationTime.getEpochSecond());
                stat.st_ctim.tv_nsec.set(lastModificationTime.getNano());
                if (stat.st_birthtime != null) {
                    stat.st_birthtime.tv_sec.set(created.getEpochSecond());
                    stat.st_birthtime.tv_nsec.set(created.getNano());
                }
            }
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "getAttr", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        return 0;
    }

    @Override
    public int readlink(String path, Pointer buffer, long size) {
        return -ErrorCodes.EAFNOSUPPORT();
    }

    @Override
    public int create(String path, @mode_t long mode, FuseFileInfo fi) {
        var realPath = resolvePath(path);
        var context = getFuseContext();
        if (context == null) {
            return -ErrorCodes.EIO();
        }
        try {
            var now = Time.currentMonotonicMillis();
            try {
                var newFileNode = core.createFile(realPath, mode, now, requestOrigin());
                if (newFileNode == null) {
                    return -ErrorCodes.EEXIST();
                }
                // a node with another timestamp already existed
                if (newFileNode.getCreationTimestamp() != now) {
                    return -ErrorCodes.EEXIST();
                }
                if (fi != null) {
                    return openNode(realPath, newFileNode, fi);
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (NoLockAvailableException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_LOCK, e.getMessage());
            return -ErrorCodes.ENOLCK();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (RetryException e) {
            return -ErrorCodes.ENOENT();
        } catch (NotADirectoryException e) {
            return -ErrorCodes.ENOTDIR();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (RuntimeException | IOException e) {
            Loggers.systemLogger.error("Exception on {} - {}", "create", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
    }

    @Override
    public int mkdir(String path, @mode_t long mode) {
        var realPath = resolvePath(path);
        var context = getFuseContext();
        if (context == null) {
            return -ErrorCodes.EIO();
        }
        try {

            var now = Time.currentMonotonicMillis();
            try {
                var newFileNode = core.createDirectory(realPath, mode, now, requestOrigin());
                if (newFileNode == null) {
                    return 0;
                }
                // a node with another timestamp already existed
                if (newFileNode.getCreationTimestamp() != now) {
                    return -ErrorCodes.EEXIST();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (NoLockAvailableException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_LOCK, e.getMessage());
            return -ErrorCodes.ENOLCK();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (RetryException e) {
            return -ErrorCodes.ENOENT();
        } catch (NotADirectoryException e) {
            return -ErrorCodes.ENOTDIR();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (RuntimeException | IOException e) {
            Loggers.systemLogger.error("Exception on {} - {}", "mkdir", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
        return 0;
    }

    @Override
    public int access(String path, int mask) {
        var realPath = resolvePath(path);

        int accessWrite = AccessConstants.W_OK & mask;
        int accessRead = AccessConstants.R_OK & mask;
        int accessExecute = AccessConstants.X_OK & mask;
        try {
            // Only the owner permission bits of the mode are checked.
            var metaData = core.getNode(realPath, requestOrigin());
            var mode = core.getMode(metaData);
            if (accessWrite > 0 && (mode & 0x80) == 0) {
                return -ErrorCodes.EACCES();
            }
            if (accessRead > 0 && (mode & 0x100) == 0) {
                return -ErrorCodes.EACCES();
            }
            if (accessExecute > 0 && (mode & 0x40) == 0) {
                return -ErrorCodes.EACCES();
            }
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "access", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        return 0;
    }

    @Override
    public int utimens(String path, Timespec[] timespec) {
        // touch
        var realPath = resolvePath(path);
        if (realPath.equals("/")) {
            return -ErrorCodes.EPERM();
        }
        try {
            Instant now = null;
            Instant lastAccessTime, lastModificationTime;
            if (timespec != null) {
                now = Instant.now();
                lastAccessTime = Instant.ofEpochSecond(timespec[0].tv_sec.longValue(),
                    timespec[0].tv_nsec.longValue());
                lastModificationTime = Instant.ofEpochSecond(timespec[1].tv_sec.longValue(),
                    timespec[1].tv_nsec.longValue());
                // times in the future are clamped to now
                if (lastAccessTime.isAfter(now)) {
                    lastAccessTime = now;
                }
                if (lastModificationTime.isAfter(now)) {
                    lastModificationTime = now;
                }
            } else {
                now = Instant.now();
                lastAccessTime = now;
                lastModificationTime = now;
            }
            var metaData =
                core.setTimes(realPath, lastAccessTime, lastModificationTime, false, true, requestOrigin());
            core.saveNode(metaData);
        } catch (MetadataNotFoundException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "utimens", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        }
        return 0;
    }

    @Override
    public int unlink(String path) {
        var realPath = resolvePath(path);
        try {
            try {
                core.delete(realPath, requestOrigin());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (NoLockAvailableException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_LOCK, e.getMessage());
            return -ErrorCodes.ENOLCK();
        } catch (NotEmptyException e) {
            return -ErrorCodes.ENOTEMPTY();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (UserErrorWithCauseAndDetail e) {
            return -ErrorCodes.EIO();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "unlink", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
        return 0;
    }

    @Override
    public int rmdir(String path) {
        var realPath = resolvePath(path);
        try {
            try {
                var node = core.getNode(realPath, requestOrigin());
                if (node.isDirectory() && !node.isEmpty()) {
                    return -ErrorCodes.ENOTEMPTY();
                }
                core.delete(realPath, requestOrigin());
            } catch (Exception e) {
                if (!(e instanceof NotEmptyException)) {
                    e.printStackTrace();
                }
                throw e;
            }
        } catch (NoLockAvailableException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_LOCK, e.getMessage());
            return -ErrorCodes.ENOLCK();
        } catch (NotEmptyException e) {
            return -ErrorCodes.ENOTEMPTY();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (UserErrorWithCauseAndDetail e) {
            return -ErrorCodes.EIO();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "rmdir", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
        return 0;
    }

    @Override
    public int readdir(String path, Pointer buffer, FuseFillDir filter, @off_t long offset,
                       FuseFileInfo fi) {

        var realPath = resolvePath(path);
        try {
            filter.apply(buffer, ".", null, 0);
            filter.apply(buffer, "..", null, 0);
            var files = core.listChildren(realPath, requestOrigin());
            for (var file : files) {
                filter.apply(buffer, file.getName(), null, 0);
            }
        } catch (MetadataNotFoundException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOENT();
        } catch (NotADirectoryException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOTDIR();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "readdir", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        return 0;
    }

    @Override
    public int opendir(String path, FuseFileInfo fi) {
        return 0;
    }

    @Override
    public int symlink(String oldPath, String newPath) {
        return -ErrorCodes.EPERM();
    }

    @Override
    public int rename(String oldName, String newName) {
        var oldRealPath = resolvePath(oldName);
        var newRealPath = resolvePath(newName);
        try {
            try {
                core.rename(oldRealPath, newRealPath, requestOrigin());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (NoLockAvailableException e) {
            ErrorReporter.getInstance().onError(oldRealPath, ZalnetiaCoreError.NO_LOCK, e.getMessage());
            return -ErrorCodes.ENOLCK();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(oldRealPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (SerializedException e) {
            return -ErrorCodes.EXDEV();
        } catch (NotEmptyException e) {
            return -ErrorCodes.ENOTEMPTY();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(newRealPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (RuntimeException | IOException e) {
            Loggers.systemLogger.error("Exception on {} - {}", "rename", oldRealPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
        return 0;
    }

    @Override
    public int link(String oldPath, String newPath) {
        return -ErrorCodes.EPERM();
    }

    @Override
    public int chmod(String path, @mode_t long mode) {
        var realPath = resolvePath(path);
        if (realPath.equals("/")) {
            return -ErrorCodes.EIO();
        }
        try {
            core.setMode(realPath, mode, requestOrigin());
        } catch (MetadataNotFoundException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            e.printStackTrace();
            return -ErrorCodes.EACCES();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "chmod", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        }
        return 0;
    }

    @Override
    public int chown(String path, @uid_t long uid, @gid_t long gid) {
        var realPath = resolvePath(path);
        if (realPath.equals("/")) {
            return -ErrorCodes.EPERM();
        }
        var context = getFuseContext();
        if (context == null) {
            return -ErrorCodes.EIO();
        }

        try {
            core.getNode(realPath, requestOrigin());
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "chown", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        return 0;
    }

    @Override
    public int truncate(String path, @off_t long size) {
        var realPath = resolvePath(path);
        try {
            try {
                core.truncate(realPath, size, requestOrigin());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (StorageLimitExceededException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.STORAGE_LIMIT, e.getDetail());
            return -ErrorCodes.ENOSPC();
        } catch (DownloadQuotaExceededException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.DOWNLOAD_QUOTA, e.getDetail());
            return -ErrorCodes.ENOSPC();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (IOException e) {
            return -ErrorCodes.EIO();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (GenericUserException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
            return -ErrorCodes.ENOSPC();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "truncate", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EACCES();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        } catch (InvalidNamespaceException e) {
            return -ErrorCodes.EACCES();
        } catch (InvalidArchivalStateException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.INVALID_OBJECT_STATE, e.getDetail());
            return -ErrorCodes.EIO();
        }
        return 0;
    }

    @Override
    public int open(String path, FuseFileInfo fi) {
        var realPath = resolvePath(path);
        try {
            var node = core.getNode(realPath, requestOrigin());
            return this.openNode(realPath, node, fi);
        } catch (MetadataNotFoundException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
    }

    private int openNode(String path, FileNode node, FuseFileInfo fi) {
        int flags = fi.flags.get() & OpenFlags.O_ACCMODE.intValue();
        boolean forReading = !(flags == OpenFlags.O_WRONLY.intValue() || flags == OpenFlags.O_RDWR.intValue());
        try {
            if (node.isDirectoryNode()) {
                return -ErrorCodes.EISDIR();
            }
            try {
                long handle;
                handle = this.core.openFile(path, node, forReading, requestOrigin()).getHandle();
                fi.fh.set(handle);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance()
                .onError(path, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.ENETDOWN();
        } catch (MetadataNotFoundException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOENT();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(path, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(path, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EACCES();
        } catch (RuntimeException | IOException e) {
            Loggers.systemLogger.error("Exception on {} - {}", "open", path, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
        return 0;
    }

    @Override
    public int read(String path, Pointer buffer, @size_t long size, @off_t long offset,
                    FuseFileInfo fi) {
        var realPath = resolvePath(path);
        try {
            try {
                return core.read(realPath, new DataBuffer(buffer, (int) size), offset,
                    fi.fh.get(), requestOrigin());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (IOException e) {
            return -ErrorCodes.EIO();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (StorageLimitExceededException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.STORAGE_LIMIT, e.getDetail());
            return -ErrorCodes.ENOSPC();
        } catch (DownloadQuotaExceededException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.DOWNLOAD_QUOTA, e.getDetail());
            return -ErrorCodes.ENOSPC();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (GenericUserException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_READ, e.getMessage());
            return -ErrorCodes.ENOSPC();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "read", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        } catch (InvalidNamespaceException e) {
            return -ErrorCodes.EACCES();
        } catch (InvalidFileHandleException e) {
            return -ErrorCodes.EBADF();
        } catch (InvalidArchivalStateException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.INVALID_OBJECT_STATE, e.getDetail());
            return -ErrorCodes.EIO();
        }
    }

    @Override
    public int write(String path, Pointer buffer, @size_t long size, @off_t long offset,
                     FuseFileInfo fi) {

        var realPath = resolvePath(path);
        if ((fi.flags.get() & OpenFlags.O_ACCMODE.intValue())
            != OpenFlags.O_WRONLY.intValue() &&
            (fi.flags.get() & OpenFlags.O_ACCMODE.intValue())
                != OpenFlags.O_RDWR.intValue()) {
            return -ErrorCodes.EPERM();
        }
        try {
            try {
                core.write(realPath, new DataBuffer(buffer, (int) size),
                    offset, requestOrigin(), fi.fh.get());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -ErrorCodes.EIO();
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (GenericUserException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
            return -ErrorCodes.ENOSPC();
        } catch (StorageLimitExceededException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.STORAGE_LIMIT, e.getDetail());
            return -ErrorCodes.ENOSPC();
        } catch (DownloadQuotaExceededException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.DOWNLOAD_QUOTA, e.getDetail());
            return -ErrorCodes.ENOSPC();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (NoLockAvailableException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_LOCK, e.getMessage());
            return -ErrorCodes.ENOLCK();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "write", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        } catch (InvalidNamespaceException e) {
            return -ErrorCodes.EACCES();
        } catch (InvalidFileHandleException e) {
            return -ErrorCodes.EBADF();
        } catch (InvalidArchivalStateException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.INVALID_OBJECT_STATE, e.getDetail());
            return -ErrorCodes.EIO();
        }
        return (int) size;
    }

    @Override
    public int statfs(String path, Statvfs statvfs) {
        var realPath = resolvePath(path);
        long totalSpace;
        long freeSpace;
        if (realPath.equals("/")) {
            totalSpace = core.getTotalSpace();
            freeSpace = core.getUsedSpace();
        } else {
            totalSpace = core.getPathTotalSpace(realPath, requestOrigin());
            freeSpace = core.getPathUsedSpace(realPath, requestOrigin());
        }
        int blockSize = 4096;
        int fragmentSize = 4096;
        var totalBlocks = (totalSpace / blockSize);
        var freeBlocks = (freeSpace / blockSize);
        statvfs.f_bsize.set(blockSize);
        statvfs.f_frsize.set(fragmentSize);
        statvfs.f_blocks.set(totalBlocks);
        statvfs.f_bfree.set(totalBlocks - freeBlocks);
        statvfs.f_bavail.set(totalBlocks - freeBlocks);
        statvfs.f_fsid.set(fsId);
        statvfs.f_namemax.set(32768);
        return 0;
    }

    @Override
    public int flush(String path, FuseFileInfo fi) {
        var realPath = resolvePath(path);
        try {
            try {
                core.flush(realPath, false, fi.fh.get(), requestOrigin());
            } catch (RuntimeException | MetadataNotFoundException e) {
                e.printStackTrace();
                throw e;
            }
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (SyncFailedException e) {
            return -ErrorCodes.ENOSPC();
        } catch (IOException e) {
            return -ErrorCodes.EIO();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (GenericUserException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
            return -ErrorCodes.ENOSPC();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "flush", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        } catch (InvalidFileHandleException e) {
            return -ErrorCodes.EBADF();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.EEXIST();
        }
        return 0;
    }

    @Override
    public int release(String path, FuseFileInfo fi) {
        var realPath = resolvePath(path);
        var forReading = (fi.flags.get() & OpenFlags.O_ACCMODE.intValue()) != OpenFlags.O_WRONLY.intValue()
            && (fi.flags.get() & OpenFlags.O_ACCMODE.intValue()) != OpenFlags.O_RDWR.intValue();
        try {
            try {
                core.release(realPath, forReading, fi.fh.get(), requestOrigin());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (IOException e) {
            return -ErrorCodes.EIO();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "release", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.PERMISSION)) {
                return -ErrorCodes.EACCES();
            }
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        }
        return 0;
    }

    @Override
    public int fsync(String path, int isFdataSync, FuseFileInfo fi) {
        var realPath = resolvePath(path);
        try {
            try {
                core.flush(realPath, false, fi.fh.get(), requestOrigin());
            } catch (RuntimeException | MetadataNotFoundException e) {
                e.printStackTrace();
                throw e;
            }
        } catch (AccountSuspendedException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.SUSPENDED, e.getMessage());
            return -ErrorCodes.EACCES();
        } catch (SyncFailedException e) {
            return -ErrorCodes.ENOSPC();
        } catch (IOException e) {
            return -ErrorCodes.EIO();
        } catch (NoInternetConnectionException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_CONNECTION, e.getMessage());
            return -ErrorCodes.EHOSTUNREACH();
        } catch (GenericUserException e) {
            ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NO_DISK_SPACE_ON_WRITE, e.getMessage());
            return -ErrorCodes.ENOSPC();
        } catch (RuntimeException e) {
            Loggers.systemLogger.error("RuntimeException on {} - {}", "fsync", realPath, e);
            return -ErrorCodes.ENOTRECOVERABLE();
        } catch (OperationNotAllowedException e) {
            if (e.getSubType().equals(OperationNotAllowedException.SubType.FILE_SYSTEM)) {
                ErrorReporter.getInstance().onError(realPath, ZalnetiaCoreError.NOT_ALLOWED, e.getMessage());
            }
            return -ErrorCodes.EPERM();
        } catch (OutdatedMetadataError e) {
            OutdatedVersionNotifier.sendNotification(e.getValue());
            return -ErrorCodes.EPERM();
        } catch (InvalidFileHandleException e) {
            return -ErrorCodes.EBADF();
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.EEXIST();
        }
        return 0;
    }

    @Override
    public int setxattr(String path, String name, Pointer value, @size_t long size, int flags) {
        if (name.startsWith("system.posix_acl_")) {
            // access lists are not kept: cp -p and mv set the mode with chmod instead
            return -ErrorCodes.EOPNOTSUPP();
        }
        var realPath = resolvePath(path);
        if (realPath.equals("/")) {
            return -ErrorCodes.EPERM();
        }
        FileNode metaData;
        try {
            metaData = core.getNode(realPath, requestOrigin());
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        try {
            core.checkModifiable(realPath);
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        Map<String, byte[]> properties = metaData.getExtendedAttributes();
        // flag 1: create only, flag 2: replace only
        if (properties != null && (flags & 1) == 1
            && properties.containsKey(name)) {
            return -ErrorCodes.EEXIST();
        }
        if ((flags & 2) == 2 &&
            (properties == null || !properties.containsKey(name))) {

            return -(Platform.IS_MAC ? 93 : ErrorCodes.ENODATA());
        }
        byte[] bytes = new byte[(int) size];
        value.get(0, bytes, 0, (int) size);
        if (properties == null) {
            properties = new ConcurrentHashMap<>();
        }
        properties.put(name, bytes);
        metaData.setExtendedAttributes(properties, true);
        core.saveNode(metaData);
        return 0;
    }

    @Override
    public int getxattr(String path, String name, Pointer value, @size_t long size) {
        var realPath = resolvePath(path);
        FileNode metaData;
        try {
            metaData = core.getNode(realPath, requestOrigin());
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        byte[] bytes = metaData.getExtendedAttributes() == null ? null : metaData.getExtendedAttributes().get(name);
        if (bytes == null) {
            return -(Platform.IS_MAC ? 93 : ErrorCodes.ENODATA());
        }
        if (value == null) {
            ByteBuffer buf = ByteBuffer.wrap(new byte[bytes.length]);
            Pointer.wrap(jnr.ffi.Runtime.getSystemRuntime(), buf);
            return bytes.length;
        }
        if (size < bytes.length) {
            return -ErrorCodes.ERANGE();
        }
        value.put(0, bytes, 0, bytes.length);
        return bytes.length;
    }

    @Override
    public int listxattr(String path, Pointer namebuf, @size_t long size) {
        var realPath = resolvePath(path);
        FileNode metaData;
        try {
            metaData = core.getNode(realPath, requestOrigin());
        } catch (MetadataNotFoundException e) {
            e.printStackTrace();
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }

        if (metaData.getExtendedAttributes() == null) {
            return 0;
        }
        List<String> names = new LinkedList<>();
        int totalLength = 0;
        for (String key : metaData.getExtendedAttributes().keySet()) {
            names.add(key);
            totalLength += key.getBytes(StandardCharsets.UTF_8).length;
            totalLength += 1;
        }

        if (totalLength == 0) {
            return 0;
        }

        if (size <= 0) {
            return totalLength;
        }

        if (size < totalLength) {
            return -ErrorCodes.ERANGE();
        }

        int offset = 0;
        if (namebuf == null) {
            return -ErrorCodes.ERANGE();
        }
        for (String key : metaData.getExtendedAttributes().keySet()) {
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            try {
                namebuf.put(offset, bytes, 0, bytes.length);
                namebuf.putByte(offset + bytes.length, (byte) 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            offset += bytes.length;
            offset += 1;
        }
        return offset;
    }

    @Override
    public int removexattr(String path, String name) {
        var realPath = resolvePath(path);
        if (realPath.equals("/")) {
            return -ErrorCodes.EPERM();
        }
        FileNode metaData;
        try {
            metaData = core.getNode(realPath, requestOrigin());
        } catch (MetadataNotFoundException e) {
            return -ErrorCodes.ENOENT();
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        try {
            core.checkModifiable(realPath);
        } catch (OperationNotAllowedException e) {
            return -ErrorCodes.EACCES();
        }
        Map<String, byte[]> properties = metaData.getExtendedAttributes();
        if (properties != null && properties.remove(name) != null) {
            metaData.setExtendedAttributes(properties, true);
        }
        core.saveNode(metaData);
        return 0;
    }

    @Override
    public void destroy(Pointer initData) {
        Loggers.systemLogger.info("DESTROY OPERATION CALLED - UNMOUNTING FILE SYSTEM!");
    }
}
