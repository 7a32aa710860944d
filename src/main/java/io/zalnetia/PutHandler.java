/*
 * Routes an authenticated request once the bucket lookup has succeeded, and a null AuthOptions
 * ends it with NoSuchBucket. In virtual-host style it works on the key in param0. With tagging it
 * removes that object's tags, with uploadId it aborts a multipart upload, and otherwise it deletes
 * the object. Path-style requests either remove the bucket's tags, when tagging is given, or
 * delete the bucket.
 */
package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public class PutHandler extends RequestHandler implements Handler<RoutingContext> {
    public PutHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        // the user is authenticated at this point
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }

        if (virtualHostStyle) {
            String key = request.getParam("param0");

            // Keeps a trailing slash from the path on the key, so "dir/" and "dir" stay separate
            // keys.
            if (request.getPath().endsWith("/") && !key.endsWith("/")) {
                key += "/";
            }

            if (request.hasParam("tagging")) {
                TaggingHandler.deleteTagging(request, volume, bucket, key);
            } else if (request.hasParam("uploadId")) {
                MultipartUploads.abortMultipartUpload(request, volume, bucket, key);
            } else {
                ObjectRequestHandler2.deleteObject(request, volume, bucket, key);
            }
        } else if (request.hasParam("tagging")) {
            BucketTaggingRequests.deleteBucketTagging(request, volume, bucket);
        } else {
            BucketRequests.deleteBucket(request, volume, bucket);
        }
    }

}
