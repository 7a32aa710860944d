/*
 * Extends the COS client so that listing a bucket returns both the parsed ObjectListing and the
 * HTTP response headers. listObjectsWithHeaders checks its inputs, builds a GET on the bucket root
 * with query parameters and hands it to executeSigned. executeSigned picks the credentials, signs
 * the request with the configured signer and an expiry time, and sends it through this class's own
 * HTTP client. The class keeps its own credentials provider and HTTP client beside the
 * superclass's, so shutdown has to close both.
 */
package io.zalnetia;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.auth.COSCredentialsProvider;
import com.qcloud.cos.auth.COSSigner;
import com.qcloud.cos.auth.COSStaticCredentialsProvider;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.http.CosHttpClient;
import com.qcloud.cos.http.CosHttpRequest;
import com.qcloud.cos.http.DefaultCosHttpClient;
import com.qcloud.cos.http.HttpMethodName;
import com.qcloud.cos.http.HttpResponseHandler;
import com.qcloud.cos.http.TimeOutCosHttpClient;
import com.qcloud.cos.internal.CIWorkflowServiceRequest;
import com.qcloud.cos.internal.COSXmlResponseHandler;
import com.qcloud.cos.internal.CosServiceRequest;
import com.qcloud.cos.internal.CosServiceResponse;
import com.qcloud.cos.internal.Unmarshallers;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;

import java.util.Date;
import java.util.Map;

/** 
 * COSClient whose object listing also returns the response headers.
 */
public class CosClientExtension extends COSClient {
  /**
   * Read by resolveCredentials whenever a request carries no credentials of its own; volatile so a
   * value written by one thread is seen by others.
   */
  private volatile COSCredentialsProvider credentialsProvider;
  /**
   * Separate from any client the superclass holds; executeSigned sends every request from this
   * class through it.
   */
  private CosHttpClient httpClient;

  public CosClientExtension(COSCredentials cred, ClientConfig clientConfig) {
      this(new COSStaticCredentialsProvider(cred), clientConfig);
  }

  public CosClientExtension(COSCredentialsProvider cred, ClientConfig clientConfig) {
      super(cred, clientConfig);
      this.credentialsProvider = cred;
      // clientConfig is an inherited field; listObjectsWithHeaders and executeSigned read the
      // region, signer and expiry from it.
      this.clientConfig = clientConfig;
      // A timeout-enabled config gets the client variant that enforces request timeouts.
      if (clientConfig.getRequestTimeOutEnable()) {
          this.httpClient = new TimeOutCosHttpClient(clientConfig);
      } else {
          this.httpClient = new DefaultCosHttpClient(clientConfig);
      }
  }

  @Override
  public void shutdown() {
      super.shutdown();
      // The client built in the constructor belongs to this class, so it is shut down here as well
      // as the superclass's resources.
      this.httpClient.shutdown();
  }

  private void checkNotNull(final Object object, String errorMessage) {
      if (object == null) {
          throw new IllegalArgumentException(errorMessage);
      }
  }

  /**
   * Null values add nothing, so options the caller never set are left out of the query string.
   */
  private static void addOptionalParameter(CosHttpRequest<?> request, String name, String value) {
      if (value != null) {
          request.addParameter(name, value);
      }
  }

   /**
    * Removes every leading slash, e.g. "//logs/a" becomes "logs/a"; null is returned unchanged, so
    * addOptionalParameter then drops the prefix.
    */
   private String stripLeadingSlashes(String key) {
    if (key == null) {
      return key;
    }
    while (key.startsWith("/")) {
      key = key.substring(1);
    }
    return key;
  }

