/*
 * Adapts the generic storage operations of AbstractCloudClient to IBM Cloud Object Storage through
 * the S3-compatible SDK. Each public operation first gets a client from getClient, which reuses a
 * cached entry or builds one with createClient from IAM token credentials and the proxy handed out
 * by the shared CloudProxyManager. The operations then check the container and object fields of
 * CloudClientBuilder, make one or more SDK calls, and turn SDK errors into AccessDeniedException,
 * a StorageCloudException typed by toExceptionType, or a null, false or status result for missing
 * items. releaseResources hands the client cache to the base class for shutdown.
 */
package io.zalnetia;

import com.ibm.cloud.objectstorage.AmazonClientException;
import com.ibm.cloud.objectstorage.AmazonServiceException;
import com.ibm.cloud.objectstorage.AmazonWebServiceClient;
import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.Protocol;
import com.ibm.cloud.objectstorage.Response;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;
import com.ibm.cloud.objectstorage.oauth.BasicIBMOAuthCredentials;
import com.ibm.cloud.objectstorage.oauth.DefaultTokenManager;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;
import com.ibm.cloud.objectstorage.services.s3.model.Bucket;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.MultiObjectDeleteException;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.S3Object;
import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectInputStream;
import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.credentials.IbmCredentials;
import io.zalnetia.objectStorage.exceptions.AccessDeniedException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.objectStorage.proxy.DeferredRunner;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Storage driver that maps the CloudClientBuilder fields onto IBM Cloud Object Storage calls
 * through the S3-compatible SDK. Throughout, args.getContainer() is passed as the bucket name and
 * args.getObjectName() as the object key.
 */
public class IbmObjectStorageDriver extends AbstractCloudClient {

    /**
     * Provider name returned by getProviderName, taken from DriverId.IBM.
     */
    public static final String driverId = DriverId.IBM.asString();

    /**
     * Shared by concurrent operations, so callers with the same region, API key and service id
     * reuse one client. It is passed to closeAll in releaseResources.
     */
    private final ConcurrentMap<String, RegionAwareS3Client> clientCache = new ConcurrentHashMap<>();
    private final CloudProxyManager proxyManager;

    public IbmObjectStorageDriver(CloudProxyManager proxyManager) {

        // Rejects a null manager at construction, before getProxy could dereference it on the
        // first client build.
        this.proxyManager = Objects.requireNonNull(proxyManager);
    }

