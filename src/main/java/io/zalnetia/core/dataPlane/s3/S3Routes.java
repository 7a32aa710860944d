/*
 * Builds the S3 router for one service. Requests are sorted by shape (root, single bucket segment,
 * or bucket plus key), and each shape is registered for all five methods, both plain and under an
 * "/s3" prefix. One handler instance per kind is created and shared by every route that uses it.
 * Routes are tried in registration order, and a catch-all not-found handler plus a failure handler
 * are registered last.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.DeleteHandler;
import io.zalnetia.DeleteObjectHandler;
import io.zalnetia.ErrorHandler;
import io.zalnetia.GetHandler;
import io.zalnetia.GetObjectHandler;
import io.zalnetia.HeadHandler;
import io.zalnetia.HeadObjectHandler;
import io.zalnetia.ListBucketsHandler;
import io.zalnetia.NotFoundHandler;
import io.zalnetia.PostObjectHandler;
import io.zalnetia.PutBucketHandler;
import io.zalnetia.PutHandler;
import io.zalnetia.PutObjectHandler;
import io.vertx.core.Context;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;

public class S3Routes {
    /**
     * Static and mutable, so setting it affects every router in the process; S3RequestContext
     * reads it to log authentication success.
     */
    public static boolean debugEnabled = false;

    public static void registerRoutes(Router router, String serviceName, Context context) {
        ListBucketsHandler listBucketsHandler = new ListBucketsHandler(serviceName, context);
        HeadHandler headHandler = new HeadHandler(serviceName, context);
        GetHandler getHandler = new GetHandler(serviceName, context);
        PutHandler putHandler = new PutHandler(serviceName, context);
        DeleteHandler deleteHandler = new DeleteHandler(serviceName, context);
        PutBucketHandler putBucketHandler = new PutBucketHandler(serviceName, context);

        router.routeWithRegex(HttpMethod.HEAD, "/").handler(headHandler);
        router.routeWithRegex(HttpMethod.GET, "/").handler(listBucketsHandler);
        router.routeWithRegex(HttpMethod.PUT, "/").handler(putBucketHandler);
        router.routeWithRegex(HttpMethod.DELETE, "/").handler(putHandler);
        router.routeWithRegex(HttpMethod.POST, "/").handler(deleteHandler);
        // These literal "/s3" routes sit before the single-segment bucket routes, so a bare "/s3"
        // reaches the root handlers instead of being read as a bucket named "s3".
        router.routeWithRegex(HttpMethod.HEAD, "/s3").handler(headHandler);
        router.routeWithRegex(HttpMethod.GET, "/s3").handler(listBucketsHandler);
        router.routeWithRegex(HttpMethod.PUT, "/s3").handler(putBucketHandler);
        router.routeWithRegex(HttpMethod.DELETE, "/s3").handler(putHandler);
        router.routeWithRegex(HttpMethod.POST, "/s3").handler(deleteHandler);
        // One path segment with an optional trailing slash: "/photos" and "/photos/" both give
        // bucket "photos".
        router.routeWithRegex(HttpMethod.HEAD, "/([^/]+)/?").handler(headHandler);
        router.routeWithRegex(HttpMethod.GET, "/([^/]+)/?").handler(getHandler);
        router.routeWithRegex(HttpMethod.PUT, "/([^/]+)/?").handler(putBucketHandler);
        router.routeWithRegex(HttpMethod.DELETE, "/([^/]+)/?").handler(putHandler);
        router.routeWithRegex(HttpMethod.POST, "/([^/]+)/?").handler(deleteHandler);
        router.routeWithRegex(HttpMethod.HEAD, "/s3/([^/]+)/?").handler(headHandler);
        router.routeWithRegex(HttpMethod.GET, "/s3/([^/]+)/?").handler(getHandler);
        router.routeWithRegex(HttpMethod.PUT, "/s3/([^/]+)/?").handler(putBucketHandler);
        router.routeWithRegex(HttpMethod.DELETE, "/s3/([^/]+)/?").handler(putHandler);
        router.routeWithRegex(HttpMethod.POST, "/s3/([^/]+)/?").handler(deleteHandler);

        HeadObjectHandler headObjectHandler = new HeadObjectHandler(serviceName, context);
        GetObjectHandler getObjectHandler = new GetObjectHandler(serviceName, context);
        PutObjectHandler putObjectHandler = new PutObjectHandler(serviceName, context);
        DeleteObjectHandler deleteObjectHandler = new DeleteObjectHandler(serviceName, context);
        PostObjectHandler postObjectHandler = new PostObjectHandler(serviceName, context);

        // Group 1 is the bucket and group 2 the key, which may hold slashes: "/b/a/c.txt" gives
        // "b" and "a/c.txt". The "/s3" routes come first, so "/s3/b/k" is read as bucket "b" and
        // key "k", not as bucket "s3" and key "b/k".
        router.routeWithRegex(HttpMethod.HEAD, "/s3/([^/]+)/(.+)").handler(headObjectHandler);
        router.routeWithRegex(HttpMethod.GET, "/s3/([^/]+)/(.+)").handler(getObjectHandler);
        router.routeWithRegex(HttpMethod.PUT, "/s3/([^/]+)/(.+)").handler(putObjectHandler);
        router.routeWithRegex(HttpMethod.DELETE, "/s3/([^/]+)/(.+)").handler(deleteObjectHandler);
        router.routeWithRegex(HttpMethod.POST, "/s3/([^/]+)/(.+)").handler(postObjectHandler);
        router.routeWithRegex(HttpMethod.HEAD, "/([^/]+)/(.+)").handler(headObjectHandler);
        router.routeWithRegex(HttpMethod.GET, "/([^/]+)/(.+)").handler(getObjectHandler);
        router.routeWithRegex(HttpMethod.PUT, "/([^/]+)/(.+)").handler(putObjectHandler);
        router.routeWithRegex(HttpMethod.DELETE, "/([^/]+)/(.+)").handler(deleteObjectHandler);
        router.routeWithRegex(HttpMethod.POST, "/([^/]+)/(.+)").handler(postObjectHandler);

        // A route with no path matches every request, so being registered last it receives those
        // that none of the regexes above accepted.
        router.route().handler(new NotFoundHandler());
        // The failure handler on the path-less route applies to failures raised by handlers on any
        // route.
        router.route().failureHandler(new ErrorHandler());
    }
}
