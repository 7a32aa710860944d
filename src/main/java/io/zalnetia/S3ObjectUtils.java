package io.zalnetia;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.S3LockPermission;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3BufferedWriter;
import io.zalnetia.core.dataPlane.s3.S3ContentTypes;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumDigests;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumHeaders;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;
import io.vertx.core.Context;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

/**
 * Helpers shared by the S3 object requests: resolving a key and version, object lock headers,
 * streaming a PUT body into the file system, reading ranges and formatting ETags.
 */
public final class S3ObjectUtils {
    /**
     * One storage block, 16 MiB: the size in which request bodies are written.
     */
    private static final int BUFFER_SIZE = 16 * 1024 * 1024;

    private S3ObjectUtils() {
    }

    public static int getBufferSize() {
        return BUFFER_SIZE;
    }

    /**
     * The node at path and the version named by versionId; an empty versionId means the current
     * version.
     */
    public static ResolvedObjectKey resolve(String path, String versionId) throws RequestException {
        FileNode node = ObjectStore.getInstance().getNode(path);
        if (versionId == null || versionId.isEmpty()) {
            return new ResolvedObjectKey(current(node), node.getCurrentVersion());
        }
        return new ResolvedObjectKey(node, findVersion(node, versionId));
    }

    /**
     * As resolve(path, versionId), except that without a versionId the node itself is the target
     * and the version is null.
     */
    public static ResolvedObjectKey resolve(String path, String versionId, BucketVersioningState bucketStatus)
            throws RequestException {
        FileNode node = ObjectStore.getInstance().getNode(path);
        if (versionId == null || versionId.isEmpty()) {
            return new ResolvedObjectKey(current(node), null);
        }
        return new ResolvedObjectKey(node, findVersion(node, versionId));
    }

    public static ResolvedObjectKey resolveObjectKey(String path, String versionId) throws RequestException {
        return resolve(path, versionId);
    }

    /**
     * A delete marker or locked version reads as a missing key; an id that names no version is an
     * invalid argument.
     */
    private static FileVersion findVersion(FileNode node, String versionId) throws RequestException {
        if (node.isDirectory()) { // a key naming a folder names no version
            throw new RequestException(RequestException.Type.NoSuchKey);
        }
        int index = ObjectVersionHelper.resolveVersionIndex(versionId, node);
        if (index == -1) {
            throw new RequestException(RequestException.Type.NoSuchKey);
        }
        if (index < 0) {
            throw new RequestException(RequestException.Type.InvalidArgument);
        }
        return node.getVersionHistory().getVersion(index);
    }

    /**
     * A node is visible to S3 unless it is deleted. One whose latest version is a delete marker is
     * still found, so its older versions and the marker itself can be read or deleted by id.
     */
    public static boolean isVisible(FileNode node) {
        return node != null && !node.isDeleted();
    }

    /**
     * The node, when its current content is asked for: a delete marker on the latest version reads
     * as a missing key.
     */
    private static FileNode current(FileNode node) throws RequestException {
        if (ObjectVersionHelper.hasDeleteMarker(node)) {
            throw new RequestException(RequestException.Type.NoSuchKey);
        }
        return node;
    }

    /**
     * The object lock asked for by the x-amz-object-lock-* headers, or null when there are none.
     * A mode needs a retain-until date in the future, and the other way round. Each lock needs the
     * permission its own request (PutObjectRetention, PutObjectLegalHold) needs.
     */
    public static ObjectLockConfiguration lockConfigFor(S3RequestContext request, String path) throws RequestException {
        String mode = request.getHeader(S3Headers.OBJECT_LOCK_MODE.toString());
        String retainUntil = request.getHeader(S3Headers.OBJECT_LOCK_RETAIN_DATE.toString());
        String legalHold = request.getHeader(S3Headers.OBJECT_LEGAl_HOLD.toString());
        if (mode.isEmpty() && retainUntil.isEmpty() && legalHold.isEmpty()) {
            return null;
        }
        ObjectLockConfiguration lock = new ObjectLockConfiguration();
        if (legalHold.equalsIgnoreCase("ON")) {
            request.checkPermission(S3LockPermission.LEGAL_HOLD);
            lock.withLegalHold();
        } else if (!legalHold.isEmpty() && !legalHold.equalsIgnoreCase("OFF")) {
            throw new RequestException(RequestException.Type.InvalidArgument, "Legal hold status must be ON or OFF", 400);
        }
        if (mode.isEmpty() != retainUntil.isEmpty()) {
            throw new RequestException(RequestException.Type.InvalidArgument,
                    "x-amz-object-lock-mode and x-amz-object-lock-retain-until-date must both be supplied", 400);
        }
        if (!mode.isEmpty()) {
            request.checkPermission(S3LockPermission.OBJECT_LOCK);
            // the header names the mode (GOVERNANCE, COMPLIANCE); fromString reads the stored codes
            S3RetentionMode retentionMode = Arrays.stream(S3RetentionMode.values()).filter(m -> m.name().equals(mode)).findFirst().orElse(null);
            if (retentionMode == null) {
                throw new RequestException(RequestException.Type.InvalidArgument, "Unknown object lock mode", 400);
            }
            Instant until;
            try {
                until = ExpiryCalculator.parseDate(retainUntil);
            } catch (DateTimeParseException e) {
                throw new RequestException(RequestException.Type.InvalidArgument, "Invalid retain until date", 400);
            }
            if (!until.isAfter(Instant.now())) {
                throw RequestException.retainUntilDateInPast();
            }
            lock.withRetention(retentionMode, until.toEpochMilli());
        }
        return lock;
    }

