/*
 * Stores objects as files on an SMB share and keeps one open share per config id in a concurrent
 * map. Each operation first calls getConnection, which reuses or opens the share, evicts shares
 * for ids the key filter rejects, and makes sure the bucket and container directories exist,
 * retrying once. Paths under bucket/container, plus the object name when there is one, then go to
 * SmbFiles. SMB and I/O errors are turned into storage exceptions, and releaseResources closes the
 * cached shares.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.StorageAccessException;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import jcifs.CIFSException;
import jcifs.RuntimeCIFSException;
import jcifs.smb.SmbException;

/**
 * SMB cloud driver, storing each object inside the configured share under
 * 
 * <pre>
 * &lt;instance&gt;/&lt;bucket&gt;/&lt;object&gt;
 * </pre>
 */
public class SmbCloudDriver extends AbstractCloudClient {
	
	public final static String driverId = DriverId.SMB.asString();
	
	private final static boolean debugEnabled = false;

	/**
	 * Shares keyed by config id; entries are added with putIfAbsent, so concurrent callers end up
	 * sharing one share per key.
	 */
	private final ConcurrentMap<String, SmbShare> connections = new ConcurrentHashMap<>();
	private final Predicate<String> keyFilter;

	public SmbCloudDriver(Predicate<String> keyFilter) {
		this.keyFilter = Objects.requireNonNull(keyFilter);
	}
	
	@Override
	public String getProviderName() {
		return driverId;
	}

	@Override
	public UploadOperation openUploadStream(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
		// The connection and path are resolved when the operation is built, not when it runs, so
		// connection failures surface from this call.
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var path = buildPath(builder);
		
		// Set by doCancel, but only the throttled write is given it, so cancelling reaches the
		// transfer only when throttled streams are present.
		final var cancelled = new AtomicBoolean(false);
		
		return new UploadOperation() {
			
			@Override
			protected void doRun() throws StorageCloudException, StorageAccessException, StorageFaultException {
				try {
					if (builder.getThrottledStreams() != null) {
						SmbFiles.writeFileTransformed(share.getFile(), path, builder.getData(), builder.getThrottledStreams(), cancelled);
					} else {
						SmbFiles.writeFile(share.getFile(), path, builder.getData());
					}
				} catch (IOException | RuntimeCIFSException ex) {
					throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
				}
			}

			@Override
			protected void doCancel() {
				cancelled.set(true);
			}
		};
	}

