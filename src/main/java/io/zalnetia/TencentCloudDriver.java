/*
 * Adapts Tencent Cloud Object Storage to the storage abstraction: it uploads, downloads, deletes,
 * batch-deletes, lists, restores and inspects objects. Each bucket name comes from the config's
 * secret value, and each object key is the container joined to the object name with "/". Every
 * operation first fetches a COSClient from a concurrent cache keyed by region and secret id;
 * missing clients are built lazily with the region, any custom endpoint and the current proxy
 * settings. SDK exceptions are mapped into the project's exception types by service error code,
 * then HTTP status, then the cause chain. releaseResources shuts down every cached client.
 */
package io.zalnetia;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.endpoint.EndpointBuilder;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.model.Bucket;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectInputStream;
import com.qcloud.cos.model.COSObjectSummary;
import com.qcloud.cos.model.DeleteObjectRequest;
import com.qcloud.cos.model.DeleteObjectsRequest;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.RestoreObjectRequest;
import com.qcloud.cos.model.StorageClass;
import com.qcloud.cos.region.Region;

import io.zalnetia.objectStorage.DriverId;
import io.zalnetia.objectStorage.clouds.AbstractCloudClient;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.exceptions.StorageAccessDeniedException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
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
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Every public operation reads its SecretStorageConfig from builder.getOptions() and casts it
 * unchecked, so a builder carrying another option type fails with ClassCastException before any
 * request is sent.
 */
public class TencentCloudDriver extends AbstractCloudClient {

    /**
     * getProviderName returns this identifier.
     */
    public static final String driverId = DriverId.TENCENT.toString();

    private final ConcurrentMap<String, CosClientExtension> clients = new ConcurrentHashMap<>();   // client map by region and secret id
    /**
     * Supplies the deferred proxy runner used whenever a new client is built; it is never null.
     */
    private final CloudProxyManager proxyManager;

    /**
     * Objects.requireNonNull makes a null manager fail here rather than on the first client
     * creation.
     */
    public TencentCloudDriver(CloudProxyManager proxyManager) {
        this.proxyManager = Objects.requireNonNull(proxyManager);
    }

