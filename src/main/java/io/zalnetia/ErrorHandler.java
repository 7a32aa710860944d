package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

/**
 * Failure handler of the S3 router: logs the failure and, unless a reply was already sent,
 * answers with the RequestException that caused it or with InternalError.
 */
public class ErrorHandler implements Handler<RoutingContext> {
    @Override
    public void handle(RoutingContext ctx) {
        Throwable failure = ctx.failure();
        Loggers.systemLogger.error("S3 request {} {} failed", ctx.request().method(), ctx.request().uri(), failure);
        if (ctx.response().ended()) {
            return;
        }
        RequestException error = failure instanceof RequestException requestException
                ? requestException
                : new RequestException(RequestException.Type.InternalError);
        error.writeTo(new S3RequestContext(ctx));
    }
}