    public static ObjectLockConfiguration buildObjectLock(S3RequestContext request, String path) throws RequestException {
        return lockConfigFor(request, path);
    }

    public static long parseLength(String length) throws RequestException {
        try {
            return Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            throw new RequestException(RequestException.Type.BadRequest);
        }
    }

    public static void streamBody(S3RequestContext request, Map<String, byte[]> metadata, String path,
                                  String targetBucket, String bucket, byte[] expectedDigest,
                                  ChecksumCalculator checksum, Context vertxCtx, ObjectLockConfiguration lock)
            throws RequestException {
        streamBody(request, metadata, path, targetBucket, bucket, expectedDigest, checksum, vertxCtx, lock,
                parseLength(request.getHeader(HttpHeaders.CONTENT_LENGTH.toString())));
    }

    /**
     * Sets up the body handlers of a PUT: each chunk (aws-chunked framing removed) goes through
     * the checksum into the object at path. At the end the digest is checked, the ETag, user
     * metadata, content type and object lock are stored and the reply is sent. A failure aborts
     * the async operation of the path and drops the version the PUT started.
     */
    public static void streamBody(S3RequestContext request, Map<String, byte[]> metadata, String path,
                                  String targetBucket, String bucket, byte[] expectedDigest,
                                  ChecksumCalculator checksum, Context vertxCtx, ObjectLockConfiguration lock,
                                  long length) {
        ObjectStore store = ObjectStore.getInstance();
        String before = latestVersionId(path);
        S3BufferedWriter writer = new S3BufferedWriter(store, path, length, null, length);
        boolean chunked = request.getHeader("x-amz-content-sha256").startsWith("STREAMING-")
                || request.getHeader(HttpHeaders.CONTENT_ENCODING.toString()).contains("aws-chunked");
        BodyProcessor processor = chunked
                ? new AwsChunkedDecoder(path, 0L, checksum, writer::write)
                : new PassthroughProcessor(path, 0L, checksum, writer::write);

        request.getRequest().handler(buffer -> {
            // a refused PUT (its reply sent) drains its body without writing it into the object
            if (request.getResponse().ended()) {
                return;
            }
            try {
                processor.process(buffer);
            } catch (Exception e) {
                fail(request, path, e, before);
            }
        });
        request.getRequest().endHandler(end -> {
            if (request.getResponse().ended()) {
                return;
            }
            try {
                writer.flush();
                finishPut(request, metadata, path, targetBucket, bucket, expectedDigest, checksum, lock,
                        processor.offset, chunked ? decodedLength(request) : length);
            } catch (Exception e) {
                fail(request, path, e, before);
            }
        });
    }