	@Override
	public byte[] downloadBytes(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var path = buildPath(builder);
		try {
			return (builder.getThrottledStreams() != null) ? 
						SmbFiles.readFileTransformed(share.getFile(), path, builder.getThrottledStreams()) : 
						SmbFiles.readFile(share.getFile(), path);	
		} catch (SmbException e) {
			// This one NT status counts as absence, and the download returns null; any other SMB
			// status becomes CLOUD_SERVICE_EXCEPTION.
			if (e.getNtStatus() == -1073741772) {
				return null;
			} else {
				throw new StorageCloudException(StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION, e.getMessage());
			}
		} catch (IOException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	@Override
	public void deleteObject(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var path = buildPath(builder);
		try {
			// try-with-resources closes the resolved handle once the delete returns or throws.
			try (var smbResource = share.getFile().resolve(path)) {
				smbResource.delete();
			}
		} catch (SmbException e) {
			// The same NT status that downloadBytes treats as absence makes this a no-op, so
			// deleting an absent file succeeds.
			if (e.getNtStatus() == -1073741772) {
				return;
			} else {
				throw new StorageCloudException(StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION, e.getMessage());
			}
		} catch (CIFSException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	@Override
	public void restoreObject(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
		// Restore and storage-class changes are not supported here; both calls always throw
		// OTHER_EXCEPTION.
		throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "Not implemented");
	}

	@Override
	public void setStorageClass(CloudClientBuilder builder, String storageClass) throws StorageCloudException, StorageAccessException, StorageFaultException {
		throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "Not implemented");
	}

	@Override
	public boolean deleteMatching(CloudClientBuilder builder, ObjectPredicate objectPredicate) throws StorageCloudException, StorageAccessException, StorageFaultException {
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var path = buildPath(builder);
		try {
			// Returns whatever SmbFiles.allChildrenMatch reports for the caller's predicate on the
			// buildPath path; only I/O and CIFS errors are translated here.
			return SmbFiles.allChildrenMatch(share.getFile(), path, objectPredicate);
		} catch (IOException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	@Override
	public List<String> listObjectNames(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
		final var cloudConfig = (S3StorageConfig) builder.getOptions();
		final var share = getConnection(cloudConfig, builder.getContainer());
		// Lists directly under the bucket directory, not under the container, although
		// getConnection has still made sure the container directory exists.
		final var path = cloudConfig.getStorageConfig().getBucketName();
		try {
			final var nameList = new LinkedList<String>();
			// The predicate records each child's name and returns true for every child, so the
			// walk serves only to collect names.
			SmbFiles.allChildrenMatch(share.getFile(), path, (name, size, mtime) -> {
				nameList.add(name);
				return true;
			}); 
			return nameList;
		} catch (IOException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	@Override
	public boolean objectExists(CloudClientBuilder builder) throws StorageAccessException, StorageFaultException, StorageCloudException {
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var path = buildPath(builder);	
		try {
			// Never returns false; an absent file throws NO_SUCH_KEY instead.
			if (SmbFiles.exists(share.getFile(), path)) {
				return true;
			}
			throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_KEY, "SMB:: file not found");
		} catch (IOException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	@Override
	public RehydrationStatus getMetadata(CloudClientBuilder builder) throws StorageAccessException, StorageFaultException, StorageCloudException {
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var path = buildPath(builder);
		try {
			// An existing file counts as already rehydrated, expiring now plus getRestoreDays()
			// days. A missing one gives NOT_EXIST with a null time.
			if (SmbFiles.exists(share.getFile(), path)) {
				return new RehydrationStatus(RehydrationState.COMPLETED, Instant.now().plus(builder.getRestoreDays(), ChronoUnit.DAYS));
			}
			return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
		} catch (IOException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	@Override
	public void releaseResources() {
		// Closes the cached shares through the inherited closeAll helper.
		closeAll(connections, SmbShare::close);
	}

	@Override
	public ObjectDetails getObjectInfo(CloudClientBuilder builder) throws StorageFaultException, StorageAccessException, StorageCloudException {
		final var share = getConnection((S3StorageConfig) builder.getOptions(), builder.getContainer());
		final var bucketPath = buildBucketPath(builder);
		try {
			// Always lists bucket/container, whatever the object name, and passes the builder's
			// prefix on to SmbFiles.listObjects.
			return SmbFiles.listObjects(share.getFile(), bucketPath, builder.getPrefix());
		} catch (IOException | RuntimeCIFSException ex) {
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}
	
	@SuppressFBWarnings(
	        value = "PATH_TRAVERSAL_IN",
	        justification = "Path inside the configured SMB share built from Norvik-generated instance, bucket and object ids")
	private String buildPath(CloudClientBuilder builder) {
		final var options = (S3StorageConfig) builder.getOptions();
		// Paths joins the parts with the platform separator: bucket b, container c and object o
		// give b/c/o on Unix-like systems, and b/c without an object name.
		if (builder.getObjectName() != null) {
			return Paths.get(options.getStorageConfig().getBucketName(), builder.getContainer(), builder.getObjectName()).toString();
		} else {
			return Paths.get(options.getStorageConfig().getBucketName(), builder.getContainer()).toString();
		}
	}
	
	@SuppressFBWarnings(
	        value = "PATH_TRAVERSAL_IN",
	        justification = "Path inside the configured SMB share built from Norvik-generated instance and bucket ids")
	private String buildBucketPath(CloudClientBuilder builder) {
		final var options = (S3StorageConfig) builder.getOptions();
		return Paths.get(options.getStorageConfig().getBucketName(), builder.getContainer()).toString();
	}
	
	private SmbShare connect(StorageEndpointConfig options) throws StorageCloudException {
		try {
			// Opens a share from the config's access key, secret key, endpoint, domain and
			// location; I/O and CIFS failures are logged and become OTHER_EXCEPTION.
			return SmbShare.open(options.getAccessKey(), options.getSecretKey(), options.getEndpoint(), options.getDomain(), options.getLocation());
		} catch (IOException | RuntimeCIFSException ex) {
			System.err.println("### Cannot connect SMB server for instance " + options.getBucketName() + " ###");
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}
	}

	/**
	 * The parameter named secretKey receives the builder's container at every call site and names
	 * the directory created under the bucket.
	 */
	private SmbShare getConnection(S3StorageConfig storageConfig, String secretKey) throws StorageCloudException {
		return getOrCreateConnection(storageConfig, secretKey, true);
	}

	private SmbShare getOrCreateConnection(S3StorageConfig storageConfig, String secretKey, boolean retry) throws StorageCloudException {
		final String key = instanceKey(storageConfig);
		final var options = storageConfig.getStorageConfig();
		// For ids the filter no longer accepts, any cached share is closed and evicted, so every
		// call with such an id opens a new connection.
		if (!matchesKeyFilter(storageConfig)) {
			final var invalidConn = connections.remove(key);
			if (invalidConn != null) {
				invalidConn.close();
			}
		}
		// Two threads can both miss and each connect; putIfAbsent keeps the first share stored,
		// and the other thread closes its own and uses that one.
		SmbShare smbConnection = connections.get(key);
		if (smbConnection == null) {
			smbConnection = connect(options);
			final var existing = connections.putIfAbsent(key, smbConnection);
			if (existing != null) {
				smbConnection.close();
				smbConnection = existing;
			}
		}
		try {
			// Resolves the bucket directory, then the container directory beneath it, as
			// slash-terminated paths; both handles are closed on exit.
			try (var bucketResource = smbConnection.getFile().resolve(SmbFiles.withTrailingSlash(options.getBucketName())); 
				var secretResource = bucketResource.resolve(SmbFiles.withTrailingSlash(secretKey))) {
				// Both directories are checked on every call and created if missing, so later
				// operations can rely on bucket/container existing.
				if (!bucketResource.exists()) {
					bucketResource.mkdir();
				}
				if (!secretResource.exists()) {
					secretResource.mkdir();
				}
			}
			return smbConnection;
		} catch (CIFSException | RuntimeCIFSException ex) {
			// Only failures while checking or creating the directories are retried, and only once:
			// the share is evicted and closed if still cached, and the second attempt runs with retry false.
			if (retry) {
				// remove(key, value) evicts only if the map still holds this exact share, so a
				// share another thread has stored since is left open.
				if (connections.remove(key, smbConnection)) {
					smbConnection.close();
				}
				// Calling again with retry false caps the attempts at two; the second attempt
				// connects afresh unless another thread has stored a share meanwhile.
				return getOrCreateConnection(storageConfig, secretKey, false);
			}
			System.err.println("### Cannot connect SMB server for instance " + key + " ###");
			throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, ex.getMessage());
		}		
	}
	
	/**
	 * The cache key is the config id, the same value the key filter tests.
	 */
	private static String instanceKey(S3StorageConfig storageConfig) {
		return storageConfig.getId();
	}

	private boolean matchesKeyFilter(S3StorageConfig storageConfig) {
		final var id = storageConfig.getId();
		return keyFilter.test(id);
	}
}
