package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * PUT on a bucket: create it, or set its tags. For a virtual-host style request the path is an
 * object key, so the object PUT is served.
 */
public class PutBucketHandler extends RequestHandler implements Handler<RoutingContext> {
    public PutBucketHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        if (virtualHostStyle) {
            if (info == null) {
                throw new RequestException(RequestException.Type.NoSuchBucket);
            }
            PutObjectHandler.putObject(request, volume, bucket, request.getEffectivePath(), context);
        } else if (bucket == null) {
            throw new RequestException(RequestException.Type.UnsupportedOperation);
        } else if (request.hasParam("tagging")) {
            if (info == null) {
                throw new RequestException(RequestException.Type.NoSuchBucket);
            }
            BucketTaggingRequests.putBucketTagging(request, volume, bucket);
        } else if (request.hasParam("versioning") || request.hasParam("object-lock")) {
            // Versioning and object lock come from the volume's settings; no request sets them.
            throw new RequestException(info == null ? RequestException.Type.NoSuchBucket
                    : RequestException.Type.UnsupportedOperation);
        } else if (info != null) {
            throw new RequestException(RequestException.Type.BucketAlreadyExists);
        } else {
            BucketRequests.createBucket(request, volume, bucket);
        }
    }
}