    /**
     * Does the setup and validation eagerly and returns an operation whose doRun performs the put;
     * nothing is sent until that operation runs.
     */
    @Override
    public UploadOperation openUploadStream(final CloudClientBuilder builder) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
        // The client is looked up or created before the request is validated, so even a malformed
        // request can populate the client cache.
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final CosClientExtension cosClientExtension = this.getClient(options);
        final String bucketName = options.getSecretValue();
        // A null bucket or object name is rejected with a plain RuntimeException, not one of the
        // declared storage exceptions.
        if (bucketName == null || builder.getObjectName() == null) {
            throw new RuntimeException("Malformed request");
        }
        // The configured class is parsed and checked even when caching will override it, so a bad
        // configured value fails the upload in both modes.
        final StorageClass parsedStorageClass = StorageClass
                .fromValue(options.getStorageSettings().getStorageClass());
        if (parsedStorageClass == null)
            throw new IllegalArgumentException("Could not parse storage class from " + options.getStorageSettings().getStorageClass());
        // With caching enabled the object always goes to STANDARD, whatever class the settings
        // name.
        final StorageClass storageClass = builder.isCacheEnabled()
                ? StorageClass.Standard
                : parsedStorageClass;
        // The wrapped stream is created now but read only inside doRun, which lets doCancel cut
        // off an upload that is already running.
        final CancellableInputStream cancellableInputStream = new CancellableInputStream(
                this.toInputStream(builder));
        // The anonymous operation captures the client, bucket, storage class and stream built
        // above, so it targets the config as it was when openUploadStream was called.
        return new UploadOperation() {
            @Override
            protected void doRun() throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
                try {
                    ObjectMetadata metadata = new ObjectMetadata();
                    // The declared length is the byte count of getData(), the same array
                    // that toInputStream reads from.
                    metadata.setContentLength(builder.getData().length);
                    // The key joins container and object name, e.g. container "c" and name "a.txt"
                    // give "c/a.txt"; with a null or empty container the name is used alone.
                    PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, TencentCloudDriver.joinPath(builder.getContainer(),builder.getObjectName()), cancellableInputStream, metadata);
                    putObjectRequest.setStorageClass(storageClass);
                    try {
                        cosClientExtension.putObject(putObjectRequest);
                    } catch (CosServiceException cse) {
                        // The stream is closed before the exception is translated, and a failing
                        // close is swallowed so the original service error decides the thrown
                        // type.
                        try{cancellableInputStream.close();}catch(IOException ignore){}
                        // The checks run in a fixed order: unknown host first, then access denied,
                        // then missing bucket; only the rest go through toExceptionType.
                        if(isUnknownHost(cse)){
                            throw new StorageFaultException();
                        }else if(isAccessDenied(cse)){
                            throw new StorageAccessDeniedException("Access Denied!");
                        }else if(isNoSuchBucket(cse)){
                            throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_BUCKET, "Bucket not found");
                        }else{
                            throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
                        }
                    }catch (CosClientException cce) {
                        // Client-side failures get the same close-then-translate handling; only
                        // DNS failures become StorageFaultException, the rest are classified by
                        // their root cause.
                        try{cancellableInputStream.close();}catch(IOException ignore){}
                        if(isUnknownHost(cce)){
                            throw new StorageFaultException();
                        }else{
                            throw new StorageCloudException(TencentCloudDriver.toExceptionType(cce), "TencentException:: " + cce.getMessage());
                        }
                    }
                    // On success the stream is closed here; an IOException from this close lands
                    // in the outer catch and becomes OTHER_EXCEPTION.
                    cancellableInputStream.close();
                } catch (IOException e) {
                    throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION,"TencentException:: " + e.getMessage());
                }
            }

            // Cancelling acts only on the stream, so the put fails on its next read; no separate
            // abort request is sent.
            @Override
            protected void doCancel() {
                cancellableInputStream.cancel();
            }
        };
    }

    /**
     * With throttled streams configured the data is read through them, otherwise straight from the
     * byte array; both read the same getData() array whose length doRun declares.
     */
    private InputStream toInputStream(CloudClientBuilder builder) {
        return builder.getThrottledStreams() != null
                ? builder.getThrottledStreams().openInputStream(builder.getData(), false)
                : new ByteArrayInputStream(builder.getData());
    }

    /**
     * Returns the whole object as a byte array, or null when the bucket or key does not exist, so
     * callers must treat null as absent rather than empty.
     */
    @Override
    public byte[] downloadBytes(final CloudClientBuilder builder) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException, UnclassifiedStorageException {
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);
        final String bucketName = options.getSecretValue();
        if (bucketName == null || builder.getObjectName() == null) {
            throw new RuntimeException("Malformed request");
        }
        try{
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, TencentCloudDriver.joinPath(builder.getContainer(),builder.getObjectName()));
            COSObject object = client.getObject(getObjectRequest);
            // try-with-resources closes the object content stream on both success and failure,
            // releasing the HTTP connection.
            try(final COSObjectInputStream objectContent = object.getObjectContent()){
                // The reported content length is passed on to size the buffer, whether the
                // throttled readAll or the local readFully does the copy.
                return builder.getThrottledStreams() != null
                        ? builder.getThrottledStreams().readAll(
                                objectContent,object.getObjectMetadata().getContentLength())
                        : readFully(objectContent,object.getObjectMetadata().getContentLength());
            }
        }catch(CosServiceException cse){
            // The service code InvalidObjectState is checked first and surfaces as
            // UnclassifiedStorageException, which only this method throws.
            if(cse.getErrorCode().equals("InvalidObjectState")){
                throw new UnclassifiedStorageException();
            }else if(isNoSuchBucket(cse)){
                return null;
            }else if(isNoSuchKey(cse)){
                return null;
            }else if(isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if(isAccessDenied(cse)){
                throw new StorageAccessDeniedException(cse.getMessage());
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException cce){
            if(isUnknownHost(cce)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cce),"TencentException:: "+cce.getMessage());
            }
        }catch(IOException e){
            // An IOException while reading the content is reported with a fixed message; the
            // original exception message is not kept.
            throw new StorageCloudException(StorageCloudExceptionType.OTHER_EXCEPTION, "Failed to read object contents");
        }
    }

    /**
     * Deletes one object at the joined key; a missing key counts as success.
     */
    @Override
    public void deleteObject(CloudClientBuilder builder) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);
        final String bucketName = options.getSecretValue();
        if (bucketName == null || builder.getObjectName() == null) {
            throw new RuntimeException("Malformed request");
        }
        try{
            DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(bucketName, TencentCloudDriver.joinPath(builder.getContainer(),builder.getObjectName()));
            client.deleteObject(deleteObjectRequest);
        }catch(CosServiceException cse){
            if(isNoSuchKey(cse)){
                // a missing key needs no deletion
            }else if (isNoSuchBucket(cse)){
                // A missing bucket still fails, unlike a missing key.
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_BUCKET, "Bucket Not Found!");
            }else if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException(cse.getMessage());
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException cce){
            if(TencentCloudDriver.isUnknownHost(cce)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cce),"TencentException:: "+cce.getMessage());
            }
        }
    }

    /**
     * Takes every name from getObjectNames, joins each with the container and sends them to the
     * multi-object delete call in batches of at most 1000 keys.
     */
    @Override
    public void restoreObject(CloudClientBuilder builder) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);
        final String bucketName = options.getSecretValue();
        if (bucketName == null || builder.getObjectNames() == null) {
            throw new RuntimeException("Malformed request");
        }
        try{
            // 遍历值
            String[][] values = new String[builder.getObjectNames().length / 1000 + 1][];
            int group = 0;
            for(int i = 0; i < builder.getObjectNames().length; i++) {
                // A new group is allocated at each index that is a multiple of 1000, i.e. 0, 1000,
                // 2000 and so on.
                if(i % 1000 == 0) {
                    group = i / 1000;
                    // A full group holds 1000 keys; the last group holds only the remainder, e.g.
                    // 2500 - 2000 = 500, so no null keys are sent.
                    if(builder.getObjectNames().length - i > 1000) {
                        values[group] = new String[1000];
                    } else {
                        values[group] = new String[builder.getObjectNames().length - i];
                    }
                }
                // i % 1000 is the position inside the current group; e.g. i = 1500 goes to
                // values[1][500].
                values[group][i % 1000] = TencentCloudDriver.joinPath(builder.getContainer(),builder.getObjectNames()[i]);
            }
            for(String[] v: values){
                // the last group stays unallocated when the key count is a multiple of 1000
                if(v != null) {
                    // Quiet mode is off, so the service reports every key in its response, but
                    // that response is not examined here.
                    DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucketName)
                            .withKeys(v)
                            .withQuiet(false);
                    client.deleteObjects(deleteRequest);
                }
            }

        }catch(CosServiceException cse){
            // Batches are sent one after another, so when a later batch throws, the keys of
            // earlier batches have already been deleted.
            if(isNoSuchKey(cse)){
                // a missing key needs no deletion
            }else if (isNoSuchBucket(cse)){
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_BUCKET, "Bucket Not Found!");
            }else if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException(cse.getMessage());
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException cce){
            if(TencentCloudDriver.isUnknownHost(cce)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cce),"TencentException:: "+cce.getMessage());
            }
        }
    }

    @Override
    public void setStorageClass(CloudClientBuilder builder, String storageClass) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
        throw new RuntimeException("Not implemented");
    }


    /**
     * Lists every key under the container and prefix in pages of up to 1000 and passes each one to
     * the predicate; it returns false as soon as the predicate refuses one and true after the last
     * page. No delete request is sent here.
     */
    @Override
    public boolean deleteMatching(final CloudClientBuilder builder, ObjectPredicate predicate) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);
        final String bucketName = options.getSecretValue();

        // A null prefix is treated as empty, so the listing prefix becomes "container/" and covers
        // the whole container.
        final String subpath = TencentCloudDriver.joinPath(builder.getContainer(), builder.getPrefix()==null?"":builder.getPrefix());

        final List<COSObjectSummary> summaries = new LinkedList<>();
        boolean truncated = true;
        String marker = null;

        if(builder.getContainer() == null)
            throw new RuntimeException("Malformed request");

        try{
            // When a marker is given, the listing starts after that key instead of at the
            // start of the prefix.
            if(builder.getMarker() != null) {
                marker = TencentCloudDriver.joinPath(builder.getContainer(), builder.getMarker());
            }
            while (truncated) {
                // Each page request reuses bucket and prefix and advances only the marker.
                final ObjectListing objectListing = client.listObjects(new ListObjectsRequest().withBucketName(bucketName).withPrefix(subpath).withMarker(marker).withMaxKeys(1000));
                truncated = objectListing.isTruncated();
                if (truncated) {
                    // The next page starts after the marker the service returns; when the listing
                    // is not truncated the loop ends after this page.
                    marker = objectListing.getNextMarker();
                }
                for (COSObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                    // The predicate sees the key with the container prefix and one separator
                    // character removed from the front.
                    if(!predicate.apply(objectSummary.getKey().substring(builder.getContainer().length()+1), objectSummary.getSize(), null)){
                        // A refusal returns at once, so later keys and pages are never listed.
                        return false;
                    }
                }
            }
        }catch(CosServiceException cse){
            if (isNoSuchBucket(cse)){
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_BUCKET, "Bucket Not Found!");
            }else if (isNoSuchKey(cse)){
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_KEY, "Object Not Found!");
            }else if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException(cse.getMessage());
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException e){
            if(TencentCloudDriver.isUnknownHost(e)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(e),"TencentException:: "+e.getMessage());
            }
        }
        return true;
    }

    /**
     * Despite its name this returns the names of the buckets that listBuckets reports for the
     * config's credentials, not object names.
     */
    @Override
    public List<String> listObjectNames(CloudClientBuilder builder) throws StorageCloudException, StorageAccessDeniedException, StorageFaultException {
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);

        try{
            return client.listBuckets().stream().map(Bucket::getName).collect(Collectors.toList());
        }catch(CosServiceException cse){
            if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException(cse.getMessage());
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException e){
            if(TencentCloudDriver.isUnknownHost(e)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(e),"TencentException:: "+e.getMessage());
            }
        }
    }

    /**
     * Sends a restore request for getRestoreDays() days and then reads the object metadata. It
     * returns true only when that metadata reports a finished restore, and false while a restore
     * is still running. A count of 0 is rejected up front.
     */
    @Override
    public boolean objectExists(CloudClientBuilder builder) throws StorageAccessDeniedException, StorageFaultException, StorageCloudException {
        SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);
        final String bucketName = options.getSecretValue();
        // A restore period of 0 days is rejected together with missing bucket or object names.
        if (bucketName == null || builder.getObjectName() == null || builder.getRestoreDays() == 0) {
            throw new RuntimeException("Malformed request");
        }
        try{
            RestoreObjectRequest restoreObjectRequest = new RestoreObjectRequest(bucketName, TencentCloudDriver.joinPath(builder.getContainer(),builder.getObjectName()),builder.getRestoreDays());
            client.restoreObject(restoreObjectRequest);
            // After the restore request a second request reads the metadata; the result is true
            // only when getMetadata reports COMPLETED.
            return getMetadata(builder).getState().equals(RehydrationState.COMPLETED);
        }catch(CosServiceException cse){
            // An already running restore is answered with false, so calling this repeatedly while
            // the restore works does not fail.
            if(isRestoreInProgress(cse)){
                return false;
            }else if(isNotFound(cse)){
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_KEY, "Object not found");
            }else if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException("Access Denied!");
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException cse){
            if(TencentCloudDriver.isUnknownHost(cse)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }
    }

    /**
     * Reads the object's metadata and turns its restore fields into a RehydrationStatus; a missing
     * bucket or key becomes NOT_EXIST instead of an exception.
     */
    @Override
    public RehydrationStatus getMetadata(CloudClientBuilder builder) throws StorageAccessDeniedException, StorageFaultException, StorageCloudException {
        SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final COSClient client = this.getClient(options);
        final String bucketName = options.getSecretValue();
        if (bucketName == null || builder.getObjectName() == null) {
            throw new RuntimeException("Malformed request");
        }
        try{
            ObjectMetadata metadata = client.getObjectMetadata(bucketName, TencentCloudDriver.joinPath(builder.getContainer(),builder.getObjectName()));
            // No ongoing-restore value means no restore was requested (UNDONE), true means it is
            // still running, and false means it finished.
            if(metadata.getOngoingRestore() == null){
                return new RehydrationStatus(RehydrationState.UNDONE, null);
            }else if (metadata.getOngoingRestore()){
                return new RehydrationStatus(RehydrationState.IN_PROGRESS, null);
            }else{
                Date inst = metadata.getRestoreExpirationTime();
                // A finished restore carries the instant its restored copy expires.
                return new RehydrationStatus(RehydrationState.COMPLETED, inst.toInstant());
            }
        }catch(CosServiceException cse){
            if(isNotFound(cse)){
                return new RehydrationStatus(RehydrationState.NOT_EXIST, null);
            }else if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException("Access Denied!");
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException cce){
            if(TencentCloudDriver.isUnknownHost(cce)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cce),"TencentException:: "+cce.getMessage());
            }
        }
    }

    /**
     * Lists every object under the prefix and records each key, minus the container prefix and
     * its separator, together with its last-modified time in epoch milliseconds.
     */
    @Override
    public ObjectDetails getObjectInfo(final CloudClientBuilder builder) throws StorageFaultException, StorageAccessDeniedException, StorageCloudException {
        final SecretStorageConfig options = (SecretStorageConfig) builder.getOptions();
        final CosClientExtension cosClientExtension = this.getClient(options);

        final String subpath = TencentCloudDriver.joinPath(builder.getContainer(),builder.getPrefix()!=null?builder.getPrefix():"");
        final String bucketName = options.getSecretValue();
        final List<ObjectEntry> summaries = new LinkedList<>();
        boolean truncated = true;
        String marker = null;
        ListObjectsWithHeadersResult listObjects;

        if(builder.getContainer() == null)
            throw new RuntimeException("Malformed request");

        try{
            // The loop runs at least once, so -1 is always replaced by the Date header of the last
            // listed page.
            long timestamp = -1;
            while (truncated) {
                // No maximum key count is set here, so each page has the service's default size.
                listObjects = cosClientExtension.listObjectsWithHeaders(new ListObjectsRequest().withBucketName(bucketName).withPrefix(subpath).withMarker(marker));
                ObjectListing objectListing = listObjects.getListing();
                // The server time from the response headers comes back together with the listing,
                // and each page overwrites the previous value.
                timestamp = parseHttpDate(this.getDateHeader(listObjects.getHeaders()));
                truncated = objectListing.isTruncated();
                if (truncated) {
                    marker = objectListing.getNextMarker();
                }
                for (COSObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                    // The container prefix and its "/" are cut off, e.g. key "c/x/y" in container
                    // "c" becomes "x/y".
                    final String scope = objectSummary.getKey().substring(builder.getContainer().length()+1);
                    summaries.add(new ObjectEntry(scope, objectSummary.getLastModified().toInstant().toEpochMilli()));
                }
            }
            return new ObjectDetails(timestamp, summaries.toArray(ObjectEntry[]::new));
        }catch(CosServiceException cse){
            if (isNoSuchBucket(cse)){
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_BUCKET, "Bucket Not Found!");
            }else if (isNoSuchKey(cse)){
                throw new StorageCloudException(StorageCloudExceptionType.NO_SUCH_KEY, "Object Not Found!");
            }else if (isUnknownHost(cse)){
                throw new StorageFaultException();
            }else if (isAccessDenied(cse)){
                throw new StorageAccessDeniedException(cse.getMessage());
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cse),"TencentException:: "+cse.getMessage());
            }
        }catch(CosClientException cce){
            if(TencentCloudDriver.isUnknownHost(cce)){
                throw new StorageFaultException();
            }else{
                throw new StorageCloudException(TencentCloudDriver.toExceptionType(cce),"TencentException:: "+cce.getMessage());
            }
        }
    }

    /**
     * Looks the header up by the exact name "Date" first, then scans all entries ignoring case,
     * and throws when the headers are null or none matches.
     */
    private String getDateHeader(final Map<String, String> headers) {
        if (headers == null)
            throw new RuntimeException("Unexpected null response headers!");
        String date = headers.get("Date");
        if (date == null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("Date")) {
                    date = entry.getValue();
                    break;
                }
            }
        }
        if (date == null)
            throw new RuntimeException("Date header not found!");
        return date;
    }

    /**
     * Hands the cache to closeAll with shutdown as the close action for each client.
     */
    @Override
    public void releaseResources() {
        this.closeAll(clients, COSClient::shutdown);
    }

    @Override
    public String getProviderName() {
        return TencentCloudDriver.driverId;
    }

    /**
     * Clients are cached in clients by region id and secret id, so configs of one region with
     * other credentials get their own client. The proxy supplier, the factory and the
     * COSClient::shutdown hook are handed to getOrCreateMapClient.
     */
    private CosClientExtension getClient(final SecretStorageConfig config){
        return this.getOrCreateMapClient(this.clients,
                TencentCloudDriver.getRegion(config) + "|" + config.getSecretCredentials().getSecretId(),
                () -> TencentCloudDriver.this.getProxy(config),
                proxy -> TencentCloudDriver.this.createClient(config, proxy),
                COSClient::shutdown);
    }

    /**
     * The region id is part of the cache key and the region the client is built for.
     */
    private static String getRegion(final SecretStorageConfig config){
        return config.getStorageSettings().getLocation().getLocationId();
    }

    /**
     * The runner comes from the shared proxy manager; the config is not consulted, so clients of
     * every region get the same proxy source.
     */
    private DeferredRunner getProxy(SecretStorageConfig config){
        return this.proxyManager.getDeferredRunner();
    }


    /**
     * Builds a client for the config's region from its secret id and key, applying a custom
     * endpoint and proxy settings when present.
     */
    private CosClientExtension createClient(final SecretStorageConfig config, final ProxySettings proxy){
        final BasicCOSCredentials credentials = new BasicCOSCredentials(config.getSecretCredentials().getSecretId(), config.getSecretCredentials().getSecretKey());

        final String endpoint = config.getStorageSettings().getLocation().getLocationId();
        // The location id serves as the SDK region name, the same value getRegion uses in the
        // cache key.
        ClientConfig clientConfiguration = new ClientConfig(new Region(endpoint));
        // A node whose settings name an endpoint reaches its buckets as "<bucket>.<endpoint host>".
        final String customEndpoint = config.getStorageSettings().getEndpoint();
        if (customEndpoint != null) {
            final URI uri = URI.create(customEndpoint);
            clientConfiguration.setEndpointBuilder(new EndpointBuilder() {
                @Override
                public String buildGeneralApiEndpoint(String bucketName) {
                    return bucketName + "." + uri.getAuthority();
                }

                @Override
                public String buildGetServiceApiEndpoint() {
                    return uri.getAuthority();
                }
            });
            // Only an explicit http scheme switches the client to plain HTTP; any other scheme
            // leaves the SDK default.
            if ("http".equalsIgnoreCase(uri.getScheme())) {
                clientConfiguration.setHttpProtocol(com.qcloud.cos.http.HttpProtocol.http);
            }
        }

        // Proxy host and port are set only when the proxy is enabled; username and password are
        // added only when it uses basic auth.
        if(proxy.isEnabled()){
            clientConfiguration.setHttpProxyIp(proxy.getHost());
            clientConfiguration.setHttpProxyPort(proxy.getPort());
            if(proxy.isBasicAuth()){
                clientConfiguration.setUseBasicAuth(true);
                clientConfiguration.setProxyUsername(proxy.getUsername());
                clientConfiguration.setProxyPassword(proxy.getPassword());
            }
        }

        return new CosClientExtension(credentials, clientConfiguration);
    }


    /**
     * Returns the name unchanged for a null or empty container, else "container/name"; a null name
     * gives "container/null".
     */
    public static String joinPath(String bucket,String name){
        if(bucket == null || bucket.isEmpty())
            return name;
        return bucket+"/"+name;
    }

    /**
     * Pre-sizes the buffer from the content length and copies the whole stream into it.
     */
    private static byte[] readFully(COSObjectInputStream objectContent, long contentLength) throws IOException {
        final ByteArrayOutputStream os = new PresizedByteArrayOutputStream(contentLength);
        objectContent.transferTo(os);
        return os.toByteArray();
    }

    /**
     * Checks for a null code first, so exceptions without a service code are never counted as
     * access denied.
     */
    protected static boolean isAccessDenied(final CosClientException exception) {
        return exception.getErrorCode() != null && exception.getErrorCode().equals("AccessDenied");
    }

    private static boolean isNoSuchKey(CosClientException exception) {
        return exception.getErrorCode().equals("NoSuchKey");
    }

    /**
     * True for a missing bucket or a missing key; getMetadata and objectExists use it to treat
     * both cases alike.
     */
    protected static boolean isNotFound(CosClientException exception) {
        return isNoSuchBucket(exception) || isNoSuchKey(exception);
    }

    private static boolean isNoSuchBucket(CosClientException exception) {
        return exception.getErrorCode().equals("NoSuchBucket");
    }

    /**
     * Matches the code the service sends when a restore of the object is already under way.
     */
    private static boolean isRestoreInProgress(final CosClientException exception){
        return exception.getErrorCode().equals("RestoreAlreadyInProgress");
    }

    /**
     * Walks at most 20 links of the cause chain looking for an UnknownHostException, so long or
     * cyclic chains still end.
     */
    protected static boolean isUnknownHost(Throwable e) {
        Throwable prev = e;
        for(int i = 0; i < 20 && prev != null; i++) {
            if (prev instanceof UnknownHostException) return true;
            else {
                Throwable t = prev.getCause();
                // A cause that points to itself ends the walk.
                if (t == prev) {
                    return false;
                } else {
                    prev = t;
                }
            }
        }
        return false;
    }

    /**
     * Service exceptions are classified first by error code, then by HTTP status; client
     * exceptions by their root cause; everything else is OTHER_EXCEPTION.
     */
    private static StorageCloudExceptionType toExceptionType(Throwable t) {
        if (t instanceof CosServiceException cse) {
            String code = cse.getErrorCode();
            int http = cse.getStatusCode();
            if (code != null) {
                // Known codes win over the status, e.g. "SlowDown" gives THROTTLING whatever
                // status came with it.
                switch (code) {
                    case "NoSuchKey":
                        return StorageCloudExceptionType.NO_SUCH_KEY;
                    case "NoSuchBucket":
                        return StorageCloudExceptionType.NO_SUCH_BUCKET;
                    case "InvalidAccessKeyId":
                    case "SignatureDoesNotMatch":
                        return StorageCloudExceptionType.INVALID_CREDENTIALS;
                    case "SlowDown":
                        return StorageCloudExceptionType.THROTTLING;
                }
            }
            // 429 is checked before the 4xx range, so it maps to THROTTLING and not to a
            // configuration error.
            if (http == 429) {
                return StorageCloudExceptionType.THROTTLING;
            }
            if (http >= 500 && http < 600) {
                return StorageCloudExceptionType.CLOUD_SERVICE_EXCEPTION;
            }
            // Remaining 4xx statuses, e.g. 403 with code "AccessDenied", become
            // CLOUD_CONFIGURATION_ERROR.
            if (http >= 400 && http < 500) {
                return StorageCloudExceptionType.CLOUD_CONFIGURATION_ERROR;
            }
            return StorageCloudExceptionType.OTHER_EXCEPTION;
        }
        if (t instanceof CosClientException) {
            // Only the deepest cause decides: a socket timeout gives TIMEOUT, a refused connection
            // or unknown host gives CONNECTION_ERROR, anything else SDK_CLIENT_EXCEPTION.
            Throwable root = TencentCloudDriver.getRootCause(t);
            if (root instanceof SocketTimeoutException) return StorageCloudExceptionType.TIMEOUT;
            if (root instanceof ConnectException ||
                root instanceof UnknownHostException) return StorageCloudExceptionType.CONNECTION_ERROR;
            return StorageCloudExceptionType.SDK_CLIENT_EXCEPTION;
        }
        return StorageCloudExceptionType.OTHER_EXCEPTION;
    }

    /**
     * Follows getCause for at most 20 steps and stops at a null or self-referencing cause; the
     * last exception reached is returned.
     */
    private static Throwable getRootCause(Throwable t) {
        Throwable prev = t;
        int i = 0;
        while(i < 20 && prev.getCause() != null && prev.getCause() != prev) {
            prev = prev.getCause();
            i++;
        }
        return prev;
    }
}
