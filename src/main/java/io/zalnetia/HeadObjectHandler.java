package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * HEAD on an object: its headers without the body.
 */
public class HeadObjectHandler extends RequestHandler implements Handler<RoutingContext> {
    public HeadObjectHandler(String volume, Context context) {
        super(volume, context);
    }

    @Override
    protected void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                   AuthContext authContext, boolean virtualHostStyle) throws RequestException {
        if (info == null) {
            throw new RequestException(RequestException.Type.NoSuchBucket);
        }
        ObjectRequestHandler2.headObject(request, volume, bucket, objectKey(request, virtualHostStyle));
    }
}
