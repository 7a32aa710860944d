/*
 * Adapts the shared cloud driver to plain S3: objects are keyed by the config id, use the standard
 * storage class, get a per-id proxy and report no rehydration support. listObjects pages through
 * ListObjectsV2 under a prefix and returns the entries with a server timestamp. That timestamp
 * comes from each page's Date header or, when it is absent, from syncServerClock, which keeps the
 * last measured drift in instance fields. listObjects is synchronized, so its uses of those fields
 * are serialised.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.StorageAccessException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.DeferredRunner;

import java.util.LinkedList;
import java.util.Objects;
import java.util.function.Predicate;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.StorageClass;

public class S3CloudDriver extends CloudDriver {
	
	public final static String driverId = DriverId.S3.asString();
	private final static String clockObjectKey = "objectClock";
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	private final static long clockIntervalMillis = 24 * 3600 * 1000;
	
	private final Predicate<String> keyFilter;
	/**
	 * Starting at zero makes the first syncServerClock call contact the server.
	 */
	private long lastSyncMillis = 0;
	/**
	 * Server time minus local time at the last sync; positive when the server is ahead.
	 */
	private long clockDriftMillis = 0;
	
	public S3CloudDriver(CloudProxyManager c, Predicate<String> keyFilter) {
		super(c);
		this.keyFilter = Objects.requireNonNull(keyFilter);
	};

	@Override
	public String getDriverId() {
		return driverId;
	}

	@Override
	protected StorageClass storageClassFor(CloudClientBuilder cloudClientBuilder, StorageConfig storageConfig) {
		return StorageClass.STANDARD;
	}

	@Override
	protected boolean matchesKeyFilter(StorageConfig storageConfig) {
		// These casts require every config given to this driver to be an S3StorageConfig; any
		// other type fails with ClassCastException.
		final var id = ((S3StorageConfig) storageConfig).getId();
		return keyFilter.test(id);
	}

	@Override
	protected String objectKey(StorageConfig storageConfig) {
		return ((S3StorageConfig) storageConfig).getId();
	}

	@Override
	protected DeferredRunner getProxy(StorageConfig storageConfig) {
		return proxyManager.proxyFor(((S3StorageConfig) storageConfig).getId());
	}

	@Override
	protected boolean requiresStorageClock() {
		return true;
	}
	
	// Writes an empty marker object and reads back its last-modified time to
	// estimate the server clock drift; re-synced at most once per interval.
	private long syncServerClock(S3Client s3Client, StorageConfig storageConfig) throws StorageCloudException {
		final var currentTimeMillis = System.currentTimeMillis();
		var timeMillis = currentTimeMillis;
		// Strictly greater: with the last sync at T, a call at T+86,400,001 re-syncs, while one at
		// T+86,400,000 reuses the stored drift.
		if (currentTimeMillis - lastSyncMillis > clockIntervalMillis) {
			final var data = new byte[0];
			final var bucketName = storageConfig.getBucketName();
			try {
				s3Client.putObject(PutObjectRequest.builder().bucket(bucketName).key(clockObjectKey).contentLength(0L).build(), RequestBody.fromBytes(data));
				final var headObjectResponse = s3Client.headObject(HeadObjectRequest.builder()
					.bucket(bucketName).key(clockObjectKey).build());
				if (headObjectResponse == null) {
					throw new StorageCloudException(StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION, "");
				}
				// The marker's last-modified time stands in for the server's current time, and the
				// local time read before the put is the baseline, so request latency ends up
				// inside the drift.
				timeMillis = headObjectResponse.lastModified().toEpochMilli();
				clockDriftMillis = (timeMillis - currentTimeMillis);
				lastSyncMillis = currentTimeMillis;
				System.out.println("Setting new server clock drift " + clockDriftMillis + " ms");
			} catch (Exception e) {
				throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, e.getMessage());
			}
		} else {
			System.out.println("Using current server clock " + clockDriftMillis + " ms");
			// Between syncs the server time is local time plus the stored drift: local 1,000,000
			// with drift -250 gives 999,750.
			timeMillis += clockDriftMillis;
		}
		return timeMillis;
	}

	@Override
	public synchronized ObjectDetails listObjects(CloudClientBuilder cloudClientBuilder) throws StorageCloudException,
			StorageFaultException, StorageAccessException {
		final var storageConfig = (StorageConfig)cloudClientBuilder.getOptions();
		final var s3Client = createClient(storageConfig);
		final var objectEntries = new LinkedList<ObjectEntry>();
		
		String continuationToken = null;
		boolean isListRemainder = true; 
		long epochMilliServer = -1;
		// Rejected before any listing request; a missing container or prefix is treated as a
		// caller error rather than a storage error.
		if (cloudClientBuilder.getContainer() == null || cloudClientBuilder.getPrefix() == null) {
			throw new RuntimeException("Malformed request");
		}
		final var bucketName = storageConfig.getBucketName();
		try {
			// Runs at least once, then continues while the response reports truncation; each
			// page's continuation token goes into the next request, and the first request sends
			// null.
			while (isListRemainder) {
				final var prefix = objectPrefix(cloudClientBuilder, storageConfig, cloudClientBuilder.getPrefix());
				final var listObjectsRequest = ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix).continuationToken(continuationToken).build();
				final var listObjectsResponse = s3Client.listObjectsV2(listObjectsRequest);
				// Each page overwrites the server time, so the result carries the time read with
				// the last page.
				final var dateValues = listObjectsResponse.sdkHttpResponse().headers().get("Date");
				if (dateValues != null) {
					epochMilliServer = parseHttpDate(dateValues.getFirst());
				} else {
					epochMilliServer = syncServerClock(s3Client, storageConfig);
				}
				isListRemainder = listObjectsResponse.isTruncated();
				continuationToken = listObjectsResponse.nextContinuationToken();
				for (final var s: listObjectsResponse.contents()) {
					// Drops the container name plus one separator character from each key, e.g.
					// container abc and key abc/x/y give x/y. Every listed key must therefore
					// start with the container and one more character.
					final var objectName = s.key().substring(cloudClientBuilder.getContainer().length()+1);
					objectEntries.add(new ObjectEntry(objectName, s.lastModified().toEpochMilli()));
				}				
			}
			return new ObjectDetails(epochMilliServer, objectEntries.toArray(ObjectEntry[]::new));
		} catch (NoSuchBucketException e) {
			throw new StorageAccessException("Access Denied!");
		} catch (S3Exception s3Exception) {
			// S3 errors take one of three outcomes: transient ones become StorageFaultException,
			// access denials become StorageAccessException, and the rest become
			// StorageCloudException with the mapped type and message.
			if (isTransient(s3Exception)) {
				throw new StorageFaultException();
			} else if (isAccessDenied(s3Exception)) {
				throw new StorageAccessException("Access Denied!");
			} else {
				throw new StorageCloudException(toExceptionType(s3Exception), getDriverId() + " S3Exception:: " + s3Exception.getMessage());
			}
		} catch (SdkClientException sdkS3Exception) {
			if (isTransient(sdkS3Exception)) {
				throw new StorageFaultException();
			}
			throw new StorageCloudException(toExceptionType(sdkS3Exception), getDriverId() + " SdkS3Exception:: " + sdkS3Exception.getMessage());
		}
	}

	@Override
	protected boolean isRehydrationSupported() {
		return false;
	}
}
