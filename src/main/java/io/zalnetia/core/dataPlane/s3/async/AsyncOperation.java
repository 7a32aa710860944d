package io.zalnetia.core.dataPlane.s3.async;

import io.zalnetia.core.dataPlane.s3.S3RequestContext;

import java.util.Queue;

/**
 * The async S3 operation registered for one path: the request that runs it and the tasks queued
 * behind it.
 */
public record AsyncOperation(S3RequestContext requestContext, Queue<Runnable> queued) {
    public S3RequestContext getRequestContext() {
        return requestContext;
    }
}
