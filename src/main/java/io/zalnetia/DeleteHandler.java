/*
 * Routes an authenticated request once the bucket lookup has succeeded, and a null AuthOptions
 * ends it with NoSuchBucket. A virtual-host style request without a "delete" parameter works on
 * the single key in param0. With an uploadId it goes to multipart completion, and otherwise to
 * multipart initiation. Every other request goes to deleteObjects for the bucket.
 */
package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public class DeleteHandler extends RequestHandler implements Handler<RoutingContext> {
    public DeleteHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        // the user is authenticated at this point
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }

        if (virtualHostStyle && !request.hasParam("delete")) {
            String key = request.getParam("param0");

            // Keeps a trailing slash from the request path on the key, so "dir/" is not treated as
            // "dir".
            if (request.getPath().endsWith("/") && !key.endsWith("/")) {
                key += "/";
            }

            if (request.hasParam("uploadId")) {
                MultipartUploads.completeMultipartUpload(request, volume, bucket, key);
            } else {
                MultipartUploads.initiateMultipartUpload(request, volume, bucket, key);
            }
        } else {
            ObjectRequestHandler2.deleteObjects(request, volume, bucket);
        }
    }

}
