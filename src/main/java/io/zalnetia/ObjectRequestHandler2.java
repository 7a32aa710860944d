/*
 * Serves S3-style object requests on top of the ObjectStore singleton: HEAD metadata, single and
 * batch deletes, object-lock retention and legal-hold reads and writes, and restores of archived
 * objects. Each handler builds a file path from bucket, path and key. It reads the versioning
 * state or the volume settings from the bucket, or from path when bucket is null. Most handlers
 * then resolve the key and optional versionId to a FileNode and FileVersion through
 * S3ObjectUtils.resolve before reading lock or rehydration data. Handlers that need the request
 * body do their work in a Vert.x body handler that runs after the method has returned.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.S3LockPermission;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.dataPlane.s3.BucketObject;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3ContentTypes;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3ResponseWriter;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.vertx.core.http.HttpServerResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static handlers. Each gets the request context plus the bucket, path and key from the
 * route, and finishes by ending the response, writing an error to the context, or throwing.
 */
public class ObjectRequestHandler2 {
	/**
	 * Answers a HEAD request with headers only: version id, content type, rehydration status,
	 * retention, object headers, optional range headers and metadata, then ends with no body. The
	 * key is resolved outside the try block, so a RequestException from resolve reaches the caller
	 * unchanged.
	 */
	public static void headObject(
			S3RequestContext context,
			String bucket,
			String path,
			String key
	) throws RequestException {
		HttpServerResponse response = context.getResponse();
		String versionId = context.getParam("versionId");
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("OBJECT STATUS REQUEST");
		}

		ObjectStore objectStore = ObjectStore.getInstance();
		// The versioning state is passed to resolve along with the versionId. It also decides
		// below whether a version header is written at all.
		BucketVersioningState bucketStatus = objectStore.getBucketVersioning(bucket != null ? bucket : path);

		String filePath = objectStore.buildPath(bucket, path, key);

		ResolvedObjectKey ior = S3ObjectUtils.resolve(filePath, versionId, bucketStatus);
		FileNode node = ior.getNode();
		FileVersion fileVersion = ior.getVersion();


