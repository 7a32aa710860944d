package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.AuthOptions;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.vertx.core.http.HttpServerResponse;

import java.util.List;

/**
 * Bucket-level S3 operations.
 */
public class BucketRequests {

   /**
    * Responds to a bucket status request with the common headers and an empty body.
    *
    * @param req    the incoming S3 request context
    * @param user   the user name
    * @param bucket the bucket name
    * @throws RequestException if the request cannot be handled
    */
   public static void handleBucketStatus(S3RequestContext req, String user, String bucket) throws RequestException {
      // Nothing is read from the store here; any request routed to this method gets common headers
      // and an empty body.
      final HttpServerResponse response = req.getResponse();

      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET STATUS REQUEST");
      }

      // Headers have to be set before end(), because a Vert.x response cannot take more headers
      // once it has ended.
      req.setCommonHeaders();
      response.end();
   }

   /**
    * Responds with the XML list of buckets visible to the caller.
    *
    * @param req  the incoming S3 request context
    * @param user the user name
    * @param ctx  the authenticated request context
    * @throws RequestException if the request cannot be handled
    */
   public static void listBuckets(S3RequestContext req, String user, AuthContext ctx) throws RequestException {
      final HttpServerResponse response = req.getResponse();

      response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET LIST REQUEST");
      }

      final ObjectStore objectStore = ObjectStore.getInstance();
      // Only what filterVisible keeps from the access result is listed, so a caller may see fewer
      // buckets than authorizeAccess returns.
      List<BucketEntry> buckets = AuthOptions.filterVisible(objectStore.listObjects(objectStore.authorizeAccess(ctx.getAccountId(), user), user));
      ListAllMyBucketsResult buck = new ListAllMyBucketsResult(ctx.getOwner(), buckets);
      if (S3Routes.debugEnabled) {
         // With debug on, the listing is serialised twice: once for the log and once for the
         // reply.
         Loggers.s3Logger.info("bucket list reply = '{}'", buck.toXml());
      }
      req.setCommonHeaders();
      response.end(buck.toXml());
   }

   /**
    * Creates the bucket {@code /bucket/user} and responds with its path in the {@code Location} header.
    *
    * @param req    the incoming S3 request context
    * @param bucket the first path segment of the bucket name
    * @param user   the second path segment of the bucket name
    * @throws RequestException if the bucket cannot be created
    */
   public static void createBucket(S3RequestContext req, String bucket, String user) throws RequestException {
      final HttpServerResponse response = req.getResponse();

      final ObjectStore objectStore = ObjectStore.getInstance();
      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET CREATION REQUEST");
      }

      // The full name joins both segments, e.g. bucket "a" and user "b" give "/a/b". The same
      // string is returned in Location and rebuilt by deleteBucket.
      String bucketName = "/" + bucket + "/" + user;
      objectStore.getS3Adapter().createDirectory(bucketName);
      response.putHeader(S3Headers.LOCATION.toString(), bucketName);

      req.setCommonHeaders();
      response.end();
   }

   /**
    * Responds with the bucket's location constraint (always empty here).
    *
    * @param req the incoming S3 request context
    * @throws RequestException if XML serialization fails
    */
   public static void getBucketLocation(S3RequestContext req) throws RequestException {
      final HttpServerResponse response = req.getResponse();
      response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET LOCATION REQUEST");
      }

      try {
         XmlMapper xmlMapper = new XmlMapper();
         xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
         xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false);
         // WRITE_XML_DECLARATION is off, so the declaration is added by hand. The text block's
         // newline keeps it on its own line, and trim() strips whitespace only at the ends of the
         // whole string.
         String out = ("""
               <?xml version="1.0" encoding="UTF-8"?>
               """ + xmlMapper.writeValueAsString(new LocationConstraint("")))
               .trim();
         if (S3Routes.debugEnabled) {
            Loggers.s3Logger.info("bucket location reply '{}'", out);
         }
         req.setCommonHeaders();
         response.end(out);
      } catch (JsonProcessingException e) {
         // Here a serialisation failure becomes InternalError, whereas getBucketVersioning ends
         // with an empty body instead.
         throw new RequestException(RequestException.Type.InternalError);
      }
   }

   /**
    * Responds with the bucket's versioning state. If XML serialization fails, an empty body is sent.
    *
    * @param req    the incoming S3 request context
    * @param bucket the bucket name, preferred over {@code user} when non-null
    * @param user   the name used when {@code bucket} is null
    * @throws RequestException if the request cannot be handled
    */
   public static void getBucketVersioning(S3RequestContext req, String bucket, String user) throws RequestException {
      final HttpServerResponse response = req.getResponse();
      response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET VERSIONING REQUEST");
      }

      try {
         XmlMapper xmlMapper = new XmlMapper();
         xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
         xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false);
         final ObjectStore objectStore = ObjectStore.getInstance();
         // bucket is used when non-null, otherwise user.
         final BucketVersioningState bucketVersioning = objectStore.getBucketVersioning(bucket != null ? bucket : user);
         // Any state other than ACTIVE or SUSPENDED, null included, reaches
         // VersioningConfiguration as a null state.
         String state = toVersioningString(bucketVersioning);
         String out = ("""
               <?xml version="1.0" encoding="UTF-8"?>
               """ + xmlMapper.writeValueAsString(new VersioningConfiguration(state)))
               .trim();
         if (S3Routes.debugEnabled) {
            Loggers.s3Logger.info("bucket versioning reply = '{}'", out);
         }
         req.setCommonHeaders();
         response.end(out);
      } catch (JsonProcessingException e) {
         // On failure the response ends without common headers and without a body, but the XML
         // content type set above is still sent.
         response.end();
      }
   }

   /**
    * Maps a {@link BucketVersioningState} to the S3 versioning string, or {@code null} for any other state
    * (including {@code null}).
    */
   private static String toVersioningString(BucketVersioningState bucketVersioning) {
      // The case null label is required: without it, switching on a null enum throws
      // NullPointerException.
      return switch (bucketVersioning) {
         case ACTIVE -> "Enabled";
         case SUSPENDED -> "Suspended";
         case null, default -> null;
      };
   }

   /**
    * Removes the bucket {@code /bucket/user} if it is empty.
    *
    * @param req    the incoming S3 request context
    * @param bucket the first path segment of the bucket name
    * @param user   the second path segment of the bucket name
    * @throws RequestException if {@code bucket} is null, the bucket is archived, or the bucket is not empty
    */
   public static void deleteBucket(S3RequestContext req, String bucket, String user) throws RequestException {
      final HttpServerResponse response = req.getResponse();

      final ObjectStore objectStore = ObjectStore.getInstance();
      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET DELETION REQUEST");
      }

      // Without this check, string concatenation would build a name such as "/null/b" instead of
      // failing.
      if (bucket == null) {
         throw new RequestException(RequestException.Type.UnsupportedOperation);
      }

      String bucketName = "/" + bucket + "/" + user;
      FileNode objectNode = objectStore.getS3Adapter().getEntry(bucketName);

      // The archive check comes first, so an archived bucket is refused with AccessDenied even
      // when it is empty. Only a non-archived, empty bucket is deleted.
      if (objectStore.isBucketArchived(bucketName)) {
         throw new RequestException(RequestException.Type.AccessDenied);
      } else if (objectNode.isEmpty()) {
         objectStore.getS3Adapter().deleteDirectory(bucketName);
      } else {
         throw new RequestException(RequestException.Type.BucketNotEmpty);
      }

      // Reached only after a successful delete; every refusal above throws before any headers are
      // set.
      req.setCommonHeaders();
      response.end();
   }

   /**
    * Responds with the bucket's object lock configuration.
    *
    * @param req    the incoming S3 request context
    * @param bucket the bucket name, preferred over {@code user} when present
    * @param user   the name used when {@code bucket} is null
    * @throws RequestException if the bucket is not found or object lock is not enabled for the bucket
    */
   public static void getBucketLockConfiguration(S3RequestContext req, String bucket, String user) throws RequestException {
      final HttpServerResponse response = req.getResponse();

      final ObjectStore objectStore = ObjectStore.getInstance();
      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET GET LOCK CONFIGURATION REQUEST");
      }

      Volume bucketNode = objectStore.getCore().findBucket(bucket != null ? bucket : user);
      if (bucketNode == null) {
         throw new RequestException(RequestException.Type.NoSuchBucket);
      } else if (bucketNode.getS3Conf() == null || bucketNode.getS3Conf().getObjectLockEnabled() != Boolean.TRUE) {
         throw new RequestException(RequestException.Type.ObjectLockConfigurationNotFoundError);
      } else {
         // The reply always reports "Enabled" with a null second field; the stored configuration
         // is consulted only for the flag.
         ObjectLockConfiguration response1 = new ObjectLockConfiguration("Enabled", null);
         req.setCommonHeaders();
         response.end(response1.toXml());
      }
   }
}
