/*
 * Serves get, put and delete of a bucket's tags, which are kept as metadata on the node that
 * ObjectStore.getObjectNode returns for the user and bucket. A get turns the node's tags into an
 * XML reply. A put parses the XML request body, replaces all existing tags and saves the node. A
 * delete clears the tags and saves. A put fetches the node before the body arrives and changes it
 * only once the body has been parsed.
 */
package io.zalnetia;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3ResponseWriter;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.vertx.core.http.HttpServerResponse;

import java.io.IOException;

public class BucketTaggingRequests {
   public static void getBucketTagging(S3RequestContext req, String user, String bucket) throws RequestException {
      final HttpServerResponse response = req.getResponse();
      response.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");

      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET TAGGING GET REQUEST");
      }

      final ObjectStore objectStore = ObjectStore.getInstance();
      FileNode objectNode = objectStore.getObjectNode(user, bucket);
      // Tags are read through TaggingHandler and wrapped in Tagging2, whose toXml gives the reply
      // body.
      Tagging2 buck = new Tagging2(TaggingHandler.readTags(objectNode));
      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("bucket tagging get reply = '{}'", buck.toXml());
      }
      response.end(buck.toXml());
   }

   public static void putBucketTagging(S3RequestContext req, String user, String bucket) throws RequestException {
      final ObjectStore objectStore = ObjectStore.getInstance();
      FileNode objectNode = objectStore.getObjectNode(user, bucket);
      final S3ResponseWriter response = req.getResponse();
      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET TAGGING PUT REQUEST");
      }

      // The body is buffered in full before the callback runs, so every store change in a put
      // happens here, after this method has returned.
      req.getRequest().bodyHandler(buffer -> {
         try {
            XmlMapper xmlMapper = new XmlMapper();
            Tagging tagging = xmlMapper.readValue(buffer.toString(), Tagging.class);
            if (S3Routes.debugEnabled) {
               Loggers.s3Logger.info("bucket tagging put body = '{}'", tagging.toXml());
            }
            // Clearing before writing makes a put replace the tag set rather than merge into it. A
            // body with no tags leaves the bucket with none.
            TaggingHandler.clearTags(objectNode);
            if (tagging.tags != null) {
               for (var tag : tagging.tags) {
                  // Each tag is stored under its key with an "S3_" prefix, and its value is stored
                  // as UTF-8 bytes.
                  objectNode.putMetadata("S3_" + tag.key, tag.value.getBytes(ZalnetiaSettings.utf8Charset), true);
               }
            }
            objectStore.getCore().saveNode(objectNode);
            req.setCommonHeaders();
            response.end();
         } catch (IOException e) {
            // The callback cannot throw a checked exception to the caller, so an IOException here,
            // such as XML that fails to parse, is written back as a MalformedXML error.
            new RequestException(RequestException.Type.MalformedXML).writeTo(req);
            return;
         }
      });
   }

   public static void deleteBucketTagging(S3RequestContext req, String user, String bucket) throws RequestException {
      final HttpServerResponse response = req.getResponse();

      if (S3Routes.debugEnabled) {
         Loggers.s3Logger.info("BUCKET TAGGING DELETION REQUEST");
      }

      final ObjectStore objectStore = ObjectStore.getInstance();
      FileNode objectNode = objectStore.getObjectNode(user, bucket);
      // This has the same effect as a put with an empty tag set, except that no body is read.
      TaggingHandler.clearTags(objectNode);
      objectStore.getCore().saveNode(objectNode);
      req.setCommonHeaders();
      response.end();
   }
}
