/*
 * Serves the S3 multipart upload calls: initiate, upload or copy a part, list parts, complete and
 * abort. Initiation creates the target file, opens a write lease on it, truncates it to zero,
 * registers the upload with the store under the lease's stream id and any object lock settings,
 * and records the returned upload id on the node. The later calls check the request's uploadId
 * against the node's id through verifyUploadId, and fetch the upload's S3Settings with getUpload.
 * Complete and abort both close the stream whose id those settings hold and end the upload through
 * finishUpload. While they run they clear the settings' expirable flag, and they set it back on
 * any failure.
 */
package io.zalnetia;

import static io.zalnetia.common.Loggers.LOG;
import static io.zalnetia.common.Loggers.REQUEST_LOG;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.common.util.UrlDecoder;
import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3ContentTypes;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.ObjectStreamLease;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

@SuppressFBWarnings(
		value = "WEAK_MESSAGE_DIGEST_MD5",
		justification = "MD5 is what the S3 protocol specifies for multipart ETags; not used to protect data"
)
public class MultipartUploads {
	/**
	 * Chunk size for uploadPartCopy, 1,048,576 bytes. A 2.5 MiB part is copied in three reads: 1
	 * MiB, 1 MiB, then 0.5 MiB.
	 */
	private static final int PART_BUFFER_SIZE = 1024 * 1024;
	public static final boolean LOGGING_ENABLED = true;

	/**
	 * Both a missing upload id on the node and a different one give NoSuchUpload, so the caller
	 * cannot tell them apart. uploadId must not be null, since equals is called on it.
	 */
	private static void verifyUploadId(FileNode node, String uploadId) throws RequestException {
		String id = node.getUploadId();

		if (id == null) {
			throw new RequestException(RequestException.Type.NoSuchUpload);
		}

		if (!uploadId.equals(id)) {
			throw new RequestException(RequestException.Type.NoSuchUpload);
		}
	}

	/**
	 * Once this reply reaches the client, the upload exists, the target file is empty and its
	 * lease is still open. The lease is released only by complete or abort.
	 */
	public static void initiateMultipartUpload(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		HttpServerResponse response = request.getResponse();
		ObjectStore store = ObjectStore.getInstance();
		response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("MULTIPART INITIALIZATION REQUEST");
		}

		MultiMap headers = request.getRequest().headers();
		// Only the header names are kept here; each value is read from headers when it is stored
		// on the node below.
		List<String> storedHeaders = request.getRequest().headers().names().stream().filter(ObjectRequestHandler::isUserMetadataHeader).toList();

		String fileKey = store.buildPath(bucketName, bucket, key);
		FileNode node;

