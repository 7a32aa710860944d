package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * POST on an object: start (?uploads) or complete (?uploadId) a multipart upload, or restore an
 * archived object (?restore).
 */
public class PostObjectHandler extends RequestHandler implements Handler<RoutingContext> {
    public PostObjectHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }
        String key = objectKey(request, virtualHostStyle);

        if (request.hasParam("uploadId")) {
            MultipartUploads.completeMultipartUpload(request, volume, bucket, key);
        } else if (request.hasParam("uploads")) {
            MultipartUploads.initiateMultipartUpload(request, volume, bucket, key);
        } else if (request.hasParam("restore")) {
            ObjectRequestHandler2.restoreObject(request, volume, bucket, key);
        } else {
            throw new RequestException(RequestException.Type.UnsupportedOperation);
        }
    }
}
