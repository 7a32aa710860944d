package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * DELETE on an object: the object (or one version), its tags, or an unfinished multipart upload.
 */
public class DeleteObjectHandler extends RequestHandler implements Handler<RoutingContext> {
    public DeleteObjectHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }
        String key = objectKey(request, virtualHostStyle);

        if (request.hasParam("tagging")) {
            TaggingHandler.deleteTagging(request, volume, bucket, key);
        } else if (request.hasParam("uploadId")) {
            MultipartUploads.abortMultipartUpload(request, volume, bucket, key);
        } else {
            ObjectRequestHandler2.deleteObject(request, volume, bucket, key);
        }
    }
}
