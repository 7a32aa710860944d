/*
 * Routes an authenticated read request by which query parameters are present, checked in a fixed
 * order, so a request carrying several of them goes to the first match. Virtual-host style
 * requests address the object key in param0. All others address the bucket and fall through to a
 * listing. A null AuthOptions, left when the bucket lookup failed, ends the request with
 * NoSuchBucket.
 */
package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public class GetHandler extends RequestHandler implements Handler<RoutingContext> {

    public GetHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        // the user is authenticated at this point
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }

        String listType = request.getParam("list-type");

        if (virtualHostStyle) {
            String key = request.getParam("param0");

            // Keeps a trailing slash from the path on the key, so "dir/" stays distinct from
            // "dir".
            if (request.getPath().endsWith("/") && !key.endsWith("/")) {
                key += "/";
            }

            // Order matters here: a request with both tagging and uploadId returns tags.
            if (request.hasParam("tagging")) {
                TaggingHandler.getTagging(request, volume, bucket, key);
            } else if (request.hasParam("uploadId")) {
                MultipartUploads.listParts(request, volume, bucket, key, authContext);
            } else if (request.hasParam("legal-hold")) {
                ObjectRequestHandler2.getObjectLegalHold(request, volume, bucket, key);
            } else if (request.hasParam("retention")) {
                ObjectRequestHandler2.getObjectRetention(request, volume, bucket, key);
            } else {
                // No sub-resource parameter matched, so the object itself is returned.
                ObjectRequestHandler.getObject(request, volume, bucket, key);
            }
        } else if (request.hasParam("location")) {
            BucketRequests.getBucketLocation(request);
        } else if (request.hasParam("versioning")) {
            BucketRequests.getBucketVersioning(request, volume, bucket);
        } else if (request.hasParam("tagging")) {
            BucketTaggingRequests.getBucketTagging(request, volume, bucket);
        } else if (request.hasParam("uploads")) {
            BucketListing.listMultipartUploads(request, volume, bucket, authContext);
        } else if (request.hasParam("versions")) {
            BucketListing.listObjectVersions(request, volume, info, authContext);
        } else if (request.hasParam("object-lock")) {
            BucketRequests.getBucketLockConfiguration(request, volume, bucket);
        } else if (!listType.equals("2")) {
            BucketListing.listObjectsV1(request, volume, info, authContext);
        } else {
            BucketListing.listObjectsV2(request, volume, info);
        }
    }
}