    private static void finishPut(S3RequestContext request, Map<String, byte[]> metadata, String path,
                                  String targetBucket, String bucket, byte[] expectedDigest,
                                  ChecksumCalculator checksum, ObjectLockConfiguration lock, long received,
                                  long length) throws RequestException {
        ObjectStore store = ObjectStore.getInstance();
        ChecksumDigests digests = checksum.finish();
        if (length >= 0 && received != length) {
            throw new RequestException(RequestException.Type.BadRequest);
        }
        if (expectedDigest != null && !Arrays.equals(expectedDigest, digests.algorithm())) {
            throw new RequestException(RequestException.Type.BadDigest);
        }
        long lease = request.getAsyncContext().getVersion();
        store.getS3Adapter().closeFile(path, false, lease);

        FileNode node = store.getNode(path);
        for (Map.Entry<String, byte[]> entry : metadata.entrySet()) {
            node.putUserMetadata(entry.getKey(), entry.getValue(), true);
        }
        node.putUserMetadata(ZalnetiaSettings.s3Md5TagKey,
                computeEtag(digests.md5()).getBytes(ZalnetiaSettings.utf8Charset), true);
        if (request.hasHeader(HttpHeaders.CONTENT_TYPE)) {
            S3ContentTypes.setContentType(node, request.getHeader(HttpHeaders.CONTENT_TYPE));
        }
        HttpServerResponse response = request.getResponse();
        BucketVersioningState versioning = store.getBucketVersioning(targetBucket != null ? targetBucket : bucket);
        if (lock != null && BucketVersioningState.ACTIVE.equals(versioning)) {
            store.getCore().saveNode(node, lock);
        }
        store.getCore().saveNode(node);
        if (BucketVersioningState.ACTIVE.equals(versioning)) {
            response.putHeader("x-amz-version-id",
                    SigV4Auth.encodeVersionId(ObjectVersionHelper.versionIdOf(node), true));
        }
        store.endAsyncOp(request, path, false);

        response.putHeader(S3Headers.ETAG.toString(), formatEtag(digests.md5()));
        ChecksumHeaders.setChecksumHeader(response, checksum.getChecksum(), digests.algorithm());
        request.setCommonHeaders();
        response.end();
        if (S3Routes.debugEnabled) {
            Loggers.s3Logger.info("PUT finished (took {} ms): {}", request.getElapsed().toMillis(), path);
        }
    }

    /**
     * The body length of an aws-chunked PUT with its framing removed, or -1 when it is not given.
     */
    private static long decodedLength(S3RequestContext request) throws RequestException {
        String decoded = request.getHeader("x-amz-decoded-content-length");
        return decoded.isEmpty() ? -1 : parseLength(decoded);
    }

    private static void fail(S3RequestContext request, String path, Exception e, String before) {
        if (request.getResponse().ended()) {
            return;
        }
        Loggers.systemLogger.error("S3 PUT of {} failed", path, e);
        ObjectStore.getInstance().endAsyncOp(request, path, true);
        dropAttempt(request, path, before);
        RequestException error = e instanceof RequestException requestException
                ? requestException
                : new RequestException(RequestException.Type.InternalError);
        error.writeTo(request);
    }

    /**
     * The id of the latest version of the object at path, or null when there is none yet.
     */
    private static String latestVersionId(String path) {
        try {
            return ObjectVersionHelper.versionIdOf(ObjectStore.getInstance().getNodeByPath(path));
        } catch (RequestException e) {
            return null;
        }
    }

    /**
     * The version that the failed PUT's truncate started (the latest one, when it is not the one
     * there was before) is deleted again, so the object is as it was before the PUT.
     */
    private static void dropAttempt(S3RequestContext request, String path, String before) {
        ObjectStore store = ObjectStore.getInstance();
        try {
            store.getS3Adapter().closeFile(path, false, request.getAsyncContext().getVersion());
            String started = latestVersionId(path);
            if (started != null && !started.equals(before)) {
                ObjectVersionHelper.deleteObjectVersion(BucketVersioningState.ACTIVE, path, started, true);
            }
        } catch (RequestException | StreamException e) {
            Loggers.systemLogger.warn("S3 PUT of {} failed: its version could not be dropped", path, e);
        }
    }

    /**
     * Reads up to length bytes of the version of the object at path, from offset, through the open
     * lease handle.
     */
    public static int readRange(String path, byte[] buffer, long offset, int length, FileVersion version, long handle)
            throws RequestException {
        return ObjectStore.getInstance().getS3Adapter().read(path, new DataBuffer(buffer, length), offset, handle, version);
    }

    public static int readChunk(String path, byte[] buffer, long offset, int length, FileVersion version, long handle)
            throws RequestException {
        return readRange(path, buffer, offset, length, version, handle);
    }

    public static String toHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The ETag header form of an MD5 digest: quoted lowercase hex.
     */
    public static String formatEtag(byte[] digest) {
        return "\"" + toHex(digest) + "\"";
    }

    public static String toHexEtag(byte[] digest) {
        return formatEtag(digest);
    }

    /**
     * The Base64 form of an MD5 digest, as Content-MD5 carries it.
     */
    public static String toBase64Etag(byte[] digest) {
        return Base64.getEncoder().encodeToString(digest);
    }

    /**
     * The ETag kept in the object's metadata: the Base64 MD5, which GET also sends as Content-MD5.
     */
    public static String computeEtag(byte[] digest) {
        return toBase64Etag(digest);
    }
}
