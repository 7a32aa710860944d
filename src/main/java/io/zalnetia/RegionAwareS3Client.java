package io.zalnetia;

import com.ibm.cloud.objectstorage.AmazonServiceException;
import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.Request;
import com.ibm.cloud.objectstorage.Response;
import com.ibm.cloud.objectstorage.SdkClientException;
import com.ibm.cloud.objectstorage.auth.AWSCredentialsProvider;
import com.ibm.cloud.objectstorage.handlers.RequestHandler2;
import com.ibm.cloud.objectstorage.http.HttpResponse;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3Client;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;

/**
 * The IBM COS client of one endpoint and region, which can also hand back the HTTP response of a
 * listing (for the server's Date header).
 */
public class RegionAwareS3Client extends AmazonS3Client {

    private final ThreadLocal<HttpResponse> lastResponse = new ThreadLocal<>();

    public RegionAwareS3Client(AWSCredentialsProvider credentials, ClientConfiguration configuration) {
        super(credentials, configuration);
        addRequestHandler(new RequestHandler2() {
            @Override
            public void afterResponse(Request<?> request, Response<?> response) {
                lastResponse.set(response.getHttpResponse());
            }
        });
    }

    /**
     * Lists like listObjects and returns the listing with the HTTP response it came in.
     */
    public Response<ObjectListing> listObjectsWithResponse(ListObjectsRequest request) throws SdkClientException, AmazonServiceException {
        lastResponse.remove();
        try {
            ObjectListing listing = listObjects(request);
            return new Response<>(listing, lastResponse.get());
        } finally {
            lastResponse.remove();
        }
    }
}