  public CosListObjectsResult listObjectsWithHeaders(ListObjectsRequest listObjectsRequest) throws CosClientException, CosServiceException {
    checkNotNull(listObjectsRequest,
                 "The ListObjectsRequest parameter must be specified when listing objects in a bucket");
    checkNotNull(listObjectsRequest.getBucketName(),
                 "The bucket name parameter must be specified when listing objects in a bucket");
    checkNotNull(
        clientConfig.getRegion(),
        "region is null, region in clientConfig must be specified when listing objects in a bucket");

    // Don't auto-decode if the caller has already specified an encoding type.
		// The calling code will be responsible for decoding the result.
    boolean shouldSDKDecodeResponse = listObjectsRequest.getEncodingType() == null;

    // The request targets path "/" of the bucket; the listing options travel as query parameters.
    CosHttpRequest<ListObjectsRequest> request =
        this.createRequest(listObjectsRequest.getBucketName(), "/", listObjectsRequest, HttpMethodName.GET);

    addOptionalParameter(request, "prefix",
                         stripLeadingSlashes(listObjectsRequest.getPrefix()));
    addOptionalParameter(request, "marker", listObjectsRequest.getMarker());
    addOptionalParameter(request, "delimiter", listObjectsRequest.getDelimiter());
    // encoding-type is always sent: "url" when the caller gave none, and the unmarshaller is told
    // to decode keys; otherwise the caller's value is sent and keys stay encoded.
    request.addParameter("encoding-type", shouldSDKDecodeResponse ? "url" : listObjectsRequest.getEncodingType());
    // Only a non-null, non-negative value is sent, so -1 or null leaves max-keys out of the
    // request.
    if (listObjectsRequest.getMaxKeys() != null &&
				listObjectsRequest.getMaxKeys() >= 0) {
			request.addParameter("max-keys", listObjectsRequest.getMaxKeys().toString());
		}
    COSXmlResponseHandler<ObjectListing> responseHandler = new COSXmlResponseHandler<ObjectListing>(new Unmarshallers.ListObjectsUnmarshaller(shouldSDKDecodeResponse));
    ObjectListing objectListing = executeSigned(request, responseHandler);
    // The handler collects the headers while handling the response, so they can only be read after
    // executeSigned returns.
    Map<String, String> headerMap = responseHandler.getResponseHeaders();
    return new CosListObjectsResult(objectListing, headerMap);
  }

  /**
   * Chooses credentials, signs the request in place, then executes it; signing must come first
   * because it uses the credentials just set on the request.
   */
  private <X, Y extends CosServiceRequest> X executeSigned(CosHttpRequest<Y> request,
                                                         HttpResponseHandler<CosServiceResponse<X>> responseHandler) throws CosClientException, CosServiceException {
      // sign
      COSSigner signer = clientConfig.getCosSigner();
      CosServiceRequest originalRequest = request.getOriginalRequest();
      COSCredentials cred;
      // Credentials attached to the original request take precedence over the client-wide
      // provider.
      if (originalRequest != null && originalRequest.getCosCredentials() != null) {
          cred = originalRequest.getCosCredentials();
          request.setCosCredentials(cred);
      } else {
          cred = resolveCredentials();
          request.setCosCredentials(cred);
      }

      // Expiry is signExpired seconds from now, e.g. 900 gives 900000 ms later; the 1000L literal
      // makes the multiplication long.
      Date expiredTime = new Date(
              System.currentTimeMillis() + clientConfig.getSignExpired() * 1000L);
      // The signer flag is reset on every call, so a workflow request does not leave it set for
      // the next request.
      signer.setCIWorkflowRequest(originalRequest instanceof CIWorkflowServiceRequest);
      signer.sign(request, cred, expiredTime);
      // execute
      return httpClient.exeute(request, responseHandler);
  }

  /**
   * The two failures get different messages: a missing provider, or a provider that returned null
   * credentials.
   */
  private COSCredentials resolveCredentials() throws CosClientException {
      if (credentialsProvider != null) {
          COSCredentials cred = credentialsProvider.getCredentials();
          if (cred != null) {
              return cred;
          }
      } else {
          throw new CosClientException(
                  "credentials Provider is null, you must set legal Credentials info when init cosClient.");
      }
      throw new CosClientException(
              "credentials from Provider is null. please check your credentials provider");
  }

}
