/*
 * Streams a byte range of an object to an ObjectDownloader in chunks of at most 1 MiB. Each chunk
 * is read with S3ObjectUtils.readRange, and the offset advances by the bytes actually read. With
 * debug enabled, each request is timed per path in a shared static map. When an expected MD5 is
 * also given, the bytes sent are hashed and the result is logged as a match or mismatch. A read
 * error is passed to the stream's fail, and in every case the file and then the stream are closed.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.ObjectStore;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.zalnetia.core.dataPlane.s3.S3Routes;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectReadTask implements Runnable {
   /**
    * 1 MiB. This sets both the buffer length and the most bytes asked of readRange at once.
    */
   private static final int CHUNK_SIZE = 1048576;

   /**
    * Wall-clock milliseconds for task construction, the start of run and the end of run, printed
    * as instants.
    */
   static class RequestTiming {
      long createdAt;
      long startedAt;
      long finishedAt;

      @Override
      public String toString() {
         return Instant.ofEpochMilli(createdAt) + " " + Instant.ofEpochMilli(startedAt) + " "
               + Instant.ofEpochMilli(finishedAt);
      }
   }

   /**
    * Shared by all tasks and keyed by effective path. It is filled only while debug is enabled,
    * and emptied by a request whose path ends in clean.txt.
    */
   private static final Map<String, List<RequestTiming>> downloadTimings = new ConcurrentHashMap<>();

   private final String objectKey;

   private final long totalLength;
   private final S3RequestContext request;
   private final String expectedMd5;
   /**
    * Not final because run advances it past each chunk read.
    */
   private long offset;
   private final FileVersion metadata;
   private final ObjectDownloader outputStream;
   private RequestTiming timing;
   private final long fileId;

   public ObjectReadTask(String objectKey, long offset, long totalLength, FileVersion metadata,
                         ObjectDownloader outputStream, S3RequestContext request, String expectedMd5, long fileId) {
      super();
      this.objectKey = objectKey;
      this.offset = offset;
      this.totalLength = totalLength;
      this.metadata = metadata;
      this.outputStream = outputStream;
      this.request = request;
      this.expectedMd5 = expectedMd5;
      this.fileId = fileId;
      if (S3Routes.debugEnabled) {
         this.timing = trackRequest(request.getEffectivePath());
      }
   }

   @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only takes the name part of the request path to recognise clean.txt; no file is accessed")
   public synchronized RequestTiming trackRequest(String effectivePath) {
      synchronized (downloadTimings) {
      if (new File(effectivePath).getName()
            .equals("clean.txt")) {
         Loggers.s3Logger.info("Receiving clean request " + downloadTimings.size());
         downloadTimings.forEach((s, requestTimings) -> {
            if (requestTimings.size() > 1) {
               Loggers.s3Logger.info("Download: " + s);
               requestTimings.forEach(requestTiming -> Loggers.s3Logger.info(requestTiming.toString()));
            }
         });
         downloadTimings.clear();
         return null;
      } else {
         final List<RequestTiming> timings;
         if (downloadTimings.containsKey(effectivePath)) {
            timings = downloadTimings.get(effectivePath);
         } else {
            timings = new LinkedList<>();
            downloadTimings.put(effectivePath, timings);
         }

         RequestTiming requestTiming = new RequestTiming();
         requestTiming.createdAt = System.currentTimeMillis();
         timings.add(requestTiming);
         return requestTiming;
      }
      }
   }

   @Override
   @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is what the S3 protocol specifies for Content-MD5 and ETags; not used to protect data")
   public void run() {
      long readBytes = 0;

      byte[] buffer = new byte[CHUNK_SIZE];
      final ObjectStore objectStore = ObjectStore.getInstance();
      MessageDigest md5;
      // md5 stays null unless debug is on and an expected MD5 was given, and also if MD5 is
      // unavailable. While it is null, hashing and the final check are skipped.
      md5 = null;
      if (S3Routes.debugEnabled) {
         if (timing != null)
            timing.startedAt = System.currentTimeMillis();
      }
      if (expectedMd5 != null && S3Routes.debugEnabled) {
         try {
            md5 = MessageDigest.getInstance("MD5");
         } catch (NoSuchAlgorithmException e) {
            Loggers.systemLogger.error("", e);
         }
      }
      Loggers.systemLogger.debug("S3 downloading {} bytes offset {} from {}", totalLength, offset, objectKey);
      try {
         // Each pass asks for the smaller of the remaining bytes and 1 MiB, so 2.5 MiB is read as
         // 1, 1 and 0.5 MiB. A short read is made up on later passes from the advanced offset.
         while (readBytes < totalLength) {
            final int toRead = (int) Math.min(totalLength - readBytes, CHUNK_SIZE);
            final int read = S3ObjectUtils.readRange(objectKey, buffer, offset, toRead, metadata,
                  fileId);
            Loggers.systemLogger.debug("S3 reading {} bytes offset {} from {}", read, offset, objectKey);
            offset += read;
            readBytes += read;
            outputStream.write(buffer, 0, read);
            if (md5 != null) {
               md5.update(buffer, 0, read);
            }
         }

      } catch (Exception e) {
         Loggers.s3Logger.error("", e);
         outputStream.fail(e);
         return;
      } finally {
         if (S3Routes.debugEnabled) {
            // After an exception readBytes falls short of totalLength. The MD5 comparison runs
            // only after a full read, against the base64 form of the digest.
            if (readBytes != totalLength) {
               Loggers.s3Logger.error("S3 read failed {}/{} bytes from {}", readBytes, totalLength, objectKey);
            } else {
               if (md5 != null) {
                  final byte[] digest = md5.digest();
                  if (S3ObjectUtils.toBase64Etag(digest)
                        .equals(expectedMd5)) {
                     Loggers.s3Logger.debug("S3 read completed with md5 checking {} bytes from {}", readBytes, objectKey);
                  } else {
                     Loggers.s3Logger.error("S3 read failed - md5 does not match - {} bytes from {}", readBytes, objectKey);
                  }
               } else {
                  Loggers.s3Logger.debug("S3 read completed without md5 checking {} bytes from {}", readBytes, objectKey);
               }
            }
            if (timing != null)
               timing.finishedAt = System.currentTimeMillis();
         }
         // Each close is caught on its own, so a failure closing the file does not skip closing
         // the stream, and neither error escapes run.
         try {
            objectStore.getS3Adapter().closeFile(objectKey, true, fileId);
         } catch (RequestException e) {
            Loggers.systemLogger.warn("S3 error while closing file {} on read", objectKey, e);
         }
         try {
            outputStream.close();
         } catch (Exception e) {
            Loggers.systemLogger.warn("S3 error while closing stream {} on read", objectKey, e);
         }
         if (S3Routes.debugEnabled) {
            Loggers.s3Logger.info("READ finished (took {} ms): {}", request.getElapsed()
                  .toMillis(), request.getEffectivePath());
         }
      }
   }
}
