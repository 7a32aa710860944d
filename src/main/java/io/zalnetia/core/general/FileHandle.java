/*
 * Wraps one open file of a FileSystemCore: the static open method asks the core for a lease and
 * builds the handle from the lease's handle id and metadata. Reads, writes, truncation and flushes
 * are then forwarded to the same core together with the stored path and origin. Close hands the
 * path, the read-only flag and the handle id back to the core. The constructor is private, so a
 * handle exists only after openFile has returned, and because the class is AutoCloseable,
 * try-with-resources can make sure close runs.
 */
package io.zalnetia.core.general;

import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.VersionNotFoundException;
import io.zalnetia.DownloadQuotaExceededException;
import io.zalnetia.InvalidNamespaceException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.GenericUserException;
import io.zalnetia.StorageLimitExceededException;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.general.exceptions.AccountSuspendedException;
import io.zalnetia.core.general.exceptions.InvalidArchivalStateException;
import io.zalnetia.core.general.exceptions.InvalidFileHandleException;
import io.zalnetia.core.general.exceptions.NoInternetConnectionException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.io.IOException;
import java.util.Objects;

public class FileHandle implements AutoCloseable {

    private final FileSystemCore store;
    private final String path;
    private final boolean readOnly;
    /**
     * Id from the lease; read, write, flush and close pass it back to the core, but truncate does
     * not.
     */
    private final long handleId;
    /**
     * Metadata as returned by the lease at open time; nothing in this class updates it after
     * writes or truncation.
     */
    private final FileNode metadata;

    private final RequestOrigin origin;

    /**
     *
     * @param fs filesystem core.
     * @param path the path to the file
     * @param readOnly true, if the {@code FileHandle} will be used to read the file contents otherwise it should be set to {@code false}.
     * @param origin the request origin of the operation
     * @throws NoInternetConnectionException
     * @throws MetadataNotFoundException
     * @throws AccountSuspendedException
     * @throws OutdatedMetadataError
     * @throws OperationNotAllowedException
     * @throws IOException
     */
    public static FileHandle open(FileSystemCore fs, String path, FileNode metadata, boolean readOnly, RequestOrigin origin)
            throws NoInternetConnectionException, MetadataNotFoundException, AccountSuspendedException,
            OutdatedMetadataError, OperationNotAllowedException, IOException {

        // The core receives the caller's metadata, but the handle stores the metadata from the
        // returned lease, not the argument.
        var lease = fs.openFile(path, metadata, readOnly, origin);

        return new FileHandle(
                fs,
                path,
                readOnly,
                lease.getHandleId(),
                lease.getMetadata(),
                origin
        );
    }

    private FileHandle(FileSystemCore store, String path, boolean readOnly, long handleId, FileNode metadata, RequestOrigin origin) {
        // Store and path are required and a null throws NullPointerException here, while metadata
        // and origin are kept as given, even if null.
        this.store = Objects.requireNonNull(store);
        this.path = Objects.requireNonNull(path);
        this.readOnly = readOnly;
        this.handleId = handleId;
        this.metadata = metadata;

        this.origin = origin;
    }

    public FileNode getMetadata() {
        return metadata;
    }

    public int read(DataBuffer buffer, long offset)
            throws NoInternetConnectionException, MetadataNotFoundException, AccountSuspendedException, GenericUserException,
            OutdatedMetadataError, IOException, DownloadQuotaExceededException, OperationNotAllowedException, StorageLimitExceededException, InvalidNamespaceException,
            InvalidFileHandleException, InvalidArchivalStateException {
        return store.read(path, buffer, offset, handleId, origin);
    }

    public int truncate(long size)
            throws NoInternetConnectionException, MetadataNotFoundException, AccountSuspendedException,
            GenericUserException, OutdatedMetadataError, IOException, DownloadQuotaExceededException, OperationNotAllowedException, StorageLimitExceededException, InvalidNamespaceException, InvalidArchivalStateException {
        // Forwards only path, size and origin; the handle id is not part of this call.
        return store.truncate(path, size, origin);
    }

    public void write(DataBuffer buffer, long offset) throws NoInternetConnectionException, MetadataNotFoundException,
            AccountSuspendedException, GenericUserException, OutdatedMetadataError, IOException,
            DownloadQuotaExceededException, VersionNotFoundException, OperationNotAllowedException, StorageLimitExceededException, InvalidNamespaceException,
            InvalidFileHandleException, InvalidArchivalStateException, NoLockAvailableException {
        // The argument order differs from read: origin comes before the handle id.
        store.write(path, buffer, offset, origin, handleId);
    }

    public int flush(boolean metadata)
            throws NoInternetConnectionException, MetadataNotFoundException, AccountSuspendedException,
            GenericUserException, OutdatedMetadataError, IOException, OperationNotAllowedException, InvalidFileHandleException {
        // The metadata parameter shadows the field of the same name, so the core receives this
        // boolean, not the stored FileNode.
        return store.flush(path, metadata, handleId, origin);
    }

    @Override
    public void close() throws NoInternetConnectionException, MetadataNotFoundException, AccountSuspendedException,
            OutdatedMetadataError, IOException, OperationNotAllowedException {
        // Passes the same read-only flag that was given to openFile, so the close matches the mode
        // of the open.
        store.closeFile(path, readOnly, handleId, origin);
    }
}
