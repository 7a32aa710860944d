/*
 * Wraps one Vert.x routing context as an S3 request: it fixes a request id and decoded path at
 * construction, offers null-free header and parameter lookups, pulls the access key and signature
 * from either the Authorization header or query/header credentials, and checks them against
 * signatures computed by the SigV2 or SigV4 helpers. A successful authenticate call stores the
 * AuthContext that the permission checks read, so those checks deny everything until it has run.
 * It also writes common, object and user-metadata response headers and measures elapsed time.
 */
package io.zalnetia.core.dataPlane.s3;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.zalnetia.PathSegments;
import io.zalnetia.RequestPreprocessor;
import io.zalnetia.SigV2Auth;
import io.zalnetia.SigV4Auth;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.UrlDecoder;
import io.zalnetia.client.model.S3LockPermission;
import io.zalnetia.core.dataPlane.s3.async.S3AsyncContext;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

/**
 * The prefix is drawn once per process and the counter is shared by every instance, so ids stay
 * unique within a process and differ between processes.
 */
@SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "The random prefix only keeps S3 request ids distinct across processes for log correlation; not a secret")
public class S3RequestContext {
    private static final AtomicLong requestCounter = new AtomicLong(0);
    /**
     * Masking keeps the low 48 bits, so the prefix has at most 12 hex digits and no sign.
     */
    private static final String requestIdPrefix = Long.toHexString(new Random().nextLong() & 0x0000_FFFF_FFFF_FFFFL);
    private static final String REQUEST_ID_KEY = "s3RequestId";
    private final RoutingContext routingContext;
    private final S3ResponseWriter response;
    private final String path;
    private final String requestId;
    private final long startNanos;
    private volatile S3AsyncContext asyncContext;
    private volatile AuthContext authContext;

    public S3RequestContext(RoutingContext routingContext) {
        String uri = routingContext.request().uri();
        QueryStringDecoder decoder = new QueryStringDecoder(uri, StandardCharsets.UTF_8);

        this.routingContext = routingContext;
        this.response = new S3ResponseWriter(routingContext.response());
        // QueryStringDecoder drops the query and percent-decodes the rest, so "/b/my%20key?acl"
        // gives "/b/my key".
        this.path = decoder.path();
        this.startNanos = System.nanoTime();
        this.asyncContext = null;

        // Reuse a request id already stored for this request, if any, so that all
        // responses for this request carry the same x-amz-request-id.
        String existingId = routingContext.get(REQUEST_ID_KEY);
        // The counter is hex-encoded after the prefix, so the 255th request in a process ends in
        // "ff".
        this.requestId = existingId != null ? existingId : requestIdPrefix + Long.toHexString(requestCounter.incrementAndGet());
        routingContext.put(REQUEST_ID_KEY, this.requestId);

        // Headers can no longer be added once the head has been sent, so the id header is set only
        // before that.
        if (!this.response.headWritten()) {
            this.response.putHeader(S3Headers.REQUEST_ID.toString(), this.requestId);
        }
    }

    public HttpServerRequest getRequest() {
        return routingContext.request();
    }

    /**
     * Resuming a request that can no longer be resumed throws IllegalStateException, which is
     * swallowed so callers can call this at any time.
     */
    public void resume() {
        try {
            getRequest().resume();
        }
        catch (IllegalStateException e) {
        }
    }

