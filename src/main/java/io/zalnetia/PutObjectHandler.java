package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * PUT on an object: the object itself (or a copy of another), its tags, retention or legal hold,
 * or one part of a multipart upload.
 */
public class PutObjectHandler extends RequestHandler implements Handler<RoutingContext> {
    public PutObjectHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }
        putObject(request, volume, bucket, objectKey(request, virtualHostStyle), context);
    }

    static void putObject(S3RequestContext request, String volume, String bucket, String key, Context context)
            throws RequestException {
        boolean copy = request.hasHeader("x-amz-copy-source");
        if (request.hasParam("tagging")) {
            TaggingHandler.putTagging(request, volume, bucket, key);
        } else if (request.hasParam("retention")) {
            ObjectRequestHandler2.putObjectRetention(request, volume, bucket, key);
        } else if (request.hasParam("legal-hold")) {
            ObjectRequestHandler2.putObjectLegalHold(request, volume, bucket, key);
        } else if (request.hasParam("uploadId")) {
            if (copy) {
                MultipartUploads.uploadPartCopy(request, volume, bucket, key);
            } else {
                MultipartUploads.uploadPart(request, volume, bucket, key);
            }
        } else if (copy) {
            ObjectRequestHandler.copyObject(request, volume, bucket, key, context);
        } else {
            ObjectRequestHandler.putObject(request, volume, bucket, key, context);
        }
    }
}