    /**
     * Builds a client that authenticates through an IAM token manager for the config's API key and
     * service id, can route through an HTTP proxy, and targets the credentials' endpoint with the
     * location id as the signing region. Any failure is rethrown as an OTHER_EXCEPTION
     * StorageCloudException that carries only the message. This includes a ClassCastException when
     * the credentials are not IbmCredentials.
     */
    private static RegionAwareS3Client createClient(TokenStorageConfig config, ProxySettings proxy) throws StorageCloudException {
        try {

            // The credentials must be IbmCredentials. Otherwise the cast fails and the catch below
            // reports it.
            IbmCredentials cred = (IbmCredentials) config.getCredentials();

            // The token endpoint is set on this client's own token manager, not in the SDK's static
            // setting that every client in the JVM shares. The node's settings may name another.
            DefaultTokenManager tokenManager = new DefaultTokenManager(config.getTokenCredentials().getApiKey());
            // A null IAM endpoint in the credentials falls back to the built-in token endpoint.
            tokenManager.setIamEndpoint(cred.getIamEndpoint() != null ? cred.getIamEndpoint() : "https://iam.bluemix.net/oidc/token");

            BasicIBMOAuthCredentials basicIBMOAuthCredentials = new BasicIBMOAuthCredentials(tokenManager, config.getTokenCredentials().getServiceIdName());

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            // Proxy host and port are applied only when the proxy is enabled. The username and
            // password are set only when it also requires authentication, and the protocol to the
            // proxy is always HTTP.
            if (proxy.isEnabled()) {
                clientConfiguration.setProxyProtocol(Protocol.HTTP);
                clientConfiguration.setProxyHost(proxy.getHost());
                clientConfiguration.setProxyPort(proxy.getPort());
                if (proxy.requiresAuthentication()) {
                    clientConfiguration.setProxyUsername(proxy.getUsername());
                    clientConfiguration.setProxyPassword(proxy.getPassword());
                }
            }

            RegionAwareS3ClientBuilder builder = RegionAwareS3ClientBuilder.newBuilder();
            builder.setCredentials(new AWSStaticCredentialsProvider(basicIBMOAuthCredentials));
            // The second argument is the signing region, filled with the credentials' location id.
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(cred.getEndpoint(), cred.getLocation().getLocationId()));
            // Path-style access puts the bucket name in the request path instead of the host name.
            builder.setPathStyleAccessEnabled(true);
            builder.setClientConfiguration(clientConfiguration);
            return builder.build();
        } catch (Exception e) {
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "IBMDriver: error connecting - " + e.getMessage());
        }

    }

    // Clients are cached per region key and built lazily with the current proxy settings
    private RegionAwareS3Client getClient(TokenStorageConfig config) throws StorageCloudException {
        // The base-class helper receives the cache, the key, a proxy supplier, a factory that
        // builds a client with the supplied proxy, and the shutdown hook used to dispose of
        // clients.
        return getOrCreateMapClient(clientCache, getCacheKey(config), () -> getProxy(config), proxyOpt -> createClient(config, proxyOpt), AmazonWebServiceClient::shutdown);
    }

    /**
     * The key combines the region name with the API key and service id, so configs with the same
     * region but different API keys get separate clients.
     */
    private static String getCacheKey(TokenStorageConfig config) {
        // Example: location "us-south", API key "k1" and service id "svc" give the key
        // "us-south|k1|svc".
        return config.getCredentials().getLocation().getLocationId() + "|" + config.getTokenCredentials().getApiKey() + "|" + config.getTokenCredentials().getServiceIdName();
    }

    /**
     * Ignores its config argument and returns the manager's current proxy for every client build.
     */
    private DeferredRunner getProxy(TokenStorageConfig config) {
        return this.proxyManager.getProxy();
    }

    /**
     * Pages through the bucket listing under the prefix, starting after args' marker, and checks
     * each key and size against the filter. It returns false as soon as the filter rejects one
     * object or the bucket or key is reported missing. It returns true once every listed object
     * has passed.
     */
    @Override
    public boolean deleteMatching(CloudClientBuilder args, ObjectPredicate filter) throws StorageCloudException, AccessDeniedException {

        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        // A null prefix becomes "", so the listing covers the whole bucket.
        String prefix = (args.getPrefix() != null) ? args.getPrefix() : "";

        List<DeleteObjectsRequest.KeyVersion> keys = new LinkedList<>();
        boolean hasMore = true;

        // This check runs after getClient, so a client is built or fetched even for a malformed
        // request.
        if (args.getContainer() == null) {
            throw new RuntimeException("Malformed request");
        }

        try {

            String marker = null;
            marker = args.getMarker();

            // The loop stops on a page that is not truncated. It also stops on an empty page, so
            // an unchanged marker cannot repeat the same request forever.
            while (hasMore == true) {
                ObjectListing result = client.listObjects(
                        (new ListObjectsRequest()).withBucketName(args.getContainer()).withPrefix(prefix).withMarker(marker).withMaxKeys(Integer.valueOf(1000)));
                hasMore = (result.isTruncated() && !result.getObjectSummaries().isEmpty());

                for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                    // The filter gets no third value here. The first rejection ends the scan
                    // without reading later pages.
                    if (!filter.apply(objectSummary.getKey(), objectSummary.getSize(), null))
                        return false;
                }
                if (!result.getObjectSummaries().isEmpty()) {
                    // The next page starts after the last key of this one. Example: a page ending
                    // in "logs/0999" makes "logs/0999" the next marker.
                    marker = result.getObjectSummaries().get(result.getObjectSummaries().size() - 1).getKey();
                }

            }

            return true;
        } catch (AmazonServiceException e) {
            // isAccessDenied also matches responses with no error code. Checking it first means
            // isMissing, which calls equals on the code, only sees non-null codes.
            if (isAccessDenied(e))
                throw new AccessDeniedException("Access Denied!");
            // A missing bucket or key yields false instead of an exception.
            if (isMissing(e))
                return false;
            throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
        } catch (AmazonClientException e) {
            throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
        }
    }

    /**
     * Builds the payload stream right away and returns an UploadOperation that uploads args' data
     * as one object when run. doRun and doCancel share that one stream. Container, object name or
     * data being null gives the "Malformed request" exception below.
     */
    @Override
    public UploadOperation openUploadStream(CloudClientBuilder args) throws StorageCloudException, AccessDeniedException {

        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        if ((args.getContainer() != null) && (args.getObjectName() != null) && (args.getData() != null)) {

            // When throttled streams are set, the bytes pass through their encoder; otherwise the
            // raw array is wrapped.
            CancellableInputStream payload = new CancellableInputStream(((args.getThrottledStreams() != null)) ? args.getThrottledStreams().encode(args.getData()) : new ByteArrayInputStream(args.getData()));

            return new UploadOperation() {

                @Override
                protected void doRun() throws StorageCloudException, AccessDeniedException {

                    try {
                        ObjectMetadata metaData = new ObjectMetadata();
                        // The length comes from the raw bytes and is declared only when no encoder
                        // produces the payload.
                        if (args.getThrottledStreams() == null)
                            metaData.setContentLength(args.getData().length);

                        PutObjectRequest request = new PutObjectRequest(args.getContainer(), args.getObjectName(), payload, metaData);

                        try {
                            // Only AmazonS3Exception is handled here. Other SDK and IO errors go
                            // to the outer catches.
                            client.putObject(request);
                        } catch (AmazonS3Exception e) {
                            // After access denied, a missing code or a second request that finds
                            // the bucket absent is reported as NO_SUCH_BUCKET. Any other S3 error
                            // is rethrown for the outer catch to classify.
                            if (IbmObjectStorageDriver.isAccessDenied(e))
                                throw new AccessDeniedException("Access Denied!");
                            if (IbmObjectStorageDriver.isMissing(e) ||
                                    !client.doesBucketExist(args.getContainer())) {
                                payload.close();
                                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_BUCKET, "Bucket not found");
                            }
                            throw e;
                        }
                        payload.close();
                    } catch (com.ibm.cloud.objectstorage.AmazonServiceException e) {
                        if (IbmObjectStorageDriver.isAccessDenied(e))
                            throw new AccessDeniedException("Access Denied!");
                        throw new StorageCloudException(IbmObjectStorageDriver.toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
                    } catch (AmazonClientException | java.io.IOException e) {
                        throw new StorageCloudException(IbmObjectStorageDriver.toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
                    } finally {
                        try {
                            payload.close();
                        } catch (java.io.IOException ignored) {
                        }
                    }
                }

                @Override
                protected void doCancel() {

                    // Cancellation is delegated to the payload stream that doRun hands to the SDK.
                    payload.cancel();

                }
            };

        }
        throw new RuntimeException("Malformed request");
    }


    @Override
    public byte[] downloadBytes(CloudClientBuilder args) throws StorageCloudException, AccessDeniedException, UnclassifiedStorageException {

        // Reads the whole object into memory. A missing bucket or key returns null, and an
        // InvalidObjectState error becomes UnclassifiedStorageException.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        if ((args.getContainer() != null) && (args.getObjectName() != null)) {
            try {
                S3Object object = client
                        .getObject(new GetObjectRequest(args.getContainer(), args.getObjectName()));
                // try-with-resources closes the content stream once the bytes are read or decoding
                // fails.
                try (S3ObjectInputStream s3is = object.getObjectContent()) {

                    // Both paths receive the content length from the object metadata. The decoder
                    // uses it alongside the stream, and readFully uses it to presize its buffer.
                    return (args.getThrottledStreams() != null) ? args.getThrottledStreams().decode(object.getObjectContent(), object.getObjectMetadata().getContentLength()) : readFully(object.getObjectContent(), object.getObjectMetadata().getContentLength());

                }
            } catch (AmazonServiceException e) {
                if (isAccessDenied(e))
                    throw new AccessDeniedException("Access Denied!");
                if (isMissing(e)) {
                    return null;
                }
                if (isInvalidObjectState(e))
                    throw new UnclassifiedStorageException();
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (AmazonClientException e) {
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (IOException e) {
                // IOException here comes from reading or closing the content stream.
                e.printStackTrace();
                throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "IBMException::" + e.getMessage());
            }
        }
        throw new RuntimeException("Malformed request");
    }

    @Override
    public void setStorageClass(CloudClientBuilder args, String storageClass) throws StorageCloudException, AccessDeniedException {
        // Calls copyObject with the storageClass value as the destination bucket and the same key
        // as source and destination. A missing source is ignored, and error messages carry the
        // AWSS3Exception prefix.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        if ((args.getContainer() != null) && (args.getObjectName() != null))
            try {
                client.copyObject(args
                        .getContainer(), args
                        .getObjectName(), storageClass, args
                        .getObjectName());
            } catch (AmazonServiceException e) {
                if (isAccessDenied(e))
                    throw new AccessDeniedException("Access Denied!");
                // NoSuchBucket and NoSuchKey end the method silently; all other service errors are
                // rethrown typed.
                if (!isMissing(e))
                    throw new StorageCloudException(toExceptionType((Throwable) e), "AWSS3Exception::" + e.getMessage());
            } catch (AmazonClientException e) {
                throw new StorageCloudException(toExceptionType((Throwable) e), "AWSS3Exception::" + e.getMessage());
            }
        else
            throw new RuntimeException("Malformed request");
    }

    @Override
    public void deleteObject(CloudClientBuilder args) throws StorageCloudException, AccessDeniedException {

        // A missing bucket or key is not an error, so deleting an absent object returns normally.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        if ((args.getContainer() != null) && (args.getObjectName() != null))
            try {
                client.deleteObject(args
                        .getContainer(), args.getObjectName());
            } catch (AmazonServiceException e) {
                if (isAccessDenied(e))
                    throw new AccessDeniedException("Access Denied!");
                if (!isMissing(e))
                    throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (AmazonClientException e) {
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            }
        else
            throw new RuntimeException("Malformed request");
    }

    @Override
    public void restoreObject(CloudClientBuilder args) throws StorageCloudException, AccessDeniedException {

        // Sends one multi-object delete for every name in objectNames within the container.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        if ((args.getContainer() != null) &&
                (args.getObjectNames() != null))
            try {
                // An empty objectNames array sends no request, because a multi-object delete needs at
                // least one key.
                if (args.getObjectNames().length > 0) {
                    DeleteObjectsRequest dor = (new DeleteObjectsRequest(args.getContainer())).withKeys(args.getObjectNames());

                    client.deleteObjects(dor);
                }
            } catch (MultiObjectDeleteException e) {
                // MultiObjectDeleteException is a subclass of AmazonServiceException, so it must
                // be caught first or this clause would be unreachable.
                e.printStackTrace();
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (AmazonServiceException e) {
                if (isAccessDenied(e)) {
                    throw new AccessDeniedException("Access Denied!");
                }
                // Only key-level not-found codes end quietly; a NoSuchBucket error falls through
                // to the typed exception.
                if (isNotFound(e)) {

                    return;
                }
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (AmazonClientException e) {
                e.printStackTrace();
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            }
        else {
            throw new RuntimeException("Malformed request");
        }
    }

    @Override
    public List<String> listObjectNames(CloudClientBuilder args) throws StorageCloudException, AccessDeniedException {

        // Returns the names of all buckets visible to the credentials, ignoring container, object
        // name and prefix.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        try {
            return client.listBuckets().stream().map(Bucket::getName).collect(Collectors.toList());
        } catch (AmazonServiceException e) {
            if (isAccessDenied(e)) {
                throw new AccessDeniedException("Access Denied!");
            }
            throw new StorageCloudException(toExceptionType((Throwable) e), "AWSS3Exception::" + e.getMessage());
        } catch (AmazonClientException e) {
            throw new StorageCloudException(toExceptionType((Throwable) e), "AWSS3Exception::" + e.getMessage());
        }
    }

    @Override
    public boolean objectExists(CloudClientBuilder args) throws AccessDeniedException, StorageCloudException {

        // Issues a restore request for the object lasting restoreDays days. Every path that does
        // not throw returns false, both after the request is accepted and when a restore is
        // already running.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        // A restoreDays of 0 counts as malformed along with a null container or object name.
        if ((args.getContainer() != null) && (args.getObjectName() != null) && (args.getRestoreDays() != 0)) {
            try {
                client.restoreObject(args
                        .getContainer(), args
                        .getObjectName(), args.getRestoreDays());

                return false;
            } catch (AmazonServiceException e) {
                if (isRestoreInProgress(e)) {
                    return false;
                }
                if (isAccessDenied(e)) {
                    throw new AccessDeniedException("Access Denied!");
                }
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (AmazonClientException e) {
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            }
        }

        throw new RuntimeException("Malformed request");
    }

    @Override
    public RehydrationStatus getMetadata(CloudClientBuilder args) throws AccessDeniedException, StorageCloudException {

        // Derives a rehydration state from the object's metadata with a single metadata request
        // and no body download.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());


        if ((args.getContainer() != null) && (args.getObjectName() != null)) {
            try {
                ObjectMetadata metaData = client.getObjectMetadata(args
                        .getContainer(), args.getObjectName());
                // No restore information on the object means no restore has been requested.
                if (metaData.getOngoingRestore() == null)
                    return new RehydrationStatus(RehydrationState.UNDONE, null);
                if (metaData.getOngoingRestore().booleanValue()) {
                    return new RehydrationStatus(RehydrationState.IN_PROGRESS, null);
                }
                if (metaData.getOngoingRestore().booleanValue()) {
                    return null;
                }
                // Reaching here means the ongoing-restore flag is false, so the restore has
                // finished and its expiry time is reported with COMPLETED.
                Instant expiration = metaData.getRestoreExpirationTime().toInstant();
                System.out.println("IBM driver - expires @ " + expiration);
                return new RehydrationStatus(RehydrationState.COMPLETED, expiration);
            } catch (AmazonServiceException e) {
                // A missing bucket or key gives NOT_EXIST, checked before the access-denied test.
                if (isMissing(e)) {
                    return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
                }
                if (isAccessDenied(e)) {
                    throw new AccessDeniedException("Access Denied!");
                }
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            } catch (AmazonClientException e) {
                throw new StorageCloudException(toExceptionType((Throwable) e), "IBMException::" + e.getMessage());
            }
        }

        throw new RuntimeException("Malformed request");
    }

    @Override
    public void releaseResources() {
        // Every client in the cache is passed to closeAll with SDK shutdown as the closing action.
        closeAll(this.clientCache, AmazonWebServiceClient::shutdown);
    }

    @Override
    public String getProviderName() {
        return driverId;
    }

    @Override
    public ObjectDetails getObjectInfo(CloudClientBuilder args) throws StorageCloudException, AccessDeniedException {

        // Lists every object under the prefix, collecting each key with its last-modified time in
        // milliseconds. The result also carries the server's clock from the HTTP Date header. If
        // the bucket is missing, it is created and the listing is repeated, which on a new bucket
        // yields no entries.
        RegionAwareS3Client client = getClient((TokenStorageConfig) args.getOptions());

        LinkedList<ObjectEntry> list = new LinkedList<>();
        boolean hasMore = true;

        // Unlike deleteMatching, a null prefix is rejected instead of defaulting to "".
        if ((args.getContainer() == null) || (args.getPrefix() == null)) {
            throw new RuntimeException("Malformed request");
        }

        try {
            String marker = null;
            // The loop always runs at least once, so this -1 is overwritten by the Date header of
            // each page. The value returned is the last page's.
            long serverNow = -1L;
            while (hasMore == true) {

                final Response<ObjectListing> response = client
                        .listObjectsWithResponse((new ListObjectsRequest())
                                .withBucketName(args
                                        .getContainer())
                                .withPrefix(args
                                        .getPrefix())
                                .withMarker(marker));
                // The raw HTTP response is requested only to read the server's Date header. The
                // listing itself comes from getAwsResponse.
                serverNow = parseHttpDate(response.getHttpResponse().getHeader("Date"));
                ObjectListing result = response.getAwsResponse();

                // Same stop rule as in deleteMatching: not truncated or an empty page.
                hasMore = (result.isTruncated() && !result.getObjectSummaries().isEmpty());

                for (S3ObjectSummary objectSummary : result.getObjectSummaries())
                    list.add(new ObjectEntry(objectSummary.getKey(), objectSummary.getLastModified().getTime()));
                if (list.size() > 0) {
                    // The last entry collected so far is this page's last key when the page is
                    // non-empty, so the next page starts after it.
                    marker = list.getLast().name();
                }
            }

            return new ObjectDetails(serverNow, list.toArray(size -> new ObjectEntry[size]));


        } catch (AmazonServiceException e) {
            if (isAccessDenied(e)) {
                throw new AccessDeniedException("Access Denied!");
            }
            // Missing bucket: create it and list again
            if (isMissing(e)) {
                // An SDK exception from createBucket is thrown inside this catch block. The
                // sibling catch below does not handle it, so it leaves the method unwrapped. The
                // recursive call then lists the new bucket.
                client.createBucket(args.getContainer());
                return getObjectInfo(args);
            }
            throw new StorageCloudException(toExceptionType((Throwable) e), "AWSS3Exception::" + e.getMessage());
        } catch (AmazonClientException e) {
            throw new StorageCloudException(toExceptionType((Throwable) e), "AWSS3Exception::" + e.getMessage());

        }

    }

    /**
     * The content length only presizes the buffer; transferTo copies until end of stream, so a
     * wrong length changes capacity, not the result.
     */
    private static byte[] readFully(InputStream is, long l) throws IOException {
        ByteArrayOutputStream baos = new PresizedByteArrayOutputStream(l);
        is.transferTo(baos);

        return baos.toByteArray();
    }

    /**
     * True for "AccessDenied" and also when the response has no error code. Callers that test this
     * first therefore report code-less errors as access denied.
     */
    private static boolean isAccessDenied(AmazonServiceException amazonServiceException) {
        return ((amazonServiceException.getErrorCode() == null) || (amazonServiceException.getErrorCode().equals("AccessDenied")));
    }

    /**
     * Null-safe, unlike the sibling checks below, and callable on any response.
     */
    protected boolean isInvalidObjectState(AmazonServiceException e) {
        return ((e.getErrorCode() != null) && (e.getErrorCode().equals("InvalidObjectState")));
    }

    /**
     * Matches "NoSuchKey" or any code containing "Not Found", such as "404 Not Found". A null code
     * throws NullPointerException.
     */
    private static boolean isNotFound(AmazonServiceException amazonServiceException) {
        return (amazonServiceException.getErrorCode().equals("NoSuchKey") || amazonServiceException.getErrorCode().contains("Not Found"));
    }

    /**
     * True for a missing bucket or a missing key.
     */
    private static boolean isMissing(AmazonServiceException e) {
        return (isNoSuchBucket(e) || isNotFound(e));
    }


    private static boolean isNoSuchBucket(AmazonServiceException amazonServiceException) {
        return (amazonServiceException.getErrorCode().equals("NoSuchBucket"));
    }

    private static boolean isRestoreInProgress(AmazonServiceException amazonServiceException) {
        return (amazonServiceException.getErrorCode().equals("RestoreAlreadyInProgress"));
    }

    /**
     * The error code is checked first, then the HTTP status range. Example: code "SlowDown" gives
     * THROTTLING. Code "InternalError" with status 503 misses the switch and gives
     * CLOUD_SERVICE_EXCEPTION. Code "AccessDenied" with status 403 gives
     * CLOUD_CONFIGURATION_ERROR.
     */
    private static StorageCloudExceptionType toExceptionType(Throwable t) {
        // AmazonServiceException extends AmazonClientException, so this branch must come first or
        // service errors would be classified as client errors.
        if (t instanceof AmazonServiceException) {
            AmazonServiceException ex = (AmazonServiceException) t;
            String errorCode = ex.getErrorCode();
            int statusCode = ex.getStatusCode();
            if (errorCode != null) {
                switch (errorCode) {
                    case "NoSuchBucket":
                        return StorageCloudExceptionType.NO_SUCH_BUCKET;
                    case "NoSuchKey":
                        return StorageCloudExceptionType.NO_SUCH_KEY;
                    case "SignatureDoesNotMatch":
                    case "InvalidAccessKeyId":
                        return StorageCloudExceptionType.INVALID_CREDENTIALS;
                    case "SlowDown":
                        return StorageCloudExceptionType.THROTTLING;
                }
            }
            if (statusCode == 429) {
                return StorageCloudExceptionType.THROTTLING;
            }
            if (statusCode >= 500 && statusCode < 600) {
                return StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION;
            }
            if (statusCode >= 400 && statusCode < 500) {
                return StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR;
            }
            return StorageCloudExceptionType.OTHER_EXCEPTION;
        }
        if (t instanceof AmazonClientException) {

            // Client-side failures are classified by their innermost cause, such as a socket
            // timeout wrapped by the SDK.
            Throwable cause = rootCause(t);
            if (cause instanceof SocketTimeoutException) {
                return StorageCloudExceptionType.TIMEOUT;
            }
            if (cause instanceof ConnectException || cause instanceof UnknownHostException) {
                return StorageCloudExceptionType.CONNECTION_ERROR;
            }
            return StorageCloudExceptionType.SDK_CLIENT_EXCEPTION;
        }
        return StorageCloudExceptionType.OTHER_EXCEPTION;
    }

    private static Throwable rootCause(Throwable t) {
        Throwable cur = t;
        // Follows the cause chain for at most 20 steps and stops at a self-referencing cause, so
        // cycles of any length cannot loop forever.
        for (int i = 0; i < 20 && cur.getCause() != null && cur.getCause() != cur; i++)
            cur = cur.getCause();
        return cur;
    }
}
