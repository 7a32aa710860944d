package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * GET on an object: the object, its tags, its upload parts, its legal hold or its retention.
 */
public class GetObjectHandler extends RequestHandler implements Handler<RoutingContext> {
    public GetObjectHandler(String volume, Context context) {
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
            TaggingHandler.getTagging(request, volume, bucket, key);
        } else if (request.hasParam("uploadId")) {
            MultipartUploads.listParts(request, volume, bucket, key, authContext);
        } else if (request.hasParam("legal-hold")) {
            ObjectRequestHandler2.getObjectLegalHold(request, volume, bucket, key);
        } else if (request.hasParam("retention")) {
            ObjectRequestHandler2.getObjectRetention(request, volume, bucket, key);
        } else {
            ObjectRequestHandler.getObject(request, volume, bucket, key);
        }
    }
}
