/*
 * Serves S3-style object reads, writes and copies on top of the ObjectStore singleton, turning
 * request headers into store calls and response headers. getObject resolves a key and version,
 * refuses objects whose rehydration is UNDONE or IN_PROGRESS, opens a read lease, writes status
 * and headers, then schedules an ObjectReadTask that feeds an ObjectDownloader already piped into
 * the response. putObject pauses the request body, hands it to S3ObjectUtils.streamBody and
 * prepares the target file and write lease inside an async operation, while a key ending in "/"
 * creates a folder at once. copyObject reads the source in one-megabyte chunks into the
 * destination while computing an MD5 ETag, then applies the metadata directive.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.UrlDecoder;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3ContentTypes;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.dataPlane.s3.async.S3AsyncContext;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumHeaders;
import io.zalnetia.core.dataPlane.s3.checksum.SupportedChecksum;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.ObjectStreamLease;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.vertx.core.Context;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ObjectRequestHandler {

    /**
     * Zero-based offset of the first byte to send and the number of bytes to send, as filled in by
     * parseRange.
     */
    static class ByteRange {
        long start;
        long length;
    }

    /**
     * Turns a single "bytes=start-end" spec into an offset and length clamped to objectLength,
     * throwing InvalidRange when the syntax does not match, when neither bound is given, or when
     * the start lies past the last byte. With objectLength 1000: "bytes=0-499" gives start 0,
     * length 500; "bytes=-200" gives start 800, length 200; "bytes=900-" gives start 900, length
     * 100; "bytes=900-5000" clamps the end to 999, giving length 100.
     */
    static ByteRange parseRange(String rangeHeader, long objectLength) throws RequestException {
        ByteRange range = new ByteRange();

        // Whitespace is allowed around "=" and "-", but matches() needs the whole header to fit,
        // so a list such as "bytes=0-1,5-9" or any unit other than bytes is rejected.
        String regex = "bytes\\s*=\\s*(\\d+)?\\s*-\\s*(\\d+)?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(rangeHeader);

        if (!matcher.matches()) {
            throw new RequestException(RequestException.Type.InvalidRange);
        }

        String startStr = matcher.group(1);
        String endStr = matcher.group(2);

        if (startStr == null && endStr == null) {
            throw new RequestException(RequestException.Type.InvalidRange);
        } else if (startStr == null) {
            // Suffix form "-N" asks for the last N bytes; a suffix longer than the object is cut
            // to the whole object, so "bytes=-5000" on 1000 bytes yields start 0, length 1000.
            long len = Long.parseLong(endStr);
            if (len > objectLength)
                len = objectLength;
            range.start = objectLength - len;
            range.length = len;
        } else if (endStr == null) {
            // Open-ended form "N-" runs from N to the last byte, and N must fall inside the
            // object.
            long start = Long.parseLong(startStr);
            if (start > objectLength - 1)
                throw new RequestException(RequestException.Type.InvalidRange);
            range.start = start;
            range.length = objectLength - start;
        } else {
            long start = Long.parseLong(startStr);
            long end = Long.parseLong(endStr);

            if (start > objectLength - 1)
                throw new RequestException(RequestException.Type.InvalidRange);

            // An end past the object is clamped to its last byte rather than rejected, unlike the
            // start.
            if (end > objectLength - 1)
                end = objectLength - 1;

            // Checked after clamping, so a reversed range such as "bytes=50-10" still fails.
            if (start > end)
                throw new RequestException(RequestException.Type.InvalidRange);

            range.start = start;
            // The end is inclusive, so "bytes=0-0" yields length 1.
            range.length = end - start + 1;
        }

        return range;
    }

    /**
     * Chunk size of the copyObject read/write loop; each read asks for at most this many bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Sets every status and header on the response, then hands the body to a read task scheduled
     * on the metadata service. If anything in the try block throws, the read lease is closed
     * before the exception is rethrown; once the task is scheduled, the lease id travels with it.
     */
    public static void getObject(S3RequestContext req, String targetBucket, String bucket, String key)
            throws RequestException {
        HttpServerResponse response = req.getResponse();
        String range = req.getHeader("range");
        String versionId = req.getParam("versionId");
        boolean hasRange = false;

        if (S3Routes.debugEnabled)
            Loggers.s3Logger.info("OBJECT GET REQUEST");

        ObjectStore handler = ObjectStore.getInstance();

        var path = handler.buildPath(targetBucket, bucket, key);

        ResolvedObjectKey resolved = S3ObjectUtils.resolve(path, versionId);
        FileNode node = resolved.getNode();
        FileVersion vers = resolved.getVersion();
        // Checked before any lease is opened, so a folder key fails without holding a lease.
        if (node.isDirectory()) { // a key naming a folder holds no object
            throw new RequestException(RequestException.Type.NoSuchKey);
        }

        // A null status means there is no restore information; an UNDONE or IN_PROGRESS restore
        // ends the request with 403 InvalidObjectState.
        RehydrationStatus rs = handler.getS3Adapter().getRehydrationInfo(node, vers);

        if (rs != null) {
            if (rs.getState() == RehydrationState.UNDONE || rs.getState() == RehydrationState.IN_PROGRESS) {
                throw new RequestException(RequestException.Type.InvalidObjectState,
                        "The operation is not valid for the object's storage class", 403);
            }
        }

        // The lease carries its own FileNode, which replaces the resolved one for all later
        // headers; its id must reach closeFile on every failure path.
        ObjectStreamLease lease = handler.getS3Adapter().openLease(path, node, true);
        node = lease.getFileNode();
        long leases = lease.getLeaseId();

        try {
            // Without a Range header size stays Long.MAX_VALUE and the cursor stays 0, so
            // contentLength below becomes the whole version size.
            long size = Long.MAX_VALUE;
            long cursor = 0;
            String expectedEtag = null;

            if (!range.isBlank()) {
                ObjectRequestHandler.ByteRange br = ObjectRequestHandler.parseRange(range, vers.getSize());
                size = br.length;
                cursor = br.start;
                hasRange = true;

                // Content-Range uses the inclusive last byte and the full version size, so start
                // 800 with length 200 on 1000 bytes gives "bytes 800-999/1000".
                response.putHeader(S3Headers.CONTENT_LENGTH.toString(), "" + br.length);

                response.putHeader(S3Headers.CONTENT_RANGE.toString(),
                        "bytes " + cursor + "-" + (br.start + br.length - 1) + "/" + vers.getSize());
            } else {
                // Only full reads look at the stored MD5 tag: a value without "-" becomes
                // Content-MD5 and the digest the read task checks against, while a value with a
                // dash is dropped and the task receives null.
                Map<String, byte[]> userMetadata = node.getUserMetadata();

                if (userMetadata.containsKey(ZalnetiaSettings.s3Md5TagKey)) {
                    expectedEtag = new String(userMetadata.get(ZalnetiaSettings.s3Md5TagKey), ZalnetiaSettings.utf8Charset);

                    if (!expectedEtag.contains("-")) {
                        response.putHeader(HttpHeaders.CONTENT_MD5, expectedEtag);
                    } else {
                        expectedEtag = null;
                    }
                }
            }

            // Caps the requested length by the version size; for a range both values are already
            // consistent, and for a full read this picks the version size.
            long contentLength = Math.min(size, vers.getSize());

            // HTTP date format in GMT with English day and month names; the same formatter also
            // renders the restore expiry further down.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            Instant mod = vers.getLastModified();

            String dateStr = formatter.format(new Date(mod.toEpochMilli()));

            response.putHeader(S3Headers.LAST_MODIFIED.toString(), dateStr);

            req.setCommonHeaders();
            req.setMetadataHeaders(node);

            if (hasRange) {
                response.setStatusCode(206);
            }

            // A full read sends the version size as Content-Length, while a ranged read already
            // sent the range length above.
            if (range.isBlank()) {
                response.putHeader(S3Headers.CONTENT_LENGTH.toString(), "" + vers.getSize());
            }

            response.putHeader(S3Headers.CONTENT_TYPE.toString(), S3ContentTypes.contentTypeOf(node));
            response.putHeader(S3Headers.ACCEPT_RANGES.toString(), "bytes");

            // A completed restore advertises ongoing-request false together with its expiry date.
            if (rs != null && rs.getState() == RehydrationState.COMPLETED) {
                String restoreHeader = "ongoing-request=\"false\", expiry-date=\""
                        + formatter.format(Date.from(rs.getExpiry())) + "\"";

                response.putHeader(S3Headers.REHYDRATION_STATUS.toString(), restoreHeader);
            }

            // Lock headers appear only when the lock state reports retention; the mode string
            // stays null for any mode other than COMPLIANCE or GOVERNANCE.
            if (node.hasObjectLock()) {
                var lockState = handler.getCore().getObjectLock(node, vers);
                if (lockState != null && lockState.isObjectRetention()) {

                    String expiry = ExpiryCalculator.formatExpiry(lockState.getExpirationDate());
                    String retention = null;
                    if (lockState.getRetentionMode() == S3RetentionMode.COMPLIANCE) {
                        retention = "COMPLIANCE";
                    } else if (lockState.getRetentionMode() == S3RetentionMode.GOVERNANCE) {
                        retention = "GOVERNANCE";
                    }
                    response.putHeader(S3Headers.OBJECT_LOCK_MODE.toString(), retention);
                    response.putHeader(S3Headers.OBJECT_LOCK_RETAIN_DATE.toString(), expiry);
                    response.putHeader(S3Headers.OBJECT_LEGAl_HOLD.toString(),
                            lockState.isLegalHold() ? "ON" : "OFF");
                }
            }

            // The ETag header is sent only when an MD5 tag is stored, and its value comes from
            // getObjectEtag rather than the raw tag bytes.
            Map<String, byte[]> userMetadata = node.getUserMetadata();
            if (userMetadata.containsKey(ZalnetiaSettings.s3Md5TagKey)) {
                String etag = handler.getObjectEtag(node);

                response.putHeader(S3Headers.ETAG.toString(), etag);
            }

            // The downloader is connected to the response before the task that feeds it is
            // scheduled; pipe failures are only logged here.
            ObjectDownloader downloader = new ObjectDownloader(handler.getVertx());

            downloader.pipeTo(response)
                    .onFailure(e -> Loggers.systemLogger.error("Error in downloader thread", e));

            // The task reads contentLength bytes from cursor in this version, under the read lease
            // taken above.
            var readTask = new ObjectReadTask(path, cursor, contentLength, vers, downloader, req, expectedEtag,
                    leases);
            handler.getMetadata().schedule(readTask);
        } catch (Exception e) {
            handler.getS3Adapter().closeFile(path, true, leases);
            throw e;
        }
    }

    /**
     * Content-Length must be present and non-empty, the checksum algorithm and expected digest
     * come from the request headers, and an archived bucket is refused with AccessDenied before
     * any file or folder is touched.
     */
    public static void putObject(S3RequestContext req, String targetBucket, String bucket, String key,
            Context vertxCtx) throws RequestException {
        HttpServerResponse response = req.getResponse();
        ObjectStore handler = ObjectStore.getInstance();

        if (S3Routes.debugEnabled)
            Loggers.s3Logger.info("OBJECT PUT REQUEST");

        // Keeps only x-amz-meta-* headers, keyed by the header name as received, with values
        // stored as US-ASCII bytes.
        Map<String, byte[]> metadata = req.getRequest().headers().entries().stream()
                .filter(entry -> isUserMetadataHeader(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().getBytes(StandardCharsets.US_ASCII)));

        // A missing header is MissingContentLength, while one present but empty is BadRequest.
        if (!req.hasHeader(HttpHeaders.CONTENT_LENGTH))
            throw new RequestException(RequestException.Type.MissingContentLength);

        if (req.getHeader(HttpHeaders.CONTENT_LENGTH).isEmpty())
            throw new RequestException(RequestException.Type.BadRequest);

        SupportedChecksum requested = ChecksumHeaders.parseRequestedAlgorithm(req);
        byte[] expectedDigest = ChecksumHeaders.getExpectedDigest(req, requested);

        String path = handler.buildPath(targetBucket, bucket, key);

        if (handler.isBucketArchived(path))
            throw new RequestException(RequestException.Type.AccessDenied);

        String parentFolder = handler.getS3Adapter().getParentPath(path);

        FileNode node;

        // A key without a trailing slash is an object whose body is streamed asynchronously; the
        // else branch creates a folder and answers at once.
        if (!path.endsWith("/")) {
            ObjectLockConfiguration lock = null;
            // Versioning is looked up on targetBucket when one is given, otherwise on bucket, and
            // a lock configuration is read only when versioning is ACTIVE.
            if (ObjectStore.getInstance().getBucketVersioning(targetBucket != null ? targetBucket : bucket)
                    .equals(BucketVersioningState.ACTIVE)) {
                lock = S3ObjectUtils.lockConfigFor(req, path);

                if (lock != null) {
                    // A retention lock on a versioned bucket requires a client checksum header
                    // (Content-MD5 or x-amz-sdk-checksum-algorithm, whose value may come in a trailer).
                    if (lock.isObjectRetention() && expectedDigest == null && !req.hasHeader(S3Headers.CHECKSUM_ALGORITHM.toString())) {
                        throw new RequestException(RequestException.Type.MissingContentChecksum);
                    }
                }
            }

            // Pausing stops body data events until streaming is set up, so no chunk is lost before
            // the async context and streamBody are in place.
            req.getRequest().pause();

            req.setAsyncContext(new S3AsyncContext(handler.getS3Adapter(), path));

            // When x-amz-decoded-content-length is present its parsed value is passed as the
            // payload length; otherwise streamBody is called without one.
            String decodedLen = req.getRequest().getHeader("x-amz-decoded-content-length");
            var checksum = new ChecksumCalculator(requested);

            if (decodedLen != null) {
                S3ObjectUtils.streamBody(req, metadata, path, targetBucket, bucket, expectedDigest, checksum, vertxCtx,
                        lock, S3ObjectUtils.parseLength(decodedLen));
            } else {
                S3ObjectUtils.streamBody(req, metadata, path, targetBucket, bucket, expectedDigest, checksum, vertxCtx,
                        lock);
            }

            // Inside the async operation the parent folder and file are created, a write lease is
            // opened, and its id and the entry are stored in the async context for the streaming
            // side. On RequestException the write lease is closed before rethrowing.
            handler.prepareAsyncOp(path, req, (ctx) -> {
                handler.getS3Adapter().ensureDirectory(parentFolder);
                handler.getS3Adapter().createFile(path);

                FileNode fileNode = handler.getFileNodeChecked(targetBucket, bucket, key);

                long leases = handler.getS3Adapter().openLease(path, fileNode, false).getLeaseId();

                try {
                    req.getAsyncContext().setVersion(leases);
                    req.getAsyncContext().setNode(handler.getS3Adapter().getEntry(path));

                    // When the operation cannot be retried the file is truncated to zero, so the
                    // new body is not written over old bytes.
                    if (!handler.canRetryAsyncOp(path, req)) {
                        handler.getS3Adapter().truncate(path, 0);
                    }

                    return false;
                } catch (RequestException e) {
                    handler.getS3Adapter().closeFile(path, false, leases);
                    throw e;
                }
            });
        } else {
            // A folder is created at once: under ACTIVE versioning its version id is returned in
            // x-amz-version-id and the node saved, under SUSPENDED it is saved without that
            // header, and in any other state it is not saved here.
            handler.getS3Adapter().ensureDirectory(parentFolder);
            node = handler.getS3Adapter().createDirectory(path);

            var bVersioning = ObjectStore.getInstance().getBucketVersioning(targetBucket != null ? targetBucket : bucket);

            if (bVersioning.equals(BucketVersioningState.ACTIVE)) {
                response.putHeader("x-amz-version-id",
                        SigV4Auth.encodeVersionId(ObjectVersionHelper.versionIdOf(node), true));
                handler.getCore().saveNode(node);
            } else if (bVersioning.equals(BucketVersioningState.SUSPENDED)) {
                handler.getCore().saveNode(node);
            }

            req.setCommonHeaders();
            response.end().onSuccess(n -> {
                if (S3Routes.debugEnabled)
                    Loggers.s3Logger.info("PUT folder finished with success (took {} ms): {}",
                            req.getElapsed().toMillis(), req.getEffectivePath());
            });
        }
    }

    /**
     * Copies the object named by x-amz-copy-source to the destination key and answers with a
     * CopyObjectResult XML holding the ETag and the current time.
     */
    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is what the S3 protocol specifies for ETags; not used to protect data")
    public static void copyObject(S3RequestContext req, String targetBucket, String destBucket, String destKey,
            Context vertxCtx) throws RequestException {
        HttpServerResponse response = req.getResponse();

        response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

        String metaDataAction = req.getHeader("x-amz-metadata-directive");
        String srcPathArg = req.getHeader("x-amz-copy-source");

        // For "/photos/a/b.jpg?versionId=v1" this gives srcPath "photos/a/b.jpg" and version "v1";
        // without the suffix the split has one element, reading index 1 throws, and the version
        // stays "".
        var srcPathParts = srcPathArg.split("\\?versionId=");
        String srcPath = srcPathParts[0];
        if (srcPath.startsWith("/")) {
            srcPath = srcPath.substring(1);
        }

        String srcVersionId = "";
        try {
            srcVersionId = srcPathParts[1];
        } catch (Exception e) {
            /* No version ID provided */
        }

        ObjectStore handler = ObjectStore.getInstance();

        if (S3Routes.debugEnabled)
            Loggers.s3Logger.info("OBJECT COPY REQUEST");

        /* First validate src path and destination path */
        String srcBucket = PathSegments.firstSegment(UrlDecoder.urlDecode(srcPath));
        // The source bucket is the first segment of the URL-decoded path and the source key is
        // everything after it.
        String srcRawKey = PathSegments.restSegments(UrlDecoder.urlDecode(srcPath));

        String srcFullPath = handler.buildPath(targetBucket, srcBucket, srcRawKey);

        String destFullPath = handler.buildPath(targetBucket, destBucket, destKey);

        ResolvedObjectKey srcObj = S3ObjectUtils.resolve(srcFullPath, srcVersionId);

        FileNode srcNode = srcObj.getNode();
        FileVersion srcV = srcObj.getVersion();
        if (srcNode.isDirectory()) { // a key naming a folder holds no object
            throw new RequestException(RequestException.Type.NoSuchKey);
        }

        /* The "new" node will be the same one as src by default */
        FileNode destNode = srcNode;

        if (handler.isBucketArchived(destFullPath))
            throw new RequestException(RequestException.Type.AccessDenied);

        if (S3Routes.debugEnabled)
            Loggers.systemLogger.info("S3 COPY OBJECT FROM BUCKET {} KEY {}", srcBucket, srcRawKey);

        // Taken from the source before copying, so when source and destination are the same no
        // data moves and the result reports this ETag.
        String etag = handler.getObjectEtag(srcNode);

        /* Data is only copied when source and destination differ */
        if (!srcBucket.equals(destBucket) || !srcRawKey.equals(destKey)) {
            String parentFolder = handler.getS3Adapter().getParentPath(destFullPath);

            // A destination key ending in "/" copies no data; the folder node is fetched and saved
            // according to versioning, as in putObject's folder branch.
            if (destFullPath.endsWith("/")) {
                handler.getS3Adapter().ensureDirectory(parentFolder);
                destNode = handler.getNode(destFullPath);

                var bVersioning = ObjectStore.getInstance()
                        .getBucketVersioning(targetBucket != null ? targetBucket : destBucket);

                if (bVersioning.equals(BucketVersioningState.ACTIVE)) {
                    response.putHeader("x-amz-version-id",
                            SigV4Auth.encodeVersionId(ObjectVersionHelper.versionIdOf(destNode), true));
                    handler.getCore().saveNode(destNode);
                } else if (bVersioning.equals(BucketVersioningState.SUSPENDED)) {
                    handler.getCore().saveNode(destNode);
                }
            } else {
                // Only object destinations check restore state, since their bytes are read from
                // the source.
                RehydrationStatus rs = handler.getS3Adapter().getRehydrationInfo(srcNode, srcV);
                if (rs != null) {
                    if (rs.getState() == RehydrationState.UNDONE || rs.getState() == RehydrationState.IN_PROGRESS) {
                        throw new RequestException(RequestException.Type.InvalidObjectState,
                                "Operation is not valid for the source object's storage class", 403);
                    }
                }

                var bVersioning = ObjectStore.getInstance().getBucketVersioning(targetBucket != null ? targetBucket : destBucket);
                ObjectLockConfiguration lock = null;
                if (bVersioning.equals(BucketVersioningState.ACTIVE)) {
                    lock = S3ObjectUtils.lockConfigFor(req, destFullPath);
                }

                // The destination file is created before its node is resolved, then the source
                // gets a read lease and the destination a write lease, and the destination is
                // truncated to zero so bytes of an older, longer object do not remain.
                handler.getS3Adapter().ensureDirectory(parentFolder);
                handler.getS3Adapter().createFile(destFullPath);

                destNode = handler.resolveNode(targetBucket, destBucket, destKey);

                ObjectStreamLease srcLease = handler.getS3Adapter().openLease(srcFullPath, srcNode, true);
                FileNode leasedSrcNode = srcLease.getFileNode();
                srcNode = leasedSrcNode;
                long src = srcLease.getLeaseId();

                ObjectStreamLease destLease = handler.getS3Adapter().openLease(destFullPath, destNode, false);
                destNode = destLease.getFileNode();
                long dest = destLease.getLeaseId();

                handler.getS3Adapter().truncate(destFullPath, 0);

                // Stays the string "null" unless versioning is ACTIVE.
                String destVersionId = "null";
                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");

                    byte[] buff = new byte[BUFFER_SIZE];
                    long offset = 0;
                    long len = srcV.getSize();
                    // Each pass reads up to BUFFER_SIZE bytes at offset, writes the same n bytes
                    // at the same offset in the destination and feeds them to MD5; a 2.5 MiB
                    // source takes passes of 1 MiB, 1 MiB and 0.5 MiB.
                    while (offset < len) {
                        int n = S3ObjectUtils.readChunk(srcFullPath, buff, offset,
                                (int) Math.min(len - offset, BUFFER_SIZE), srcV, src);

                        Loggers.systemLogger.debug("S3 reading {} bytes offset {} from {}", n, offset, srcFullPath);

                        DataBuffer chunk = new DataBuffer(buff, n);
                        handler.getS3Adapter().writeData(destFullPath, chunk, offset, len);

                        md5.update(buff, 0, n);
                        offset += n;
                    }

                    byte[] digest = md5.digest();
                    boolean success = false;
                    // Source lease is closed and the destination write finished; the finally block
                    // always closes the destination lease, passing true as the last argument when
                    // either step threw.
                    try {
                        handler.getS3Adapter().closeFile(srcFullPath, true, src);

                        handler.getS3Adapter().finishWrite(destFullPath, dest, null);
                        success = true;
                    } finally {
                        handler.getS3Adapter().closeFile(destFullPath, false, dest, !success);
                    }

                    // The ETag stored in metadata and the one returned in the header and the result
                    // come from the same digest.
                    etag = S3ObjectUtils.formatEtag(digest);
                    // The stored tag is built by computeEtag from the same digest used for the
                    // returned ETag.
                    destNode.putUserMetadata(ZalnetiaSettings.s3Md5TagKey, S3ObjectUtils.computeEtag(digest).getBytes(ZalnetiaSettings.utf8Charset), true);

                    // Under ACTIVE versioning the destination version id is read from the node and
                    // a lock configuration, when present, is saved with the node; the node is
                    // saved again unconditionally below.
                    if (bVersioning.equals(BucketVersioningState.ACTIVE)) {
                        destVersionId = ObjectVersionHelper.versionIdOf(destNode);

                        if (lock != null) {
                            handler.getCore().saveNode(destNode, lock);
                        }
                    }

                    handler.getCore().saveNode(destNode);

                    if (req.hasHeader(HttpHeaders.CONTENT_TYPE))
                        S3ContentTypes.setContentType(destNode, req.getHeader(HttpHeaders.CONTENT_TYPE));

                    response.putHeader(S3Headers.ETAG.toString(), S3ObjectUtils.formatEtag(digest));

                    if (bVersioning.equals(BucketVersioningState.ACTIVE)) {
                        response.putHeader("x-amz-version-id", SigV4Auth.encodeVersionId(destVersionId, true));
                    }

                    // Echoes the requested source version only when the copy source named one.
                    if (!srcVersionId.isEmpty()) {
                        response.putHeader("x-amz-copy-source-version-id",
                                SigV4Auth.encodeVersionId(srcVersionId, true));
                    }
                } catch (Exception e) {
                    // Any failure in the copy logs, closes the source read lease and the
                    // destination write lease with true as the last argument, and reports
                    // InternalError.
                    Loggers.systemLogger.error("S3 copy failed for '{}' -> '{}'", srcFullPath, destFullPath, e);

                    handler.getS3Adapter().closeFile(srcFullPath, true, src);
                    handler.getS3Adapter().closeFile(destFullPath, false, dest, true);

                    throw new RequestException(RequestException.Type.InternalError);
                }
            }
        }

        // Without the directive header no metadata is changed; "COPY" in any case copies the
        // source's user metadata, and any other value takes it from this request's headers. When
        // source and destination are the same key, destNode is still srcNode.
        if (metaDataAction != null) {
            if (metaDataAction.equalsIgnoreCase("copy")) {
                copyUserMetadata(srcNode, destNode);
            } else {
                applyRequestMetadata(req, destNode);
            }
        }

        req.setCommonHeaders();

        String date = CommonUtils.formatIsoTimestamp(System.currentTimeMillis());

        response.end(new CopyObjectResult(date, etag).toXml());
    }

    /**
     * Copies only keys accepted by isUserMetadataHeader; destination keys the source lacks are not
     * removed. The node is saved once after all keys are put.
     */
    private static void copyUserMetadata(FileNode src, FileNode dest) {
        ObjectStore handler = ObjectStore.getInstance();

        Set<String> srcKeys = src.getUserMetadata().keySet();
        List<String> requiredKeys = srcKeys.stream().filter(key -> ObjectRequestHandler.isUserMetadataHeader(key))
                .toList();

        for (String rKey : requiredKeys) {
            dest.putUserMetadata(rKey, src.getUserMetadata().get(rKey), true);
        }

        handler.getCore().saveNode(dest);
    }

    /**
     * Takes user metadata from the request headers; names() lists each header name once, and get
     * returns its first value when the header is repeated.
     */
    private static void applyRequestMetadata(S3RequestContext req, FileNode node) {
        ObjectStore handler = ObjectStore.getInstance();

        MultiMap hdrs = req.getRequest().headers();

        List<String> headers = hdrs.names().stream().filter(ObjectRequestHandler::isUserMetadataHeader).toList();

        for (var h : headers) {
            node.putUserMetadata(h, hdrs.get(h).getBytes(StandardCharsets.US_ASCII), true);
        }

        handler.getCore().saveNode(node);
    }

    /**
     * Case-insensitive prefix test: "X-Amz-Meta-Color" passes, while "x-amz-metadata-directive"
     * fails because "meta" must be followed by a dash.
     */
    public static boolean isUserMetadataHeader(String headerName) {
        String toCheck = headerName.toLowerCase();

        return toCheck.startsWith("x-amz-meta-");
    }
}
