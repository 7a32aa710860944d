package io.zalnetia;

import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.exceptions.StorageAccessException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.DeferredRunner;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * Base of the drivers for clouds reached through the S3 API. Objects of a node live in its bucket
 * under the folder the request names (the builder's secret key); the object name is the builder's
 * bucket name. Clients are built per node key, endpoint and region with the proxy of the manager,
 * and dropped when that proxy changes. Subclasses pick the storage class, the key their client is
 * cached under and which optional features (tagging, rehydration, path-style access) apply.
 */
public abstract class CloudDriver extends AbstractCloudClient {

    private static final Pattern RESTORE_EXPIRY = Pattern.compile("expiry-date=\"([^\"]+)\"");
    private static final int DELETE_BATCH = 1000;

    protected final CloudProxyManager proxyManager;
    private final ConcurrentMap<String, S3Client> clients = new ConcurrentHashMap<>();

    protected CloudDriver(CloudProxyManager proxyManager) {
        this.proxyManager = Objects.requireNonNull(proxyManager);
    }

    public abstract String getDriverId();

    @Override
    public String getProviderName() {
        return getDriverId();
    }

    // Hooks

    /**
     * The configured storage class; STANDARD when caching is on or none is configured.
     */
    protected StorageClass storageClassFor(CloudClientBuilder builder, StorageConfig config) {
        if (builder.isCacheEnabled() || config.getStorageClass() == null) {
            return StorageClass.STANDARD;
        }
        return StorageClass.fromValue(config.getStorageClass());
    }

    protected StorageClass resolveStorageClass(CloudClientBuilder builder, StorageConfig config) {
        return storageClassFor(builder, config);
    }

    /**
     * Whether uploads carry the object's folder as a tag.
     */
    protected boolean supportsTagging() {
        return true;
    }

    /**
     * Whether archived objects must be restored before they are read.
     */
    protected boolean isRehydrationSupported() {
        return true;
    }

    /**
     * Whether the server clock must be read from a marker object when listings carry no date.
     */
    protected boolean requiresStorageClock() {
        return false;
    }

    /**
     * Whether buckets are addressed in the path rather than in the host name.
     */
    protected boolean isDirectAccess() {
        return false;
    }

    /**
     * Whether the node may still be used.
     */
    protected boolean matchesKeyFilter(StorageConfig config) {
        return true;
    }

    protected String getObjectKey(StorageConfig config) {
        return config.getAccessKey();
    }

    protected String objectKey(StorageConfig config) {
        return getObjectKey(config);
    }

    /**
     * The key a node's client is cached under, with its endpoint and region.
     */
    protected String resolveKey(StorageConfig config) {
        return objectKey(config);
    }

    protected DeferredRunner getProxy(StorageConfig config) {
        return proxyManager.getProxy();
    }

    // Clients

    protected S3Client createClient(StorageConfig config) throws StorageCloudException {
        if (!matchesKeyFilter(config)) {
            throw new StorageCloudException(StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR, getDriverId() + " node is not configured: " + config.getId());
        }
        final String key = resolveKey(config) + "|" + config.getEndpoint() + "|" + config.getRegion();
        return getOrCreateMapClient(clients, key, () -> getProxy(config), proxy -> buildClient(config, proxy), S3Client::close);
    }

    private S3Client buildClient(StorageConfig config, ProxySettings proxy) throws StorageCloudException {
        try {
            var builder = S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(config.getAccessKey(), config.getSecretKey())))
                    .region(regionOf(config.getRegion()))
                    .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                    .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
            final URI endpoint = endpointOf(config.getEndpoint());
            if (endpoint != null) {
                builder.endpointOverride(endpoint);
            }
            builder.forcePathStyle(isDirectAccess() || (endpoint != null && isLocalOrAddress(endpoint.getHost())));

            var http = ApacheHttpClient.builder();
            if (proxy.isEnabled()) {
                var proxyConfig = ProxyConfiguration.builder().endpoint(proxy.getEndpoint()).useSystemPropertyValues(false);
                if (proxy.hasCredentials()) {
                    proxyConfig.username(proxy.getUsername()).password(proxy.getPassword());
                }
                http.proxyConfiguration(proxyConfig.build());
            }
            if (config instanceof S3StorageConfig node && endpoint != null && "https".equalsIgnoreCase(endpoint.getScheme())
                    && node.getNodeStore() != null && node.getNodeStore().getAliases().hasMoreElements()) {
                http.socketFactory(node.getNodeStore().createSslSocketFactory());
            }
            return builder.httpClient(http.build()).build();
        } catch (Exception e) {
            throw new StorageCloudException(StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR, getDriverId() + " cannot build client: " + e.getMessage());
        }
    }

    private static Region regionOf(String region) {
        return region == null || region.isBlank() ? Region.US_EAST_1 : Region.of(region);
    }

    /**
     * An endpoint without a scheme is taken as https.
     */
    private static URI endpointOf(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return null;
        }
        return URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
    }

    /**
     * Virtual-host addressing needs a DNS name per bucket, which a loopback name or an IP address
     * does not give.
     */
    private static boolean isLocalOrAddress(String host) {
        return host != null && (host.equals("localhost") || host.matches("[0-9.]+") || host.startsWith("["));
    }

    @Override
    protected void releaseResources() {
        closeAll(clients, S3Client::close);
    }

    // Operations

    private static String bucketOf(StorageConfig config, CloudClientBuilder builder, boolean needsObject) {
        final String bucket = config.getBucketName();
        if (bucket == null || (needsObject && builder.getObjectName() == null)) {
            throw new RuntimeException("Malformed request");
        }
        return bucket;
    }

    private static InputStream toInputStream(CloudClientBuilder builder) {
        return builder.getThrottledStreams() != null
                ? builder.getThrottledStreams().openInputStream(builder.getData(), false)
                : new ByteArrayInputStream(builder.getData());
    }

    @Override
    public UploadOperation openUploadStream(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = bucketOf(config, builder, true);
        final StorageClass storageClass = resolveStorageClass(builder, config);
        final String key = joinPath(builder.getContainer(), builder.getObjectName());
        final long length = builder.getData().length;
        final CancellableInputStream stream = new CancellableInputStream(toInputStream(builder));
        return new UploadOperation() {
            @Override
            protected void doRun() throws StorageCloudException, StorageAccessException, StorageFaultException {
                var request = PutObjectRequest.builder().bucket(bucket).key(key).contentLength(length).storageClass(storageClass);
                if (supportsTagging() && builder.getContainer() != null) {
                    request.tagging("folder=" + builder.getContainer());
                }
                try (stream) {
                    client.putObject(request.build(), RequestBody.fromInputStream(stream, length));
                } catch (S3Exception e) {
                    throw translate(e);
                } catch (SdkClientException e) {
                    throw translate(e);
                } catch (IOException e) {
                    throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, getDriverId() + " upload: " + e.getMessage());
                }
            }

            @Override
            protected void doCancel() {
                stream.cancel();
            }
        };
    }

    /**
     * The object's bytes, or null when it or its bucket does not exist.
     */
    @Override
    public byte[] downloadBytes(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException, UnclassifiedStorageException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = bucketOf(config, builder, true);
        try (ResponseInputStream<GetObjectResponse> in = client.getObject(GetObjectRequest.builder().bucket(bucket)
                .key(joinPath(builder.getContainer(), builder.getObjectName())).build())) {
            final long length = in.response().contentLength() == null ? -1 : in.response().contentLength();
            return builder.getThrottledStreams() != null ? builder.getThrottledStreams().readAll(in, length) : in.readAllBytes();
        } catch (NoSuchKeyException | NoSuchBucketException e) {
            return null;
        } catch (S3Exception e) {
            if ("InvalidObjectState".equals(errorCode(e))) {
                throw new UnclassifiedStorageException(e.getMessage());
            }
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        } catch (IOException e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "Failed to read object contents");
        }
    }

    /**
     * Deleting a missing object succeeds.
     */
    @Override
    public void deleteObject(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = bucketOf(config, builder, true);
        try {
            client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(joinPath(builder.getContainer(), builder.getObjectName())).build());
        } catch (NoSuchKeyException e) {
            // already gone
        } catch (S3Exception e) {
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * Deletes the objects named in the builder's objectNames under its folder, in batches of 1000. Missing
     * objects are skipped.
     */
    @Override
    public void restoreObject(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = config.getBucketName();
        if (bucket == null || builder.getObjectNames() == null) {
            throw new RuntimeException("Malformed request");
        }
        final String[] objectNames = builder.getObjectNames();
        try {
            for (int from = 0; from < objectNames.length; from += DELETE_BATCH) {
                List<ObjectIdentifier> ids = new ArrayList<>();
                for (int i = from; i < Math.min(objectNames.length, from + DELETE_BATCH); i++) {
                    ids.add(ObjectIdentifier.builder().key(joinPath(builder.getContainer(), objectNames[i])).build());
                }
                var response = client.deleteObjects(DeleteObjectsRequest.builder().bucket(bucket).delete(Delete.builder().objects(ids).quiet(false).build()).build());
                if (response.hasErrors() && response.errors().stream().anyMatch(err -> !"NoSuchKey".equals(err.code()))) {
                    throw new StorageCloudException(StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION, getDriverId() + " some objects could not be deleted");
                }
            }
        } catch (NoSuchKeyException e) {
            // already gone
        } catch (S3Exception e) {
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * Rewrites the object in place with the given storage class.
     */
    @Override
    public void setStorageClass(CloudClientBuilder builder, String targetStorageClass) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = bucketOf(config, builder, true);
        final String key = joinPath(builder.getContainer(), builder.getObjectName());
        try {
            client.copyObject(CopyObjectRequest.builder().sourceBucket(bucket).sourceKey(key).destinationBucket(bucket).destinationKey(key)
                    .storageClass(StorageClass.fromValue(targetStorageClass)).build());
        } catch (S3Exception e) {
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * Lists the folder (narrowed by the builder's prefix, starting after the
     * builder's marker when one is given) and returns false at the first object the predicate
     * rejects.
     */
    @Override
    public boolean deleteMatching(CloudClientBuilder builder, ObjectPredicate predicate) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        if (builder.getContainer() == null) {
            throw new RuntimeException("Malformed request");
        }
        final String prefix = objectPrefix(builder, config, builder.getPrefix());
        final String startAfter = builder.getMarker() == null ? null : joinPath(builder.getContainer(), builder.getMarker());
        try {
            for (ListObjectsV2Response page : client.listObjectsV2Paginator(ListObjectsV2Request.builder()
                    .bucket(config.getBucketName()).prefix(prefix).startAfter(startAfter).build())) {
                for (S3Object object : page.contents()) {
                    if (!predicate.apply(object.key().substring(builder.getContainer().length() + 1), object.size(), object.storageClassAsString())) {
                        return false;
                    }
                }
            }
            return true;
        } catch (S3Exception e) {
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * The names of the buckets the credentials can list.
     */
    @Override
    public List<String> listObjectNames(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final S3Client client = createClient((StorageConfig) builder.getOptions());
        try {
            return client.listBuckets().buckets().stream().map(b -> b.name()).toList();
        } catch (S3Exception e) {
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * Whether the object can be read now. Where rehydration applies, a restore for the builder's
     * restoreDays is requested first, and the answer is whether it has completed; a
     * restore already running answers false.
     */
    @Override
    public boolean objectExists(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = bucketOf(config, builder, true);
        final String key = joinPath(builder.getContainer(), builder.getObjectName());
        try {
            if (!isRehydrationSupported()) {
                client.headObject(HeadObjectRequest.builder().bucket(bucket).key(key).build());
                return true;
            }
            if (builder.getRestoreDays() == 0) {
                throw new RuntimeException("Malformed request");
            }
            client.restoreObject(RestoreObjectRequest.builder().bucket(bucket).key(key)
                    .restoreRequest(RestoreRequest.builder().days(builder.getRestoreDays()).build()).build());
            return getMetadata(builder).getState() == RehydrationState.COMPLETED;
        } catch (S3Exception e) {
            if ("RestoreAlreadyInProgress".equals(errorCode(e))) {
                return false;
            }
            if ("InvalidObjectState".equals(errorCode(e))) {
                return true;
            }
            if (e.statusCode() == 404) {
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_KEY, "Object not found");
            }
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * The object's restore state: NOT_EXIST for a missing object, or where rehydration does not
     * apply to it; UNDONE for an archived object with no restore; IN_PROGRESS; COMPLETED with the
     * expiry of the restored copy.
     */
    @Override
    public RehydrationStatus getMetadata(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        final String bucket = bucketOf(config, builder, true);
        try {
            HeadObjectResponse head = client.headObject(HeadObjectRequest.builder().bucket(bucket)
                    .key(joinPath(builder.getContainer(), builder.getObjectName())).build());
            return restoreState(isRehydrationSupported(), head.storageClass(), head.restore());
        } catch (S3Exception e) {
            if (e.statusCode() == 404) {
                return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
            }
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    static RehydrationStatus restoreState(boolean rehydrationSupported, StorageClass storageClass, String restore) {
        if (!rehydrationSupported) {
            return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
        }
        if (restore != null && restore.contains("ongoing-request=\"true\"")) {
            return new RehydrationStatus(RehydrationState.IN_PROGRESS, null);
        }
        if (restore != null) {
            Matcher m = RESTORE_EXPIRY.matcher(restore);
            Instant expiry = m.find() ? ZonedDateTime.parse(m.group(1), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() : null;
            return new RehydrationStatus(RehydrationState.COMPLETED, expiry);
        }
        if (storageClass == StorageClass.GLACIER || storageClass == StorageClass.DEEP_ARCHIVE) {
            return new RehydrationStatus(RehydrationState.UNDONE, null);
        }
        return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
    }

    @Override
    public ObjectDetails getObjectInfo(CloudClientBuilder builder) throws StorageCloudException, StorageAccessException, StorageFaultException {
        return listObjects(builder);
    }

    /**
     * The objects under the folder (narrowed by the builder's prefix), named
     * without the folder, with the server's time from the listing's Date header.
     */
    public ObjectDetails listObjects(CloudClientBuilder builder) throws StorageCloudException, StorageFaultException, StorageAccessException {
        final StorageConfig config = (StorageConfig) builder.getOptions();
        final S3Client client = createClient(config);
        if (builder.getContainer() == null) {
            throw new RuntimeException("Malformed request");
        }
        final List<ObjectEntry> entries = new LinkedList<>();
        long serverTime = -1;
        try {
            for (ListObjectsV2Response page : client.listObjectsV2Paginator(ListObjectsV2Request.builder()
                    .bucket(config.getBucketName()).prefix(objectPrefix(builder, config, builder.getPrefix())).build())) {
                var date = page.sdkHttpResponse().firstMatchingHeader("Date");
                serverTime = date.isPresent() ? parseHttpDate(date.get()) : System.currentTimeMillis();
                for (S3Object object : page.contents()) {
                    entries.add(new ObjectEntry(object.key().substring(builder.getContainer().length() + 1), object.lastModified().toEpochMilli()));
                }
            }
            return new ObjectDetails(serverTime, entries.toArray(ObjectEntry[]::new));
        } catch (NoSuchBucketException e) {
            throw new StorageAccessException("Access Denied!");
        } catch (S3Exception e) {
            throw translate(e);
        } catch (SdkClientException e) {
            throw translate(e);
        }
    }

    /**
     * The folder followed by the name prefix: "folder/prefix", or "folder/" with none.
     */
    protected String objectPrefix(CloudClientBuilder builder, StorageConfig config, String namePrefix) {
        return joinPath(builder.getContainer(), namePrefix == null ? "" : namePrefix);
    }

    // Errors

    /**
     * Throws no connection or access denied; any other failure is returned for the caller to
     * throw.
     */
    private StorageCloudException translate(S3Exception e) throws StorageFaultException, StorageAccessException {
        if (isTransient(e)) {
            throw new StorageFaultException();
        }
        if (isAccessDenied(e)) {
            throw new StorageAccessException("Access Denied!");
        }
        return new StorageCloudException(toExceptionType(e), getDriverId() + " S3Exception:: " + e.getMessage());
    }

    private StorageCloudException translate(SdkClientException e) throws StorageFaultException {
        if (isTransient(e)) {
            throw new StorageFaultException();
        }
        return new StorageCloudException(toExceptionType(e), getDriverId() + " SdkS3Exception:: " + e.getMessage());
    }

    private static String errorCode(S3Exception e) {
        return e.awsErrorDetails() == null ? null : e.awsErrorDetails().errorCode();
    }

    /**
     * A server that is down or overloaded counts as no connection.
     */
    protected static boolean isTransient(S3Exception e) {
        return e.statusCode() == 502 || e.statusCode() == 503 || e.statusCode() == 504;
    }

    /**
     * An unknown host or a refused or timed-out connection counts as no connection.
     */
    protected static boolean isTransient(SdkClientException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isAccessDenied(S3Exception e) {
        String code = errorCode(e);
        return e.statusCode() == 403 && (code == null || code.equals("AccessDenied") || code.equals("AllAccessDisabled"));
    }

    public static StorageCloudExceptionType toExceptionType(Exception e) {
        if (e instanceof NoSuchBucketException) {
            return StorageCloudExceptionType.NO_SUCH_BUCKET;
        }
        if (e instanceof NoSuchKeyException) {
            return StorageCloudExceptionType.NO_SUCH_KEY;
        }
        if (e instanceof S3Exception s3) {
            String code = errorCode(s3);
            if ("InvalidAccessKeyId".equals(code) || "SignatureDoesNotMatch".equals(code) || s3.statusCode() == 403) {
                return StorageCloudExceptionType.INVALID_CREDENTIALS;
            }
            if ("SlowDown".equals(code) || s3.statusCode() == 429) {
                return StorageCloudExceptionType.THROTTLING;
            }
            return StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION;
        }
        if (e instanceof SdkClientException) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SocketTimeoutException) {
                    return StorageCloudExceptionType.TIMEOUT;
                }
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    return StorageCloudExceptionType.CONNECTION_ERROR;
                }
            }
            return StorageCloudExceptionType.SDK_CLIENT_EXCEPTION;
        }
        return StorageCloudExceptionType.OTHER_EXCEPTION;
    }

    /**
     * "folder/name"; the name alone when there is no folder.
     */
    public static String joinPath(String folder, String name) {
        return folder == null ? name : folder + "/" + name;
    }

    public static String objectKey(String folder, String name) {
        return joinPath(folder, name);
    }
}