    public S3ResponseWriter getResponse() {
        return response;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean hasHeader(String name) {
        return getRequest().getHeader(name) != null;
    }

    public boolean hasHeader(CharSequence name) {
        return getRequest().getHeader(name) != null;
    }

    // return empty string if not found
    public String getHeader(String name) {
        String header = getRequest().getHeader(name);
        return (header != null) ? header : "";
    }

    // return empty string if not found
    public String getHeader(CharSequence name) {
        String header = getRequest().getHeader(name);
        return (header != null) ? header : "";
    }

    public boolean hasParam(String name) {
        return getRequest().getParam(name) != null;
    }

    // return empty string if not found
    public String getParam(String name) {
        String param = getRequest().getParam(name);
        return (param != null) ? param : "";
    }

    // return PARSE_FAILURE if not found or not an integer
    public int getIntParam(String name) {
        // A missing parameter and a non-integer value both give PARSE_FAILURE, so callers cannot
        // tell them apart.
        String param = getRequest().getParam(name);
        if (param == null) {
            return PathSegments.PARSE_FAILURE;
        }
        return PathSegments.parseIntOrInvalid(param);
    }

    public Set<String> getParamNames() {
        return getRequest().params().names();
    }

    public String getPath() {
        return path;
    }

    /**
     * Strips a leading "/s3" mount segment and then one slash: "/s3/b/k" gives "b/k", "/s3" gives
     * "", and "/s3x/k" only loses its slash, giving "s3x/k".
     */
    public String getEffectivePath() {
        String effective = getPath();
        if (effective.startsWith("/s3/") || effective.equals("/s3")) {
            effective = effective.substring(3);
        }
        if (effective.startsWith("/")) {
            effective = effective.substring(1);
        }
        return effective;
    }

    /**
     * With no Authorization header, a decoded X-Amz-Credential query value is used, or the header
     * of that name if the query value is empty, and the key is the text before the first "/":
     * "KEY/region/s3/aws4_request" gives "KEY". Otherwise the AWSAccessKeyId parameter is
     * returned, or "" if absent. An Authorization header must match the SigV2 or SigV4 pattern, or
     * MissingSecurityHeader is thrown.
     */
    public String getAccessKeyId() throws RequestException {
        String authorization = getHeader(HttpHeaders.AUTHORIZATION);
        if (authorization.isEmpty()) {
            String credential = UrlDecoder.urlDecode(getRequest().getParam("X-Amz-Credential"));
            if (credential != null) {
                if (credential.isEmpty()) {
                    credential = UrlDecoder.urlDecode(getHeader("X-Amz-Credential"));
                }
                return credential.split("/")[0];
            } else {
                return getParam("AWSAccessKeyId");
            }
        }
        Matcher matcher = io.zalnetia.SigV2Auth.AUTH_PATTERN.matcher(authorization);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        Matcher sigV4Matcher = io.zalnetia.SigV4Auth.AUTH_PATTERN.matcher(authorization);
        if (sigV4Matcher.matches()) {
            return sigV4Matcher.group(1);
        }
        throw new RequestException(RequestException.Type.MissingSecurityHeader);
    }

    public String getSignature() throws RequestException {
        String authorization = getHeader(HttpHeaders.AUTHORIZATION);
        // Without an Authorization header, the sources are tried in order: Signature header,
        // X-Amz-Signature query, X-Amz-Signature header, Signature query; the first non-empty one
        // wins.
        if (authorization.isEmpty()) {
            String signature = getHeader("Signature");
            if ((signature == null) || signature.isEmpty()) {
                signature = getRequest().getParam("X-Amz-Signature");
            }
            if ((signature == null) || signature.isEmpty()) {
                signature = getHeader("X-Amz-Signature");
            }
            if ((signature == null) || signature.isEmpty()) {
                signature = getParam("Signature");
            }

            return signature;
        }
        Matcher matcher = io.zalnetia.SigV2Auth.AUTH_PATTERN.matcher(authorization);
        if (matcher.matches()) {
            return matcher.group(2);
        }
        Matcher sigV4Matcher = io.zalnetia.SigV4Auth.AUTH_PATTERN.matcher(authorization);
        if (sigV4Matcher.matches()) {
            // Group 7 of the SigV4 pattern holds the signature, and group 1 holds the access key
            // used by getAccessKeyId.
            return sigV4Matcher.group(7);
        }
        throw new RequestException(RequestException.Type.MissingSecurityHeader);
    }

    /**
     * True if the Authorization header matches SigV4, or a credential in the X-Amz-Credential
     * header or query parameter matches the SigV4 credential pattern; everything else is verified
     * as SigV2.
     */
    public boolean usesSigV4() {
        return io.zalnetia.SigV4Auth.AUTH_PATTERN.matcher(getHeader(HttpHeaders.AUTHORIZATION)).matches() ||
                io.zalnetia.SigV4Auth.CREDENTIAL_PATTERN.matcher(getHeader("X-Amz-Credential")).matches() ||
                ((getRequest().getParam("X-Amz-Credential") != null) && io.zalnetia.SigV4Auth.CREDENTIAL_PATTERN.matcher(getRequest().getParam("X-Amz-Credential")).matches());
    }

    private String computeExpectedSignature(String prefix, AuthContext key, boolean isGet, String secret) throws RequestException {
        if (usesSigV4()) {
            return SigV4Auth.verifySigV4(this, key);
        } else {
            return SigV2Auth.verifySigV2(this, prefix, key, isGet, secret);
        }
    }

    public void authenticate(AuthContext authContext, AuthOptions authOptions, boolean isHead) throws RequestException {
        String usersSignature = getSignature();

        if (usersSignature != null) {
            // Preprocessing runs before the expected signatures are computed, so both computations
            // see the request as it left.
            RequestPreprocessor.preprocess(this);

            String prefixedSig = computeExpectedSignature("", authContext, isHead, (authOptions != null) ? authOptions.getName() : null);
            // The expected signature is computed both without and with the "/s3" path prefix, and
            // a match against either one is accepted.
            String prefixedSigS3 = computeExpectedSignature("/s3", authContext, isHead, (authOptions != null) ? authOptions.getName() : null);

            byte[] prefixedSigBytes = prefixedSig.getBytes(StandardCharsets.UTF_8);
            byte[] prefixedSigS3Bytes = prefixedSigS3.getBytes(StandardCharsets.UTF_8);
            byte[] usersSigBytes = usersSignature.getBytes(StandardCharsets.UTF_8);

            // Compare via MessageDigest.isEqual so the check does not short-circuit on the first
            // differing byte (a remote timing side-channel could otherwise recover the signature).
            if (!MessageDigest.isEqual(prefixedSigBytes, usersSigBytes)
                    && !MessageDigest.isEqual(prefixedSigS3Bytes, usersSigBytes)) {
                throw new RequestException(RequestException.Type.SignatureDoesNotMatch);
            }
        }

        // Rejects the request when the options require a signature, there is no "noAuth" header,
        // and no signature was found.
        if ((authOptions != null) && authOptions.requiresSignature() && getHeader("noAuth").isEmpty() && (usersSignature == null)) {
            // usersSignature is null in this case anyway
            throw new RequestException(RequestException.Type.SignatureDoesNotMatch);
        }

        // Stored only after every check above has passed, so a failed authenticate leaves any
        // earlier context in place.
        this.authContext = authContext;

        if (S3Routes.debugEnabled) {
            Loggers.s3Logger.info("authentication success");
        }
    }

    private boolean hasPermission(S3LockPermission permission) {
        return (authContext != null) && authContext.getPermissions().allows(permission);
    }

    public void checkPermission(S3LockPermission permission) throws RequestException {
        if (!hasPermission(permission)) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
    }

    /**
     * Both conditions are needed: the header must equal "true" ignoring case, and the stored
     * context must grant BYPASS_GOVERNANCE.
     */
    public boolean canBypassGovernanceRetention() {
        return getHeader(S3Headers.BYPASS_GOVERNANCE_RETENTION.toString()).equalsIgnoreCase("true")
                && hasPermission(S3LockPermission.BYPASS_GOVERNANCE);
    }

    public void checkBypassGovernanceRetention() throws RequestException {
        if (!canBypassGovernanceRetention()) {
            throw new RequestException(RequestException.Type.AccessDenied);
        }
    }

    /**
     * Set response headers from an S3 object.
     *
     * @param object S3 object
     */
    public void setObjectHeaders(BucketObject object) {
        // SimpleDateFormat is not thread-safe, so a new instance is built on each call instead of
        // sharing one.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        HttpServerResponse httpResponse = getResponse();
        httpResponse.putHeader(S3Headers.CONTENT_LENGTH.toString(), Long.toString(object.getSize()));
        String lastModified = format.format(new Date(object.getLastModified()));
        httpResponse.putHeader(S3Headers.LAST_MODIFIED.toString(), lastModified);
        httpResponse.putHeader(S3Headers.ETAG.toString(), object.getETag());
        httpResponse.putHeader(S3Headers.STORAGE_CLASS.toString(), object.storageClass());
        httpResponse.putHeader(S3Headers.ACCEPT_RANGES.toString(), "bytes");
    }

    public void setCommonHeaders() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        HttpServerResponse httpResponse = getResponse();
        String date = format.format(new Date());
        httpResponse.putHeader(S3Headers.DATE.toString(), date);
        httpResponse.putHeader(S3Headers.SERVER.toString(), "Zalnetia");
    }

