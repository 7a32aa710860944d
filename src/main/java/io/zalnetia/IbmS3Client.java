/*
 * S3 client that adds listObjectsWithResponse, which returns the whole SDK Response (listing plus
 * HTTP metadata) instead of only the listing. The private executeRequest runs one request through
 * these steps in order: customer-key HTTPS checks, execution context, optional bucket-region
 * lookup, signer choice, region validation, HTTP execution, then 301 handling. Bucket regions live
 * in a static LRU map shared by every instance: HEAD lookups fill it, and 301 errors also record
 * the region the service reports. The s3ClientOptions and region fields feed the
 * global-bucket-access, dual-stack and path-style decisions.
 */
package io.zalnetia;

import com.ibm.cloud.objectstorage.AmazonServiceException;
import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;
import com.ibm.cloud.objectstorage.AmazonWebServiceResponse;
import com.ibm.cloud.objectstorage.Protocol;
import com.ibm.cloud.objectstorage.Request;
import com.ibm.cloud.objectstorage.ResetException;
import com.ibm.cloud.objectstorage.Response;
import com.ibm.cloud.objectstorage.SdkClientException;
import com.ibm.cloud.objectstorage.auth.AWSCredentials;
import com.ibm.cloud.objectstorage.auth.Signer;
import com.ibm.cloud.objectstorage.client.AwsSyncClientParams;
import com.ibm.cloud.objectstorage.http.ExecutionContext;
import com.ibm.cloud.objectstorage.http.HttpMethodName;
import com.ibm.cloud.objectstorage.http.HttpResponseHandler;
import com.ibm.cloud.objectstorage.internal.DefaultServiceEndpointBuilder;
import com.ibm.cloud.objectstorage.internal.IdentityEndpointBuilder;
import com.ibm.cloud.objectstorage.internal.ServiceEndpointBuilder;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3Client;
import com.ibm.cloud.objectstorage.services.s3.S3ClientOptions;
import com.ibm.cloud.objectstorage.services.s3.internal.AWSS3V4Signer;
import com.ibm.cloud.objectstorage.services.s3.internal.DualstackEndpointBuilder;
import com.ibm.cloud.objectstorage.services.s3.internal.S3RequestEndpointResolver;
import com.ibm.cloud.objectstorage.services.s3.internal.S3V4AuthErrorRetryStrategy;
import com.ibm.cloud.objectstorage.services.s3.internal.S3XmlResponseHandler;
import com.ibm.cloud.objectstorage.services.s3.internal.auth.S3SignerProvider;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;
import com.ibm.cloud.objectstorage.services.s3.model.CopyObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.CopyPartRequest;
import com.ibm.cloud.objectstorage.services.s3.model.CreateBucketRequest;
import com.ibm.cloud.objectstorage.services.s3.model.HeadBucketRequest;
import com.ibm.cloud.objectstorage.services.s3.model.HeadBucketResult;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.SSEAwsKeyManagementParamsProvider;
import com.ibm.cloud.objectstorage.services.s3.model.SSECustomerKeyProvider;
import com.ibm.cloud.objectstorage.services.s3.model.transform.HeadBucketResultHandler;
import com.ibm.cloud.objectstorage.services.s3.model.transform.Unmarshallers;
import com.ibm.cloud.objectstorage.util.AWSRequestMetrics;
import com.ibm.cloud.objectstorage.util.CredentialUtils;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbmS3Client extends AmazonS3Client {

    private static Log log = LogFactory.getLog(IbmS3Client.class);
    /**
     * Used only to name the property in the validateRegionConfigured error message.
     */
    private static final String DISABLE_IMPLICIT_GLOBAL_CLIENTS_SYSTEM_PROPERTY = "com.amazonaws.services.s3.disableImplicitGlobalClients";

    /**
     * Upper bound on cached bucket regions; a put that reaches 301 entries evicts the least
     * recently used one.
     */
    private static final int MAX_REGION_CACHE_SIZE = 300;

    // LRU cache of bucket name to bucket region
    private static final Map<String, String> regionCache = Collections.synchronizedMap(new LinkedHashMap<String, String>(MAX_REGION_CACHE_SIZE, 1.1f, true) {
        private static final long serialVersionUID = 23453L;
        // With the access-order flag set to true, get counts as use, so a bucket read often stays
        // cached while an idle one is evicted first; the synchronizedMap wrapper serialises all
        // instances that share this static map.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_REGION_CACHE_SIZE;
        }
    });

    /**
     * The AWSCredentials constructor keeps these builder defaults, so every option check below
     * reads defaults for clients built that way.
     */
    private volatile S3ClientOptions s3ClientOptions  = S3ClientOptions.builder().build();
    /**
     * Set only through setRegion; getEffectiveRegion falls back to it when no signer region
     * override exists.
     */
    private volatile String region;


    public IbmS3Client(AwsSyncClientParams clientParams, S3ClientOptions clientOptions) {
        super(clientParams.getCredentialsProvider(), clientParams.getClientConfiguration(), clientParams.getRequestMetricCollector());
        this.setS3ClientOptions(clientOptions);
        // The options are kept here as well because every private helper in this class reads this
        // field.
        this.s3ClientOptions = clientOptions;
    }

    public IbmS3Client(AWSCredentials credentials) {
        super(credentials);
    }

    @Override
    public synchronized void setRegion(com.ibm.cloud.objectstorage.regions.Region region) {
        super.setRegion(region);
        // The name is recorded after the parent accepts the region, so a failing super call leaves
        // the old name in place.
        this.region = region.getName();
    }

    public Response<ObjectListing> listObjectsWithResponse(String bucketName) throws SdkClientException, AmazonServiceException {
        // All-null arguments mean no prefix, marker, delimiter, max-keys or caller encoding type.
        return listObjectsWithResponse(new ListObjectsRequest(bucketName, null, null, null, null));
    }

    public Response<ObjectListing> listObjectsWithResponse(String bucketName, String prefix) throws SdkClientException, AmazonServiceException {
        return listObjectsWithResponse(new ListObjectsRequest(bucketName, prefix, null, null, null));
    }

    public Response<ObjectListing> listObjectsWithResponse(ListObjectsRequest listObjectsRequest) throws SdkClientException, AmazonServiceException {
        checkNotNull(listObjectsRequest.getBucketName(), "The bucket name parameter must be specified when listing objects in a bucket");

        // When the caller names no encoding, "url" is requested and the unmarshaller decodes the
        // keys. When the caller names one, it is sent as given and keys stay encoded.
        final boolean shouldSDKDecodeResponse = listObjectsRequest.getEncodingType() == null;

        Request<ListObjectsRequest> request = createRequest(listObjectsRequest.getBucketName(), null, listObjectsRequest, HttpMethodName.GET);
        addParameterIfPresent(request, "prefix", listObjectsRequest.getPrefix());
        addParameterIfPresent(request, "marker", listObjectsRequest.getMarker());
        addParameterIfPresent(request, "delimiter", listObjectsRequest.getDelimiter());
        // Negative values are dropped. For example, -1 sends no max-keys, while 0 sends
        // "max-keys=0".
        if (listObjectsRequest.getMaxKeys() != null && listObjectsRequest.getMaxKeys().intValue() >= 0)
            request.addParameter("max-keys", listObjectsRequest.getMaxKeys().toString());
        request.addParameter("encoding-type", shouldSDKDecodeResponse ? "url" : listObjectsRequest.getEncodingType());
        // isMemoryIntensive is false, so listing a bucket may trigger a region lookup first.
        return executeRequest(request, new S3XmlResponseHandler<ObjectListing>(new Unmarshallers.ListObjectsUnmarshaller(shouldSDKDecodeResponse)), listObjectsRequest.getBucketName(), null, false);
    }
    /**
     * Returns the full Response. On failure it rethrows after recording metrics; the finally block
     * ends metrics for both success and failure.
     */
    private <X, Y extends AmazonWebServiceRequest> Response<X> executeRequest(Request<Y> request, HttpResponseHandler<AmazonWebServiceResponse<X>> responseHandler, String bucketName, String key, boolean isMemoryIntensive) {
        AmazonWebServiceRequest originalRequest = request.getOriginalRequest();
        // Runs before anything else, so a request carrying encryption keys fails fast on a
        // non-HTTPS endpoint.
        checkSseKeys(originalRequest);

        S3SignerProvider signerProvider;
        signerProvider = new S3SignerProvider(this, getSigner());
        ExecutionContext executionContext = createExecutionContext(originalRequest, signerProvider);

        AWSRequestMetrics awsRequestMetrics = executionContext.getAwsRequestMetrics();
        request.setAWSRequestMetrics(awsRequestMetrics);
        awsRequestMetrics.startEvent(AWSRequestMetrics.Field.ClientExecuteTime);
        Response<X> response = null;
        try {
            request.setTimeOffset(timeOffset);
            // Requests without a Content-Type get application/octet-stream; a caller-set header is
            // kept.
            if (!request.getHeaders().containsKey("Content-Type")) request.addHeader("Content-Type", "application/octet-stream");
            // Only fetchBucketRegion passes true. Without that skip, its HEAD request would call
            // getBucketRegion again and recurse without end.
            if (!isMemoryIntensive && shouldResolveBucketRegion(request, bucketName)) {
                String bucketRegion = getBucketRegion(bucketName);
                // The inherited signer never reads regionCache: the request goes to the region's
                // endpoint here, and the signer takes its region from that endpoint.
                if (bucketRegion != null) createEndpointResolver(schemeOf(request), bucketName, key).resolveRequestEndpoint(request, bucketRegion);
            }
            // Chosen after endpoint resolution so the signer sees the final regional endpoint.
            Signer signer = createSigner(request, bucketName, key, isMemoryIntensive);
            signerProvider.setSigner(signer);
            // With a signer override that is not SigV4, auth errors get a retry strategy that can
            // resolve a V4 endpoint for the same bucket and key.
            if (this.hasSignerOverride() && !(signer instanceof AWSS3V4Signer)) {
                executionContext.setAuthErrorRetryStrategy(new S3V4AuthErrorRetryStrategy(createEndpointResolver(schemeOf(request), bucketName, key)));
            }
            executionContext.setCredentialsProvider(CredentialUtils.getCredentialsProvider(request.getOriginalRequest(), this.awsCredentialsProvider));
            // Checked after any regional redirect, so a resolved bucket region does not count as
            // missing.
            validateRegionConfigured(request);
            response = this.client.execute(request, responseHandler, this.errorResponseHandler, executionContext);
            return response;
        } catch (ResetException e) {
            e.setExtraInfo("If the request involves an input stream, the maximum stream buffer size can be configured via request.getRequestClientOptions().setReadLimit(int)");
            throw e;
        } catch (AmazonS3Exception ase) {
            // On a 301 the bucket's real region is cached from the x-amz-bucket-region detail. A
            // later call that uses global access then reads it through getBucketRegion instead of
            // sending another HEAD.
            if (ase.getStatusCode() == 301) {
                if (ase.getAdditionalDetails() != null) {
                    String bucketRegion = ase.getAdditionalDetails().get("x-amz-bucket-region");
                    regionCache.put(bucketName, bucketRegion);
                    ase.setErrorMessage("The bucket is in this region: " + bucketRegion + ". Please use this region to retry the request");
                }
            }
            throw ase;
        } finally {
            endClientExecution(awsRequestMetrics, request, response);
        }
    }

    /**
     * A customer key on an SSE-C request, or a source or destination key on a copy or copy-part
     * request, requires HTTPS.
     */
    private void checkSseKeys(AmazonWebServiceRequest request) {
        if (request instanceof SSECustomerKeyProvider) {
            if (((SSECustomerKeyProvider)request).getSSECustomerKey() != null) {
                this.requireHttpsEndpoint();
            }
        } else if (request instanceof CopyObjectRequest) {
            CopyObjectRequest copyObjectRequest = (CopyObjectRequest)request;
            if (copyObjectRequest.getSourceSSECustomerKey() != null || copyObjectRequest.getDestinationSSECustomerKey() != null) {
                this.requireHttpsEndpoint();
            }
        } else {
            CopyPartRequest copyPartRequest;
            if (request instanceof CopyPartRequest) {
                copyPartRequest = (CopyPartRequest)request;
                if (copyPartRequest.getSourceSSECustomerKey() != null || copyPartRequest.getDestinationSSECustomerKey() != null) {
                    this.requireHttpsEndpoint();
                }
            }
        }
        // This is a separate check, not an else branch, so a request can trip both the SSE-C and
        // the KMS rules.
        if (request instanceof SSEAwsKeyManagementParamsProvider) {
            SSEAwsKeyManagementParamsProvider s3req = (SSEAwsKeyManagementParamsProvider)request;
            if (s3req.getSSEAwsKeyManagementParams() != null) {
                this.requireHttpsEndpoint();
            }
        }
    }

    private void requireHttpsEndpoint() {
        URI endpointUri = this.endpoint;
        String protocol = endpointUri == null ? null : endpointUri.getScheme();
        // A null endpoint gives a null scheme and also throws. The comparison ignores case, so
        // "HTTPS" passes.
        if (!Protocol.HTTPS.toString().equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("HTTPS must be used when sending customer encryption keys (SSE-C) to S3, in order to protect your encryption keys.");
        }
    }

    private void validateRegionConfigured(Request<?> request) {
        boolean disableClientRegionCheck = this.isImplicitGlobalClientsDisabled();
        boolean shouldForceGlobalBucketAccessEnabled = this.s3ClientOptions.isForceGlobalBucketAccessEnabled();
        // Throws only if all three hold. Example: host "mybucket.s3.amazonaws.com", no region,
        // property set to "true", force-global off.
        if (this.isGlobalEndpointWithoutRegion(request) && disableClientRegionCheck && !shouldForceGlobalBucketAccessEnabled) {
            String message = String.format("While the %s system property is enabled, Amazon S3 clients cannot be used without first configuring a region or explicitly enabling global bucket access discovery in the S3 client builder.", DISABLE_IMPLICIT_GLOBAL_CLIENTS_SYSTEM_PROPERTY);
            throw new IllegalStateException(message);
        }
    }

    private boolean isImplicitGlobalClientsDisabled() {
        String disable = System.getProperty("com.amazonaws.services.s3.disableImplicitGlobalClients");
        // Any value other than exactly "false" disables global clients, including "true", "" and
        // "FALSE".
        return null != disable && !disable.equals("false");
    }

    private boolean isGlobalEndpointWithoutRegion(Request<?> request) {
        return this.isS3GlobalEndpoint(request.getEndpoint()) && this.getEffectiveRegion() == null;
    }

    private boolean isS3GlobalEndpoint(URI endpoint) {
        // A plain suffix test. "mybucket.s3.amazonaws.com" matches, while a regional host such as
        // "s3.us-east-2.amazonaws.com" does not.
        return endpoint.getHost().endsWith("s3.amazonaws.com");
    }

    private String getEffectiveRegion() {
        // A signer region override takes priority over the name recorded by setRegion.
        String systemDefinedSigningRegion = this.getSignerRegionOverride();
        if (systemDefinedSigningRegion == null) {
            systemDefinedSigningRegion = this.region;
        }

        return systemDefinedSigningRegion;
    }

    private boolean shouldResolveBucketRegion(Request<?> request, String bucketName) {
        // A null bucket never triggers a lookup. CreateBucketRequest is excluded because the
        // bucket has no region to look up yet.
        return bucketName == null ? false : (request.getOriginalRequest() instanceof CreateBucketRequest ? false : this.usesGlobalBucketAccess(request));
    }

    private boolean usesGlobalBucketAccess(Request<?> request) {
        // Forced global access resolves regions on every endpoint. Otherwise it happens only on
        // the global host with no configured region.
        return this.s3ClientOptions.isForceGlobalBucketAccessEnabled() || this.isGlobalEndpointWithoutRegion(request);
    }

    /**
     * A cache hit skips the network. On a miss a HEAD is sent, and only a non-null region is
     * stored, so an unknown bucket is asked again next time.
     */
    private String getBucketRegion(String bucketName) {
        String bucketRegion = regionCache.get(bucketName);
        if (bucketRegion == null) {
            if (log.isDebugEnabled()) {
                log.debug("Bucket region cache doesn't have an entry for " + bucketName + ". Trying to get bucket region from Amazon S3.");
            }
            bucketRegion = this.fetchBucketRegion(bucketName);
            if (bucketRegion != null) {
                regionCache.put(bucketName, bucketRegion);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Region for " + bucketName + " is " + bucketRegion);
        }

        return bucketRegion;
    }

    /**
     * A successful HEAD yields the region from its result. An AmazonS3Exception such as a redirect
     * can still carry the region header. Other exceptions propagate, and null means unknown.
     */
    private String fetchBucketRegion(String bucketName) {
        String bucketRegion = null;
        try {
            // Passing true keeps this HEAD from re-entering region resolution.
            Response<HeadBucketResult> response = executeRequest(createRequest(bucketName, null, new HeadBucketRequest(bucketName), HttpMethodName.HEAD), new HeadBucketResultHandler(), bucketName, null, true);
            bucketRegion = response.getAwsResponse().getBucketRegion();
        } catch (AmazonS3Exception ase) {
            if (ase.getAdditionalDetails() != null) {
                bucketRegion = ase.getAdditionalDetails().get("x-amz-bucket-region");
            }
        }
        if (bucketRegion == null && log.isDebugEnabled()) {
            log.debug("Not able to derive region of the " + bucketName + " from the HEAD Bucket requests.");
        }
        return bucketRegion;
    }

    /**
     * Passing true means the builder is either dual-stack or default virtual hosting; path style
     * comes from the options.
     */
    private S3RequestEndpointResolver createEndpointResolver(String scheme, String bucketName, String key) {
        ServiceEndpointBuilder builder = this.createEndpointBuilder(this.endpoint, scheme, true);
        return new S3RequestEndpointResolver(builder, this.s3ClientOptions.isPathStyleAccess(), bucketName, key);
    }

    private ServiceEndpointBuilder createEndpointBuilder(URI endpoint, String protocol, boolean useDefaultS3VirtualHosting) {
        // Accelerate mode overrides dual-stack, so the default builder is used when both are on.
        if (this.s3ClientOptions.isDualstackEnabled() && !this.s3ClientOptions.isAccelerateModeEnabled()) {
            return new DualstackEndpointBuilder(this.getServiceNameIntern(), protocol, this.getRegion().toAWSRegion());
        } else {
            return useDefaultS3VirtualHosting ? new DefaultServiceEndpointBuilder(this.getServiceName(), protocol) : new IdentityEndpointBuilder(endpoint);
        }
    }

    private static String schemeOf(Request<?> request) {
        // Returns null for a null request or a request without an endpoint.
        return request != null && request.getEndpoint() != null ? request.getEndpoint().getScheme() : null;
    }
    private boolean hasSignerOverride() {
        // True only when a client configuration exists and names a signer override.
        return this.clientConfiguration != null && this.clientConfiguration.getSignerOverride() != null;
    }

    private void checkNotNull(Object o, String message) {
        if (o == null) throw new IllegalArgumentException(message);
    }

    private static void addParameterIfPresent(Request<?> request, String name, String value) {
        if (value != null) request.addParameter(name, value);
    }
}
