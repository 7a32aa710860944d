package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * Last route of the S3 router: a request that no S3 route matched (an unknown method) gets an
 * UnsupportedOperation error.
 */
public class NotFoundHandler implements Handler<RoutingContext> {
    @Override
    public void handle(RoutingContext ctx) {
        new RequestException(RequestException.Type.UnsupportedOperation).writeTo(new S3RequestContext(ctx));
    }
}
