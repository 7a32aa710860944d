/*
 * Answers a metadata request once the bucket lookup has succeeded. Virtual-host style requests go
 * to the object head call for the key in param0, with any trailing slash kept from the path, and
 * all others go to the bucket status check.
 */
package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public class HeadHandler extends RequestHandler implements Handler<RoutingContext> {
    public HeadHandler(String volume, Context context) {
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
            // virtual host style requests should end with the key
            String key = request.getParam("param0");

            if (request.getPath().endsWith("/") && !key.endsWith("/")) {
                key += "/";
            }

            ObjectRequestHandler2.headObject(request, volume, bucket, key);
        } else {
            // A failed virtual-host lookup already ended the request above, so only path-style
            // requests get here and are answered at bucket level.
            BucketRequests.handleBucketStatus(request, volume, bucket);
        }
    }
}