		try {
			// When resolve yields no version, size and date come from the node; otherwise they
			// come from the resolved version, so a HEAD on a version reports that version's
			// length.
			long size = fileVersion == null ? node.getSize() : fileVersion.getSize();
			Instant lastModified = fileVersion == null ? node.getLastModified() : fileVersion.getLastModified();

			// Write headers of the response.
			if (bucketStatus != BucketVersioningState.DISABLED) {
				// Reached only when versioning is not DISABLED. An empty versionId makes the
				// header carry the node's current version id, encoded as in the delete replies; a
				// requested id is echoed back as given.
				if (versionId.isEmpty()) {
					response.putHeader(
						"x-amz-version-id",
						SigV4Auth.encodeVersionId(
							ObjectVersionHelper.currentVersionId(node, bucketStatus),
							true
						)
					);
				} else {
					response.putHeader("x-amz-version-id", versionId);
				}
			}
			response.putHeader(S3Headers.CONTENT_TYPE.toString(), S3ContentTypes.getContentType(node));
			// Stays null for objects that are not archived. The value is also handed to
			// BucketObject below, so it has to be set before that object is built.
			RehydrationStatus rehydrationStatus = null;
			if (node.isArchived()) {
				rehydrationStatus = objectStore.getS3Adapter().getRehydrationInfo(node, fileVersion);
				// UNDONE and NOT_EXIST add no header. IN_PROGRESS reports an ongoing restore; any
				// other state reports a finished one with its expiry date.
				if (rehydrationStatus != null && rehydrationStatus.getState() != RehydrationState.UNDONE && rehydrationStatus.getState() != RehydrationState.NOT_EXIST) {
					String headerValue;
					if (rehydrationStatus.getState() == RehydrationState.IN_PROGRESS) {
						headerValue = "ongoing-request=\"true\"";
					} else {
						// SimpleDateFormat is not thread-safe, so a local instance is made on each
						// call; the pattern gives English day and month names in GMT.
						SimpleDateFormat httpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
						httpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						headerValue = "ongoing-request=\"false\", expiry-date=\"" + httpFormat.format(Date.from(rehydrationStatus.getExpiryDate())) + "\"";
					}
					response.putHeader(S3Headers.REHYDRATION_STATUS.toString(), headerValue);
				}
			}
			if (node.hasObjectLock()) {
				ObjectLockConfiguration objectLockConfiguration = objectStore.getCore().getObjectLock(node, fileVersion);
				// Lock headers are sent only when the configuration holds a retention. A
				// configuration with only legal hold set sends none of the three headers, not even
				// the legal-hold one.
				if (objectLockConfiguration != null && objectLockConfiguration.isObjectRetention()) {
					String objectRetainDate = ExpiryCalculator.formatDate(objectLockConfiguration.getExpirationDate());
					String mode = null;
					if (objectLockConfiguration.getRetentionMode() == S3RetentionMode.COMPLIANCE) {
						mode = "COMPLIANCE";
					} else if (objectLockConfiguration.getRetentionMode() == S3RetentionMode.GOVERNANCE) {
						mode = "GOVERNANCE";
					}
					response.putHeader(S3Headers.OBJECT_LOCK_MODE.toString(), mode);
					response.putHeader(S3Headers.OBJECT_LOCK_RETAIN_DATE.toString(), objectRetainDate);
					response.putHeader(S3Headers.OBJECT_LEGAl_HOLD.toString(), objectLockConfiguration.isLegalHold() ? "ON" : "OFF");
				}
			}
			// Key, etag and directory flag come from the node even when a version was resolved;
			// size and date are the values chosen above.
			BucketObject bucketObject = new BucketObject(
					node.getKey(), size,
					lastModified,
					objectStore.getObjectEtag(node),
					node.isDirectory(),
					null,
					rehydrationStatus
			);
			context.setObjectHeaders(bucketObject);

			String rangeHeader = context.getHeader("range");
			// A non-blank Range header turns the reply into 206. parseRange gives a start and
			// length for this size, and the end is inclusive. For example, size 1000, start 100
			// and length 50 give end 149 and Content-Range bytes 100-149/1000.
			if (!rangeHeader.isBlank()) {
				// Parse the range request
				ObjectRequestHandler.ByteRange range = ObjectRequestHandler.parseRange(rangeHeader, size);
				long start = range.start;
				long length = range.length;
				long end = start + length - 1;

				// Set partial response headers
				response.setStatusCode(206);
				response.putHeader(S3Headers.CONTENT_LENGTH.toString(), String.valueOf(length));
				response.putHeader(S3Headers.CONTENT_RANGE.toString(),
						"bytes " + start + "-" + end + "/" + size);
			}
			// Metadata and common headers are added after the status and range headers, and end()
			// then sends the headers with no body.
			context.setMetadataHeaders(node);
			context.setCommonHeaders();
			response.end();
		} catch (RequestException e) {
			throw e;
		} catch (Exception e) {
			throw new RequestException(RequestException.Type.InternalError);
		}
	}

	/**
	 * Deletes one key and answers 204 both on success and when the key is missing. With versioning
	 * disabled the entry is deleted outright. Otherwise ObjectVersionHelper.deleteObjectVersion
	 * does the work and returns the affected version id and the delete-marker flag.
	 */
	public static void deleteObject(
			S3RequestContext context,
			String bucket,
			String path,
			String key
	) throws RequestException {
		HttpServerResponse response = context.getResponse();
		String versionId = context.getParam("versionId");
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("OBJECT DELETION REQUEST");
		}

		ObjectStore objectStore = ObjectStore.getInstance();

		String deletedVersionId = null;
		boolean isDeleteMarker = false;

		BucketVersioningState bucketStatus = objectStore.getBucketVersioning(bucket != null ? bucket : path);
		// Computed before the try so the NoSuchKey branch can choose headers by the same state as
		// the success path.
		boolean isVersioningDisabled = bucketStatus.equals(BucketVersioningState.DISABLED);
		try {
			if (isVersioningDisabled) {
				String absolutePath = objectStore.buildPath(bucket, path, key);
				objectStore.getS3Adapter().deleteEntry(absolutePath);
			} else {
				// The context's governance-bypass flag is passed through to the helper together
				// with the requested versionId.
				ZalnetiaPair<String, Boolean> deletionResult = ObjectVersionHelper.deleteObjectVersion(bucketStatus, objectStore.buildPath(bucket, path, key), versionId, context.canBypassGovernanceRetention());
				deletedVersionId = deletionResult.getK();
				isDeleteMarker = deletionResult.getV(); // indicate that this deletion is switching on file deletion marker or the real deletion was made
			}

			context.setCommonHeaders();
			// Version headers appear only when the helper returned a version id. Under SUSPENDED
			// the delete-marker header is sent only when true; in any other versioned state it is
			// always sent, as true or false.
			if (deletedVersionId != null) {
				response.putHeader("x-amz-version-id", SigV4Auth.encodeVersionId(deletedVersionId, true));
				if (bucketStatus.equals(BucketVersioningState.SUSPENDED)) {
					if (isDeleteMarker) {
						response.putHeader("x-amz-delete-marker", "true");
					}
				} else {
					response.putHeader("x-amz-delete-marker", isDeleteMarker ? "true" : "false");
				}
			}
			response.setStatusCode(204);
			response.end();
		} catch (RequestException e) {
			// A missing key still counts as a successful delete. The reply is 204 with common
			// headers. For versioned buckets it adds a version id header, which is the literal
			// string null when none was requested, and a delete-marker header: false under ACTIVE,
			// true under SUSPENDED. Other RequestExceptions propagate.
			if (e.getType() == RequestException.Type.NoSuchKey) {
				context.setCommonHeaders();
				// In case if bucket has a versioning enabled
				if (!isVersioningDisabled) {
					if (versionId.isEmpty()) {
						versionId = "null";
					}
					response.putHeader("x-amz-version-id", SigV4Auth.encodeVersionId(versionId, true));
					if (bucketStatus.equals(BucketVersioningState.ACTIVE)) {
						response.putHeader("x-amz-delete-marker", "false");
					} else if (bucketStatus.equals(BucketVersioningState.SUSPENDED)) {
						response.putHeader("x-amz-delete-marker", "true");
					}
				}
				response.setStatusCode(204);
				response.end();
			} else {
				throw e;
			}
		} catch (StreamException e) {
			// A StreamException is reported as InvalidArgument, the same case deleteObjects
			// reports as an invalid version id. Anything else becomes InternalError.
			throw new RequestException(RequestException.Type.InvalidArgument);
		} catch (Exception e) {
			throw new RequestException(RequestException.Type.InternalError);
		}
	}

	/**
	 * Handles a batch delete whose XML body lists keys with optional version ids. Each key goes
	 * through the same unversioned or versioned deletion as deleteObject, but failures are
	 * collected per key instead of failing the request. A single XML DeleteResult reply then lists
	 * the deleted keys and the errors.
	 */
	public static void deleteObjects(
			S3RequestContext context,
			String bucket,
			String path
	) {
		HttpServerResponse response = context.getResponse();
		// The content type is set before the body handler is registered, so it is in place
		// whenever the reply is written.
		response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

		ObjectStore objectStore = ObjectStore.getInstance();
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("MULTI-DELETION REQUEST");
		}
		context.getRequest().bodyHandler(body -> {
			try {
				XmlMapper mapper = new XmlMapper();
				DeleteRequest req = mapper.readValue(body.toString(), DeleteRequest.class);
				if (S3Routes.debugEnabled) {
					Loggers.s3Logger.info("multi-deletion body = '{}'", req.toXml());
				}

				List<DeleteError> deleted = new ArrayList<>();
				List<DeleteError> errors = new ArrayList<>();

				// The versioning state is read once per request, so every key in the batch is
				// handled under the same state.
				BucketVersioningState bucketVersioningState = objectStore.getBucketVersioning(bucket != null ? bucket : path);
				boolean isVersioningDisabled = bucketVersioningState.equals(BucketVersioningState.DISABLED);
				
				// A body without an objects list yields a reply with neither deleted nor error
				// entries.
				if (req.objects != null) {
					for (DeleteError curObject: req.objects) {
						try {
							if (isVersioningDisabled) {
								String filePath = objectStore.buildPath(bucket, path, curObject.key);
								objectStore.getS3Adapter().deleteEntry(filePath);
								// DeleteError is the entry type for both lists. The third and
								// fourth arguments are filled only for failures, and the last
								// carries the delete-marker flag.
								deleted.add(new DeleteError(curObject.key, null, null, null, null));
							} else {
								ZalnetiaPair<String, Boolean> result = ObjectVersionHelper.deleteObjectVersion(bucketVersioningState, objectStore.buildPath(bucket, path, curObject.key), curObject.versionId, context.canBypassGovernanceRetention());
								String versionId = result.getK();
								boolean deleteMarker = result.getV(); // indicate that this deletion is switching on file deletion marker or the real deletion was made
								if (bucketVersioningState.equals(BucketVersioningState.SUSPENDED)) {
									// With suspended versioning the delete marker flag is only reported when a marker was created
									if (deleteMarker){
										deleted.add(new DeleteError(curObject.key, versionId, null, null, true));
									} else {
										deleted.add(new DeleteError(curObject.key, versionId, null, null, null));
									}
								} else {
									// Outside SUSPENDED the flag is always included, true or
									// false.
									deleted.add(new DeleteError(curObject.key, versionId, null, null, deleteMarker));
								}
							}
						} catch (RequestException e) {
							// As in deleteObject, a missing key is reported as deleted, with a
							// marker flag of false under ACTIVE and true under SUSPENDED. A
							// missing or empty version id becomes the string null, and this is
							// written into the request's own entry object.
							if (e.getType() == RequestException.Type.NoSuchKey) {
								context.setCommonHeaders();
								if (isVersioningDisabled) {
									deleted.add(new DeleteError(curObject.key, null, null, null, null));
								} else {
									if (curObject.versionId == null || curObject.versionId.isEmpty()) {
										curObject.versionId = "null";
									}
									if (bucketVersioningState.equals(BucketVersioningState.ACTIVE)) {
										deleted.add(new DeleteError(curObject.key, curObject.versionId, null, null, false));
									} else if (bucketVersioningState.equals(BucketVersioningState.SUSPENDED)) {
										deleted.add(new DeleteError(curObject.key, curObject.versionId, null, null, true));
									} else {
										deleted.add(new DeleteError(curObject.key, curObject.versionId, null, null, null));
									}
								}
							} else {
								// Any other RequestException becomes an error entry whose third
								// and fourth arguments both take the exception's message. The loop
								// then moves on to the next key.
								String message = e.getMessage();

								// The version ID is only reported when versioning is not disabled
								String versionId =  isVersioningDisabled ? null : curObject.versionId;

								errors.add(new DeleteError(curObject.key, versionId, message, message, null));
							}
						} catch (StreamException e) {
							// A StreamException is recorded for this key as InvalidArgument with
							// the requested version id, even when versioning is disabled.
							errors.add(new DeleteError(curObject.key, curObject.versionId, "InvalidArgument", "Invalid version id specified", null));
						}
					}
				}
				context.setCommonHeaders();
				// Empty lists are replaced by null, so DeleteResult receives null instead of an
				// empty list for a section with no entries.
				if (deleted.isEmpty()) {
					deleted = null;
				}
				if (errors.isEmpty()) {
					errors = null;
				}

				DeleteResult result = new DeleteResult(deleted, errors);
				if (S3Routes.debugEnabled) {
					Loggers.s3Logger.info("multi-deletion reply = '{}'", result.toXml());
				}
				response.end(result.toXml());
			} catch (Exception e) {
				// Failures outside the per-key handling, such as an unreadable body, are rethrown
				// unchecked with only the message, because the lambda cannot throw checked
				// exceptions; no error reply is written here.
				throw new RuntimeException(e.getMessage());
			}
		});
	}


	/**
	 * Puts retention policy to an object.
	 * <table>
	 * <tr><td>RetentionMode</td><td>Remove non expired</td><td>Modify non expired</td><td>Remove expired</td><td>Modify expired</td></tr>
	 * <tr><td>GOVERNANCE</td><td>Bypass permission is required</td><td>Allowed; decreasing the lock TTL or changing the mode requires bypass permission</td><td>Allowed</td><td>Allowed</td></tr>
	 * <tr><td>COMPLIANCE</td><td>Impossible</td><td>Allowed but only in the direction of increasing the lock TTL</td><td>Allowed</td><td>Allowed</td></tr>
	 * </table>
	 */
	public static void putObjectRetention(S3RequestContext context, String bucket, String path, String key) throws RequestException {
		ObjectStore objectStore = ObjectStore.getInstance();
		String filePath = objectStore.buildPath(bucket, path, key);
		S3ResponseWriter response = context.getResponse();
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("RETENTION PUT OBJECT REQUEST");
		}

		// Permission, the volume's object-lock setting and key resolution are checked before the
		// body is read, so these failures are thrown to the caller. Failures after that point are
		// written to the context by the body handler.
		context.checkPermission(S3LockPermission.OBJECT_LOCK);

		Volume volumeSettings = objectStore.getCore().getVolume(bucket != null ? bucket : path);
		// Object lock must be switched on for the volume. A missing S3 configuration or a flag
		// that is not TRUE gives UnsupportedOperation.
		if (volumeSettings.getS3Conf() == null || volumeSettings.getS3Conf().getObjectLockEnabled() != Boolean.TRUE) {
			throw new RequestException(RequestException.Type.UnsupportedOperation);
		}

		String versionId = context.getParam("versionId");
		// Unlike headObject, this two-argument resolve is given no versioning state.
		ResolvedObjectKey ior = S3ObjectUtils.resolve(filePath, versionId);
		FileNode node = ior.getNode();
		FileVersion version = ior.getVersion();

		context.getRequest().bodyHandler(body -> {
			try {
				XmlMapper mapper = new XmlMapper();
				ObjectLockRetention retention = mapper.readValue(body.toString(), ObjectLockRetention.class);
				if (S3Routes.debugEnabled) {
					Loggers.s3Logger.info("retention body = '{}'", retention == null ? "" : retention.toXml());
				}

				// A missing Retention element, or one with neither Mode nor RetainUntilDate, asks
				// for removal. clearObjectRetention handles that and ends the response itself,
				// hence the return. If only one of the two is present, the request is malformed.
				if (retention == null || (retention.mode == null && retention.retainUntilDate == null)) {
					clearObjectRetention(context, objectStore, node, version);
					return;
				} else if (retention.mode == null || retention.retainUntilDate == null) {
					throw new IllegalArgumentException();
				}

				S3RetentionMode mode;
				// Mode must be exactly COMPLIANCE or GOVERNANCE. Any other text, including lower
				// case, ends as MalformedXML.
				switch (retention.mode) {
					case "COMPLIANCE":
						mode = S3RetentionMode.COMPLIANCE;
						break;
					case "GOVERNANCE":
						mode = S3RetentionMode.GOVERNANCE;
						break;
					default:
						throw new IllegalArgumentException();
				}

				// A date that is not strictly in the future is refused with its own error, written
				// directly. A DateTimeParseException from parsing is caught below as MalformedXML.
				Instant xRetainUntil = ExpiryCalculator.parseDate(retention.retainUntilDate);
				if (xRetainUntil.compareTo(Instant.now()) <= 0) {
					RequestException.retainUntilDateInPast().writeTo(context);
					return;
				}

				//
				// Procedure for determining the validity of a non-existent retention.
				//
				ObjectLockConfiguration lockConfiguration = objectStore.getCore().getObjectLock(node, version);
				// Setting a retention needs an existing lock configuration for the node or
				// version; without one the request is unsupported.
				if (lockConfiguration == null) {
					throw new RequestException(RequestException.Type.UnsupportedOperation);
				}
				//
				// Procedure for determining the validity of the modification of an existing TTL.
				//
				if (lockConfiguration.isObjectRetention()) {
					// For COMPLIANCE, once the stored date has passed, any new mode and date are
					// accepted. With no stored date every request is AccessDenied. While it is
					// active, only a COMPLIANCE request whose date is not earlier passes. Stored
					// until day 10, COMPLIANCE for day 20 extends it; day 5, or GOVERNANCE, is
					// AccessDenied.
					switch (lockConfiguration.getRetentionMode()) {
						case COMPLIANCE:
							Long existLockTillEpochMillis;
							long xRetainUntilEpochMillis;
							existLockTillEpochMillis = lockConfiguration.getExpirationDate();
							xRetainUntilEpochMillis = xRetainUntil.toEpochMilli();
							if (existLockTillEpochMillis != null && existLockTillEpochMillis <= Instant.now().toEpochMilli()) {
								lockConfiguration = lockConfiguration.withRetention(mode, xRetainUntilEpochMillis);
							} else if (existLockTillEpochMillis == null || mode != S3RetentionMode.COMPLIANCE || xRetainUntilEpochMillis < existLockTillEpochMillis) {
								throw new RequestException(RequestException.Type.AccessDenied);
							} else {
								lockConfiguration = lockConfiguration.withRetention(S3RetentionMode.COMPLIANCE, xRetainUntilEpochMillis);
							}
							break;
						// For GOVERNANCE, while the stored date is in the future, shortening it or
						// switching to COMPLIANCE calls checkBypassGovernanceRetention first.
						// Extending it while keeping GOVERNANCE needs no bypass, and an expired or
						// missing date allows any change.
						case GOVERNANCE:
							Long existLockMillisEpoch = lockConfiguration.getExpirationDate();
							if (existLockMillisEpoch != null && existLockMillisEpoch > Instant.now().toEpochMilli()) {
								boolean needBypass = (xRetainUntil.toEpochMilli() < existLockMillisEpoch) || mode != S3RetentionMode.GOVERNANCE;
								if (needBypass) {
									context.checkBypassGovernanceRetention();
								}
							}
							lockConfiguration = lockConfiguration.withRetention(mode, xRetainUntil.toEpochMilli());
							break;
					}
				} else {
					// With no retention stored yet, the requested mode and date are applied with
					// no further checks.
					lockConfiguration = lockConfiguration.withRetention(mode, xRetainUntil.toEpochMilli());
				}

				try {
					// The store can still refuse the update with OperationNotAllowedException,
					// which is reported as AccessDenied.
					objectStore.getCore().setObjectLockConfiguration(node, version, lockConfiguration);
				} catch (OperationNotAllowedException e) {
					throw new RequestException(RequestException.Type.AccessDenied);
				}
				context.setCommonHeaders();

				response.end();
			} catch (IOException | IllegalArgumentException  | DateTimeParseException e) { // wrong xml or ISO8601
				new RequestException(RequestException.Type.MalformedXML).writeTo(context);
			} catch (RequestException e) {
				e.writeTo(context);
			}
		});
	}

	/**
	 * Removes the retention from a node or version and leaves legal hold as it is. An active
	 * retention, meaning a future or missing expiry date, can be cleared only in GOVERNANCE mode
	 * after the bypass check; any other active mode is AccessDenied. An expired retention, or
	 * none, is cleared without checks. Because it ends the response itself, the caller must return
	 * right after it.
	 */
	private static void clearObjectRetention(S3RequestContext context, ObjectStore objectStore, FileNode node, FileVersion version) throws RequestException {
		ObjectLockConfiguration lockConfiguration = objectStore.getCore().getObjectLock(node, version);
		if (lockConfiguration == null) {
			throw new RequestException(RequestException.Type.UnsupportedOperation);
		}
		Long existLockMillisEpoch = lockConfiguration.getExpirationDate();
		if (lockConfiguration.isObjectRetention() && (existLockMillisEpoch == null || existLockMillisEpoch > Instant.now().toEpochMilli())) {
			if (lockConfiguration.getRetentionMode() != S3RetentionMode.GOVERNANCE) {
				throw new RequestException(RequestException.Type.AccessDenied);
			}
			context.checkBypassGovernanceRetention();
		}
		// The loaded configuration is changed in place and written back, with all three retention
		// fields reset together.
		lockConfiguration.setObjectRetention(false);
		lockConfiguration.setRetentionMode(null);
		lockConfiguration.setExpirationDate(null);
		try {
			objectStore.getCore().setObjectLockConfiguration(node, version, lockConfiguration);
		} catch (OperationNotAllowedException e) {
			throw new RequestException(RequestException.Type.AccessDenied);
		}
		context.setCommonHeaders();
		context.getResponse().end();
	}

	/**
	 * Sets legal hold ON or OFF on an object or version. As with retention, permission, the
	 * volume's lock setting and key resolution are checked before the body is read and throw to
	 * the caller. Later errors are written to the context.
	 */
	public static void putObjectLegalHold(S3RequestContext context, String bucket, String path, String key) throws RequestException {
		ObjectStore objectStore = ObjectStore.getInstance();
		String filePath = objectStore.buildPath(bucket, path, key);
		S3ResponseWriter response = context.getResponse();
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("RETENTION PUT OBJECT LEGAL HOLD REQUEST");
		}

		context.checkPermission(S3LockPermission.LEGAL_HOLD);

		Volume volumeSettings = objectStore.getCore().getVolume(bucket != null ? bucket : path);
		if (volumeSettings.getS3Conf() == null || volumeSettings.getS3Conf().getObjectLockEnabled() != Boolean.TRUE) {
			throw new RequestException(RequestException.Type.UnsupportedOperation);
		}

		String versionId = context.getParam("versionId");
		ResolvedObjectKey ior = S3ObjectUtils.resolve(filePath, versionId);
		FileNode node = ior.getNode();
		FileVersion version = ior.getVersion();
		context.getRequest().bodyHandler(body -> {
			try {
				// Starts true, so an empty body turns legal hold on.
				boolean needLegalHold = true;
				if (!body.toString().isEmpty()) {
					XmlMapper mapper = new XmlMapper();
					LegalHold legalHold = mapper.readValue(body.toString(), LegalHold.class);
					if (S3Routes.debugEnabled) {
						Loggers.s3Logger.info("legal hold body = '{}'", legalHold.toXml());
					}
					// A LegalHold element without Status, or with any Status other than exactly ON
					// or OFF, is malformed.
					if (legalHold.status == null) {
						throw new IllegalArgumentException();
					}
					switch (legalHold.status) {
						case "ON":
							needLegalHold = true;
							break;
						case "OFF":
							needLegalHold = false;
							break;
						default:
							throw new IllegalArgumentException();
					}
				}

				//
				// Procedure for determining the validity of a non-existent retention.
				//
				ObjectLockConfiguration lockConfiguration = objectStore.getCore().getObjectLock(node, version);
				if (lockConfiguration == null) {
					throw new RequestException(RequestException.Type.UnsupportedOperation);
				}

				//
				// Change the legal hold only when it differs from the requested status.
				//
				if (needLegalHold && !lockConfiguration.isLegalHold()) {
					lockConfiguration.setLegalHold(true);
				} else if (!needLegalHold && lockConfiguration.isLegalHold()) {
					lockConfiguration.setLegalHold(false);
				}

				// The configuration is written back even when the status already matched, so an
				// unchanged request still goes through the store and can still be refused.
				try {
					objectStore.getCore().setObjectLockConfiguration(node, version, lockConfiguration);
				} catch (OperationNotAllowedException e) {
					throw new RequestException(RequestException.Type.AccessDenied);
				}
				context.setCommonHeaders();

				response.end();
			} catch (IOException | IllegalArgumentException e) { // wrong xml
				new RequestException(RequestException.Type.MalformedXML).writeTo(context);
			} catch (RequestException e) {
				e.writeTo(context);
			}
		});
	}

	/**
	 * Gets information about object version lock.
	 */
	public static void getObjectRetention(S3RequestContext context, String bucket, String path, String key) throws RequestException {
		ObjectStore objectStore = ObjectStore.getInstance();
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("RETENTION GET OBJECT RETENTION REQUEST");
		}

		HttpServerResponse response = context.getResponse();
		// Unlike the write handlers, no lock permission is checked here, but the volume's
		// object-lock setting still has to be on.
		Volume volumeSettings = objectStore.getCore().getVolume(bucket != null ? bucket : path);
		if (volumeSettings.getS3Conf() == null || volumeSettings.getS3Conf().getObjectLockEnabled() != Boolean.TRUE) {
			throw new RequestException(RequestException.Type.UnsupportedOperation);
		}

		String versionId = context.getParam("versionId");
		ResolvedObjectKey ior = S3ObjectUtils.resolve(objectStore.buildPath(bucket, path, key), versionId);
		FileNode node = ior.getNode();
		FileVersion version = ior.getVersion();

		ObjectLockConfiguration lockConfiguration = objectStore.getCore().getObjectLock(node, version);
		// No configuration, or one without a retention such as one holding only legal hold, is
		// reported as NoSuchObjectLockConfiguration.
		if (lockConfiguration == null || !lockConfiguration.isObjectRetention()) {
			throw new RequestException(RequestException.Type.NoSuchObjectLockConfiguration);
		}

		String objectRetainDate = ExpiryCalculator.formatDate(lockConfiguration.getExpirationDate());
		// Any stored mode other than GOVERNANCE is reported as COMPLIANCE.
		String mode = lockConfiguration.getRetentionMode() == S3RetentionMode.GOVERNANCE ? "GOVERNANCE" : "COMPLIANCE";
		ObjectLockRetention retention = new ObjectLockRetention(mode, objectRetainDate);
		context.setCommonHeaders();

		// The reply body is the retention as XML, holding the mode and the stored expiry formatted
		// by ExpiryCalculator.
		response.end(retention.toXml());
	}

	/**
	 * Gets information about object version lock.
	 */
	public static void getObjectLegalHold(S3RequestContext context, String bucket, String path, String key) throws RequestException {
		ObjectStore objectStore = ObjectStore.getInstance();
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("RETENTION GET OBJECT LEGAL HOLD REQUEST");
		}

		String filePath = objectStore.buildPath(bucket, path, key);
		HttpServerResponse response = context.getResponse();
		Volume volumeSettings = objectStore.getCore().getVolume(bucket != null ? bucket : path);
		if (volumeSettings.getS3Conf() == null || volumeSettings.getS3Conf().getObjectLockEnabled() != Boolean.TRUE) {
			throw new RequestException(RequestException.Type.UnsupportedOperation);
		}

		String versionId = context.getParam("versionId");
		ResolvedObjectKey ior = S3ObjectUtils.resolve(filePath, versionId);
		FileNode node = ior.getNode();
		FileVersion version = ior.getVersion();
		if (node.isDirectory()) { // a key naming a folder holds no object
			throw new RequestException(RequestException.Type.NoSuchKey);
		}

		ObjectLockConfiguration lockConfiguration = objectStore.getCore().getObjectLock(node, version);
		// Unlike getObjectRetention, a missing configuration is UnsupportedOperation rather than
		// NoSuchObjectLockConfiguration. A configuration without legal hold answers OFF.
		if (lockConfiguration == null) {
			throw new RequestException(RequestException.Type.UnsupportedOperation);
		}
		LegalHold status;
		if (lockConfiguration.isLegalHold()) {
			status = new LegalHold("ON");
		} else {
			status = new LegalHold("OFF");
		}

		context.setCommonHeaders();

		response.end(status.toXml());
	}

	/**
	 * Starts rehydration of an archived object or version. An object that is not archived gets an
	 * empty reply with the default status. An archived one is refused with InvalidObjectState when
	 * bucketHasObjects returns false; otherwise the state returned by rehydrate picks the answer.
	 */
	public static void restoreObject(
			S3RequestContext context,
			String bucket,
			String path,
			String key
	) throws RequestException {
		ObjectStore objectStore = ObjectStore.getInstance();
		if (S3Routes.debugEnabled) {
			Loggers.s3Logger.info("RESTORE OBJECT REQUEST");
		}
		HttpServerResponse response = context.getResponse();
		String versionId = context.getParam("versionId");

		String filePath = objectStore.buildPath(bucket, path, key);
		BucketVersioningState bucketStatus = objectStore.getBucketVersioning(bucket != null ? bucket : path);
		ResolvedObjectKey ior = S3ObjectUtils.resolve(filePath, versionId, bucketStatus);
		FileNode node = ior.getNode();
		FileVersion version = ior.getVersion();

		if (node.isArchived()) {
			if (!objectStore.bucketHasObjects(node)) {
				throw new RequestException(RequestException.Type.InvalidObjectState);
			}
			RehydrationState rehydrationState = objectStore.getS3Adapter().rehydrate(node, version);
			// Common headers are set before the switch, so they are already on the response even
			// when RestoreAlreadyInProgress is thrown.
			context.setCommonHeaders();
			// IN_PROGRESS is refused as RestoreAlreadyInProgress, UNDONE answers 202, and any
			// other state keeps the default status.
			switch (rehydrationState) {
				case IN_PROGRESS:
					throw new RequestException(RequestException.Type.RestoreAlreadyInProgress);
				case UNDONE:
					response.setStatusCode(202);
					break;
				default:
					break;
			}
		}
		response.end();
	}
}
