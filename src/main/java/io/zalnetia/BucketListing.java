/*
 * Serves S3-style list requests (object listings in V1 and V2 form, multipart uploads and object
 * versions) and writes each reply as XML on the Vert.x response. Each public handler reads its
 * query parameters from the request context and replaces an out-of-range page size with 1000. It
 * then asks the ObjectStore singleton for one page, maps the store's entries into response entry
 * types and works out continuation markers only when the page is truncated. Headers are set before
 * the body, because the body write ends the response. Private helpers pick the last key of a page,
 * trim bucket path characters off keys and reject bad version markers before the store is queried.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.ListingPage;
import io.zalnetia.core.dataPlane.s3.ListingResult;
import io.zalnetia.core.dataPlane.s3.MultipartPage;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.vertx.core.http.HttpServerResponse;

import java.util.List;
import java.util.stream.Collectors;

public class BucketListing {

  /**
   * The V1 handler passes the client marker to the store as the start position. The store and the
   * entry mapping receive explicitBucket, while the reported bucket name always comes from
   * opts.getName().
   */
  public static void listObjectsV1(
      S3RequestContext requestContext,
      String explicitBucket,
      AuthOptions opts,
      AuthContext authCtx)
      throws RequestException {
    HttpServerResponse response = requestContext.getResponse();
    response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

    // Use the passed in bucket (from host) in preference to the parsed version in opts
    String prefix = requestContext.getParam("prefix");
    String delimiter = requestContext.getParam("delimiter");
    String marker = requestContext.getParam("marker");
    // Any negative max-keys becomes 1000, but zero is kept and passed to the store unchanged.
    int maxKeys = requestContext.getIntParam("max-keys");
    if (maxKeys < 0) {
      maxKeys = 1000;
    }
    // Restore status is requested only when the header value matches "RestoreStatus" exactly,
    // including case.
    boolean wantsRestoreStatus = wantsRestoreStatus(requestContext);

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("OBJECT LIST V1 REQUEST");
    }

    ObjectStore store = ObjectStore.getInstance();
    ListingPage page =
        store.listObjectsPage(
            explicitBucket, opts, prefix, delimiter, maxKeys, marker, wantsRestoreStatus);

    ListingResult lstResult = page.getResult();
    List<ObjectSummary> objects =
        lstResult.getObjects().stream().map(summary -> summary.toObjectSummary(explicitBucket, opts, authCtx))
            .collect(Collectors.toList());

    // When there are no common prefixes this stays null, so the result receives null rather than
    // an empty list.
    List<CommonPrefix> prefixes = null;
    if (!lstResult.getPrefixes().isEmpty()) {
      prefixes =
          lstResult.getPrefixes().stream().map(CommonPrefix::new).collect(Collectors.toList());
    }

    // V1 reports NextMarker only when the page is truncated and a delimiter was given; every other
    // case leaves it null.
    String nextMarker = null;
    if (page.isTruncated() && !delimiter.isEmpty()) {
      nextMarker = findNextMarker(objects, lstResult);
    }

    ListObjectsResult lstRes =
        new ListObjectsResult(
            opts.getName(),
            prefix,
            marker.isEmpty() ? null : marker,
            nextMarker,
            maxKeys,
            page.isTruncated(),
            "url",
            delimiter,
            objects,
            prefixes);

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("object list 1 reply = '{}'", lstRes.toXml());
    }

    // Common headers must go on before end(), since Vert.x rejects header changes once the
    // response has ended.
    requestContext.setCommonHeaders();
    response.end(lstRes.toXml());
  }

  private static boolean wantsRestoreStatus(S3RequestContext requestContext) {
    return requestContext
        .getHeader("x-amz-optional-object-attributes")
        .equals("RestoreStatus");
  }

  /**
   * Returns whichever of the last object key and the last common prefix sorts later, ignoring
   * case, or null when both lists are empty. For example, last object "photos/b.jpg" and last
   * prefix "photos/a/" differ first at 'b' versus 'a', so the object key is chosen.
   */
  private static String findNextMarker(List<ObjectSummary> objects, ListingResult result) {
    String lastObjectName = null;
    String lastPrefixName = null;
    String marker = null;
    int objSize = objects.size();
    if (objSize > 0) {
      ObjectSummary lastObject = objects.get(objSize - 1);
      lastObjectName = lastObject.key;
    }
    int prefixSize = result.getPrefixes().size();
    if (prefixSize > 0) {
      lastPrefixName = result.getPrefixes().get(prefixSize - 1);
    }

    if (lastObjectName == null && lastPrefixName != null) {
      marker = lastPrefixName;
    } else if (lastObjectName != null && lastPrefixName == null) {
      marker = lastObjectName;
    } else if (lastObjectName != null) {
      // On a case-insensitive tie (result 0) the object key wins.
      marker = (lastObjectName.compareToIgnoreCase(lastPrefixName) >= 0)
          ? lastObjectName : lastPrefixName;
    }
    return marker;
  }

  /**
   * The V2 handler differs from V1 in three ways: a continuation token overrides start-after,
   * KeyCount counts both objects and prefixes, and the next token is computed for any truncated
   * page, whether or not a delimiter was given.
   */
  public static void listObjectsV2(
      S3RequestContext requestContext, String explicitBucket, AuthOptions opts)
      throws RequestException {
    HttpServerResponse response = requestContext.getResponse();
    response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

    // Use the passed in bucket (from host) in preference to the parsed version in opts
    String prefix = requestContext.getParam("prefix");
    String delimiter = requestContext.getParam("delimiter");
    String startAfter = requestContext.getParam("start-after");
    String continuationToken = requestContext.getParam("continuation-token");
    // Clearing startAfter keeps it from being used as the store start position and from being
    // echoed as StartAfter in the reply.
    if (!continuationToken.isEmpty()) {
      // do not start looking at startAfter if a continuationToken is present
      startAfter = ""; // must clear this since it is used below
    }
    int maxKeys = requestContext.getIntParam("max-keys");
    if (maxKeys < 0) {
      maxKeys = 1000;
    }
    boolean wantsRestoreStatus = wantsRestoreStatus(requestContext);

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("OBJECT LIST V2 REQUEST");
    }

    ObjectStore store = ObjectStore.getInstance();
    // The store resumes after the continuation token when one is present, otherwise after
    // start-after; both may be empty, which starts from the beginning.
    ListingPage page =
        store.listObjectsPage(
            explicitBucket,
            opts,
            prefix,
            delimiter,
            maxKeys,
            continuationToken.isEmpty() ? startAfter : continuationToken,
            wantsRestoreStatus);

    ListingResult lstResult = page.getResult();
    List<ObjectInfo> objects =
        lstResult.getObjects().stream().map(summary -> summary.toObjectInfo(explicitBucket, opts))
            .collect(Collectors.toList());

    List<CommonPrefix> prefixes = null;
    if (!lstResult.getPrefixes().isEmpty()) {
      prefixes =
          lstResult.getPrefixes().stream().map(CommonPrefix::new).collect(Collectors.toList());
    }

    String nextMarker = null;
    if (page.isTruncated()) {
      nextMarker = findNextMarkerV2(objects, lstResult);
    }

    // KeyCount is the sum of objects and prefixes returned; for example, 3 objects plus 2 prefixes
    // gives 5.
    ListObjectsV2Result lstRes =
        new ListObjectsV2Result(
            opts.getName(),
            prefix,
            objects.size() + lstResult.getPrefixes().size(),
            maxKeys,
            page.isTruncated(),
            "url",
            delimiter,
            objects,
            prefixes,
            startAfter.isEmpty() ? null : startAfter,
            continuationToken.isEmpty() ? null : continuationToken,
            nextMarker);

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("object list 2 reply = '{}'", lstRes.toXml());
    }

    requestContext.setCommonHeaders();
    response.end(lstRes.toXml());
  }

  /**
   * Applies the same selection rule as findNextMarker, applied to the ObjectInfo entries used by
   * V2.
   */
  private static String findNextMarkerV2(List<ObjectInfo> objects, ListingResult result) {
    String lastObjectName = null;
    String lastPrefixName = null;
    String marker = null;
    int objSize = objects.size();
    if (objSize > 0) {
      ObjectInfo lastObject = objects.get(objSize - 1);
      lastObjectName = lastObject.key;
    }
    int prefixSize = result.getPrefixes().size();
    if (prefixSize > 0) {
      lastPrefixName = result.getPrefixes().get(prefixSize - 1);
    }

    if (lastObjectName == null && lastPrefixName != null) {
      marker = lastPrefixName;
    } else if (lastObjectName != null && lastPrefixName == null) {
      marker = lastObjectName;
    } else if (lastObjectName != null) {
      marker = (lastObjectName.compareToIgnoreCase(lastPrefixName) >= 0)
          ? lastObjectName : lastPrefixName;
    }
    return marker;
  }

  // bucket is the explicitly defined bucket, if one is defined; if null, bucket is implicitly
  // defined
  public static void listMultipartUploads(
      S3RequestContext ctx, String bucket, String implicitBucket, AuthContext authCtx)
      throws RequestException {
    // The reply reports implicitBucket as the bucket name, while the store and the entry mapping
    // also receive the explicit bucket, which may be null.
    HttpServerResponse response = ctx.getResponse();
    response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");
    String prefix = ctx.getParam("prefix");
    String delimiter = ctx.getParam("delimiter");
    String keyMarker = ctx.getParam("key-marker");
    String uploadIdMarker = ctx.getParam("upload-id-marker");
    // Without a key-marker the upload-id-marker is discarded, both for the store query and in the
    // echoed reply.
    if (keyMarker.isEmpty()) {
      uploadIdMarker = "";
    }
    int maxUploads = ctx.getIntParam("max-uploads");
    // Unlike the object listings, zero is also replaced here, so any max-uploads of 0 or less
    // becomes 1000.
    if (maxUploads <= 0) {
      maxUploads = 1000;
    }

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("MULTIPART LIST REQUEST");
    }

    MultipartPage page =
        ObjectStore.getInstance()
            .listMultipartUploads(bucket, implicitBucket, prefix, delimiter, keyMarker, maxUploads);
    List uploads = page.getUploads().stream()
        .map(upload -> upload.toUploadEntry(authCtx, bucket, implicitBucket))
        .collect(Collectors.toList());
    List<CommonPrefix> prefixes = null;
    if (!page.getPrefixes().isEmpty()) {
      prefixes = page.getPrefixes().stream().map(CommonPrefix::new).collect(Collectors.toList());
    }

    // Only the next key marker is trimmed of its bucket path characters; the next upload-id marker
    // is passed through as the store returns it.
    ListMultipartUploadsResult result =
        new ListMultipartUploadsResult(
            implicitBucket,
            keyMarker,
            uploadIdMarker,
            trimKeyPrefix(page.getNextKeyMarker(), bucket, implicitBucket),
            page.getNextUploadIdMarker(),
            delimiter,
            prefix,
            maxUploads,
            page.isTruncated(),
            uploads,
            prefixes);

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("multipart upload list reply = {}", result.toXml());
    }

    ctx.setCommonHeaders();
    response.end(result.toXml());
  }

  /**
   * Cuts the bucket path off the start of a key and passes null through unchanged. With no
   * explicit bucket and implicitBucket "media" (5 characters), 7 characters are removed. With
   * bucket "data" and implicitBucket "media", 4+5+3=12 characters are removed. The key must be at
   * least that long, or substring throws StringIndexOutOfBoundsException.
   */
  private static String trimKeyPrefix(String key, String bucket, String implicitBucket) {
    if (key == null) {
      return null;
    }

    return key.substring(
        bucket != null ? bucket.length() + implicitBucket.length() + 3 : implicitBucket.length() + 2);
  }

  /**
   * Listing versions needs the bucket's versioning state, read for explicitBucket when given and
   * for opts.getName() otherwise. Markers are checked before any store call.
   */
  public static void listObjectVersions(
      S3RequestContext ctx, String explicitBucket, AuthOptions opts, AuthContext authCtx)
      throws RequestException {
    HttpServerResponse response = ctx.getResponse();
    response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

    // Use the passed in bucket (from host) in preference to the parsed version in opts
    String prefix = ctx.getParam("prefix");
    String delimiter = ctx.getParam("delimiter");
    String keyMarker = ctx.getParam("key-marker");
    String clientMarkerVersion = ctx.getParam("version-id-marker");
    int maxKeys = ctx.getIntParam("max-keys");
    if (maxKeys < 0) {
      maxKeys = 1000;
    }
    boolean wantsRestoreStatus = wantsRestoreStatus(ctx);

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("OBJECT LIST VERSIONS REQUEST");
    }

    // Throws RequestException for a bad marker combination or version id, so no store query is
    // made for such requests.
    validateVersionRequest(keyMarker, clientMarkerVersion);

    ObjectStore store = ObjectStore.getInstance();
    ListingPage page =
        store.listVersionsPage(
            explicitBucket,
            opts,
            prefix,
            delimiter,
            maxKeys,
            keyMarker,
            clientMarkerVersion,
            store.getBucketVersioning(explicitBucket != null ? explicitBucket : opts.getName()),
            wantsRestoreStatus);

    ListingResult lstResult = page.getResult();
    List versions =
        lstResult.getObjects().stream()
            .map(obj -> obj.toObjectVersionEntry(explicitBucket, opts, authCtx))
            .collect(Collectors.toList());

    List<CommonPrefix> prefixes = null;
    if (!lstResult.getPrefixes().isEmpty()) {
      prefixes = lstResult.getPrefixes().stream().map(CommonPrefix::new).collect(Collectors.toList());
    }

    // Entries from getVersions() are mapped with toObjectVersion and passed in the result's
    // delete-marker position; the list stays null when there are none.
    List deleteMarkers = null;
    if (!lstResult.getVersions().isEmpty()) {
      deleteMarkers =
          lstResult.getVersions().stream()
              .map(obj -> obj.toObjectVersion(explicitBucket, opts, authCtx))
              .collect(Collectors.toList());
    }

    String nextKey = null;
    String nextMarkerVersion = null;
    // Next key and version markers are filled only for truncated pages; otherwise both stay null.
    if (page.isTruncated()) {
      ZalnetiaPair<String, String> lastKV = lastKeyAndVersion(page, lstResult, explicitBucket, opts);
      nextKey = lastKV.getK();
      nextMarkerVersion = lastKV.getV();
    }

    ListVersionsResult lstRes =
        new ListVersionsResult(
            page.isTruncated(),
            keyMarker,
            clientMarkerVersion,
            nextKey,
            nextMarkerVersion,
            versions,
            deleteMarkers,
            opts.getName(),
            prefix,
            delimiter,
            maxKeys,
            prefixes,
            "url");

    if (S3Routes.debugEnabled) {
      Loggers.s3Logger.info("object list versions reply = '{}'", lstRes.toXml());
    }

    ctx.setCommonHeaders();
    response.end(lstRes.toXml());
  }

  /**
   * The literal "null" is accepted, and any id shorter than 36 characters is rejected. Otherwise a
   * leading underscore is dropped, and what stripVersionPrefix leaves must parse as a non-negative
   * int. Any exception while parsing or stripping counts as invalid.
   */
  private static boolean isInvalidVersionId(String versionId) {
    if (versionId.equals("null")) {
      return false;
    }
    if (versionId.length() < 36) {
      return true;
    }
    try {
      if (versionId.startsWith("_")) {
        versionId = versionId.substring(1);
      }
      int row = Integer.parseInt(ObjectVersionHelper.stripVersionPrefix(versionId));
      return (row < 0);
    } catch (Exception e) {
      return true;
    }
  }

  private static void validateVersionRequest(String keyMarker, String clientMarkerVersion)
      throws RequestException {
    // This check comes first, so a version marker given alone is reported with status 400 and its
    // own message.
    if (keyMarker.isEmpty() && !clientMarkerVersion.isEmpty()) {
      throw new RequestException(
          "A version-id marker cannot be specified without a key marker.", 400);
    }
    // The version id is checked only when one was given; an empty marker passes.
    if (!clientMarkerVersion.isEmpty()) {
      if (isInvalidVersionId(clientMarkerVersion)) {
        throw new RequestException(RequestException.Type.InvalidArgument);
      }
    }
  }

  /**
   * The page flags decide which list holds the final entry: prefixes first, then versions, then
   * objects. A prefix yields a null version id, while the other two give the entry's relative key
   * and version id. The chosen list must be non-empty, since get(size - 1) on an empty list throws
   * IndexOutOfBoundsException.
   */
  private static ZalnetiaPair<String, String> lastKeyAndVersion(
      ListingPage page, ListingResult listing, String explicitBucket, AuthOptions opts) {
    String nextKey;
    String nextMarkerVersion;
    int index;
    if (page.lastIsPrefix()) {
      index = listing.getPrefixes().size() - 1;
      nextKey = listing.getPrefixes().get(index);
      nextMarkerVersion = null;
    } else if (page.lastIsVersion()) {
      index = listing.getVersions().size() - 1;
      nextKey = listing.getVersions().get(index).relativeKey(explicitBucket, opts);
      nextMarkerVersion = listing.getVersions().get(index).getVersionId();
    } else {
      index = listing.getObjects().size() - 1;
      nextKey = listing.getObjects().get(index).relativeKey(explicitBucket, opts);
      nextMarkerVersion = listing.getObjects().get(index).getVersionId();
    }
    return new ZalnetiaPair<>(nextKey, nextMarkerVersion);
  }
}