		if (store.isBucketArchived(fileKey)) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}

		// Versioning is looked up by bucketName when one is given, otherwise by bucket. Lock
		// settings are built only when versioning is ACTIVE and stay null otherwise.
		BucketVersioningState bs = ObjectStore.getInstance().getBucketVersioning(bucketName != null ? bucketName : bucket);
		ObjectLockConfiguration objectLockConfiguration = null;
		if (bs.equals(BucketVersioningState.ACTIVE)) {
			objectLockConfiguration = S3ObjectUtils.buildObjectLock(request, fileKey);
		}

		String dir = store.getS3Adapter().getParentPath(fileKey);

		store.getS3Adapter().ensureDirectory(dir);

		// This check runs after ensureDirectory, so a key ending in "/" is rejected only after its
		// parent directory may already have been created.
		if (fileKey.endsWith("/")) {
			throw new RequestException("Destination file must be a file");
		} else {
			store.getS3Adapter().createFile(fileKey);
			FileNode existingNode = store.resolveNode(bucketName, bucket, key);
			// The lease is not closed here. Its stream id goes into createUpload, and complete and
			// abort later read it back through settings.getStreamId() to finish writes and close
			// the file.
			ObjectStreamLease lease = store.getS3Adapter().openLease(fileKey, existingNode, false);
			node = lease.getNode();
			long offset = lease.getStreamId();

			store.getS3Adapter().truncate(fileKey, 0);
			String uploadId = store.createUpload(fileKey, offset, objectLockConfiguration);
			node.setUploadId(uploadId);

			for (String headerName: storedHeaders) {
				String headerValue = headers.get(headerName);
				// Each user metadata header is stored as its value's US-ASCII bytes under the
				// header name itself.
				node.putMetadata(headerName, headerValue.getBytes(StandardCharsets.US_ASCII), true);
			}

			InitiateMultipartUploadResult imr = new InitiateMultipartUploadResult(bucket, key, uploadId);
			request.setCommonHeaders();

			if (request.hasHeader(HttpHeaders.CONTENT_TYPE)) {
				S3ContentTypes.applyContentType(node, request.getHeader(HttpHeaders.CONTENT_TYPE));
			}

			if (S3Routes.debugEnabled) {
				REQUEST_LOG.info("multipart initialization reply = '{}'", imr.toXml());
			}

			// The node is saved before the reply, so the upload id, metadata and content type are
			// stored before the client sees the id.
			store.getCore().saveNode(node);

			response.end(imr.toXml());
		}
	}


	/**
	 * Checks the part number and the upload id, then hands the body to MultipartPartHandler. When
	 * x-amz-decoded-content-length is present, its value replaces Content-Length as the size and
	 * uploadPart is used. Otherwise uploadPartCopy gets the Content-Length size. Example:
	 * Content-Length 1050000 with a decoded length of 1048576 gives sz 1048576 and the uploadPart
	 * path.
	 */
	public static void uploadPart(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		HttpServerResponse response = request.getResponse();
		ObjectStore store = ObjectStore.getInstance();
		int partNumber = request.getIntParam("partNumber");
		String uploadId = request.getParam("uploadId");
		// Long.parseLong throws NumberFormatException if Content-Length is absent or not a number.
		long sz = Long.parseLong(request.getHeader(HttpHeaders.CONTENT_LENGTH));

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("MULTIPART UPLOAD REQUEST");
		}

		if ((partNumber < 1) || (partNumber > MultipartPartHandler.maxPartCount)) {
			throw new RequestException(RequestException.Type.InvalidArgument, "Part number must be an integer between 1 and 10000, inclusive", 400);
		}

		String fileKey = store.buildPath(bucketName, bucket, key);
		FileNode node = store.resolveNode(bucketName, bucket, key);

		verifyUploadId(node, uploadId);

		// A part writes by path; the upload's stream is the one its creation opened, whose id the settings hold
		// (a lease opened here would stay open and keep the version's cache file and blocks in use).
		S3Settings settings = store.getUpload(uploadId);

		System.out.println(">>>> Uploading part " + partNumber);
		// The tracker starts from the upload's sequence start and is passed to every write of this
		// part.
		SequenceTracker st = new SequenceTracker(settings.getSequenceStart());

		String decodedLength = request.getRequest().getHeader("x-amz-decoded-content-length");

		if (decodedLength != null) {
			sz = Long.parseLong(decodedLength);
		}

		if (decodedLength != null) {
			MultipartPartHandler.uploadPart(request, partNumber, fileKey, sz, settings, st);
		} else {
			MultipartPartHandler.uploadPartCopy(request, partNumber, fileKey, sz, settings, st);
		}
	}

	/**
	 * Copies a byte range of an existing object version into one part of the upload, reading in
	 * PART_BUFFER_SIZE chunks and hashing with the digest that replyCopyPart reports. The source
	 * is held by a read lease for the whole copy, and that lease is released whether the copy
	 * succeeds or fails.
	 */
	public static void uploadPartCopy(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		ObjectStore store = ObjectStore.getInstance();
		int partNumber = request.getIntParam("partNumber");
		String uploadId = request.getParam("uploadId");
		String copySourceHeader = request.getHeader("x-amz-copy-source");
		String copySourceRangeHeader = request.getHeader("x-amz-copy-source-range");

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("MULTIPART COPY REQUEST");
		}

		if ((partNumber < 1) || (partNumber > MultipartPartHandler.maxPartCount)) {
			throw new RequestException(RequestException.Type.InvalidArgument, "Part number must be an integer between 1 and 10000, inclusive", 400);
		}

		// Example: "/src/dir/a.txt?versionId=v1" yields path "src/dir/a.txt". Below, the version
		// id becomes "v1".
		String copySourcePath = copySourceHeader.split("\\?versionId=")[0]; // Strips the "?versionId=" suffix from the copy source
		if (copySourcePath.startsWith("/")) {
			copySourcePath = copySourcePath.substring(1);
		}

		String versionId = "";
		try {
			// Without "?versionId=", the split has one element, so index 1 throws. The exception
			// is swallowed and versionId stays "", which resolveObjectKey receives as is.
			versionId = copySourceHeader.split("\\?versionId=")[1];
		} catch (Exception e) {
			// Ignore Error: This is caused because a version id was not provided
		}

		// The URL-decoded path's first segment fills the bucket argument of buildPath and the
		// remaining segments the key argument.
		String sourceKey = store.buildPath(bucketName, PathSegments.firstSegment(UrlDecoder.urlDecode(copySourcePath)), PathSegments.restSegments(UrlDecoder.urlDecode(copySourcePath)));

		if (store.isBucketSuspended(sourceKey)) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}
		ResolvedObjectKey resolved = S3ObjectUtils.resolveObjectKey(sourceKey, versionId);
		FileNode sourceNode = resolved.getNode();
		FileVersion sourceVersion = resolved.getVersion();
		if (sourceNode.isDirectory()) { // a key naming a folder holds no object
			throw new RequestException(RequestException.Type.NoSuchKey);
		}

		String fileKey = store.buildPath(bucketName, bucket, key);
		FileNode node = store.resolveNode(bucketName, bucket, key);

		verifyUploadId(node, uploadId);

		// A part writes by path; the upload's stream is the one its creation opened, whose id the settings hold
		// (a lease opened here would stay open and keep the version's cache file and blocks in use).
		S3Settings settings = store.getUpload(uploadId);
		SequenceTracker st = new SequenceTracker(settings.getSequenceStart());

		// sz starts as the whole source version size. A range header replaces startIndex and caps
		// sz at the parsed length. Example: a 1000-byte source where parseRange returns start 100
		// and length 50 gives sz 50, and bytes 100 to 149 are copied.
		long sz = sourceVersion.getSize();
		long startIndex = 0;
		long endIndex = Long.MAX_VALUE;

		if (!(copySourceRangeHeader.isEmpty())) {
			ObjectRequestHandler.ByteRange ori = ObjectRequestHandler.parseRange(copySourceRangeHeader, sz);
			startIndex = ori.start;
			endIndex = ori.length;
		}

		sz = Math.min(endIndex, sz);

		if (S3Routes.debugEnabled) {
			LOG.info("HANDLING S3 PART {} FOR FILE '{}' content size = {}", partNumber, fileKey, sz);
		}


		// Hold the source open for the duration of the copy.
		long sourceLockId = store.getS3Adapter().openLease(sourceKey, sourceNode, true).getStreamId();
		// Any exception in the loop or reply, including a RequestException from a read, is logged
		// and turned into InternalError.
		try {
			// Read from source in 1MB chunks and write to destination.
			MessageDigest sha1 = MessageDigest.getInstance("MD5");
			byte[] chunk = new byte[PART_BUFFER_SIZE];
			long copied = 0;
			// Each pass reads up to min(remaining, 1 MiB) from the source at startIndex + copied.
			// Only bytesRead bytes go into the digest. They are written at destination offset
			// copied, which is relative to the part, with sz as the total. The loop then advances
			// by bytesRead.
			while (copied < sz) {
				int chunkSize = (int) Math.min(sz - copied, PART_BUFFER_SIZE);
				int bytesRead = S3ObjectUtils.readRange(sourceKey, chunk, startIndex + copied, chunkSize, sourceVersion, sourceLockId);
				sha1.update(chunk, 0, bytesRead);
				DataBuffer part = new DataBuffer(chunk, bytesRead);
				store.getS3Adapter().writeDataWithCache(fileKey, part, copied, sz, 0, st);
				copied += bytesRead;
			}
			// The write is finished against the upload's stream id from settings, not against the
			// source lease.
			store.getS3Adapter().finishWrite(fileKey, settings.getStreamId(), st);
			MultipartPartHandler.replyCopyPart(request, sha1, partNumber, sz, settings, st);
		} catch (Exception e) {
			LOG.error("S3 multipart copy failed for '{}' -> '{}'", sourceKey, fileKey, e);
			throw new RequestException(RequestException.Type.InternalError);
		} finally {
			// ALWAYS release the source, even if the copy failed.
			store.getS3Adapter().closeFile(sourceKey, true, sourceLockId);
		}
	}

	/**
	 * Pages the upload's parts after part-number-marker. It asks listVersions for one record more
	 * than max-parts, and an extra record only marks the page as truncated. A negative max-parts
	 * becomes 1000 and a negative marker becomes 0.
	 */
	public static void listParts(S3RequestContext request, String bucketName, String bucket, String key, AuthContext authContext) throws RequestException {
		HttpServerResponse response = request.getResponse();
		response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");
		ObjectStore store = ObjectStore.getInstance();
		String uploadId = request.getParam("uploadId");
		int maxParts = request.getIntParam("max-parts");

		if (maxParts < 0) {
			maxParts = 1000;
		}

		int partNumberMarker = request.getIntParam("part-number-marker");

		if (partNumberMarker < 0) {
			partNumberMarker = 0;
		}

		AtomicInteger highestPart = new AtomicInteger(0);
		AtomicBoolean isTruncated = new AtomicBoolean(false);

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("MULTIPART PART LIST REQUEST");
		}

		String fileKey = store.buildPath(bucketName, bucket, key);

		if (store.isBucketSuspended(fileKey)) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}

		store.getUpload(uploadId);

		List<UploadedPart> parts = new ArrayList<>();
		// Example: max-parts 2 with parts 1, 2 and 3 gives i = 3. Parts 1 and 2 are listed,
		// isTruncated is true and the next marker is 2. With max-parts 0, nothing is listed and
		// the next marker stays 0.
		int i = maxParts + 1;
		int pageSize = maxParts;

		try (Stream<SealedKeyRecord> s = store.listVersions(uploadId, partNumberMarker, i)) {
			s.forEach((r) -> {
				if (parts.size() < pageSize) {
					UploadedPart p = new UploadedPart(r.getVersion(), ExpiryCalculator.format(r.getCreatedAt()), S3ObjectUtils.formatEtag(r.getPayload()), r.getLastUsedAt());
					parts.add(p);
					highestPart.set(r.getVersion());
				} else {
					isTruncated.set(true);
				}
			});
		}

		// Owner and initiator are both the caller's user id and the storage class is fixed to
		// "STANDARD". The next marker is the highest listed part number only when truncated, and 0
		// otherwise.
		ListPartsResult lpr = new ListPartsResult(bucket, key, uploadId, authContext.getUserId(), authContext.getUserId(), "STANDARD", partNumberMarker, isTruncated.get() ? highestPart.get() : 0, maxParts, isTruncated.get(), parts);

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("multipart list reply = '{}'", lpr.toXml());
		}

		request.setCommonHeaders();

		response.end(lpr.toXml());
	}

	/**
	 * Reads the part list from the request body asynchronously, so the outer try covers only the
	 * checks and handler registration. Failures inside the handler are answered from within it.
	 * The expirable flag stays false from the start, and each failure path sets it back to true.
	 */
	public static void completeMultipartUpload(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		HttpServerResponse response = request.getResponse();
		response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");
		ObjectStore store = ObjectStore.getInstance();
		String uploadId = request.getParam("uploadId");

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("MULTIPART COMPLETE REQUEST");
		}

		S3Settings settings = store.getUpload(uploadId);
		settings.setExpirable(false);

		try {
			FileNode node = store.resolveNode(bucketName, bucket, key);
			verifyUploadId(node, uploadId);

			// An empty body or an empty parts list is answered with a RequestException written to
			// the response, not thrown to the caller.
			request.getRequest().bodyHandler(body -> {
				try {
					if (body.length() == 0) {
						throw new RequestException("At least one part must be specified");
					}

					XmlMapper mapper = new XmlMapper();
					CompleteMultipartUpload cmu = mapper.readValue(body.toString(), CompleteMultipartUpload.class);

					if (S3Routes.debugEnabled) {
						REQUEST_LOG.info("multipart-complete body = '{}'", cmu.toXml());
					}

					if (cmu.parts.isEmpty()) {
						throw new RequestException("At least one part must be specified");
					}

					BucketVersioningState bs = ObjectStore.getInstance().getBucketVersioning(bucketName != null ? bucketName : bucket);
					// Stays "null" unless versioning is ACTIVE, and is only sent back in that
					// case.
					String versionId = "null";

					if (bs.equals(BucketVersioningState.ACTIVE)) {
						versionId = ObjectVersionHelper.versionIdOf(node);
						// The node is saved with a lock configuration only when the upload's
						// settings carried a legal hold or retention.
						ObjectLockConfiguration objectLockConfiguration = buildLockConfig(settings);

						if (objectLockConfiguration != null) {
							store.getCore().saveNode(node, objectLockConfiguration);
						}
					}

					int partCount = cmu.parts.size();
					MessageDigest sha1 = MessageDigest.getInstance("MD5");

					// completeUpload feeds the digest, and its hex result plus the part count
					// forms the multipart ETag. Example: three parts give a quoted value of the
					// form "<hex>-3".
					store.completeUpload(sha1, settings, node, cmu);

					String etag = "\"" + S3ObjectUtils.toHex(sha1.digest()) + "-" + partCount + "\"";
					node.putMetadata(ZalnetiaSettings.ETAG_KEY, etag.getBytes(ZalnetiaSettings.CHARSET), true);

					store.finishUpload(uploadId, node, true);

					// Releases the lease that initiation opened, using the stream id kept in the
					// settings.
					store.getS3Adapter().closeFile(settings.getFileKey(), false, settings.getStreamId());
					CompleteMultipartUploadResult result = new CompleteMultipartUploadResult("location", bucket, key, etag);
					request.setCommonHeaders();

					if (S3Routes.debugEnabled) {
						REQUEST_LOG.info("multipart complete reply = '{}'", result.toXml());
					}

					if (bs.equals(BucketVersioningState.ACTIVE)) {
						response.putHeader("x-amz-version-id", SigV4Auth.encodeVersionId(versionId, true));
					}

					response.end(result.toXml());
				} catch (NoSuchAlgorithmException e1) {
					settings.setExpirable(true);
					RequestException rex = new RequestException(RequestException.Type.InternalError);
					rex.writeTo(request);
				} catch (JsonProcessingException e) {
					settings.setExpirable(true);
					RequestException rex = new RequestException(RequestException.Type.MalformedXML);
					rex.writeTo(request);
				} catch (RequestException ex) {
					settings.setExpirable(true);
					LOG.error("Key {}, upload id {}", node.getKey(), uploadId, ex);
					ex.writeTo(request);
				} catch (Throwable th) {
					settings.setExpirable(true);
					throw th;
				}
			});
		} catch (Throwable th) {
			settings.setExpirable(true);
			throw th;
		}
	}

	/**
	 * Ends an upload and rolls the object back. If the file holds only the one version that
	 * initiation started, the whole entry is deleted. Otherwise only that version is deleted, and
	 * its integrity blocks and hashes go to finishUpload.
	 */
	public static void abortMultipartUpload(S3RequestContext request, String bucketName, String bucket, String key) throws RequestException {
		HttpServerResponse response = request.getResponse();
		ObjectStore store = ObjectStore.getInstance();
		String uploadId = request.getParam("uploadId");

		if (S3Routes.debugEnabled) {
			REQUEST_LOG.info("MULTIPART ABORT REQUEST");
		}

		FileNode node;

		try {
			node = store.resolveNode(bucketName, bucket, key);
		} catch (RequestException rex) {
			// A missing key means no upload can exist, so it is reported as NoSuchUpload. Other
			// lookup errors pass through unchanged.
			if (rex.getType() == RequestException.Type.NoSuchKey) {
				throw new RequestException(RequestException.Type.NoSuchUpload);
			} else {
				throw rex;
			}
		}

		verifyUploadId(node, uploadId);

		S3Settings settings = store.getUpload(uploadId);
		settings.setExpirable(false);

		try {
			String fileName = store.buildPath(bucketName, bucket, key);
			FileVersion dfv = null;
			// Empty defaults for the single-version case, where the entry is deleted and doRemove
			// stays false.
			Map dibs = Map.of();
			Map ibs = Map.of();
			boolean doRemove = false;
			// the lease that create opened ends in both cases, so no cache file of the upload stays open
			store.getS3Adapter().closeFile(fileName, false, settings.getStreamId(), true);

			if (store.getS3Adapter().getMetadata(fileName).getVersions().getAll().size() == 1) {
				store.getS3Adapter().deleteEntry(fileName);
			} else {
				doRemove = true;
				// The latest version's integrity data is read before that version is deleted, so
				// finishUpload still receives it afterwards.
				dfv = node.getVersions().getLatest();
				dibs = dfv.getIntegrityBlocks(true);
				ibs = dfv.getIntegrityHashes();
				// the version that create started is deleted by id, so the content before the upload is current again
				ObjectVersionHelper.deleteObjectVersion(BucketVersioningState.ACTIVE, fileName, ObjectVersionHelper.versionIdOf(node), true);
			}

			store.finishUpload(uploadId, true, node, doRemove, dfv, dibs, ibs);

			request.setCommonHeaders();

			response.setStatusCode(204);
			response.end();
		} catch (StreamException e) {
			settings.setExpirable(true);
			throw new RequestException(RequestException.Type.InternalError);
		} catch (Throwable th) {
			settings.setExpirable(true);
			throw th;
		}
	}

	/**
	 * Returns null unless the settings carry a legal hold or a retention, so callers save a lock
	 * configuration only when one applies. Example: retention with no legal hold sets retention,
	 * its date and its mode, and leaves legal hold unset.
	 */
	private static ObjectLockConfiguration buildLockConfig(S3Settings settings) {
		boolean isModified = false;
		ObjectLockConfiguration objectLockConfiguration = new ObjectLockConfiguration();

		if (settings.hasLegalHold()) {
			objectLockConfiguration.setLegalHold(true);
			isModified = true;
		}

		if (settings.hasRetention()) {
			objectLockConfiguration.setObjectRetention(true);
			objectLockConfiguration.setExpirationDate(settings.getRetainUntil());
			objectLockConfiguration.setRetentionMode(S3RetentionMode.fromString(settings.getRetentionMode()));
			isModified = true;
		}

		if (isModified) {
			return objectLockConfiguration;
		} else {
			return null;
		}
	}
}