    public void dumpRequest() {
        Loggers.s3Logger.info("--- BEGIN REQUEST DUMP ---");
        Loggers.s3Logger.info("method {}", getRequest().method());
        Loggers.s3Logger.info("complete URI {}", getRequest().uri());
        Loggers.s3Logger.info("effective URI {}", getEffectivePath());

        MultiMap requestParams = getRequest().params();
        for (String param : requestParams.names()) {
            Loggers.s3Logger.info("param '{}' = '{}'", param, requestParams.get(param));
        }

        MultiMap requestHeaders = getRequest().headers();
        for (String header : requestHeaders.names()) {
            Loggers.s3Logger.info("header '{}' = '{}'", header, requestHeaders.get(header));
        }
        Loggers.s3Logger.info("--- END REQUEST DUMP ---");
    }

    public void setMetadataHeaders(io.zalnetia.core.rocksdb.repository.metadata.FileNode fileNode) {
        HttpServerResponse httpResponse = getResponse();
        // Only attribute keys that isUserMetadataHeader accepts become headers, and their byte
        // values are read as US-ASCII.
        List<String> metadataKeys = fileNode.getAttributes().keySet().stream().filter(io.zalnetia.ObjectRequestHandler::isUserMetadataHeader).toList();
        for (String key : metadataKeys) {
            httpResponse.putHeader(key, new String(fileNode.getAttributes().get(key), StandardCharsets.US_ASCII));
        }
    }

    public Duration getElapsed() {
        // System.nanoTime is monotonic, so the duration is not affected by wall-clock changes.
        return Duration.ofNanos(System.nanoTime() - startNanos);
    }

    public S3AsyncContext getAsyncContext() {
        return asyncContext;
    }

    public void setAsyncContext(S3AsyncContext asyncContext) {
        this.asyncContext = asyncContext;
    }

    /**
     * Identity is the request id, so two contexts built over the same routing context share the
     * stored id and are equal.
     */
    @Override
    public int hashCode() {
        return requestId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof S3RequestContext other) && requestId.equals(other.requestId);
    }
}
