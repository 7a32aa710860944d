/*
 * Common entry point for the S3 handlers. handle builds a request context, works out the
 * addressing style and the bucket, authenticates, and then calls the subclass's handleS3Request. A
 * host that neither starts with a digit nor starts with a configured S3 domain is virtual-host
 * style, with the bucket as its first label. Otherwise the bucket comes from param0. A failed
 * bucket lookup leaves AuthOptions null. RequestExceptions are logged and written as the response,
 * while other runtime errors and Errors are logged and rethrown.
 */
package io.zalnetia;

import io.zalnetia.client.model.S3Credential;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.general.FileSystemCore;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.net.HostAndPort;
import io.vertx.ext.web.RoutingContext;

public abstract class RequestHandler implements Handler<RoutingContext> {
    protected final ObjectStore service = ObjectStore.getInstance();
    protected final String volume;
    protected final Context context;

    public RequestHandler(String volume, Context context) {
        this.volume = volume;
        this.context = context;
    }

    protected abstract void handleS3Request(S3RequestContext request, AuthOptions info, String bucket,
                                            AuthContext authContext, boolean virtualHostStyle) throws RequestException;

    /**
     * The object key of an object route: the second path segment onwards for a path-style
     * request, the whole path for a virtual-host style one (the bucket is in the host).
     */
    protected static String objectKey(S3RequestContext request, boolean virtualHostStyle) {
        return virtualHostStyle ? request.getEffectivePath() : request.getParam("param1");
    }

    /**
     * The host the request names: its Host header, or over HTTP/2, which sends no Host header, the
     * authority that stands for it.
     */
    private static String hostOf(S3RequestContext request) {
        String host = request.getHeader(HttpHeaders.HOST);
        HostAndPort authority = request.getRequest().authority();
        // The authority is used only when the Host header is empty and an authority is present.
        return host.isEmpty() && authority != null ? authority.host() : host;
    }

    private boolean isPathStyle(S3RequestContext request) {
        String hostHeader = hostOf(request);

        // a host given as an ip address is treated as a path style request
        if (!hostHeader.isEmpty() && Character.isDigit(hostHeader.charAt(0))) {
            return true;
        }

        // The setting holds several domains separated by ';', and a host matches a domain when it
        // starts with it.
        String[] domains = FileSystemCore.settings.getS3Domains().split(";");

        for (String domain : domains) {
            if (hostHeader.startsWith(domain)) {
                return true;
            }
        }
        return false;
    }

    public void handleRoutingContext(RoutingContext ctx) {
        S3RequestContext request = new S3RequestContext(ctx);

        if (S3Routes.debugEnabled) {
            request.dumpRequest();
        }

        boolean virtualHostStyle = false;
        String bucket = null;
        AuthOptions info = null;
        if (!isPathStyle(request)) {
            // The first dot-separated label of the host is the bucket, so "photos.s3.local" gives
            // "photos".
            bucket = hostOf(request).split("\\.")[0];

            try {
                info = service.getObjectInfo(volume, bucket);
                // This is set only after the lookup succeeds, so an unknown bucket leaves
                // virtualHostStyle false and info null.
                virtualHostStyle = true;
            } catch (RequestException e) {
                // dropped on the floor
            }
        } else if (request.hasParam("param0")) {
            // If param0 is absent, both bucket and info stay null.
            bucket = request.getParam("param0");
            try {
                info = service.getObjectInfo(volume, bucket);
            } catch (RequestException e) {
                // dropped on the floor
            }
        }

        try {
            String accessKeyId = request.getAccessKeyId();

            if (S3Routes.debugEnabled) {
                Loggers.requestLogger.info("START AUTHENTICATION: volume = '{}' bucket = '{}' virtualHostStyle = {}", volume, bucket, virtualHostStyle);
            }

            // Access is checked against the handler's volume, or against the bucket when the
            // volume is null.
            S3Credential credential = service.authorizeAccess(accessKeyId, volume != null ? volume : bucket);

            AuthContext authContext = new AuthContext("zalnetia", credential);

            // Authentication runs before dispatch, so every handleS3Request can assume an
            // authenticated user.
            request.authenticate(authContext, info, virtualHostStyle);

            handleS3Request(request, info, bucket, authContext, virtualHostStyle);
        } catch (RequestException e) {
            // NoSuchKey and InvalidArgument are logged without the exception, while other types
            // pass e as the last argument.
            if (e.getType() == RequestException.Type.NoSuchKey) {
                Loggers.systemLogger.warn("Responding to request {} - {} - {} with a RequestException - NoSuchKey", request
                        .getRequestId(), ctx.request().method(), request.getRequest().uri());
            } else if (e.getType() == RequestException.Type.InvalidArgument) {
                Loggers.systemLogger.warn("Responding to request {} - {} - {} with a RequestException - InvalidVersionId", request
                        .getRequestId(), ctx.request().method(), request.getRequest().uri());
            } else {
                Loggers.systemLogger.warn("Responding to request {} - {} - {} with a RequestException", request.getRequestId(), ctx
                        .request().method(), request.getRequest().uri(), e);
            }

            // The error goes back to the client as the response, and nothing propagates to the
            // router.
            e.writeTo(request);
        } catch (RuntimeException | Error e) {
            FileSystemCore.settings.logException("AbstractHandler.handle", e);
            // Rethrowing lets the caller's failure handling still see the error after it is
            // logged.
            throw e;
        }
    }

    @Override
    public void handle(RoutingContext event) {
        handleRoutingContext(event);
    }

}
